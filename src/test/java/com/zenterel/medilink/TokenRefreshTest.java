/*
 * Tests access-token renewal when the main screen resumes, and the two periodic workers that renew
 * the token and repeat the startup check. signedIn starts a fresh session and waits for the first
 * startup to finish. expireAndResume moves the stored expiry into the past, has the server expire
 * its tokens as well, and pauses and resumes the activity to trigger the check. Each test ends the
 * process in teardown.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenterel.medilink.loader.AutoGetBaristaToken;
import com.zenterel.medilink.loader.AutoStartup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The access token's renewal on resume, and the two periodic workers that renew it and repeat the startup check. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    private static ActivityController<MLMainActivity> signedIn() throws Exception {
        // Frees the device slots so the sign-in is not held at the device dialog.
        SessionHost.newProcess(false);
        SessionHost.freeDevices(AppHost.USER);
        ActivityController<MLMainActivity> main = SessionHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        // Returns only after the first startup call has stored its expiry, so the later
        // comparisons have a baseline.
        AppHost.waitFor(() -> MLSessionActivity.getStartUpExpire() > 0);
        return main;
    }

    /** The access token's time runs out (the stand-in agrees), then the user comes back to the app. */
    private static void expireAndResume(ActivityController<MLMainActivity> main) {
        // One second in the past is enough for the app to treat the token as expired.
        MLSessionActivity.setBaristaAccessExpire(System.currentTimeMillis() - 1000);
        // The server expires its tokens too, so the old token cannot keep working.
        AppHost.server().expireAccessTokens();
        // The pause and resume trigger the token check made on resume.
        main.pause().resume();
    }

    @Test
    public void anExpiredAccessTokenIsRenewedAndTheStartGoesOn() throws Exception {
        ActivityController<MLMainActivity> main = signedIn();
        String token = MLSessionActivity.getBaristaAccessToken();
        long startup = MLSessionActivity.getStartUpExpire();

        expireAndResume(main);

        // A later startup expiry shows that the start ran again after the renewal.
        AppHost.waitFor(() -> MLSessionActivity.getStartUpExpire() > startup);
        assertNotEquals(token, MLSessionActivity.getBaristaAccessToken());
        assertTrue(main.get().isAccessTokenEnabled());
    }

    @Test
    public void aRefusedRefreshLogsOutToTheLauncher() throws Exception {
        ActivityController<MLMainActivity> main = signedIn();
        // A refresh token the server refuses makes the renewal fail.
        MLSessionActivity.setBaristaRefreshToken("revoked-refresh-token");

        expireAndResume(main);

        AppHost.waitFor(() -> main.get().isFinishing());
        Intent launcher = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MLMainActivity.class.getName(), launcher.getComponent().getClassName());
        // The relaunched main activity clears the task and the stored token is gone, which
        // together show the user was logged out.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(UserStorageKt.getBaristaToken(main.get()));
    }

    @Test
    public void theStartSchedulesBothWorkersWhichRenewTheTokenAndCheckIn() throws Exception {
        ActivityController<MLMainActivity> main = signedIn();
        WorkManager wm = WorkManager.getInstance(main.get());
        for (String name : new String[]{"get_start_up", "get_barista_token"}) {
            // Signing in enqueues both unique periodic works under these names.
            assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().get(0).getState());
        }
        SharedPreferences prefs = main.get().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String token = MLSessionActivity.getBaristaAccessToken();

        // WorkManager runs each worker now instead of at the end of its period
        wm.enqueue(OneTimeWorkRequest.from(AutoGetBaristaToken.class));
        // Each worker stores its run time in pref_login, so a value above zero shows it ran.
        AppHost.waitFor(() -> prefs.getLong("auto_barista_token_update", 0) > 0);
        assertNotEquals(token, MLSessionActivity.getBaristaAccessToken());
        wm.enqueue(OneTimeWorkRequest.from(AutoStartup.class));
        AppHost.waitFor(() -> prefs.getLong("auto_startup_update", 0) > 0);
    }
}
