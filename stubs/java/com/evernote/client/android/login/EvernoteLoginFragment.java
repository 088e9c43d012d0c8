// Stand-in for the Evernote Android SDK's login fragment, written from this app's calls: only its
// ResultCallback, which MLEvernoteActivity implements. EvernoteSession.authenticate (the stand-in
// sign-in) delivers the result through it.
package com.evernote.client.android.login;

public final class EvernoteLoginFragment {

    private EvernoteLoginFragment() {
    }

    public interface ResultCallback {

        void onLoginFinished(boolean success);
    }
}
