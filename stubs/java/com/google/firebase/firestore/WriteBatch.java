// Stand-in for Firestore's WriteBatch, written from this app's calls: collects sets, updates and deletes
// and applies them to the in-memory store together on commit (all or none).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<LocalStore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        // Here set, update and delete accept a reference from any FirebaseFirestore instance,
        // while Firestore throws IllegalArgumentException for a reference that belongs to another
        // instance.
        checkOpen();
        writes.add(new LocalStore.Write(documentRef, Values.encodeDocument(data), false));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        checkOpen();
        writes.add(LocalStore.Write.update(documentRef, field, value, moreFieldsAndValues));
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        checkOpen();
        writes.add(new LocalStore.Write(documentRef, null, false));
        return this;
    }

    public Task<Void> commit() {
        checkOpen();
        committed = true;
        return firestore.write(writes);
    }

    private void checkOpen() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }
}
