package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.adapter.HistorySingleViewAdapter;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.ReadItemContents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;

import io.realm.Realm;

/** The history page of the main screen: the read and write tabs, their sort menu and filters, and opening an entry. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBrowserTest {

    /** user1's sub (stubs/server/data/users.tsv), the id under which the app keeps the user's history in Firestore. */
    private static final String UID = "5f0c1a2e-0001-4a00-9000-000000000001";
    private static final String READS = "UsersHistory/" + UID + "/browsing_histories";
    private static final String NOTES = "UsersWriteHistory/" + UID + "/write_history_datas";
    private static final String ML0001 = "循環器ハンドブック サンプル版";

    /** The user's history in Firestore is only what the test gives it. */
    private static void clear() {
        for (String collection : new String[]{READS, NOTES}) {
            for (DocumentSnapshot doc : FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments()) {
                doc.getReference().delete();
            }
        }
    }

    private static void add(String collection, Object item) {
        FirebaseFirestore.getInstance().collection(collection).document().set(item);
    }

    private static Timestamp at(int month, int day, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, month - 1, day, 8, minute);
        return new Timestamp(c.getTime());
    }

    /** A note as the viewer writes it: mode 0 memo, 1 bookmark, 2 marker (with its colour). */
    private static NoteItem note(int mode, String label, String noteDataId, String color, Timestamp updated, Timestamp viewed) {
        return new NoteItem(mode, "", updated, "{}", false, ML0001, label, "first_note_tab", noteDataId, null, "p001.html",
                viewed, null, color, "じゅんかんきはんどぶっく");
    }

    /** A new app process (the history page's tab position is a static of the last test's page). */
    private static ActivityController<MLMainActivity> start() throws Exception {
        return start(AppHost.USER, AppHost.PASSWORD);
    }

    private static ActivityController<MLMainActivity> start(String user, String password) throws Exception {
        ReflectionHelpers.setStaticField(MLHistoryFragment.class, "pager_position", 0);
        return BookshelfHost.startSignedIn(user, password);
    }

    /** The bottom navigation's history page, then its read (0) or write (1) tab. */
    private static MLHistoryInnerFragment openHistory(MLMainActivity main, int tab) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(1).performClick();
        AppHost.waitFor(() -> MLHistoryFragment._adapter != null);
        MLMainActivity._tabLayout.getTabAt(tab).select();
        AppHost.waitFor(() -> true);
        return MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, tab);
    }

    /** The list as the adapter binds it: "#" and the header for a day header, else the entry's subtitle. */
    private static List<String> shown(MLHistoryInnerFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.gridView);
        List<String> rows = new ArrayList<>();
        MergeRecyclerAdapter<RecyclerView.Adapter> merged = page.mMergeRecyclerAdapter;
        for (int i = 0; i < merged.getSubAdapterCount(); i++) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> sub = merged.getSubAdapter(i);
            boolean header = (Object) sub instanceof HistorySingleViewAdapter;
            for (int p = 0; p < sub.getItemCount(); p++) {
                RecyclerView.ViewHolder holder = sub.createViewHolder(list, sub.getItemViewType(p));
                sub.bindViewHolder(holder, p);
                if (header) {
                    rows.add("#" + ((HistorySingleViewAdapter.ViewHolder) holder).section_name.getText());
                } else {
                    rows.add(((TextView) holder.itemView.findViewById(R.id.bookTitle2)).getText().toString());
                }
            }
        }
        return rows;
    }

    private static List<String> entries(MLHistoryInnerFragment page) {
        List<String> rows = shown(page);
        rows.removeIf(row -> row.startsWith("#"));
        return rows;
    }

    /** The row of a list (the item view holding the text shown). */
    private static View row(RecyclerView root, String text) {
        AppHost.waitFor(() -> {
            if (BookshelfHost.findText(root, text) != null) {
                return true;
            }
            // the finger scrolls on, and the list lays out the rows that come in
            root.scrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return false;
        });
        View view = BookshelfHost.findText(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tap(View view) {
        view.performClick();
        AppHost.waitFor(() -> true);
    }

    /** The sort card's menu, and one of its entries. */
    private static void sortBy(MLHistoryFragment history, int entry) {
        tap(history.getView().findViewById(R.id.card_view_sort));
        PopupMenu menu = ReflectionHelpers.getField(history, "popupMenu");
        String title = history.getString(entry);
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                menu.getMenu().performIdentifierAction(item.getItemId(), 0);
                AppHost.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no sort entry " + title);
    }

    /** A chip of the filter panel. */
    private static void chip(MLHistoryFragment history, int label) {
        tap(BookshelfHost.findText(history.getView(), history.getString(label)));
    }

    /** The filter sheet (contents or colour): none, then the chosen rows, then apply. */
    private static void choose(int... rows) {
        Dialog sheet = SettingsHost.sheetWith(R.id.filter_marker_list);
        tap(sheet.findViewById(R.id.button_zero));
        RecyclerView list = sheet.findViewById(R.id.filter_marker_list);
        for (int row : rows) {
            tap(list.getChildAt(row));
        }
        tap(sheet.findViewById(R.id.accsept_button));
        AppHost.waitFor(() -> !sheet.isShowing());
    }

    /** The snackbar's message comes up (after the one before it has gone). */
    private static void said(MLMainActivity main, int message) {
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return BookshelfHost.findText(main.getWindow().getDecorView(), main.getString(message)) != null;
        });
    }

    private static Intent nextStarted(MLMainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * The download-complete sheet opens the title just downloaded, whose first page loads (the viewer's WebView then
     * keeps it in the history under the page's title).
     */
    private static void readFirstPage(MLMainActivity main, String titleId, String pageTitle) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start and the download left
        }
        // that title's download-complete sheet: an earlier title's sheet may still be up, and this one comes later
        String title = Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", titleId).findFirst().getTitle();
        Dialog[] sheet = new Dialog[1];
        AppHost.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView name = d.isShowing() ? d.findViewById(R.id.textView3) : null;
                if (name != null && title.contentEquals(name.getText())) {
                    sheet[0] = d;
                }
            }
            return sheet[0] != null;
        });
        sheet[0].findViewById(R.id.button6).performClick();
        AppHost.waitFor(() -> !sheet[0].isShowing());
        ActivityController<MLContentsActivity> contents = Robolectric.buildActivity(MLContentsActivity.class, nextStarted(main)).setup();
        AppHost.waitFor(() -> contents.get().getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack") != null);
        contents.get().addHistoryData(titleId, pageTitle);
    }

    @Test
    public void readTabListsByDayNewestFirstAndPagesOnWriteTabListsNotes() throws Exception {
        clear();
        // 401 pages read over three days, one a minute; a page of the list holds 400
        for (int i = 0; i < 401; i++) {
            add(READS, new HistoryItem(ML0001, "page " + i, at(3, 1 + i / 150, i % 150), "{}", "ML000101T001", "p001.html", "ML0001"));
        }
        add(NOTES, note(0, "memo", "ML000101T001", "", at(4, 1, 0), at(4, 3, 0)));
        add(NOTES, note(1, "bookmark", "ML000102T001", "", at(4, 2, 0), at(4, 2, 0)));
        add(NOTES, note(2, "marker", "ML000103T001", "ff0000", at(4, 3, 0), at(4, 3, 30)));
        NoteItem deleted = note(2, "deleted", "ML000101T002", "ff0000", at(4, 4, 0), at(4, 4, 0));
        deleted.setDelete_flg(true);
        add(NOTES, deleted);
        ActivityController<MLMainActivity> main = start();

        MLHistoryInnerFragment read = openHistory(main.get(), 0);
        AppHost.waitFor(() -> read.mMergeRecyclerAdapter.getItemCount() > 0);
        assertEquals(days(400, 1), shown(read));
        // scrolled down to the end, the list asks for the next page: the last page read goes on under its day
        RecyclerView list = read.getView().findViewById(R.id.gridView);
        AppHost.waitFor(() -> {
            list.scrollBy(0, 3000);
            return read.mMergeRecyclerAdapter.getItemCount() > 403;
        });
        assertEquals(days(400, 0), shown(read));

        MLHistoryInnerFragment write = openHistory(main.get(), 1);
        AppHost.waitFor(() -> write.mMergeRecyclerAdapter.getItemCount() > 0);
        assertEquals(Arrays.asList("#2026/04/03", "marker", "memo", "#2026/04/02", "bookmark"), shown(write));
    }

    /** Pages first..last read, newest first, under the header of their day. */
    private static List<String> days(int first, int last) {
        List<String> rows = new ArrayList<>();
        for (int i = first; i >= last; i--) {
            if (i == 400 || i == 299 || i == 149) {
                rows.add("#2026/03/0" + (1 + i / 150));
            }
            rows.add("page " + i);
        }
        return rows;
    }

    @Test
    public void sortMenuOrdersAndFiltersNarrowTheLists() throws Exception {
        clear();
        add(READS, new HistoryItem(ML0001, "r1", at(4, 1, 0), "{}", "ML000101T001", "p001.html", "ML0001"));
        add(READS, new HistoryItem("問題集 オンライン", "r2", at(4, 2, 0), "{}", "", "https://study.example/q1.html", "QB0001"));
        add(READS, new HistoryItem(ML0001, "r3", at(4, 3, 0), "{}", "ML000102T001", "p002.html", "ML0001"));
        // updated (added) on the 1st..6th, viewed in another order
        add(NOTES, note(2, "n1", "ML000101T001", "ff0000", at(4, 1, 0), at(4, 12, 0)));
        add(NOTES, note(0, "n2", "ML000102T001", "", at(4, 2, 0), at(4, 10, 0)));
        add(NOTES, note(1, "n3", "ML000103T001", "", at(4, 3, 0), at(4, 13, 0)));
        add(NOTES, note(2, "n4", "ML000102T002", "ffff00", at(4, 4, 0), at(4, 11, 0)));
        add(NOTES, note(1, "n5", "2G00000_C001_C001H01__V0101", "", at(4, 5, 0), at(4, 14, 0)));
        add(NOTES, note(2, "n6", "ML000103T001", "ff0000", at(4, 6, 0), at(4, 15, 0)));
        ActivityController<MLMainActivity> main = start();

        MLHistoryInnerFragment read = openHistory(main.get(), 0);
        MLHistoryFragment history = MLMainActivity.mMLHistoryFragment;
        AppHost.waitFor(() -> read.mMergeRecyclerAdapter.getItemCount() > 0);
        assertEquals(Arrays.asList("r3", "r2", "r1"), entries(read));
        sortBy(history, R.string.pop_up_menu_read_2);
        assertEquals(Arrays.asList("#2026/04/01", "r1", "#2026/04/02", "r2", "#2026/04/03", "r3"), shown(read));
        // the filter button opens the panel of chips
        View panel = history.getView().findViewById(R.id.dataNoneLayout22);
        int closed = panel.getHeight();
        tap(history.getView().findViewById(R.id.card_view_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(panel.getHeight() > closed);
        // the contents sheet: none ticked is refused; then the online title alone
        chip(history, R.string.filter_contents);
        Dialog sheet = SettingsHost.sheetWith(R.id.filter_marker_list);
        tap(sheet.findViewById(R.id.button_zero));
        tap(sheet.findViewById(R.id.accsept_button));
        assertEquals("コンテンツを一つは選択してください", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
        choose(1);
        assertEquals(Arrays.asList("r2"), entries(read));

        MLHistoryInnerFragment write = openHistory(main.get(), 1);
        AppHost.waitFor(() -> write.mMergeRecyclerAdapter.getItemCount() > 0);
        assertEquals(Arrays.asList("n6", "n5", "n3", "n1", "n4", "n2"), entries(write));
        // viewed, newest first (the default above), oldest first; added, newest first, oldest first
        sortBy(history, R.string.pop_up_menu_2);
        assertEquals(Arrays.asList("n2", "n4", "n1", "n3", "n5", "n6"), entries(write));
        sortBy(history, R.string.pop_up_menu_3);
        assertEquals(Arrays.asList("#2026/04/06", "n6", "#2026/04/05", "n5", "#2026/04/04", "n4", "#2026/04/03", "n3",
                "#2026/04/02", "n2", "#2026/04/01", "n1"), shown(write));
        sortBy(history, R.string.pop_up_menu_4);
        assertEquals(Arrays.asList("n1", "n2", "n3", "n4", "n5", "n6"), entries(write));
        sortBy(history, R.string.pop_up_menu_1);
        assertEquals(Arrays.asList("n6", "n5", "n3", "n1", "n4", "n2"), entries(write));

        chip(history, R.string.filter_contents);
        choose(0); // the downloadable title alone: its notes, not the video's
        assertEquals(Arrays.asList("n6", "n3", "n1", "n4", "n2"), entries(write));
        chip(history, R.string.filter_bookmark_on);
        assertEquals(Arrays.asList("n6", "n1", "n4", "n2"), entries(write));
        chip(history, R.string.filter_memo_on);
        assertEquals(Arrays.asList("n6", "n1", "n4"), entries(write));
        chip(history, R.string.filter_color);
        choose(2); // the red swatch (MLConst.colorcode's third)
        assertEquals(Arrays.asList("n6", "n1"), entries(write));
        chip(history, R.string.filter_start_date);
        DatePickerDialog picker = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DatePickerDialog && d.isShowing()) {
                picker = (DatePickerDialog) d;
            }
        }
        picker.updateDate(2026, 3, 13); // from 13 April on, in the sort's field (the day viewed)
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("n6"), entries(write));
    }

    @Test
    public void openingAnEntryOpensItsPage() throws Exception {
        clear();
        ActivityController<MLMainActivity> main = start();
        DownloadHost.downloadTitle(main.get(), "ML0001");
        readFirstPage(main.get(), "ML0001", "心電図の基本");
        Realm realm = Realm.getDefaultInstance();
        ReadItemContents p001 = realm.where(ReadItemContents.class).equalTo("contents_id", "ML0001").equalTo("filename", "p001.html").findFirst();
        String page = new JSONObject(realm.where(BookShelfItem.class).equalTo("id", "QB0001").findFirst().getOption()).getString("content_url");
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("C001/V0101".getBytes(StandardCharsets.UTF_8)), 0, 16);
        // with it an online page, a video, and a page of a title not on this device
        add(READS, new HistoryItem("問題集 オンライン", "問題集 1", at(5, 2, 0), "{}", "", page, "QB0001"));
        add(READS, new HistoryItem("2G00000", "心電図の誘導", at(5, 3, 0), "{}", "2G00000_C001", hash, "2G00000"));
        add(READS, new HistoryItem("消化器ハンドブック サンプル版", "消化器の基本", at(5, 4, 0), "{}", "ML000201T001", "p201.html", "ML0002"));
        add(NOTES, note(0, "メモ 1", "ML000101T002", "", at(5, 1, 0), at(5, 1, 0)));
        NoteItem videoNote = note(1, "動画 1", "2G00000_C001_C001H01__V0101", "", at(5, 2, 0), at(5, 2, 0));
        videoNote.setUrl(hash);
        add(NOTES, videoNote);

        // nothing had been read when the page loaded: the empty page's refresh button
        MLHistoryInnerFragment read = openHistory(main.get(), 0);
        tap(read.getView().findViewById(R.id.button_refresh));
        AppHost.waitFor(() -> entries(read).size() == 4);
        RecyclerView list = read.getView().findViewById(R.id.gridView);

        // the page read just now, first (newest) in the list
        tap(row(list, "心電図の基本"));
        Intent local = nextStarted(main.get());
        assertEquals(MLContentsActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("file://" + p001.getPath() + "p001.html#ML000101T001", local.getStringExtra("url"));
        assertEquals("ML0001", local.getStringExtra("contents_id"));
        // a title not downloaded opens nothing and says so; so does an online page while offline
        tap(row(list, "消化器の基本"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        said(main.get(), R.string.download_not_find);
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> !MLSessionActivity.enableNetwork);
        tap(row(list, "問題集 1"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        said(main.get(), R.string.download_network_fail);
        shadowOf(cm).setActiveNetworkInfo(online);
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> MLSessionActivity.enableNetwork);
        tap(row(list, "問題集 1"));
        assertEquals(page, nextStarted(main.get()).getStringExtra("url"));
        // a video not yet on the device: its course is fetched first
        tap(row(list, "心電図の誘導"));
        AppHost.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent video = nextStarted(main.get());
        assertEquals(MLVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(hash, video.getStringExtra("video_hash"));

        MLHistoryInnerFragment write = openHistory(main.get(), 1);
        tap(write.getView().findViewById(R.id.button_refresh));
        AppHost.waitFor(() -> entries(write).size() == 2);
        RecyclerView notes = write.getView().findViewById(R.id.gridView);
        // the video, now on the device, opens at once
        tap(row(notes, "動画 1"));
        Intent video2 = nextStarted(main.get());
        assertEquals(MLVideoActivity.class.getName(), video2.getComponent().getClassName());
        assertEquals(hash, video2.getStringExtra("video_hash"));
        tap(row(notes, "メモ 1"));
        assertEquals("file://" + p001.getPath() + "p001.html#ML000101T002", nextStarted(main.get()).getStringExtra("url"));
        DocumentSnapshot memo = FirebaseFirestore.getInstance().collection(NOTES).whereEqualTo("note_data_id", "ML000101T002").get().getResult().getDocuments().get(0);
        // opening a note marks it viewed now
        assertTrue(memo.getData().get("view_date") + "", ((Timestamp) memo.getData().get("view_date")).compareTo(at(5, 2, 0)) > 0);
    }

    @Test
    public void aPageOfTheSecondTitleOnTheDeviceIsKeptAndOpenedAsThatTitles() throws Exception {
        // user2 holds both sample titles; the app finds a downloaded page by its file name alone
        ActivityController<MLMainActivity> main = start("user2@medilink.test", "medilink-pass2");
        DownloadHost.downloadTitle(main.get(), "ML0001");
        DownloadHost.downloadTitle(main.get(), "ML0002");
        readFirstPage(main.get(), "ML0002", "胃潰瘍");

        // the reading is kept with the anchor of ML0002's page, and its row opens that page
        String reads = "UsersHistory/" + MLSessionActivity.getUserId_2() + "/browsing_histories";
        AppHost.waitFor(() -> FirebaseFirestore.getInstance().collection(reads).get().getResult().size() == 1);
        assertEquals("ML000201T001", FirebaseFirestore.getInstance().collection(reads).get().getResult().getDocuments().get(0)
                .toObject(HistoryItem.class).getId());
        MLHistoryInnerFragment read = openHistory(main.get(), 0);
        tap(read.getView().findViewById(R.id.button_refresh));
        tap(row(read.getView().findViewById(R.id.gridView), "胃潰瘍"));
        Intent opened = nextStarted(main.get());
        ReadItemContents p201 = Realm.getDefaultInstance().where(ReadItemContents.class).equalTo("filename", "p201.html").findFirst();
        assertEquals("file://" + p201.getPath() + "p201.html#ML000201T001", opened.getStringExtra("url"));
        assertEquals("ML0002", opened.getStringExtra("contents_id"));
    }
}
