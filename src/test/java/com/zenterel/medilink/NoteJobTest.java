package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.fragment.MLNoteAddInnerFragment;
import com.zenterel.medilink.fragment.MLNoteFragment;
import com.zenterel.medilink.fragment.MLNoteInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NotePearentItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

/** The main screen's notebook: tabs from write_histories, a tab's notes, filter and search, tab and note edits. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobTest {

    private static final String TAB = "note-job-tab";
    /** The tab whose page the rows are read from. */
    private static String shown = TAB;

    static String path(String collection) {
        return "UsersWriteHistory/" + MLSessionActivity.getUserId_2() + "/" + collection;
    }

    static DocumentSnapshot doc(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult();
    }

    /** A note of the tab on the page that has the anchor tag; mode 0 memo, 1 bookmark, 2 marker of this colour. */
    static void seedNote(String tab, String id, String tag, int mode, String text, long time, String color) {
        FirebaseFirestore.getInstance().document(path("write_history_datas") + "/" + id).set(new NoteItem(mode, text,
                new Timestamp(new Date(time)), "", false, "循環器ハンドブック", "心電図の基本", tab, tag,
                id, "", null, null, color, "じゅんかんき"));
    }

    /**
     * The user's tab (made before its notes, so it comes before the first note tab the sign-in made) and, on a page of
     * ML0001 (downloaded: its anchor and page rows are in the store), a memo and a bookmark.
     */
    static void seedNotebook(String tab, String name, String tag) {
        seedTab(tab, name);
        seedNote(tab, tab + "-memo", tag, 0, "ST上昇を見逃さない", 1700000100000L, "");
        seedNote(tab, tab + "-bookmark", tag, 1, "", 1700000000000L, "");
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.copyToRealmOrUpdate(new TagItem("NJ0001T001", "p001.html", 0, "ML0001"));
            r.copyToRealmOrUpdate(new ReadItemContents("note-job-p001", "/data/ML0001/html/", "p001.html", 1, 1, 0, "ML0001"));
        });
    }

    /** A tab of the user's, made before its notes and before the first note tab (the notebook lists tabs oldest first). */
    static void seedTab(String tab, String name) {
        shown = tab;
        FirebaseFirestore.getInstance().document(path("write_histories") + "/" + tab).set(
                new NotePearentItem(1, name, "循環器のまとめ", new Date(1700000000000L), tab, false));
    }

    static MLNoteFragment openNotebook(ActivityController<MLMainActivity> main, String name) {
        ((AHBottomNavigation) main.get().findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        MLNoteFragment note = (MLNoteFragment) main.get().getSupportFragmentManager().findFragmentByTag("MainNoteStack");
        AppHost.waitFor(() -> tab(name) >= 0 && "追加する".contentEquals(
                MLMainActivity._tabLayout.getTabAt(MLMainActivity._tabLayout.getTabCount() - 1).getText()));
        return note;
    }

    /** The position of the tab with this name, or -1. */
    static int tab(String name) {
        for (int i = 0; i < MLMainActivity._tabLayout.getTabCount(); i++) {
            if (name.contentEquals(MLMainActivity._tabLayout.getTabAt(i).getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The page of the current note tabs that is of this class and, for a note page, of this tab. */
    static Fragment page(MLNoteFragment note, Class<?> type) {
        for (Fragment f : note.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed() && (type != MLNoteInnerFragment.class || shown.equals(f.getArguments().getString("note_id")))) {
                return f;
            }
        }
        return null;
    }

    /** The rows of the tab's list as bound: the header (the tab) first, then its notes. */
    static List<RecyclerView.ViewHolder> rows(MLNoteFragment note) {
        return AppHost.bind(page(note, MLNoteInnerFragment.class).getView().findViewById(R.id.gridView));
    }

    static void waitForRows(MLNoteFragment note, int count) {
        AppHost.waitFor(() -> page(note, MLNoteInnerFragment.class) != null
                && page(note, MLNoteInnerFragment.class).getView().<RecyclerView>findViewById(R.id.gridView).getAdapter() != null
                && rows(note).size() == count);
    }

    @Test
    public void notebookTabsNotesFiltersSearchAndEdits() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        AppHost.waitFor(() -> Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", "ML0001").findFirst() != null);
        seedNotebook(TAB, "循環器ノート", "NJ0001T001");

        // the user's tabs, then 追加する; the tab lists its two notes under its header
        MLNoteFragment note = openNotebook(main, "循環器ノート");
        MLMainActivity._tabLayout.getTabAt(tab("循環器ノート")).select();
        waitForRows(note, 3);

        // the filter menu: bookmarks only, then all again
        shadowOf(main.get()).clickMenuItem(R.id.filter_bookmark);
        waitForRows(note, 2);
        shadowOf(main.get()).clickMenuItem(R.id.filter_all);
        waitForRows(note, 3);

        // note search: the search bar's words narrow the tab's notes
        shadowOf(main.get()).clickMenuItem(R.id.filter_search);
        SearchView search = (SearchView) ((Toolbar) main.get().findViewById(R.id.search_note_toolbar)).getMenu().findItem(R.id.action_note_filter_search).getActionView();
        search.setQuery("ST上昇", false);
        waitForRows(note, 2);
        search.setQuery("", false);
        shadowOf(main.get()).clickMenuItem(R.id.filter_all);
        waitForRows(note, 3);

        // opening a note opens its page and touches its date
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the start left
        }
        rows(note).get(1).itemView.performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MLContentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("file:///data/ML0001/html/p001.html#NJ0001T001", open.getStringExtra("url"));
        AppHost.waitFor(() -> doc(path("write_history_datas") + "/note-job-tab-memo").toObject(NoteItem.class).getUpdated_date().getSeconds() > 1700000100L);

        // deleting a note marks it deleted and the list drops it
        rows(note).get(2).itemView.findViewById(R.id.menuImage).performClick();
        SettingsHost.tapInSheet(R.id.fragment_bottom_do);
        waitForRows(note, 2);
        assertEquals(true, doc(path("write_history_datas") + "/note-job-tab-bookmark").getBoolean("delete_flg"));

        // renaming the tab: its header's text goes to the tab's description
        rows(note).get(0).itemView.findViewById(R.id.section_name).performClick();
        ((EditText) SettingsHost.inSheet(R.id.txtSection)).setText("循環器の要点");
        SettingsHost.tapInSheet(R.id.button2);
        AppHost.waitFor(() -> "循環器の要点".equals(doc(path("write_histories") + "/" + TAB).toObject(NotePearentItem.class).getDescription()));

        // adding a tab on the 追加する page
        MLMainActivity._tabLayout.getTabAt(MLMainActivity._tabLayout.getTabCount() - 1).select();
        AppHost.waitFor(() -> page(note, MLNoteAddInnerFragment.class) != null);
        Fragment add = page(note, MLNoteAddInnerFragment.class);
        ((EditText) add.getView().findViewById(R.id.note_name)).setText("消化器ノート");
        ((EditText) add.getView().findViewById(R.id.note_description)).setText("消化器のまとめ");
        add.getView().findViewById(R.id.button2).performClick();
        AppHost.waitFor(() -> tab("消化器ノート") >= 0);

        // deleting the tab: the tab goes
        MLMainActivity._tabLayout.getTabAt(tab("循環器ノート")).select();
        waitForRows(note, 2);
        rows(note).get(0).itemView.findViewById(R.id.menuImage).performClick();
        SettingsHost.tapInSheet(R.id.fragment_bottom_do);
        AppHost.waitFor(() -> tab("循環器ノート") < 0);
        assertEquals(true, doc(path("write_histories") + "/" + TAB).getBoolean("delete_flg"));

        // a rotation with the search bar open: the new screen's bar has the one search item, which the menu opens again
        shadowOf(main.get()).clickMenuItem(R.id.filter_search);
        main.recreate();
        Menu bar = ((Toolbar) main.get().findViewById(R.id.search_note_toolbar)).getMenu();
        assertEquals(1, bar.size());
        bar.findItem(R.id.action_note_filter_search).collapseActionView();
        shadowOf(main.get()).clickMenuItem(R.id.filter_search);
        assertTrue(bar.findItem(R.id.action_note_filter_search).isActionViewExpanded());
    }

    /** Waits until the tab's note rows (its header left out) show these texts. */
    static void waitForTexts(MLNoteFragment note, String... texts) {
        AppHost.waitFor(() -> {
            if (page(note, MLNoteInnerFragment.class) == null
                    || page(note, MLNoteInnerFragment.class).getView().<RecyclerView>findViewById(R.id.gridView).getAdapter() == null) {
                return false;
            }
            List<RecyclerView.ViewHolder> rows = rows(note);
            List<String> shown = new ArrayList<>();
            for (RecyclerView.ViewHolder row : rows.subList(1, rows.size())) {
                shown.add(((TextView) row.itemView.findViewById(R.id.memo_text)).getText().toString());
            }
            return shown.equals(Arrays.asList(texts));
        });
    }

    @Test
    public void theMarkerColourFiltersListThatColoursMarkers() throws Exception {
        // another user, so the other tests' tabs are not in this notebook; the tab comes before the first note tab
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn("user2@medilink.test", "medilink-pass2");
        String tab = TAB + "-3";
        seedTab(tab, "マーカーノート");
        seedNote(tab, tab + "-memo", "NJ0003T001", 0, "メモ", 1700000300000L, "");
        seedNote(tab, tab + "-red", "NJ0003T001", 2, "赤の箇所", 1700000200000L, MLConst.colorcode[2]);
        seedNote(tab, tab + "-yellow", "NJ0003T001", 2, "黄の箇所", 1700000100000L, MLConst.colorcode[0]);
        MLNoteFragment note = openNotebook(main, "マーカーノート");
        MLMainActivity._tabLayout.getTabAt(tab("マーカーノート")).select();
        waitForRows(note, 4);

        shadowOf(main.get()).clickMenuItem(R.id.filter_marker_red);
        waitForTexts(note, "赤の箇所");
        shadowOf(main.get()).clickMenuItem(R.id.filter_marker_yellow);
        waitForTexts(note, "黄の箇所");
        shadowOf(main.get()).clickMenuItem(R.id.filter_marker_blue);
        waitForTexts(note);
        shadowOf(main.get()).clickMenuItem(R.id.filter_all);
        waitForRows(note, 4);
    }

    @Test
    public void aNoteOfATitleNotOnTheDeviceOpensNothing() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        seedNotebook(TAB + "-2", "未取得ノート", "NJ0002T001");
        MLNoteFragment note = openNotebook(main, "未取得ノート");
        MLMainActivity._tabLayout.getTabAt(tab("未取得ノート")).select();
        waitForRows(note, 3);
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the start left
        }
        rows(note).get(1).itemView.performClick();
        AppHost.waitFor(() -> true);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(1700000100L, doc(path("write_history_datas") + "/" + TAB + "-2-memo").toObject(NoteItem.class).getUpdated_date().getSeconds());

        // the screen is left (Back) while the notebook reloads: its answer comes to a notebook that has gone (the
        // lifecycle is called directly, as the controller would let the answer in between its steps)
        shadowOf(main.get()).clickMenuItem(R.id.filter_all);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(main.get());
        android.callActivityOnStop(main.get());
        android.callActivityOnDestroy(main.get());
        AppHost.waitFor(() -> true);
    }
}
