// Stand-in for Firestore's EventListener, written from this app's calls: receives each snapshot of a
// listened query (value), or the error that ended the listen.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
