/*
 * Robolectric tests that open the settings screen from a signed-in main screen and check which
 * rows it lists and what tapping them stores or starts. Each test starts signed in through AppHost
 * and ends by passing the settings and main controllers to SettingsHost.leave, so a test that
 * opens settings has to keep it in the settings field. Rows are named by key, with "#" for the
 * title, logout and version rows. Bottom sheets are tapped with tapInSheet and read with inSheet.
 * The HostDownloadManager shadow and the ownedTitle and downloadIds helpers set up owned titles
 * and compare their download ids before and after a setting changes.
 */
package com.zenterel.medilink;

import static com.zenterel.medilink.SettingsHost.keys;
import static com.zenterel.medilink.SettingsHost.openSettings;
import static com.zenterel.medilink.SettingsHost.inSheet;
import static com.zenterel.medilink.SettingsHost.sheetWith;
import static com.zenterel.medilink.SettingsHost.tap;
import static com.zenterel.medilink.SettingsHost.tapInSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.zenterel.medilink.models.BookShelfItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;

/** Settings as the app opens them (my page's settings button, the router's settings route) and what their rows do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Rebuilt by start before each test, so no test sees another test's main screen.
     */
    private ActivityController<MLMainActivity> main;
    /**
     * Left unset by tests that never open settings, and reassigned when a test opens a second
     * settings screen, so teardown gets the one opened last.
     */
    private ActivityController<MLSettingActivity> settings;

    @Before
    public void start() throws Exception {
        // Every test begins from this signed-in main activity with the fixed test user.
        main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
    }

    /** The user leaves the app. */
    @After
    public void leave() throws Exception {
        // Both controllers are handed over, including a settings controller that may never have
        // been set.
        SettingsHost.leave(settings, main);
    }

    @Test
    public void listsServerRowsAndBuiltInOnesByCategoryAndSortAndOfflineOnlyBuiltInOnes() throws Exception {
        settings = openSettings(main);
        // Server rows arrive later than the built-in ones, so the test waits for a server-only key
        // before comparing the whole list.
        AppHost.waitFor(() -> keys(settings).contains("informations"));

        // title, logout, title, category 0 by sort, title, category 1 by sort, version; no debug keys in this build
        assertEquals(Arrays.asList("#", "#", "#",
                "size_text", "informations", "review_mode_ui", "resume_toggle", "online_search", "only_wifi_download",
                "online_pull_to_refresh", "clear_cache", "clear_file_all", "evernote_2_firestore", "local_db_sync",
                "write_history_migration", "#",
                "serial_code_list", "terms_of_service", "goto_url", "push_setting", "disp_tutorial", "disp_lisence",
                "contact_us", "goto_appstore", "#"), keys(settings));
        // The first settings screen is closed before the router opens a second one for the offline
        // case.
        settings.pause().stop().destroy();

        // offline (the host reports the network gone): the router's settings route lists the built-in rows alone
        shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The broadcast makes the app notice the cleared network, and the wait below holds until
        // its static network flag has turned false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> !MLSessionActivity.enableNetwork);
        // The router's settings route starts the settings activity for a result from main, so the
        // next line builds it from that exact intent and keeps whatever extras the router added.
        MLMainApplication.invokeNativeMethod(main.get(), "http://app-client.example/settings", null);
        settings = Robolectric.buildActivity(MLSettingActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
        // More than four keys means the rows past the first three title markers have been filled
        // in.
        AppHost.waitFor(() -> keys(settings).size() > 4);
        // Offline, the server rows drop out (informations, the clear and sync rows, the store
        // links), and only the built-in toggles, terms and licences remain.
        assertEquals(Arrays.asList("#", "#", "#",
                "size_text", "review_mode_ui", "resume_toggle", "online_search", "only_wifi_download", "online_pull_to_refresh", "#",
                "terms_of_service", "disp_lisence", "#"), keys(settings));
    }

    /** The host's download provider answers getInt on the id column as the real one does. */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Wraps the parent shadow's cursor and changes only how getInt reads the id column.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // The id column is read as a long and narrowed, so a stored id of 7 comes back
                    // as 7 from getInt. Other columns use the wrapped cursor's own getInt.
                    return column == getColumnIndex(DownloadManager.COLUMN_ID) ? (int) getLong(column) : super.getInt(column);
                }
            };
        }
    }

    /** The first title the user owns that is read from a download, in the given state on this device. */
    static BookShelfItem ownedTitle(int status) {
        // The edit list fills asynchronously after sign-in, so the helper waits until it has at
        // least one title.
        AppHost.waitFor(() -> MLSessionActivity.makeEditArrayData().size() > 0);
        for (BookShelfItem title : MLSessionActivity.makeEditArrayData()) {
            // Titles whose option contains "is_online" are skipped, and the first remaining title
            // is used.
            if (!title.getOption().contains("is_online")) {
                // The status is written inside a Realm transaction because the item is a managed
                // object.
                Realm.getDefaultInstance().executeTransaction(r -> title.setStatus(status));
                return title;
            }
        }
        // Fails the calling test when no owned title qualifies.
        throw new AssertionError("no downloadable title");
    }

    /**
     * Reads every BookShelfItem fresh from Realm into a new map of title id to download id, so a
     * later call gives a separate snapshot to compare with an earlier one.
     */
    static Map<String, Long> downloadIds() {
        Map<String, Long> ids = new HashMap<>();
        for (BookShelfItem item : Realm.getDefaultInstance().where(BookShelfItem.class).findAll()) {
            ids.put(item.getId(), item.getDownload_id());
        }
        return ids;
    }

    @Test
    @Config(shadows = HostDownloadManager.class)
    public void togglesAreStoredAndWifiOnlyRequeuesPendingDownloads() throws Exception {
        // Status 0 leaves at least one title for the bulk download to queue.
        ownedTitle(0); // not downloaded yet
        // the bulk download (edit bookshelf's all_download) leaves downloads pending
        main.get().startAllDownload(MLSessionActivity.getAllDownloadArray());
        // The ids are captured before any setting changes, so the re-queued downloads can be told
        // apart by their new ids.
        Map<String, Long> before = downloadIds();
        DownloadManager downloads = (DownloadManager) main.get().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager host = Shadow.extract(downloads);
        int pending = host.getRequestCount();
        assertTrue(pending > 0);
        settings = openSettings(main);

        // The four toggles are flipped in this order, and the asserts below check the stored
        // result of each.
        String[] keys = {"online_search", "resume_toggle", "only_wifi_download", "online_pull_to_refresh"};
        for (String key : keys) {
            tap(settings, key);
            // the sheet marks the stored value (online search, resume and pull-to-refresh on; Wi-Fi only off)
            boolean on = !key.equals("only_wifi_download");
            assertEquals(on ? View.VISIBLE : View.GONE, inSheet(R.id.check_image).getVisibility());
            // Tapping the row opposite the current value flips each toggle: the cancel row turns a
            // setting off and the do row turns it on.
            tapInSheet(on ? R.id.fragment_bottom_logout_cansel : R.id.fragment_bottom_logout_do);
        }
        assertFalse(MLSessionActivity.getOnlineSearch());
        assertFalse(MLSessionActivity.getResumeToggle());
        assertTrue(MLSessionActivity.getOnlyWifiToggle());
        assertFalse(MLSessionActivity.getPullToRefreshToggle());
        // Reopening online search while it is off shows the off mark, and tapping the do row turns
        // it back on.
        tap(settings, "online_search");
        assertEquals(View.VISIBLE, inSheet(R.id.check_image2).getVisibility());
        tapInSheet(R.id.fragment_bottom_logout_do);
        assertTrue(MLSessionActivity.getOnlineSearch());

        // every pending download was queued again, now over Wi-Fi alone
        Map<String, Long> after = downloadIds();
        // The request count is unchanged, so each pending request was replaced by a Wi-Fi-only one
        // rather than added next to it.
        assertEquals(pending, host.getRequestCount());
        for (Map.Entry<String, Long> e : before.entrySet()) {
            // Only titles with a positive download id were pending, and only those must have a new
            // id and a request limited to Wi-Fi.
            if (e.getValue() > 0) {
                assertNotEquals(e.getValue(), after.get(e.getKey()));
                DownloadManager.Request request = host.getRequest(after.get(e.getKey()));
                assertEquals(DownloadManager.Request.NETWORK_WIFI,
                        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getAllowedNetworkTypes());
            }
        }
    }

    @Test
    public void fontSizeAndReviewLayoutSheetsStoreTheChosenRow() throws Exception {
        settings = openSettings(main);
        // Parallel arrays: row i sets the font size to sizes[i] and the review layout to i. For
        // example, i = 0 is the max row, which stores 150 and layout 0.
        int[] rows = {R.id.fragment_bottom_fontsize_max, R.id.fragment_bottom_fontsize_default, R.id.fragment_bottom_fontsize_min};
        int[] checks = {R.id.check_image1, R.id.check_image2, R.id.check_image3};
        int[] sizes = {150, 100, 50};
        for (int i = 0; i < 3; i++) {
            tap(settings, "size_text");
            tapInSheet(rows[i]);
            assertEquals(sizes[i], MLSessionActivity.getWebViewFontSize());
            tap(settings, "review_mode_ui");
            tapInSheet(rows[i]);
            assertEquals(i, MLSessionActivity.getReviewModeMenuLayou());
            // The review sheet is opened again to check that it marks the row just stored.
            tap(settings, "review_mode_ui");
            assertEquals(View.VISIBLE, inSheet(checks[i]).getVisibility());
            // The next row's mark is hidden. For i = 2 that is check_image1.
            assertEquals(View.GONE, inSheet(checks[(i + 1) % 3]).getVisibility());
            // The reopened sheet is dismissed so the next round's taps open fresh sheets.
            sheetWith(checks[i]).dismiss();
        }
    }

    @Test
    public void termsAreViewOnlyAndTheTutorialPagesComeFromRemoteConfig() throws Exception {
        settings = openSettings(main);
        // The acceptance flag is recorded first, so the test can show that viewing the terms
        // leaves it unchanged.
        boolean accepted = MLSessionActivity.getTearmOfService();
        tap(settings, "terms_of_service");
        DialogFragment terms = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("modal");
        View view = terms.requireView();
        // A hidden accept button and a close-only label make the terms view-only from settings.
        assertEquals(View.GONE, view.findViewById(R.id.accsept_button).getVisibility());
        Button close = view.findViewById(R.id.cansel_button);
        assertEquals(settings.get().getString(R.string.dialog_terms_of_service_cansel), close.getText().toString());
        close.performClick();
        // The dialog counts as closed once it is gone or no longer showing.
        AppHost.waitFor(() -> terms.getDialog() == null || !terms.getDialog().isShowing());
        assertEquals(accepted, MLSessionActivity.getTearmOfService());

        tap(settings, "disp_tutorial");
        DialogFragment tutorial = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("tutorial");
        ViewPager pager = tutorial.requireView().findViewById(R.id.tutorial_viewpager);
        // Three tutorial pages are expected, which the test name ties to remote config.
        assertEquals(3, pager.getAdapter().getCount());
        // The right arrow advances the pager from page 0 to page 1.
        tutorial.requireView().findViewById(R.id.imageView_tutorial_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Unlike the terms dialog opened from settings, the tutorial's accept button stores the
        // terms as accepted.
        tutorial.requireView().findViewById(R.id.accsept_button).performClick();
        AppHost.waitFor(() -> tutorial.getDialog() == null || !tutorial.getDialog().isShowing());
        assertTrue(MLSessionActivity.getTearmOfService());
    }

    @Test
    public void clearsFilesAndCacheOpensLicencesAndLinks() throws Exception {
        // The queue is captured before settings open, because the app may replace it. The wait
        // below covers both the old and the new queue.
        RequestQueue mainQueue = MLSessionActivity.mQueue;
        settings = openSettings(main);
        // a title downloaded and unpacked earlier
        BookShelfItem title = ownedTitle(8);
        File dir = new File(settings.get().getFilesDir(), "contents_files/" + title.getId());
        assertTrue(dir.mkdirs());
        Files.writeString(new File(dir, "index.html").toPath(), "<p>page</p>");
        // The directory path is stored on the title so that clearing all files can find and delete
        // it.
        Realm.getDefaultInstance().executeTransaction(r -> title.setDir_path(dir.getPath()));

        tap(settings, "clear_file_all");
        tapInSheet(R.id.fragment_bottom_logout_do);
        assertFalse(dir.exists());
        // After the clear, the title is read back from Realm with its status reset to 0.
        assertEquals(0, Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", title.getId()).findFirst().getStatus());

        // the screens' answers, each with the store's cookie, have all come in; the tap's own usage log, sent after the
        // clear, gets a new session cookie, so it waits in the app's queue until the clear has been checked
        BookshelfHost.waitForRequests(mainQueue, MLSessionActivity.mQueue);
        String domain = MLConst.getCOOKIE_DOMAIN();
        // A cookie must exist before the clear for its absence afterwards to show anything.
        assertTrue(CookieManager.getInstance().getCookie(domain) != null);
        // Stopping the queue keeps the tap's usage log from setting a fresh session cookie before
        // the null check. The queue is started again right after.
        MLSessionActivity.mQueue.stop();
        tap(settings, "clear_cache");
        assertNull(CookieManager.getInstance().getCookie(domain));
        MLSessionActivity.mQueue.start();

        tap(settings, "disp_lisence");
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

        // Each of these rows opens the in-app site screen with a URL under the server's store
        // path. The URL is also the assertion message.
        for (String key : new String[]{"goto_url", "contact_us", "serial_code_list"}) {
            tap(settings, key);
            Intent site = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(MLOtherSiteActivity.class.getName(), site.getComponent().getClassName());
            assertTrue(site.getStringExtra("url"), site.getStringExtra("url").startsWith(AppHost.server().baseUrl() + "store/"));
        }
        tap(settings, "goto_appstore");
        // The app-store row opens a market URL built from this package's name.
        assertEquals("market://details?id=" + settings.get().getPackageName(), shadowOf(settings.get()).getNextStartedActivity().getDataString());
    }
}
