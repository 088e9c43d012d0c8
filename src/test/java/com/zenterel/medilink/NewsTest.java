/*
 * Covers the news in two places: the banner on the main screen after a pull-to-refresh, and the
 * information list reached from the main menu. The banner test clears the tutorial flag, pulls,
 * and expects the newest title as a banner with its date saved under news_disp_lastdate. Tapping
 * the banner opens the news page in MLOtherSiteActivity and hides the banner, and a second pull
 * does not bring it back. The list test expects three titles, newest first, and checks that
 * tapping the top one marks its Realm row read and opens the same page.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.adapter.InfomationArrayAdapter;
import com.zenterel.medilink.models.InformationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Title of the newest news item, whose page is N003; both tests look for it.
     */
    private static final String NEWEST = "動画講座追加のお知らせ";

    /**
     * Waiting for the requests lets the checks see the refreshed state, not the state before the
     * answers came.
     */
    private static void pullAndWait() throws Exception {
        BookshelfHost.pullToRefresh();
        BookshelfHost.waitForRequests();
    }

    @Test
    public void newerNewsShowsTheBannerOnceAndItsTapOpensTheNews() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        View screen = main.get().getWindow().getDecorView();
        // Waits for the bookshelf's first load, shown by the ML0001 row.
        AppHost.waitFor(() -> DownloadHost.row("ML0001") != null);
        // the banner waits until the user has been through the tutorial
        MLSessionActivity.setTutorialOfService(false);

        pullAndWait();
        AppHost.waitFor(() -> BookshelfHost.findText(screen, NEWEST) != null);
        // Showing the banner saves that news item's date.
        assertEquals("2025/12/01 09:30:00", MLSessionActivity.pref_login.getString("news_disp_lastdate", ""));

        ((View) BookshelfHost.findText(screen, NEWEST).getParent()).performClick();
        Intent news = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MLOtherSiteActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(AppHost.server().baseUrl() + "store/news/N003", news.getStringExtra("url"));
        // A tap on the banner also removes it from the screen.
        assertNull(BookshelfHost.findText(screen, NEWEST));

        // With no newer news, a second pull leaves the banner hidden, so it shows only once.
        pullAndWait();
        assertNull(BookshelfHost.findText(screen, NEWEST));
    }

    @Test
    public void theInformationListShowsTheNewsNewestFirstAndATapMarksItRead() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        shadowOf(main.get()).clickMenuItem(R.id.infomation);
        Intent information = shadowOf(main.get()).getNextStartedActivity();
        // Robolectric records a started activity without running it, so the test builds settings
        // from that intent.
        ActivityController<MLSettingActivity> settings = Robolectric.buildActivity(MLSettingActivity.class, information).setup();

        RecyclerView list = settings.get().findViewById(R.id.gridView);
        AppHost.waitFor(() -> titles(list).size() == 3);
        assertEquals(List.of(NEWEST, "新刊のお知らせ", "サービス開始のお知らせ"), titles(list));

        // Child 0 is the newest item, going by the order checked above.
        list.getChildAt(0).performClick();
        InformationItem read = Realm.getDefaultInstance().where(InformationItem.class).equalTo("title", NEWEST).findFirst();
        assertTrue(read.isIs_readed());
        Intent opened = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MLOtherSiteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(AppHost.server().baseUrl() + "store/news/N003", opened.getStringExtra("url"));
    }

    /**
     * Reads only the children laid out so far and skips holders of other types, so the count grows
     * as rows bind.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof InfomationArrayAdapter.ViewHolder) {
                titles.add(((TextView) ((InfomationArrayAdapter.ViewHolder) holder).title).getText().toString());
            }
        }
        return titles;
    }
}
