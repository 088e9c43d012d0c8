/*
 * Simulates the device losing and regaining its network under Robolectric. The test swaps the
 * active NetworkInfo on the ConnectivityManager shadow, broadcasts CONNECTIVITY_ACTION and idles
 * the main looper so the app's receiver runs. While offline, a Firestore write stays pending and
 * an app log is posted; once the saved online network is restored, the write completes,
 * MLSessionActivity.enableNetwork is true again, no snackbar is shown and the offline log never
 * reaches the server. endProcess tears down the session after each test.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** The network going and coming back while the main screen is up (ConnectionReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    /**
     * Depth-first search of the view tree for a Snackbar layout, returning null when none is
     * attached; the instanceof check in the loop condition ends the walk at leaf views.
     */
    private static View snackbar(View v) {
        if (v instanceof Snackbar.SnackbarLayout) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = snackbar(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void losingTheNetworkTakesFirestoreOfflineAndRegainingItBringsItBack() throws Exception {
        SessionHost.freeDevices(AppHost.USER);
        ActivityController<MLMainActivity> main = SessionHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        MLMainActivity activity = main.get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the exact online network can be put back later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The server's log count before going offline; only entries after this index are inspected
        // at the end.
        int logs = AppHost.server().logEntries().size();

        // Wifi reported as disconnected and unavailable, standing in for a lost connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // assertions read its result.
        SessionHost.idle();
        assertFalse(MLSessionActivity.enableNetwork);
        Task<Void> write = FirebaseFirestore.getInstance().document("UsersDatas/connectivity-test")
                .set(Collections.singletonMap("offline", true));
        // A Firestore set task completes only once the backend acknowledges it, so an incomplete
        // task shows the client went offline.
        assertFalse(write.isComplete());
        activity.postAppLog("info", "offline", "{}");

        shadowOf(cm).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SessionHost.idle();
        assertTrue(MLSessionActivity.enableNetwork);
        // Completing after reconnection shows the queued write was flushed once Firestore came
        // back online.
        assertTrue(write.isComplete());
        // CONNECT_MODE 2: the snackbar is never shown
        assertNull(snackbar(activity.getWindow().getDecorView()));
        // Entries before the saved count are skipped, so only logs written during this test can
        // match the offline operation.
        assertFalse(AppHost.server().logEntries().stream().skip(logs).anyMatch(e -> e.operation().equals("offline")));
        // Removes the test document so later tests do not see it.
        FirebaseFirestore.getInstance().document("UsersDatas/connectivity-test").delete();
    }
}
