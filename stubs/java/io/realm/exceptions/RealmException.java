// In-memory stand-in for Realm's RealmException, written for this app's calls (no canned answers).
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
