// Stand-in for Firestore's DocumentReference, written from this app's calls: names one document of the
// in-memory store by its slash-separated path and reads, writes, updates and deletes it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    String collectionPath() {
        return path.substring(0, path.lastIndexOf('/'));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.store.read(this)));
    }

    /** Replaces the whole document with the data (a Map or a model object). */
    public Task<Void> set(Object data) {
        return firestore.write(Collections.singletonList(new LocalStore.Write(this, Values.encodeDocument(data), false)));
    }

    /** Changes the named fields (dotted paths reach into maps); fails when the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.write(Collections.singletonList(LocalStore.Write.update(this, field, value, moreFieldsAndValues)));
    }

    public Task<Void> delete() {
        return firestore.write(Collections.singletonList(new LocalStore.Write(this, null, false)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).firestore == firestore
                && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
