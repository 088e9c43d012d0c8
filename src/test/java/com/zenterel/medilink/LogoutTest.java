/*
 * Signs a user in, waits for the bookshelf titles and checks that the server lists this device,
 * then plants an authorization cookie in the web cookie store. It opens the settings screen from
 * an intent built by hand, taps the logout button and then the confirm item of the bottom sheet.
 * Once settings is finishing, it checks that the titles, the server's device entry, the stored
 * token and the cookie are all gone. It also checks that the main screen is restarted in a cleared
 * task and then sends the user to sign-in.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.models.BookShelfItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import io.realm.Realm;

/** Logout from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Runs after each test, pass or fail, and ends the process that newProcess set up.
     */
    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    @Test
    public void logoutRemovesTitlesAndThisDeviceClearsTheSessionAndReturnsToSignIn() throws Exception {
        SessionHost.newProcess(false);
        SessionHost.freeDevices(AppHost.USER);
        ActivityController<MLMainActivity> main = SessionHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        Realm realm = Realm.getDefaultInstance();
        // Titles must be present first, so that the zero count after logout shows they were
        // removed and not that none had arrived.
        AppHost.waitFor(() -> realm.where(BookShelfItem.class).findAll().size() > 0);
        // The key this device stored at sign-in; the next line checks that the server holds it
        // before logout.
        String device = MLSessionActivity.pref_login.getString("uuid_device_key", "");
        assertTrue(AppHost.server().devices(AppHost.USER).stream().anyMatch(d -> d.key().equals(device)));

        // a cookie the app's web views hold for the store
        CookieManager.getInstance().setCookie(MLConst.getCOOKIE_DOMAIN(), "Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken());

        // the settings screen, as the router opens it from my page
        MLSettingActivity settings = Robolectric.buildActivity(MLSettingActivity.class,
                new Intent(main.get(), MLSettingActivity.class).putExtra("is_information", false)).setup().get();
        RecyclerView list = settings.findViewById(R.id.gridView);
        // The button row exists only once the adapter has bound it, so the click waits for it.
        AppHost.waitFor(() -> list.findViewById(R.id.button) != null);
        list.findViewById(R.id.button).performClick();
        ((MLSessionActivity) settings).mBottomSheetDialog.findViewById(R.id.fragment_bottom_logout_do).performClick();

        // The checks below need logout's work done, and settings finishing marks that point.
        AppHost.waitFor(settings::isFinishing);
        assertEquals(0, realm.where(BookShelfItem.class).findAll().size());
        assertFalse(AppHost.server().devices(AppHost.USER).stream().anyMatch(d -> d.key().equals(device)));
        assertNull(UserStorageKt.getBaristaToken(settings));
        // (the usage log of the removal may answer with a store session cookie after the clearing)
        BookshelfHost.waitForRequests();
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN())).contains("Authorization"));

        ShadowActivity shadow = shadowOf(settings);
        Intent launcher = shadow.getNextStartedActivity();   // the latest first
        assertEquals(MLMainActivity.class.getName(), launcher.getComponent().getClassName());
        // A cleared task means no earlier screen stays under the restarted main screen.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The start before the launcher opens the logout address as the intent's data.
        assertEquals(MLConst.BaristaAuth.BARISTA_LOGOUT, shadow.getNextStartedActivity().getDataString());
        MLMainActivity again = Robolectric.buildActivity(MLMainActivity.class, launcher).setup().get();
        // Built from the launcher intent after logout, the main screen starts sign-in for a
        // result.
        Intent signIn = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(BAuthActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
