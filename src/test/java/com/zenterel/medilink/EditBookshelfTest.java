/*
 * Robolectric tests drive MLEditBookshelfActivity in its sort, display, delete and all-download
 * modes and check the Realm rows and files these modes change. Every test signs in through
 * start(), then opens the edit screen with openEdit, which routes a URL through
 * MLMainApplication.invokeNativeMethod and builds the activity from the intent the main screen
 * started. The helpers list, row and rows read the RecyclerView's attached children, whose holders
 * come from one of two adapters depending on the mode. After an edit screen is destroyed, the main
 * activity is paused and resumed so the shelf is checked again.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.adapter.EditTitleArrayAdapter;
import com.zenterel.medilink.adapter.FileDeleteTitleArrayAdapter;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.SwipeAndDragHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class EditBookshelfTest {

    private static ActivityController<MLMainActivity> start() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        // Waiting for ML0001 on the shelf makes sure the title rows exist before any edit screen
        // is opened or any row is looked up.
        AppHost.waitFor(() -> BookshelfHost.shelf().contains("ML0001"));
        DownloadHost.giveDataPartition();
        return main;
    }

    /** Opens the edit screen through the app's router (its routes editsortlist, editlist, deletelist, all_download). */
    private static ActivityController<MLEditBookshelfActivity> openEdit(MLMainActivity main, String route) {
        MLMainApplication.invokeNativeMethod(main, "http://portal.example/" + route, null);
        // Robolectric only records the intent the router started, so the test builds and sets up
        // the edit activity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<MLEditBookshelfActivity> edit = Robolectric.buildActivity(MLEditBookshelfActivity.class, intent).setup();
        // The adapter is attached after setup, so rows are read only once it exists.
        AppHost.waitFor(() -> list(edit).getAdapter() != null);
        return edit;
    }

    private static RecyclerView list(ActivityController<MLEditBookshelfActivity> edit) {
        return edit.get().findViewById(R.id.gridView);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The position is an index among attached children, so it matches the adapter position
        // only while the list is unscrolled.
        return list.getChildViewHolder(list.getChildAt(position));
    }

    private static List<String> rows(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            // Mode 1 binds EditTitleArrayAdapter holders and the other modes bind
            // FileDeleteTitleArrayAdapter holders; any other holder type would throw
            // ClassCastException here.
            ids.add(holder instanceof EditTitleArrayAdapter.ViewHolder ? ((EditTitleArrayAdapter.ViewHolder) holder).contents_id
                    : ((FileDeleteTitleArrayAdapter.ViewHolder) holder).contents_id);
        }
        return ids;
    }

    @Test
    public void sortModeReordersAndHidesTitlesAndDisplayModeShowsThemAgain() throws Exception {
        ActivityController<MLMainActivity> main = start();

        // file_mode 1: a drag saves local_index, a swipe hides the title
        ActivityController<MLEditBookshelfActivity> sort = openEdit(main.get(), "editsortlist");
        RecyclerView list = list(sort);
        AppHost.waitFor(() -> rows(list).containsAll(List.of("ML0001", "QB0001")));
        List<String> before = rows(list);
        // The helper is built over the live adapter, and its callbacks are called directly to
        // stand for a drag and a swipe without touch events.
        SwipeAndDragHelper hand = new SwipeAndDragHelper((EditTitleArrayAdapter) list.getAdapter());
        // Dropping row 0 onto row 1 swaps them: with before = [A, B, ...], B gets local_index 0
        // and A gets 1.
        hand.onMove(list, row(list, 0), row(list, 1));
        assertEquals(0, DownloadHost.row(before.get(1)).getLocal_index());
        assertEquals(1, DownloadHost.row(before.get(0)).getLocal_index());
        // The index is looked up again because the move has changed the order of the rows.
        hand.onSwiped(row(list, rows(list).indexOf("QB0001")), 0);
        // The flag is set to true when the title is hidden and cleared when it is shown again.
        assertTrue(DownloadHost.row("QB0001").isIs_display());
        sort.pause().stop().destroy();
        // Resuming the main screen makes it read the shelf again, and the hidden title must drop
        // out of it.
        main.pause().resume();
        AppHost.waitFor(() -> !BookshelfHost.shelf().contains("QB0001"));

        // file_mode 2: the hidden title's box is unchecked; checking it shows the title again
        ActivityController<MLEditBookshelfActivity> display = openEdit(main.get(), "editlist");
        RecyclerView displayList = list(display);
        AppHost.waitFor(() -> rows(displayList).contains("QB0001"));
        FileDeleteTitleArrayAdapter.ViewHolder hidden = (FileDeleteTitleArrayAdapter.ViewHolder) row(displayList, rows(displayList).indexOf("QB0001"));
        assertFalse(hidden.mCheckBox.isChecked());
        // A click toggles the row's box, which clears the hidden flag.
        hidden.itemView.performClick();
        assertFalse(DownloadHost.row("QB0001").isIs_display());
        display.pause().stop().destroy();
        main.pause().resume();
        AppHost.waitFor(() -> BookshelfHost.shelf().contains("QB0001"));
    }

    @Test
    public void deleteModeDeletesTheCheckedTitlesFiles() throws Exception {
        ActivityController<MLMainActivity> main = start();
        DownloadHost.downloadTitle(main.get(), "ML0001");
        // The folder is captured while the row still names it, so its removal can be checked after
        // the delete.
        File files = new File(DownloadHost.row("ML0001").getDir_path());

        // file_mode 0: the downloaded titles with the storage graph; a checked title's files are deleted
        ActivityController<MLEditBookshelfActivity> delete = openEdit(main.get(), "deletelist");
        RecyclerView list = list(delete);
        AppHost.waitFor(() -> rows(list).equals(List.of("ML0001")));
        TextView graph = delete.get().findViewById(R.id.txtInnerStorageValue);
        // In delete mode, the storage text starts with the delete label.
        assertTrue(graph.getText().toString().startsWith(delete.get().getString(R.string.storage_label_delete)));
        row(list, 0).itemView.performClick();
        assertTrue(((FileDeleteTitleArrayAdapter.ViewHolder) row(list, 0)).mCheckBox.isChecked());

        shadowOf(delete.get()).clickMenuItem(R.id.delete);
        // The delete menu item opens a confirmation dialog, and this button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_bottom_logout_do).performClick();
        AppHost.waitFor(() -> DownloadHost.status("ML0001") == 0 && rows(list).isEmpty());
        assertFalse(files.exists());
        Realm realm = Realm.getDefaultInstance();
        // Deleting the files also removes the title's reading and tag records from Realm.
        assertEquals(0, realm.where(ReadItem.class).equalTo("content_id", "ML0001").findAll().size());
        assertEquals(0, realm.where(TagItem.class).equalTo("contents_id", "ML0001").findAll().size());
    }

    @Test
    public void allDownloadModeDownloadsTheCheckedTitles() throws Exception {
        ActivityController<MLMainActivity> main = start();
        // Removing the earlier download leaves ML0001 not downloaded, so it is the only row listed
        // in all-download mode.
        DownloadHost.deleteEarlierDownload(main.get(), "ML0001");

        // file_mode 3: every title not yet downloaded is checked; the menu action downloads them
        ActivityController<MLEditBookshelfActivity> all = openEdit(main.get(), "all_download");
        RecyclerView list = list(all);
        AppHost.waitFor(() -> rows(list).equals(List.of("ML0001")));
        assertTrue(((FileDeleteTitleArrayAdapter.ViewHolder) row(list, 0)).mCheckBox.isChecked());
        shadowOf(all.get()).clickMenuItem(R.id.all_download);
        // The menu action finishes the edit screen once the downloads are queued.
        assertTrue(all.get().isFinishing());
        all.pause().stop().destroy();

        long id = DownloadHost.row("ML0001").getDownload_id();
        DownloadManager.Request request = DownloadHost.shadowDownloads(main.get()).getRequest(id);
        // The download id kept in the row names a DownloadManager request for the row's path.
        assertEquals(DownloadHost.row("ML0001").getPath(), shadowOf(request).getUri().toString());
        DownloadHost.deliver(main.get(), id, null);
        DownloadHost.runUnpack(main.get());
        // Delivering the download and running the unpack step together bring the title's status to
        // 8.
        AppHost.waitFor(() -> DownloadHost.status("ML0001") == 8);
    }
}
