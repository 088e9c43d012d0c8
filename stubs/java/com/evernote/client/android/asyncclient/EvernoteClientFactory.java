// Stand-in for the Evernote Android SDK's EvernoteClientFactory, written from this app's calls
// (EvernoteSyncService asks it for the note store client). Hands out a client of the local note
// store once the session is logged in.
package com.evernote.client.android.asyncclient;

import com.evernote.client.android.EvernoteSession;

public class EvernoteClientFactory {

    private final EvernoteSession mEvernoteSession;
    private EvernoteNoteStoreClient mNoteStoreClient;

    public EvernoteClientFactory(EvernoteSession session) {
        mEvernoteSession = session;
    }

    /** @throws IllegalStateException when the session is not logged in */
    public synchronized EvernoteNoteStoreClient getNoteStoreClient() {
        if (!mEvernoteSession.isLoggedIn()) {
            throw new IllegalStateException("not logged in");
        }
        if (mNoteStoreClient == null) {
            mNoteStoreClient = new EvernoteNoteStoreClient(LocalNoteStore.INSTANCE);
        }
        return mNoteStoreClient;
    }
}
