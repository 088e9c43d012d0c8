/*
 * Robolectric tests of the api/startup call made when the main screen starts. Sessions are set up
 * and torn down through SessionHost, and a stored startup expiry above zero marks that the call
 * has finished. One test checks that menus become bottom-navigation badges and that a newer store
 * version is recorded. The other fills the user's device list and removes a device through the
 * device dialog.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.zenterel.medilink.models.IconItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.realm.Realm;
import medilink.server.MedilinkServer;

/** api/startup on the main screen's start: menus become badges, a newer store version is noted, a full device list asks for a device to remove. */
@RunWith(RobolectricTestRunner.class)
public class StartupCheckTest {

    @After
    public void endProcess() throws Exception {
        // Ends the signed-in process after each test, so the next test starts from its own
        // SessionHost setup.
        SessionHost.endProcess();
    }

    /**
     * Reads the notification text of the bottom-navigation item at the given position.
     */
    private static String badge(MLMainActivity main, int position) {
        AHBottomNavigation nav = main.findViewById(R.id.bottom_navigation);
        return ((TextView) nav.getViewAtPosition(position)
                .findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification)).getText().toString();
    }

    @Test
    public void menusBecomeBadgesAndANewerVersionIsNoted() throws Exception {
        SessionHost.newProcess(false);
        // Frees the user's device slots, so the sign-in does not stop at the device dialog tested
        // below.
        SessionHost.freeDevices(AppHost.USER);
        Realm realm = Realm.getDefaultInstance();
        // Clearing the stored menu icons means the rows checked below can only come from this
        // startup.
        realm.executeTransaction(r -> r.delete(IconItem.class));
        // the installed app is older than the store's 4.2.2
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "4.1.0";

        ActivityController<MLMainActivity> main = SessionHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        // A positive startup expiry means the startup answer has been processed.
        AppHost.waitFor(() -> MLSessionActivity.getStartUpExpire() > 0);

        for (String name : new String[]{"bookshelf", "news", "setting"}) {
            assertEquals("", realm.where(IconItem.class).equalTo("name", name).findFirst().getDisp_date());
        }
        // A single space is the badge mark on position 3 (settings). Position 0 stays empty
        // because the bookshelf is the screen being shown.
        assertEquals(" ", badge(main.get(), 3));   // settings, on my page
        assertEquals("", badge(main.get(), 0));    // the bookshelf being shown
        // A stored info_date above zero records the newer-version notice.
        assertTrue(main.get().getSharedPreferences("info", Context.MODE_PRIVATE).getLong("info_date", 0) > 0);
        // The server's log also has to hold an entry whose operation matches and whose detail
        // names api/startup.
        AppHost.waitFor(() -> AppHost.server().logEntries().stream().anyMatch(e -> e.operation().equals("API連携")
                && e.detail().contains("api/startup")));
    }

    @Test
    public void aFullDeviceListAsksWhichDeviceToRemoveAndTheStartGoesOn() throws Exception {
        String user2 = "user2@medilink.test";
        // No devices are freed here, so this user's list is full and the start opens the device
        // dialog.
        List<MedilinkServer.Device> before = AppHost.server().devices(user2);
        ActivityController<MLMainActivity> main = SessionHost.startSignedIn(user2, "medilink-pass2");

        RecyclerView list = SessionHost.dialog(main.get(), "device_fragment_dialog").getView().findViewById(R.id.devicelist);
        // The test waits until the dialog shows one row per device the server lists.
        AppHost.waitFor(() -> list.getChildCount() == before.size());
        // Tapping the first row removes that device, after which the start continues to the
        // startup check.
        list.getChildAt(0).performClick();

        AppHost.waitFor(() -> MLSessionActivity.getStartUpExpire() > 0);
        List<MedilinkServer.Device> after = AppHost.server().devices(user2);
        assertFalse(after.contains(before.get(0)));
        String mine = MLSessionActivity.pref_login.getString("uuid_device_key", "");
        // The device key this install stored under uuid_device_key is now registered for the user.
        assertTrue(after.stream().anyMatch(d -> d.key().equals(mine)));
    }
}
