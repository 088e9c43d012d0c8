/*
 * Tests the video player screen through its visible controls, checking the effects in Realm rows
 * and in the Firestore collections the player writes to. Shared helpers look up a video row by id,
 * build its manifest URL, fetch the first matching Firestore document and wait for a tagged dialog
 * fragment; VideoDownloadTest reuses video and manifest. One test covers single play, switching to
 * the course playlist, saving and restoring the resume position, and the done mark at the end. The
 * other covers the bookmark, the manual done toggle, the PDF and reference links, and the settings
 * sheet.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.ReadItemContents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import io.realm.Realm;

/** The player: its playlist, progress, resume and done marks, and its sheets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {

    @Before
    public void newProcess() throws Exception {
        // Resets static WorkManager and download state so the app starts as it would in a new
        // process.
        VideoScreens.newProcess();
    }

    static MovieVideoItem video(String id) {
        // findFirst gives null when no row matches; callers expect the seeded video to exist.
        return Realm.getDefaultInstance().where(MovieVideoItem.class).equalTo("video_id", id).findFirst();
    }

    static String manifest(String id) {
        String hash = video(id).getVideo_hash();
        // Joins the streaming base, the hash, a cmaf folder and the hash again with .mpd. The
        // result is the URI compared with the player's media items and used as the download
        // tracker's key.
        return MLConst.getMovieHaishinUrl() + hash + "/cmaf/" + hash + ".mpd";
    }

    /** The first document of the user's collection (under UsersMovieHistory, UsersDatas or UsersWriteHistory) whose field has the value. */
    static DocumentSnapshot doc(String collection, String field, Object value) {
        Task<QuerySnapshot> q = FirebaseFirestore.getInstance().collection(collection).whereEqualTo(field, value).get();
        // Waits only for completion; a failed task would make getResult throw.
        AppHost.waitFor(q::isComplete);
        // Returns null when nothing matches, which lets callers poll until an asynchronous write
        // lands.
        return q.getResult().isEmpty() ? null : q.getResult().getDocuments().get(0);
    }

    static View sheet(ActivityController<MLVideoActivity> player, String tag) {
        // Polls until the tag names a DialogFragment, since the sheet is added to the fragment
        // manager asynchronously.
        AppHost.waitFor(() -> player.get().getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment);
        // The sheet's decor view is the root that the text lookups search.
        return ((DialogFragment) player.get().getSupportFragmentManager().findFragmentByTag(tag)).requireDialog().getWindow().getDecorView();
    }

    @Test
    public void playerPlaysThePlaylistSkipsAndKeepsResumeAndDoneMarks() throws Exception {
        ActivityController<MLVideoTopActivity> top = VideoScreens.openVideoTop();
        // the course's first video, from the start
        VideoScreens.tap(VideoScreens.waitForText(top.get(), "循環器内科 基礎講座"));
        VideoScreens.tap(VideoScreens.waitForText(top.get(), "最初から再生"));
        ActivityController<MLVideoActivity> player = VideoScreens.player(top.get());
        // Keeps the first player instance so the test can tell when the activity replaces it.
        SimpleExoPlayer single = player.get().player;
        // Opened from the start, the player holds only the course's first video.
        assertEquals(1, single.getMediaItemCount());
        assertEquals(manifest("V0101"), single.getCurrentMediaItem().playbackProperties.uri.toString());

        // the playlist setting plays the course in a row
        VideoScreens.tapIn(VideoScreens.waitForText(player.get(), "心電図の誘導"), R.id.imgView_other);
        VideoScreens.text(sheet(player, "modal_pdf"), "連続再生").performClick();
        // Turning the playlist on builds a new player, so the wait checks both that the instance
        // changed and that it holds four items.
        AppHost.waitFor(() -> player.get().player != single && player.get().player.getMediaItemCount() == 4);
        SimpleExoPlayer course = player.get().player;
        assertEquals(0, course.getCurrentWindowIndex());
        // The fourth item is V0202's manifest, which fixes where the playlist order ends.
        assertEquals(manifest("V0202"), course.getMediaItemAt(3).playbackProperties.uri.toString());
        ((DialogFragment) player.get().getSupportFragmentManager().findFragmentByTag("modal_pdf")).dismiss();

        // another video of the chapter: the one left keeps its place
        VideoScreens.play(100);
        // After 100 s of playback, tapping another row is expected to move the player to window 1.
        VideoScreens.tap(VideoScreens.waitForText(player.get(), "正常洞調律"));
        AppHost.waitFor(() -> course.getCurrentWindowIndex() == 1);
        long kept = video("V0101").getUser_play_time_sec();
        // play(100) advances the clock by 100 s, about 100000 ms; the 99000 to 102000 range allows
        // for the looper's one-second steps and the switch.
        assertTrue("kept " + kept, kept >= 99000 && kept <= 102000);
        // The note id under which this video's resume and done records are looked up.
        String note = "2G00000_C001_C001H01__V0101";
        // The resume document is written asynchronously, so the test waits for it before reading.
        AppHost.waitFor(() -> doc("UsersDatas/" + MLSessionActivity.getUserId_2() + "/resume", "contents_id", note) != null);
        // The option field holds, as JSON, the same millisecond position as the Realm row.
        assertEquals("{\"play_msec\":" + kept + "}", doc("UsersDatas/" + MLSessionActivity.getUserId_2() + "/resume", "contents_id", note).getData().get("option"));

        // back to it: it goes on from there
        VideoScreens.tap(VideoScreens.waitForText(player.get(), "心電図の誘導"));
        AppHost.waitFor(() -> course.getCurrentWindowIndex() == 0);
        // Playback goes on within 2 seconds of the saved position.
        assertTrue(Math.abs(course.getCurrentPosition() - kept) < 2000);

        // watched to the end: done, and the next one plays
        VideoScreens.play(660);
        // 660 seconds of clock takes the first video past its end, so playback moves on to window
        // 1.
        AppHost.waitFor(() -> course.getCurrentWindowIndex() == 1);
        assertTrue(video("V0101").isIs_comp());
        AppHost.waitFor(() -> doc(MLVideoActivity.document_path_movie_done, "note_data_id", note) != null);
        // A live done record carries delete_flg false.
        assertEquals(false, doc(MLVideoActivity.document_path_movie_done, "note_data_id", note).getBoolean("delete_flg"));
        // Finishing the video resets its saved position to 0.
        assertEquals(0, video("V0101").getUser_play_time_sec());
        // Resets the playlist setting this test switched on.
        MLSessionActivity.setMoviePlayListMode(false);
    }

    @Test
    public void playerSheetsBookmarkPdfReferencesAndSettings() throws Exception {
        ActivityController<MLMainActivity> main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        DownloadHost.downloadTitle(main.get(), "ML0001");   // the title the chapter's videos refer to
        ActivityController<MLVideoChapterActivity> chapter = VideoScreens.openChapter(VideoScreens.openVideoTop(main),
                "循環器内科 基礎講座", "第1章 心電図の基本");
        ActivityController<MLVideoActivity> player = VideoScreens.openVideo(chapter.get(), "正常洞調律");
        View header = VideoScreens.waitForText(player.get(), "正常洞調律");

        // bookmark: a NoteItem of mode 1 in the user's write history
        String notes = "UsersWriteHistory/" + MLSessionActivity.getUserId_2() + "/write_history_datas";
        String note = "2G00000_C001_C001H01__V0102";
        // Waits until the bookmark button is enabled before tapping it.
        AppHost.waitFor(() -> player.get().findViewById(R.id.imgView_bookmark).isEnabled());
        VideoScreens.tapIn(header, R.id.imgView_bookmark);
        AppHost.waitFor(() -> doc(notes, "note_data_id", note) != null);
        DocumentSnapshot bookmark = doc(notes, "note_data_id", note);
        // Firestore returns whole numbers as Long, so mode is read through Number.
        assertEquals(1L, ((Number) bookmark.getData().get("mode")).longValue());
        assertEquals(false, bookmark.getBoolean("delete_flg"));
        assertEquals(video("V0102").getVideo_hash(), bookmark.getData().get("url"));

        // done by hand: the mark flips
        String done = MLVideoActivity.document_path_movie_done;
        AppHost.waitFor(() -> player.get().findViewById(R.id.imgView_displayed).isEnabled());
        // The done mark may already be set from earlier; wasDone is true only when a record exists
        // and is not flagged deleted.
        boolean wasDone = doc(done, "note_data_id", note) != null && !doc(done, "note_data_id", note).getBoolean("delete_flg");
        VideoScreens.tapIn(header, R.id.imgView_displayed);
        // The tap flips the mark, so delete_flg ends equal to the old state: a done video becomes
        // deleted, and one not done becomes live.
        AppHost.waitFor(() -> doc(done, "note_data_id", note) != null && doc(done, "note_data_id", note).getBoolean("delete_flg") == wasDone);
        // The Realm row follows the same flip.
        assertEquals(!wasDone, video("V0102").isIs_comp());

        // the chapter's PDFs open in a viewer
        VideoScreens.tapIn(header, R.id.imgView_print);
        VideoScreens.tap(VideoScreens.waitForText(sheet(player, "modal_pdf"), "心電図の基本 資料"));
        // The PDF row starts a view intent rather than an in-app screen.
        Intent pdf = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString(), pdf.getDataString().endsWith("/C001H01_ecg.pdf"));

        // the video's reference chip opens the page it refers to, at its anchor
        VideoScreens.tap(VideoScreens.waitForText(player.get(), "循環器ハンドブック 正常洞調律"));
        Intent page = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(MLContentsActivity.class.getName(), page.getComponent().getClassName());
        ReadItemContents p001 = Realm.getDefaultInstance().where(ReadItemContents.class).equalTo("filename", "p001.html").findFirst();
        assertEquals("file://" + p001.getPath() + "p001.html", page.getStringExtra("url"));
        // opt carries the anchor id inside the page.
        assertEquals("ML000101T002", page.getStringExtra("opt"));

        // the reference sheet lists the reference texts
        VideoScreens.tapIn(header, R.id.imgView_kijun);
        VideoScreens.waitForText(sheet(player, "modal"), "基準値について");

        // the settings sheet: switches keep the settings, the report row opens the contact page
        VideoScreens.tapIn(header, R.id.imgView_other);
        View settings = sheet(player, "modal_pdf");
        // Both settings are read before toggling, so the checks hold whichever way they started.
        boolean background = MLSessionActivity.enableVideoPlayBackground();
        boolean resume = MLSessionActivity.getMovieResumeToggle();
        VideoScreens.waitForText(settings, "バックグラウンド再生").performClick();
        VideoScreens.text(settings, "レジューム機能").performClick();
        assertEquals(!background, MLSessionActivity.enableVideoPlayBackground());
        assertEquals(!resume, MLSessionActivity.getMovieResumeToggle());
        VideoScreens.tap(VideoScreens.text(settings, "正誤表を確認する"));
        // The errata row starts an activity whose data ends with the given path.
        assertTrue(shadowOf(player.get()).getNextStartedActivity().getDataString().endsWith("/medilinkmovie_seigo/"));
        VideoScreens.tap(VideoScreens.text(sheet(player, "modal_pdf"), "この動画について報告する"));
        // The report row starts MLOtherSiteActivity for a result.
        assertNotNull(VideoScreens.next(player.get(), MLOtherSiteActivity.class));
    }
}
