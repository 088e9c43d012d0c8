// Stand-in for Firebase Firestore's FirebaseFirestore, written from this app's calls: one in-memory database
// per process. The network switch is kept as state: while it is off, reads are answered from the local
// store (as Firestore's cache answers them) and writes apply locally at once, but their Tasks complete only
// when the network is enabled again, as a server acknowledgement would.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final LocalStore store = new LocalStore();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private boolean networkEnabled = true;
    private final List<TaskCompletionSource<Void>> unacknowledged = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (settings == null) throw new NullPointerException("Provided settings must not be null.");
        this.settings = settings;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public Task<Void> enableNetwork() {
        List<TaskCompletionSource<Void>> done;
        synchronized (this) {
            networkEnabled = true;
            done = new ArrayList<>(unacknowledged);
            unacknowledged.clear();
        }
        for (TaskCompletionSource<Void> t : done) t.setResult(null);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    /** Applies the writes to the store; the Task waits for the network when it is off. */
    Task<Void> write(List<LocalStore.Write> writes) {
        try {
            store.commit(writes);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            if (!networkEnabled) {
                TaskCompletionSource<Void> pending = new TaskCompletionSource<>();
                unacknowledged.add(pending);
                return pending.getTask();
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Slash-separated path, no "//" (a leading or trailing slash is allowed): odd segment count for a collection,
     * even for a document. Returned without the outer slashes.
     */
    static String checkPath(String path, boolean collection) {
        if (path == null) throw new NullPointerException("Provided path must not be null.");
        if (path.contains("//")) throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        String trimmed = path.replaceAll("^/|/$", "");
        String[] segments = trimmed.split("/", -1);
        if (trimmed.isEmpty()) throw new IllegalArgumentException("Invalid path (" + path + ").");
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. " + (collection ? "Collection" : "Document") + " references must have an "
                    + (collection ? "odd" : "even") + " number of segments, but " + path + " has " + segments.length);
        }
        return trimmed;
    }
}
