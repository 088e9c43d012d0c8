/*
 * Drives the video download flow end to end under Robolectric. Before each test it clears static
 * download state and marks the network as validated. It then taps the player's download button and
 * feeds start intents into one VideoDownloadService until the tracker reports the download
 * complete. The single test checks the stored download date and the completion dialog, that a
 * cancelled logout sheet leaves downloads alone, deletion from the player's settings sheet, the
 * bookshelf editor's listing, and removal once a download's date or licence runs out. Download
 * state is always read through the app's DownloadTracker, keyed by the video's manifest URI.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.exoplayer2.offline.Download;
import com.zenterel.medilink.loader.DownloadTracker;
import com.zenterel.medilink.loader.VideoDownloadService;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieVideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import io.realm.Realm;

import java.util.Date;

/** Video downloads: the player's download button, the download service, the list of downloads and their expiry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoDownloadTest {

    /**
     * Built lazily on the first matching start intent and reused after that, so every command in a
     * test reaches the same service instance. It stays null until a download begins, and JUnit
     * gives each test a fresh instance of this class.
     */
    private ServiceController<VideoDownloadService> service;

    @Before
    public void newProcess() throws Exception {
        // Clears the static WorkManager and download-manager state a previous test left in this
        // JVM, before the network is set up.
        VideoScreens.newProcess();
        // the device is on a network that reaches the internet (what the download manager waits for)
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A shadow-built capabilities object that stays empty until the two capabilities below are
        // added.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Ties the capabilities to the active network, so a query for that network reports both
        // internet and validated.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
    }

    /** The download service as Android runs it: every start the app asked for reaches the one service. */
    private void runDownloadService() {
        Intent start;
        // Each call removes one intent from the application's queue of started services, so the
        // loop ends once every pending start is handled; starts for other services are dropped.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!start.getComponent().getClassName().equals(VideoDownloadService.class.getName())) {
                continue;
            }
            if (service == null) {
                // create() runs onCreate once; later intents only pass through startCommand.
                service = Robolectric.buildService(VideoDownloadService.class, start).create();
            }
            // Flags 0 and start id 1 are passed for every command; the intent carries the actual
            // request.
            service.withIntent(start).startCommand(0, 1);
        }
    }

    private static int state(String videoId) {
        // Looks up the download by the same manifest URI the player builds from the video's hash,
        // so the result is a Download state constant or the tracker's STATE_NONE.
        return VideoUtil.getDownloadTracker(RuntimeEnvironment.getApplication()).getStatusDownloaded(Uri.parse(VideoPlayerTest.manifest(videoId)));
    }

    /** On the player: the download button, then the service until the download is done. */
    private ActivityController<MLVideoActivity> download(ActivityController<MLMainActivity> main, String course, String chapter,
                                                         String title, String videoId) {
        ActivityController<MLVideoActivity> player = VideoScreens.openVideo(
                VideoScreens.openChapter(VideoScreens.openVideoTop(main), course, chapter).get(), title);
        VideoScreens.tapIn(VideoScreens.waitForText(player.get(), title), R.id.imgView_download);
        // Each poll first hands any new start intents to the service, because the button's request
        // reaches the download manager only through it.
        AppHost.waitFor(() -> {
            runDownloadService();
            return state(videoId) == Download.STATE_COMPLETED;
        });
        return player;
    }

    @Test
    public void downloadedVideoIsMarkedAnnouncedListedAndRemovedPastItsLimit() throws Exception {
        ActivityController<MLMainActivity> main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        download(main, "はじめての聴診", "第1章 心音", "I音とII音", "V0301");

        MovieVideoItem free = VideoPlayerTest.video("V0301");
        // A completed download stamps the video row with its download date, and the expiry step
        // later moves that date back.
        assertNotNull(free.getDownloaded_date());
        // DO_ACTION_MOVIE reached the open screens: the sheet that plays the downloaded video
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The dialog is taken as the most recent one shown, so this check has to run before
        // anything else opens a dialog.
        assertNotNull(VideoScreens.waitForText(sheet.getWindow().getDecorView(), "I音とII音"));
        assertNotNull(VideoScreens.text(sheet.getWindow().getDecorView(), "ダウンロードが完了しました"));

        // the logout sheet, opened and cancelled, leaves the downloads alone
        ActivityController<MLSettingActivity> settings = SettingsHost.openSettings(main);
        RecyclerView list = settings.get().findViewById(R.id.gridView);
        AppHost.waitFor(() -> list.findViewById(R.id.button) != null);
        // The first button in the settings list opens the logout sheet; its cancel button is then
        // clicked on the sheet the activity holds.
        list.findViewById(R.id.button).performClick();
        ((MLSessionActivity) settings.get()).mBottomSheetDialog.findViewById(R.id.fragment_bottom_logout_cansel).performClick();
        // Destroys the settings screen and returns the bottom navigation to its first tab before
        // the video screens are opened again.
        settings.pause().stop().destroy();
        ((AHBottomNavigation) main.get().findViewById(R.id.bottom_navigation)).setCurrentItem(0);

        // the player's settings sheet offers to delete a downloaded video
        ActivityController<MLVideoActivity> player = download(main, "循環器内科 基礎講座", "第1章 心電図の基本", "心電図の誘導", "V0101");
        // The first download is still complete after the cancelled logout and the second download.
        assertEquals(Download.STATE_COMPLETED, state("V0301"));
        VideoScreens.tapIn(VideoScreens.waitForText(player.get(), "心電図の誘導"), R.id.imgView_other);
        VideoScreens.tap(VideoScreens.waitForText(VideoPlayerTest.sheet(player, "modal_pdf"), "ダウンロードファイルの削除"));
        AppHost.waitFor(() -> {
            runDownloadService();
            // Deletion also goes through the service, so the poll keeps feeding it until the
            // tracker no longer knows the download.
            return state("V0101") == DownloadTracker.STATE_NONE;
        });

        download(main, "循環器内科 基礎講座", "第1章 心電図の基本", "正常洞調律", "V0102");
        // Opens the bookshelf editor with file_mode 4; both downloaded video titles are expected
        // to appear in it.
        ActivityController<MLEditBookshelfActivity> edit = Robolectric.buildActivity(MLEditBookshelfActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MLEditBookshelfActivity.class).putExtra("file_mode", 4)).setup();
        VideoScreens.waitForText(edit.get(), "I音とII音");
        VideoScreens.waitForText(edit.get(), "正常洞調律");

        // 15 days later the free course's download goes, the licensed one (licence to 2099) stays
        Realm.getDefaultInstance().executeTransaction(r -> free.setDownloaded_date(new Date(System.currentTimeMillis() - 15L * 24 * 3600 * 1000)));
        // Pausing and resuming the editor lets it re-check the downloads against the moved date.
        // Fifteen days back is 15 × 24 × 3600 × 1000 = 1,296,000,000 ms before now.
        edit.pause().resume();
        AppHost.waitFor(() -> {
            runDownloadService();
            return state("V0301") == DownloadTracker.STATE_NONE;
        });
        // The licensed video, downloaded moments ago, stays complete.
        assertEquals(Download.STATE_COMPLETED, state("V0102"));

        // the licence ends before the 14 days do: that download goes too
        MovieLisenceItem licence = Realm.getDefaultInstance().where(MovieLisenceItem.class).equalTo("course_id", "C001").findFirst();
        // One day back (86,400,000 ms) puts the licence end in the past while the download itself
        // is still fresh, so only the licence can cause this removal.
        Realm.getDefaultInstance().executeTransaction(r -> licence.setUser_limit_to(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
        edit.pause().resume();
        AppHost.waitFor(() -> {
            runDownloadService();
            return state("V0102") == DownloadTracker.STATE_NONE;
        });
    }
}
