// Stand-in for Firestore's FirebaseFirestoreException, written from this app's calls: the error handed to
// snapshot listeners and failed Tasks of the in-memory Firestore.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    /** The codes this stand-in reports. */
    public enum Code { NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
