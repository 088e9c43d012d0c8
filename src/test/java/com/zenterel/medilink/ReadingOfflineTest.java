/*
 * End-to-end tests of offline reading, with the PageScripts shadow recording every script the app
 * runs in the page. Each test first calls downloaded() to sign in and download ML0001, then drives
 * the screens through the shared host helpers. Loaded pages are compared with file URLs rebuilt
 * from the Realm page rows. Notes, history and resume points are read back from the signed-in
 * user's Firestore collections. The recorded script list is static and keeps growing across calls,
 * so a test clears it before the page load whose scripts it inspects.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenterel.medilink.dialog.InnerReferenceDialog;
import com.zenterel.medilink.fragment.MLViewerOffline;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NotePearentItem;
import com.zenterel.medilink.models.ReadItemContents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import io.realm.Realm;

/** Offline reading: a downloaded title's pages, its contents and reference sheets, notes, history and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingHost.PageScripts.class)
public class ReadingOfflineTest {
    private static final String TITLE = "ML0001";

    /**
     * Waits for the shelf to list the title before downloading, because the download starts from
     * the title's shelf entry; button5 is then tapped in the sheet once it shows.
     */
    private static MLMainActivity downloaded() throws Exception {
        MLMainActivity main = BookshelfHost.startSignedIn().get();
        AppHost.waitFor(() -> BookshelfHost.shelf().contains(TITLE));
        DownloadHost.downloadTitle(main, TITLE);
        ReadingHost.tapWhenShown(R.id.button5);
        return main;
    }

    private static String page(int index) {
        ReadItemContents page = Realm.getDefaultInstance().where(ReadItemContents.class)
                .equalTo("contents_id", TITLE).equalTo("index", index).findFirst();
        return "file://" + page.getPath() + page.getFilename();
    }

    @Test
    public void opensTheFirstPageTurnsPagesInOrderAndOpensAPageFromTheContents() throws Exception {
        MLMainActivity main = downloaded();

        // Opening from the shelf starts at index 0.
        MLContentsActivity contents = ReadingHost.openFromShelf(main, TITLE).get();
        assertEquals(page(0), ReadingHost.loaded(contents));

        // a pull past the bottom turns to the next page, past the top back to the previous one's end
        ReadingHost.pageFinished(contents);
        // A negative dy pulls past the bottom, so 0 becomes 1; the positive pull returns to page 0
        // with an "#end" fragment so it opens at that page's end.
        ReadingHost.pull(ReadingHost.viewer(contents), -700);
        assertEquals(page(1), ReadingHost.loaded(contents));
        ReadingHost.pull(ReadingHost.viewer(contents), 700);
        assertEquals(page(0) + "#end", ReadingHost.loaded(contents));

        // the contents sheet opened with the book at the first page's entries; a tap on another chapter's entry opens its page
        TocDialog toc = (TocDialog) contents.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
        RecyclerView rows = toc.getDialog().findViewById(R.id.rv_list);
        // row throws AssertionError when no laid-out row has this title, so the call itself is the
        // check.
        ReadingHost.row(rows, "心電図の基本"); // shown: its chapter and section are open
        ReadingHost.row(rows, "第2章 疾患").findViewById(R.id.expand_field).performClick();
        ReadingHost.row(rows, "不整脈").performClick();
        // An entry opens in a new MLContentsActivity, and its entry id becomes the URL fragment.
        MLContentsActivity chapter = ReadingHost.next(contents, MLContentsActivity.class).get();
        assertEquals(page(1) + "#ML000102T001", ReadingHost.loaded(chapter));

        // the reference sheet lists the references
        ((BottomNavigationView) chapter.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reference);
        // The reference sheet appears after the navigation change, so the test waits for the
        // "modal" fragment to turn into an InnerReferenceDialog.
        AppHost.waitFor(() -> chapter.getSupportFragmentManager().findFragmentByTag("modal") instanceof InnerReferenceDialog);
        InnerReferenceDialog reference = (InnerReferenceDialog) chapter.getSupportFragmentManager().findFragmentByTag("modal");
        assertEquals(1, ((RecyclerView) reference.getDialog().findViewById(R.id.filter_marker_list)).getAdapter().getItemCount());

        // a page opened with a search query highlights each word; the query card's delete button clears them
        MLMainApplication.invokeNativeMethod(chapter, "http://app-client.example/contents?contents_url=" + Uri.encode(page(0))
                + "&contents_id=" + TITLE + "&contents_index=0&inner_query=" + Uri.encode("心電図　誘導"), null);
        MLContentsActivity found = ReadingHost.next(chapter, MLContentsActivity.class).get();
        // Cleared first so only scripts from this page load are checked; run.toString() shows them
        // if the assertion fails.
        ReadingHost.PageScripts.run.clear();
        ReadingHost.pageFinished(found);
        assertTrue(ReadingHost.PageScripts.run.toString(), ReadingHost.PageScripts.run.contains("javascript:uiWebview_HighlightAllOccurencesOfNextString('心電図')"));
        assertTrue(ReadingHost.PageScripts.run.contains("javascript:uiWebview_HighlightAllOccurencesOfNextString('誘導')"));
        found.findViewById(R.id.inner_search_delete).performClick();
        // The delete button's script must be the most recent one run.
        assertEquals("javascript:uiWebview_RemoveAllHighlights()", ReadingHost.PageScripts.run.get(ReadingHost.PageScripts.run.size() - 1));
        assertEquals(View.GONE, found.findViewById(R.id.innerquery_view).getVisibility());
    }

    /**
     * Notes are matched by the url field, which holds the page's file name rather than the full
     * file URL. The method blocks until the query completes.
     */
    private static List<NoteItem> notes(String url) {
        Task<QuerySnapshot> found = FirebaseFirestore.getInstance().collection(writes()).whereEqualTo("url", url).get();
        AppHost.waitFor(found::isComplete);
        List<NoteItem> notes = new ArrayList<>();
        for (DocumentSnapshot doc : found.getResult().getDocuments()) {
            notes.add(doc.toObject(NoteItem.class));
        }
        return notes;
    }

    private static String writes() {
        return "UsersWriteHistory/" + MLSessionActivity.getUserId_2() + "/write_history_datas";
    }

    /**
     * Picks the first note of a mode, where this test shows 0 for a memo, 1 for a bookmark and 2
     * for a marker; none throws AssertionError.
     */
    private static NoteItem note(List<NoteItem> notes, int mode) {
        return notes.stream().filter(n -> n.getMode() == mode).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Renders the referenced tag documents' ids as a list string, for example "[marker,
     * marker_yellow]".
     */
    private static String tags(NoteItem note) {
        return note.getTags().stream().map(DocumentReference::getId).collect(Collectors.toList()).toString();
    }

    @Test
    public void markerMemoAndBookmarkAreSavedWithTheirTagsAndShownAgainOnThePage() throws Exception {
        MLMainActivity main = downloaded();
        // the user's second note tab (the first, first_note_tab, the sign-in made)
        String tabs = "UsersWriteHistory/" + MLSessionActivity.getUserId_2() + "/write_histories";
        // A second tab is added so the memo sheet's spinner has two entries to choose from.
        FirebaseFirestore.getInstance().collection(tabs).document("reading-tab-2").set(new NotePearentItem(0, "reading-tab-2", "", new Date(), "reading-tab-2", false));
        MLContentsActivity contents = ReadingHost.openFromShelf(main, TITLE).get();
        MLViewerOffline viewer = ReadingHost.pageFinished(contents);

        // the page's script reports a yellow marker, a memo and a bookmark
        ReadingHost.bridge(viewer, "marker?id=ML000101T001&data=" + Uri.encode("3,12,1,電気的活動を体表面"));
        ReadingHost.bridge(viewer, "memo?id=ML000101T002&title=" + Uri.encode("正常洞調律"));
        Spinner spinner = (Spinner) SettingsHost.inSheet(R.id.spinner2);
        // The spinner fills from Firestore after the sheet opens, so selection waits for both
        // tabs.
        AppHost.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        spinner.setSelection(1); // the memo goes into the second note tab
        AppHost.waitFor(() -> true);
        ((EditText) SettingsHost.inSheet(R.id.txtName)).setText("PQ間隔を確認");
        // button2 saves the memo sheet with the typed text.
        SettingsHost.tapInSheet(R.id.button2);
        ReadingHost.bridge(viewer, "bookmark?id=ML000101T001&title=" + Uri.encode("心電図の基本"));

        // The three writes land asynchronously, so the test polls until all three exist before
        // reading them.
        AppHost.waitFor(() -> notes("p001.html").size() == 3);
        List<NoteItem> notes = notes("p001.html");
        NoteItem marker = note(notes, 2);
        assertEquals("電気的活動を体表面", marker.getText());
        assertEquals("3,12", marker.getRange());
        assertEquals("ffff00", marker.getColor());
        assertEquals("[marker, marker_yellow]", tags(marker));
        NoteItem memo = note(notes, 0);
        assertEquals("PQ間隔を確認", memo.getText());
        assertEquals("reading-tab-2", memo.gettab_id());
        assertEquals("[memo]", tags(memo));
        assertEquals("[bookmark]", tags(note(notes, 1)));
        // The bookmark's title comes from the downloaded title's row, not from the title passed in
        // the bridge URL.
        assertEquals(DownloadHost.row(TITLE).getTitle(), note(notes, 1).getTitle());

        // the next time the page finishes loading, the app puts all three back on it
        ReadingHost.PageScripts.run.clear();
        // A second page finish must restore all three from Firestore, marker with its range, text
        // and colour.
        ReadingHost.pageFinished(contents);
        List<String> run = ReadingHost.PageScripts.run;
        assertTrue(run.toString(), run.contains("setMarker('ML000101T001',3,12,'電気的活動を体表面','ffff00');"));
        assertTrue(run.toString(), run.contains("setMemo('ML000101T002',true);"));
        assertTrue(run.toString(), run.contains("setMark('ML000101T001',true);"));
    }

    @Test
    public void readingWritesTheHistoryKeptToTheNewest5000AndTheResumePointTheShelfReturnsTo() throws Exception {
        MLMainActivity main = downloaded();
        String histories = "UsersHistory/" + MLSessionActivity.getUserId_2() + "/browsing_histories";
        CollectionReference history = FirebaseFirestore.getInstance().collection(histories);
        // 5000 earlier pages read, written in batches as a sync would
        for (int i = 0; i < 5000; i += 500) {
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            for (int j = i; j < i + 500; j++) {
                batch.set(history.document("reading-old-" + j), new HistoryItem(TITLE, "old", new Timestamp(new Date(1000000L + j)), "{}", "", "old", TITLE));
            }
            batch.commit();
            AppHost.waitFor(() -> true);
        }

        MLContentsActivity contents = ReadingHost.openFromShelf(main, TITLE).get();
        ReadingHost.pageFinished(contents);
        // Reading page 0 and then page 1 adds two entries on top of the 5000.
        ReadingHost.pull(ReadingHost.viewer(contents), -700);
        ReadingHost.pageFinished(contents);

        // The total stays at 5000 with the new page present, so trimming removed older entries,
        // and reading-old-0 must be among them.
        AppHost.waitFor(() -> count(history.whereEqualTo("url", page(1))) == 1 && count(history) == 5000);
        assertEquals(1, count(history.whereEqualTo("url", page(0))));
        Task<DocumentSnapshot> oldest = history.document("reading-old-0").get();
        AppHost.waitFor(oldest::isComplete);
        assertFalse(oldest.getResult().exists());
        // The resume collection must hold exactly one point for the title, the last page read with
        // its entry id.
        Task<QuerySnapshot> resume = FirebaseFirestore.getInstance().collection("UsersDatas/" + MLSessionActivity.getUserId_2() + "/resume")
                .whereEqualTo("contents_id", TITLE).get();
        AppHost.waitFor(resume::isComplete);
        assertEquals(1, resume.getResult().size());
        HistoryItem point = resume.getResult().getDocuments().get(0).toObject(HistoryItem.class);
        assertEquals(page(1), point.getUrl());
        assertEquals("ML000102T001", point.getId());

        // back on the shelf, the title's sheet offers the resume point, which opens that page
        contents.finish();
        BookshelfHost.tapTitle(TITLE);
        AppHost.waitFor(() -> SettingsHost.inSheet(R.id.button7).getVisibility() == View.VISIBLE);
        SettingsHost.tapInSheet(R.id.button7);
        MLContentsActivity resumed = ReadingHost.next(main, MLContentsActivity.class).get();
        // The resumed reader loads the saved page with the saved entry id as its fragment.
        assertEquals(page(1) + "#ML000102T001", ReadingHost.loaded(resumed));
    }

    /**
     * Runs the query and blocks until it completes; a failed query throws from getResult.
     */
    private static int count(Query query) {
        Task<QuerySnapshot> found = query.get();
        AppHost.waitFor(found::isComplete);
        return found.getResult().size();
    }

    @Test
    public void longCopiesAreCutToLimitAndBadMarkersEmptyMemosAndTheLastPageChangeNothing() throws Exception {
        MLMainActivity main = downloaded();
        MLContentsActivity contents = ReadingHost.openFromShelf(main, TITLE).get();
        MLViewerOffline viewer = ReadingHost.pageFinished(contents);

        // a copy of a selection longer than 500 characters puts its first 500 on the clipboard
        ActionMode mode = viewer.mWebView.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                menu.add(Menu.NONE, android.R.id.copy, 0, "コピー").setAlphabeticShortcut('c');
                menu.add(Menu.NONE, android.R.id.selectAll, 1, "すべて選択").setAlphabeticShortcut('a');
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode m) {
            }
        }, ActionMode.TYPE_FLOATING);
        String selection = "心".repeat(620);
        mode.getMenu().performIdentifierAction(android.R.id.copy, 0);
        // The selection comes back through the evaluateJavascript callback as a JSON string, hence
        // the surrounding quotes; 620 characters must be cut to 500.
        shadowOf(viewer.mWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + selection + "\"");
        ClipboardManager clipboard = (ClipboardManager) contents.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selection.substring(0, 500), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The limit notice is found by its text anywhere in the window.
        AppHost.waitFor(() -> BookshelfHost.findText(contents.getWindow().getDecorView(), contents.getString(R.string.clipbord_copy_limit)) != null);

        // a marker with a colour outside the palette and a new memo left empty are not saved
        ReadingHost.bridge(viewer, "marker?id=ML000101T002&data=" + Uri.encode("1,4,7,正常洞"));
        ReadingHost.bridge(viewer, "memo?id=ML000101T001&title=" + Uri.encode("心電図の基本"));
        SettingsHost.tapInSheet(R.id.button2);
        AppHost.waitFor(() -> true);
        assertTrue(notes("p001.html").stream().noneMatch(n -> n.getMode() == 0 && n.getNote_data_id().equals("ML000101T001")
                || n.getMode() == 2 && n.getNote_data_id().equals("ML000101T002")));

        // no page before the first one, none after the last
        ReadingHost.pull(viewer, 700);
        assertEquals(page(0), ReadingHost.loaded(contents));
        // From page 0, three pulls past the bottom reach index 2, and the third must change
        // nothing, since index 2 is the last page.
        for (int pull = 0; pull < 3; pull++) {
            ReadingHost.pull(ReadingHost.viewer(contents), -700);
        }
        assertEquals(page(2), ReadingHost.loaded(contents));
    }
}
