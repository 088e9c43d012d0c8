/*
 * Robolectric tests with native graphics for the video course list and the chapter screen.
 * VideoScreens starts a new process before each test, opens screens and finds text. Purchase state
 * is read from Realm, and star and done marks are read from or written to Firestore under the
 * user's documents. Filter modes are set in pref_login and applied by calling the list fragment's
 * getTopContents, which does what a pull to refresh does.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.zenterel.medilink.fragment.MLVideoChapterFragment;
import com.zenterel.medilink.fragment.MLVideoTopInnerFragment;
import com.zenterel.medilink.models.MovieItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.MovieTopItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import io.realm.Realm;

import java.util.Date;

/** Video top (the course list) and the chapter screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCoursesTest {

    @Before
    public void newProcess() throws Exception {
        // Each test starts from its own new process set up by VideoScreens.
        VideoScreens.newProcess();
    }

    private static int purchase(String course) {
        // Reads the stored purchase status of the course's MovieTopItem.
        return Realm.getDefaultInstance().where(MovieTopItem.class).equalTo("course_id", course).findFirst().getPurchase_status();
    }

    /** The course's star document as the list reads it (null when there is none). */
    private static DocumentSnapshot star(String course) {
        // Queries the user's star collection, keyed by the user id, for documents with this course
        // id.
        Task<QuerySnapshot> q = FirebaseFirestore.getInstance()
                .collection("UsersMovieHistory/" + MLSessionActivity.getUserId_2() + "/movie_stars_datas")
                .whereEqualTo("course_id", course).get();
        // The Firestore task is awaited, so the result can be read right away.
        AppHost.waitFor(q::isComplete);
        return q.getResult().isEmpty() ? null : q.getResult().getDocuments().get(0);
    }

    @Test
    public void videoTopListsCoursesWithTheirPurchaseStateAndStarsOne() throws Exception {
        ActivityController<MLVideoTopActivity> top = VideoScreens.openVideoTop();

        VideoScreens.waitForText(top.get(), "循環器内科 基礎講座");
        VideoScreens.waitForText(top.get(), "はじめての聴診");
        // Status codes: 1 for licensed, 2 for free and 0 for locked.
        assertEquals(1, purchase("C001"));   // licensed
        assertEquals(2, purchase("C002"));   // free
        assertEquals(0, purchase("C003"));   // no licence: locked

        assertNull(star("C002"));
        // The first star tap creates the document with delete_flg false.
        VideoScreens.tapIn(VideoScreens.text(top.get(), "はじめての聴診"), R.id.menuImageStar);
        AppHost.waitFor(() -> star("C002") != null);
        assertEquals(false, star("C002").getBoolean("delete_flg"));
        // A second tap keeps the document but sets delete_flg to true.
        VideoScreens.tapIn(VideoScreens.text(top.get(), "はじめての聴診"), R.id.menuImageStar);
        AppHost.waitFor(() -> star("C002").getBoolean("delete_flg"));
    }
    /** The stored filter settings (video_filter_mode, starred only) pick the listed courses on a pull to refresh. */
    @Test
    public void storedFilterModesPickTheListedCourses() throws Exception {
        ActivityController<MLVideoTopActivity> top = VideoScreens.openVideoTop();
        MLVideoTopInnerFragment list = (MLVideoTopInnerFragment) top.get().getSupportFragmentManager().findFragmentByTag("VideoTopBackStack");

        // Mode 4 keeps purchased courses only: the free C002 and the locked C003 drop out, and
        // C001 stays.
        MLSessionActivity.pref_login.edit().putInt("video_filter_mode", 4).apply();   // purchased
        list.getTopContents();
        AppHost.waitFor(() -> VideoScreens.text(top.get(), "はじめての聴診") == null);
        assertNotNull(VideoScreens.text(top.get(), "循環器内科 基礎講座"));
        assertNull(VideoScreens.text(top.get(), "消化器内科 実践講座"));

        // Mode 2 keeps course type 2, which shows C002 and hides C001.
        MLSessionActivity.pref_login.edit().putInt("video_filter_mode", 2).apply();   // course type 2
        list.getTopContents();
        VideoScreens.waitForText(top.get(), "はじめての聴診");
        assertNull(VideoScreens.text(top.get(), "循環器内科 基礎講座"));

        // With no mode stored, all courses return, and C003 is starred for the star-only filter
        // below.
        MLSessionActivity.pref_login.edit().remove("video_filter_mode").apply();
        list.getTopContents();
        VideoScreens.tapIn(VideoScreens.waitForText(top.get(), "消化器内科 実践講座"), R.id.menuImageStar);
        AppHost.waitFor(() -> star("C003") != null && !star("C003").getBoolean("delete_flg"));
        // The star-only flag hides C001 and keeps the starred C003. The flag is set back off at
        // the end of the test.
        MLSessionActivity.setMovieStar(true);
        list.getTopContents();
        AppHost.waitFor(() -> VideoScreens.text(top.get(), "循環器内科 基礎講座") == null);
        assertNotNull(VideoScreens.text(top.get(), "消化器内科 実践講座"));
        MLSessionActivity.setMovieStar(false);
    }

    @Test
    public void chapterShowsItsVideosDoneMarksAndCategoriesThatOpenAndClose() throws Exception {
        ActivityController<MLVideoTopActivity> top = VideoScreens.openVideoTop();
        ActivityController<MLVideoChapterActivity> chapter = VideoScreens.openChapter(top, "循環器内科 基礎講座", "第2章 不整脈");

        // categories in order, closed
        VideoScreens.waitForText(chapter.get(), "01 頻脈性不整脈");
        VideoScreens.waitForText(chapter.get(), "02 徐脈性不整脈");
        assertNull(VideoScreens.text(chapter.get(), "心房細動"));

        // another device marked V0201 done; a pull to refresh reads it
        MovieVideoItem done = Realm.getDefaultInstance().where(MovieVideoItem.class).equalTo("video_id", "V0201").findFirst();
        // The done document's id joins a fixed prefix, the course, the chapter, the subcategory
        // and the video. The write is awaited before the refresh reads it.
        AppHost.waitFor(FirebaseFirestore.getInstance().collection(MLVideoActivity.document_path_movie_done).document().set(
                new MovieItem(1, "C001", new Timestamp(new Date()), "{}", false, "C001H02", done.getSubcategory_id(),
                        "2G00000_C001_C001H02_" + done.getSubcategory_id() + "_V0201", "V0201", done.getVideo_hash()))::isComplete);
        ((MLVideoChapterFragment) chapter.get().getSupportFragmentManager().findFragmentByTag("VideoChapterBackStack")).getTopContents();
        VideoScreens.waitForText(chapter.get(), "1/1動画視聴済");
        // The refresh also marks the stored video item as complete.
        assertTrue(done.isIs_comp());
        ProgressBar progress = chapter.get().findViewById(R.id.progressBarMovieCount);
        AppHost.waitFor(() -> progress.getProgress() == 1);
        // One of the chapter's two counted videos is done.
        assertEquals(2, progress.getMax());

        // The first tap opens the category and shows its video. A second tap closes it again.
        VideoScreens.tap(VideoScreens.text(chapter.get(), "01 頻脈性不整脈"));
        VideoScreens.waitForText(chapter.get(), "心房細動");
        VideoScreens.tap(VideoScreens.text(chapter.get(), "01 頻脈性不整脈"));
        AppHost.waitFor(() -> VideoScreens.text(chapter.get(), "心房細動") == null);
    }

    /** Without a licence a course stays locked: its chapter shows the notice and no PDFs, its player only the header. */
    @Test
    public void courseWithoutLicenceStaysLocked() throws Exception {
        ActivityController<MLVideoTopActivity> top = VideoScreens.openVideoTop();
        ActivityController<MLVideoChapterActivity> chapter = VideoScreens.openChapter(top, "消化器内科 実践講座", "第1章 上部消化管");

        VideoScreens.waitForText(chapter.get(), "胃潰瘍");
        assertEquals(0, purchase("C003"));
        // The not-purchased notice is visible and the PDF card is invisible.
        assertEquals(View.VISIBLE, chapter.get().findViewById(R.id.notPurchase).getVisibility());
        assertEquals(View.INVISIBLE, chapter.get().findViewById(R.id.card_view_pdf).getVisibility());

        ActivityController<MLVideoActivity> player = VideoScreens.openVideo(chapter.get(), "胃潰瘍");
        VideoScreens.waitForText(player.get(), "この動画は購入後にご覧いただけます");
        // The player screen creates no player for a locked course, and its bookmark, download and
        // print buttons are hidden.
        assertNull(player.get().player);
        assertEquals(View.GONE, player.get().findViewById(R.id.imgView_bookmark).getVisibility());
        assertEquals(View.GONE, player.get().findViewById(R.id.imgView_download).getVisibility());
        assertEquals(View.GONE, player.get().findViewById(R.id.imgView_print).getVisibility());
    }
}
