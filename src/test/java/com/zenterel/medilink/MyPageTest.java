package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.models.ReadItemContents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** My page on the main screen: the history and note cards, their rows and buttons, and the settings button. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    @Test
    public void cardsListTheLatestReadingsAndNotesAndOpenThemThenButtonsAndSettings() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        DownloadHost.downloadTitle(main.get(), "ML0001");
        // two pages read, a memo and a deleted memo
        HistoryHost.read("mypage-read-1", "ML0001", "ML000101T001", "p001.html", "心電図の基本", 120);
        HistoryHost.read("mypage-read-2", "ML0001", "ML000101T002", "p001.html", "正常洞調律", 60);
        HistoryHost.note("mypage-note-1", 0, "ML000101T001", "p001.html", "ST上昇を見逃さない", 30);
        HistoryHost.note("mypage-note-2", 0, "ML000101T002", "p001.html", "消したメモ", 20);
        FirebaseFirestore.getInstance().collection(HistoryHost.notes()).document("mypage-note-2").update("delete_flg", true);
        ((AHBottomNavigation) main.get().findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        RecyclerView list = main.get().getSupportFragmentManager().findFragmentByTag("MainMyPageStack").getView().findViewById(R.id.gridView);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the start left
        }

        // the history card lists the readings newest first, the note card the note that is kept
        List<RecyclerView.ViewHolder> cards = AppHost.bind(list);
        RecyclerView readings = cards.get(0).itemView.findViewById(R.id.horizontal_recycler_view);
        RecyclerView notes = cards.get(1).itemView.findViewById(R.id.horizontal_recycler_view);
        AppHost.waitFor(() -> readings.getAdapter() != null && notes.getAdapter() != null);
        assertEquals(Arrays.asList("正常洞調律", "心電図の基本"), HistoryHost.shown(readings));
        assertEquals(Arrays.asList("ST上昇を見逃さない"), HistoryHost.shown(notes));

        // a reading opens its page, as on the history screen
        HistoryHost.tap(readings, "心電図の基本");
        ReadItemContents p001 = Realm.getDefaultInstance().where(ReadItemContents.class).equalTo("contents_id", "ML0001").equalTo("filename", "p001.html").findFirst();
        assertEquals("file://" + p001.getPath() + "p001.html#ML000101T001", HistoryHost.started(main.get(), MLContentsActivity.class).getStringExtra("url"));

        // each button's link (historylist, notelist) is taken and opens nothing
        for (RecyclerView.ViewHolder card : cards) {
            assertNotNull(card.itemView.findViewById(R.id.horizontal_recycler_view));
            card.itemView.findViewById(R.id.button3).performClick();
        }
        AppHost.waitFor(() -> true);
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // the settings button opens the settings screen
        shadowOf(main.get()).clickMenuItem(R.id.setting);
        Intent settings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(MLSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(false, settings.getBooleanExtra("is_information", true));
    }
}
