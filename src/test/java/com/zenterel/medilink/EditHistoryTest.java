/*
 * Robolectric tests drive MLEditHistoryActivity, opened through the router's edithistorylist route
 * with an edit_mode of browsinghistory or writinghistory. The tests seed readings and notes
 * through HistoryHost, tick rows, press the delete menu item and then check both the list shown
 * and the stored documents. Checked readings are removed outright, while checked notes stay stored
 * with delete_flg set to true and are no longer listed. A second test checks that nothing happens
 * with no rows ticked, and that at most 500 rows can be ticked, the 501st being refused with a
 * message.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.fragment.MLHistoryInnerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** History edit (MLEditHistoryActivity through the router's edithistorylist): checked entries go. */
@RunWith(RobolectricTestRunner.class)
public class EditHistoryTest {

    private static ActivityController<MLEditHistoryActivity> openEdit(MLMainActivity main, String mode) {
        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/edithistorylist?edit_mode=" + mode, null);
        // HistoryHost.started supplies the intent the router started, from which the edit activity
        // is built.
        return Robolectric.buildActivity(MLEditHistoryActivity.class, HistoryHost.started(main, MLEditHistoryActivity.class)).setup();
    }

    private static RecyclerView list(ActivityController<MLEditHistoryActivity> edit) {
        // The list lives in the fragment the activity adds under the tag FugaBackStack.
        return edit.get().getSupportFragmentManager().findFragmentByTag("FugaBackStack").getView().findViewById(R.id.gridView);
    }

    @Test
    public void checkedReadingsAreDeletedAndCheckedNotesFlagged() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        HistoryHost.read("edit-r1", "ML0001", "ML000101T001", "p001.html", "読んだページ一", 60);
        HistoryHost.read("edit-r2", "ML0001", "ML000102T001", "p002.html", "読んだページ二", 50);
        HistoryHost.note("edit-n1", 0, "ML000101T001", "p001.html", "消すメモ", 60);
        HistoryHost.note("edit-n2", 1, "ML000102T001", "p002.html", "残すしおり", 50);

        // edit_mode 0: the checked reading is deleted
        ActivityController<MLEditHistoryActivity> readings = openEdit(main.get(), "browsinghistory");
        RecyclerView list = list(readings);
        AppHost.waitFor(() -> HistoryHost.shown(list).contains("読んだページ一"));
        HistoryHost.tap(list, "読んだページ一");
        shadowOf(readings.get()).clickMenuItem(R.id.delete);
        AppHost.waitFor(() -> true);
        List<String> left = HistoryHost.shown(list);
        assertFalse(left.contains("読んだページ一"));
        assertTrue(left.contains("読んだページ二"));
        // Only the checked reading's document is gone; the unchecked one is still stored.
        assertFalse(HistoryHost.doc(HistoryHost.readings(), "edit-r1").exists());
        assertTrue(HistoryHost.doc(HistoryHost.readings(), "edit-r2").exists());
        readings.pause().stop().destroy();

        // edit_mode 1: the checked note is flagged deleted and no longer listed
        ActivityController<MLEditHistoryActivity> notes = openEdit(main.get(), "writinghistory");
        RecyclerView noteList = list(notes);
        AppHost.waitFor(() -> HistoryHost.shown(noteList).contains("消すメモ"));
        HistoryHost.tap(noteList, "消すメモ");
        shadowOf(notes.get()).clickMenuItem(R.id.delete);
        AppHost.waitFor(() -> true);
        assertFalse(HistoryHost.shown(noteList).contains("消すメモ"));
        assertTrue(HistoryHost.shown(noteList).contains("残すしおり"));
        // Notes are not removed: the checked one is only flagged, and the other keeps a false
        // flag.
        assertEquals(true, HistoryHost.doc(HistoryHost.notes(), "edit-n1").getBoolean("delete_flg"));
        assertEquals(false, HistoryHost.doc(HistoryHost.notes(), "edit-n2").getBoolean("delete_flg"));
        notes.pause().stop().destroy();
        // the history list left behind shows neither again
        ActivityController<MLEditHistoryActivity> again = openEdit(main.get(), "writinghistory");
        AppHost.waitFor(() -> HistoryHost.shown(list(again)).contains("残すしおり"));
        assertFalse(HistoryHost.shown(list(again)).contains("消すメモ"));
    }

    @Test
    public void nothingCheckedDeletesNothingAndNoMoreThan500AreChecked() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        // The 501 readings get distinct padded ids (edit-many-000 to edit-many-500), distinct
        // titles and rising values in the last argument.
        for (int i = 0; i < 501; i++) {
            HistoryHost.read(String.format("edit-many-%03d", i), "ML0002", "ML000201T001", "p201.html", "頁" + i, 100 + i);
        }
        ActivityController<MLEditHistoryActivity> edit = openEdit(main.get(), "browsinghistory");
        RecyclerView list = list(edit);
        // The first page holds at least 400 rows; the rest only arrive with the next page.
        AppHost.waitFor(() -> HistoryHost.rows(list).size() >= 400);

        shadowOf(edit.get()).clickMenuItem(R.id.delete);
        // With nothing ticked, the delete action leaves every reading in place.
        assertTrue(HistoryHost.doc(HistoryHost.readings(), "edit-many-000").exists());

        // the list's next page comes as the user scrolls to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolling far past the end makes the list ask for its next page.
        list.scrollBy(0, 1000000);
        AppHost.waitFor(() -> HistoryHost.rows(list).size() >= 501);
        List<RecyclerView.ViewHolder> rows = HistoryHost.rows(list);
        for (int i = 0; i <= 500; i++) {
            // All 501 rows are clicked: the first 500 are ticked and the 501st hits the limit.
            rows.get(i).itemView.performClick();
        }
        CheckBox refused = rows.get(500).itemView.findViewById(R.id.checkBox);
        assertFalse(refused.isChecked());
        // The static selection list holds exactly the 500 accepted rows.
        assertEquals(500, MLHistoryInnerFragment.delete_history_refs.size());
        AppHost.waitFor(() -> BookshelfHost.findText(edit.get().getWindow().getDecorView(), edit.get().getString(R.string.note_delete_max)) != null);

        // the 500 checked go together
        shadowOf(edit.get()).clickMenuItem(R.id.delete);
        AppHost.waitFor(() -> true);
        List<String> left = HistoryHost.shown(list);
        // Of the rows shown, only the 500 ticked ones are removed, so the refused row is among
        // those left.
        assertEquals(rows.size() - 500, left.size());
        assertTrue(left.contains(((TextView) rows.get(500).itemView.findViewById(R.id.bookTitle2)).getText().toString()));
    }
}
