// In-memory stand-in for Realm's RealmObject, written for this app's calls (no canned answers).
// Models extend it; a stored ("managed") instance is the very object the store keeps, so setters
// called on it inside a write transaction change the stored data.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {

    /** The store holding this instance, or null while the object is unmanaged. */
    transient InMemoryStore store;
    /** Set once a managed instance has been deleted (or its creation was rolled back). */
    transient boolean deleted;

    /**
     * Deletes this object from the store. Lists that held it drop it and links to it become null.
     * Needs a write transaction.
     */
    public final void deleteFromRealm() {
        InMemoryStore s = store;
        if (s == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        synchronized (s) {
            if (deleted) {
                throw new IllegalStateException("Object is no longer valid to operate on."
                        + " Was it deleted by another thread?");
            }
            Realm.checkInWriteTransaction(s);
            s.delete(Collections.singletonList(this));
        }
    }

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public final boolean isValid() {
        InMemoryStore s = store;
        if (s == null) {
            return true;
        }
        synchronized (s) {
            return !deleted;
        }
    }
}
