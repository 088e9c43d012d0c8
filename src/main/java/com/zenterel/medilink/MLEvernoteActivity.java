/*
 * Builds an Evernote SDK session and starts EvernoteSyncService either at once, when the session
 * is already logged in, or after the login flow calls back into onLoginFinished.
 */
package com.zenterel.medilink;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.zenterel.medilink.loader.EvernoteSyncService;

public class MLEvernoteActivity extends MLFireBaseActivity  implements EvernoteLoginFragment.ResultCallback {

    public static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    /**
     * Static and null until initEverNote runs; every call replaces it with a newly built session.
     */
    public static EvernoteSession mEvernoteSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Starts the sync service whether or not login succeeded, because the success flag is never
     * read.
     */
    @Override
    public void onLoginFinished(boolean success) {

        // The service is started with an empty extras bundle.
        Bundle bundle = new Bundle();

        Intent i = new Intent(this.getApplicationContext(), EvernoteSyncService.class);
        i.putExtras(bundle);
        this.startService(i);

    }

    public void initEverNote() {

        // asSingleton also registers this session as the SDK-wide instance.
        mEvernoteSession = new EvernoteSession.Builder(this)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(true)
                .build("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
                .asSingleton();

        if (mEvernoteSession.isLoggedIn()) {
            Bundle bundle = new Bundle();

            Intent i = new Intent(this.getApplicationContext(), EvernoteSyncService.class);
            i.putExtras(bundle);
            this.startService(i);

        } else {
            // Begins the SDK login flow, whose result returns through onLoginFinished.
            mEvernoteSession.authenticate(this);
        }
    }

    @Override
    public void onBackPressed() {
        // While the "FugaBackStack" fragment is visible, Back finishes the activity rather than
        // popping that fragment.
        Fragment f = getSupportFragmentManager().findFragmentByTag("FugaBackStack");
        if (f == null || !f.isVisible()) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

}
