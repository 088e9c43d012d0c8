/*
 * Tests the history screen opened from the reader's notes button, checking that both its tabs list
 * only the open title. openTitleHistory downloads ML0001 and records reads and notes for ML0001
 * and ML0002. It then opens the reader and follows the notes button to the filter activity, whose
 * history fragment is found by its back-stack tag.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A title's own history (MLContentsFilterActivity, from the reader's notes button): both tabs hold only that title. */
@RunWith(RobolectricTestRunner.class)
public class TitleHistoryTest {

    /** The user (signed in on the main screen) with ML0001 downloaded and read, then the reader's notes button. */
    static ActivityController<MLContentsFilterActivity> openTitleHistory(ActivityController<MLMainActivity> main) throws Exception {
        // The shelf fills asynchronously, so the test waits for ML0001 before downloading it.
        AppHost.waitFor(() -> BookshelfHost.shelf().contains("ML0001"));
        DownloadHost.downloadTitle(main.get(), "ML0001");
        HistoryHost.tapInSheet(R.id.button5);
        // Entries for ML0002 are mixed in with those for ML0001, so the tabs show filtering only
        // if those entries are absent.
        HistoryHost.read("title-r1", "ML0001", "ML000101T001", "p001.html", "心電図の基本", 60);
        HistoryHost.read("title-r2", "ML0002", "ML000201T001", "p201.html", "胃の構造", 30);
        HistoryHost.note("title-n1", 0, "ML000101T001", "p001.html", "ST上昇に注意", 50);
        HistoryHost.note("title-n2", 1, "ML000102T001", "p002.html", "不整脈の分類", 45);
        HistoryHost.note("title-n3", 0, "ML000201T001", "p201.html", "胃酸の分泌", 40);

        // Tapping the title and then the sheet's button starts the reader, which is built from the
        // intent main started.
        BookshelfHost.tapTitle("ML0001");
        HistoryHost.tapInSheet(R.id.button6);
        ActivityController<MLContentsActivity> reader = Robolectric.buildActivity(MLContentsActivity.class,
                HistoryHost.started(main.get(), MLContentsActivity.class)).setup();
        // The notes button starts the filter activity, which is built from the reader's started
        // intent.
        reader.get().findViewById(R.id.navigation_note).performClick();
        return Robolectric.buildActivity(MLContentsFilterActivity.class,
                HistoryHost.started(reader.get(), MLContentsFilterActivity.class)).setup();
    }

    static Fragment history(ActivityController<MLContentsFilterActivity> screen) {
        // The history fragment is looked up by the tag the screen adds it under.
        return screen.get().getSupportFragmentManager().findFragmentByTag("FugaBackStack");
    }

    @Test
    public void bothTabsHoldOnlyThatTitle() throws Exception {
        ActivityController<MLContentsFilterActivity> screen = openTitleHistory(BookshelfHost.startSignedIn());
        AppHost.waitFor(() -> HistoryHost.shown(HistoryHost.list(history(screen), 0)).size() > 0);
        assertEquals(List.of("心電図の基本"), HistoryHost.shown(HistoryHost.list(history(screen), 0)));

        // The tab layout is a static field on the activity class, and selecting tab 1 switches to
        // notes.
        MLContentsFilterActivity._tabLayout.getTabAt(1).select();
        AppHost.waitFor(() -> HistoryHost.shown(HistoryHost.list(history(screen), 1)).size() > 0);
        // Only the two ML0001 notes are listed, in this order, and the ML0002 note is left out.
        assertEquals(List.of("不整脈の分類", "ST上昇に注意"), HistoryHost.shown(HistoryHost.list(history(screen), 1)));
    }
}
