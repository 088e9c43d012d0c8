// Stand-in for the Evernote Android SDK's EvernoteSession, written from this app's calls
// (MLEvernoteActivity.initEverNote and EvernoteSyncService). Evernote's cloud and sign-in can't be
// reached, so there is no OAuth: authenticate() is a plain stand-in sign-in that marks the session
// logged in (kept in SharedPreferences, as a real session keeps its token) and reports the result
// to the activity's EvernoteLoginFragment.ResultCallback. The client factory answers from the local
// note store in asyncclient.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.login.EvernoteLoginFragment;

public final class EvernoteSession {

    private static final String PREFS = "evernote_session";
    private static final String KEY_LOGGED_IN = "logged_in";

    private static EvernoteSession sInstance;

    private final Context mApplicationContext;
    private boolean mLoggedIn;
    private EvernoteClientFactory mClientFactory;

    public enum EvernoteService {
        PRODUCTION
    }

    /**
     * There is one local note store, so the service and the linked-notebook choice are accepted
     * and change nothing.
     */
    public static class Builder {

        private final Context mContext;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setEvernoteService(EvernoteService evernoteService) {
            return this;
        }

        public Builder setSupportAppLinkedNotebooks(boolean supportAppLinkedNotebooks) {
            return this;
        }

        /** The session comes back logged in when an earlier sign-in was kept. */
        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession(mContext);
        }
    }

    private EvernoteSession(Context applicationContext) {
        mApplicationContext = applicationContext;
        mLoggedIn = prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    public static EvernoteSession getInstance() {
        return sInstance;
    }

    public EvernoteSession asSingleton() {
        sInstance = this;
        return this;
    }

    public synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Stand-in sign-in: asks for no account. On the main thread the session is marked logged in,
     * then the activity, if it is a ResultCallback and still running, gets onLoginFinished(true).
     */
    public void authenticate(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                mLoggedIn = true;
                prefs().edit().putBoolean(KEY_LOGGED_IN, true).apply();
            }
            if (activity instanceof EvernoteLoginFragment.ResultCallback && !activity.isFinishing()) {
                ((EvernoteLoginFragment.ResultCallback) activity).onLoginFinished(true);
            }
        });
    }

    public synchronized EvernoteClientFactory getEvernoteClientFactory() {
        if (mClientFactory == null) {
            mClientFactory = new EvernoteClientFactory(this);
        }
        return mClientFactory;
    }

    private SharedPreferences prefs() {
        return mApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
