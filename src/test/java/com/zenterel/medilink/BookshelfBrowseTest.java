/*
 * Checks the bookshelf's order in each sort mode: chooseSortMode picks the mode on the toolbar
 * spinner and waits until pref_login holds it, then BookshelfHost.shelf lists what the grid shows,
 * "#name" for a section header and the id for a title.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.Timestamp;
import com.zenterel.medilink.models.HistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BookshelfBrowseTest {

    /** The user picks a sort mode from the bookshelf's spinner. */
    private static void chooseSortMode(MLMainActivity main, int mode) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The spinner is the action view of the toolbar's spinner menu item, not a view in the
        // layout.
        Spinner spinner = (Spinner) toolbar.getMenu().findItem(R.id.spinner).getActionView();
        spinner.setSelection(mode);
        // Waiting for the saved sort_mode (1 when unset) shows the selection handler has run
        // before the shelf is read.
        AppHost.waitFor(() -> MLSessionActivity.pref_login.getInt("sort_mode", 1) == mode);
    }

    @Test
    public void theShelfListsOwnedShownTitlesInTheOrderOfEachSortMode() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        // mode 1 (the default): by category, in bookshelf_category_sort's order
        List<String> byCategory = List.of("#医学書", "ML0001", "#看護", "QB0001", "#動画", "2G00000");
        // Mode 1 groups by category: each header is followed by its titles, for example "#医学書"
        // then ML0001.
        AppHost.waitFor(() -> BookshelfHost.shelf().equals(byCategory));

        // mode 0: the user's own order (saved by the edit screen) puts QB0001 first
        Realm.getDefaultInstance().executeTransaction(r -> {
            // Realm writes need a transaction; local_index 0 sorts first, so mode 0 gives QB0001,
            // ML0001, 2G00000 with no headers.
            DownloadHost.row("QB0001").setLocal_index(0);
            DownloadHost.row("ML0001").setLocal_index(1);
            DownloadHost.row("2G00000").setLocal_index(2);
        });
        chooseSortMode(main.get(), 0);
        AppHost.waitFor(() -> BookshelfHost.shelf().equals(List.of("QB0001", "ML0001", "2G00000")));

        chooseSortMode(main.get(), 1);
        AppHost.waitFor(() -> BookshelfHost.shelf().equals(byCategory));

        // mode 2: last read first (UsersDatas/{uid}/resume, written when a title is read)
        main.get().setResume(new HistoryItem("循環器ハンドブック サンプル版", "", new Timestamp(new Date()), "{}", "", "", "ML0001"), "ML0001");
        // Waits until the resume collection holds exactly one document, the ML0001 read, so mode 2
        // sees it as last read.
        AppHost.waitFor(() -> BookshelfSyncTest.documentIds("UsersDatas/" + MLSessionActivity.getUserId_2() + "/resume").size() == 1);
        chooseSortMode(main.get(), 2);
        // ML0001, the only title read, comes first in mode 2.
        AppHost.waitFor(() -> BookshelfHost.shelf().equals(List.of("ML0001", "2G00000", "QB0001")));
        // The chosen mode stays saved in pref_login after the list is shown.
        assertEquals(2, MLSessionActivity.pref_login.getInt("sort_mode", 1));
    }
}
