// Stand-in for Firestore's FirebaseFirestoreSettings, written from this app's calls: the app only builds
// the default settings (new Builder().build()) and hands them to FirebaseFirestore.setFirestoreSettings.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
