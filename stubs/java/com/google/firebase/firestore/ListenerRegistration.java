// Stand-in for Firestore's ListenerRegistration, written from this app's calls: returned by
// addSnapshotListener; remove() stops further events.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
