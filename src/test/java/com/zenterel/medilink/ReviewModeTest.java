package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenterel.medilink.adapter.DynamicFragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Review mode: the title history's button pages through the user's notes on downloaded pages, in the chosen bar layout. */
@RunWith(RobolectricTestRunner.class)
public class ReviewModeTest {

    /** The pages as the pager holds them: each page's note anchor. */
    private static List<String> pages(ViewPager pager) {
        List<String> pages = new ArrayList<>();
        DynamicFragmentPagerAdapter adapter = (DynamicFragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            pages.add(adapter.get(i).getArguments().getString("opt"));
        }
        return pages;
    }

    /**
     * The arrows turn the page with a smooth scroll, which the pager moves on as it is drawn (its
     * computeScroll, called while drawing); Robolectric does not draw, so time passes and the pager is
     * asked for its scroll as the renderer would, until the scroll comes to rest.
     */
    private static void tapAndSettle(MLReviewModeActivity review, int arrow) {
        review.findViewById(arrow).performClick();
        ViewPager pager = review.findViewById(R.id.view_pager);
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            pager.computeScroll();
        }
        AppHost.waitFor(() -> true);
    }

    @Test
    public void theButtonPagesThroughTheNotesWithACounter() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        ActivityController<MLContentsFilterActivity> history = TitleHistoryTest.openTitleHistory(main);
        // the review bar layout chosen in the settings' sheet: page counter between the arrows
        ActivityController<MLSettingActivity> settings = SettingsHost.openSettings(main);
        SettingsHost.tap(settings, "review_mode_ui");
        SettingsHost.tapInSheet(R.id.fragment_bottom_fontsize_default);
        settings.pause().stop().destroy();

        MLContentsFilterActivity._tabLayout.getTabAt(1).select();
        AppHost.waitFor(() -> HistoryHost.shown(HistoryHost.list(TitleHistoryTest.history(history), 1)).size() > 0);
        MLContentsFilterActivity._action_button.performClick();
        ActivityController<MLReviewModeActivity> review = Robolectric.buildActivity(MLReviewModeActivity.class,
                HistoryHost.started(history.get(), MLReviewModeActivity.class)).setup();

        ViewPager pager = review.get().findViewById(R.id.view_pager);
        AppHost.waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(List.of("#ML000102T001", "#ML000101T001"), pages(pager));
        ViewGroup bar = (ViewGroup) ((ViewGroup) review.get().findViewById(R.id.review_navigation)).getChildAt(0);
        TextView counter = review.get().findViewById(R.id.page_count);
        assertEquals(counter, bar.getChildAt(1));
        assertEquals("1", counter.getText().toString());

        tapAndSettle(review.get(), R.id.circle_view_right);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", counter.getText().toString());
        tapAndSettle(review.get(), R.id.circle_view_right);
        assertEquals(1, pager.getCurrentItem());
        tapAndSettle(review.get(), R.id.circle_view_left);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1", counter.getText().toString());
    }

    @Test
    public void anEmptyQueryClosesTheScreenAndNotesOfATitleNoLongerDownloadedAreLeftOut() throws Exception {
        ActivityController<MLContentsFilterActivity> history = TitleHistoryTest.openTitleHistory(BookshelfHost.startSignedIn());
        MLMainApplication.invokeNativeMethod(history.get(), "http://app-client.example/contents?contents_url=&review_mode=true&review_query=", null);
        // a screen that finishes in onCreate is destroyed next, without being started (as Android does)
        ActivityController<MLReviewModeActivity> empty = Robolectric.buildActivity(MLReviewModeActivity.class,
                HistoryHost.started(history.get(), MLReviewModeActivity.class)).create();
        assertTrue(empty.get().isFinishing());
        empty.destroy();

        // the title's files are deleted (the bookshelf's delete) while its history is open
        DownloadHost.deleteEarlierDownload(history.get(), "ML0001");
        MLContentsFilterActivity._tabLayout.getTabAt(1).select();
        MLContentsFilterActivity._action_button.performClick();
        ActivityController<MLReviewModeActivity> review = Robolectric.buildActivity(MLReviewModeActivity.class,
                HistoryHost.started(history.get(), MLReviewModeActivity.class)).setup();
        AppHost.waitFor(() -> true);
        assertEquals(0, ((ViewPager) review.get().findViewById(R.id.view_pager)).getAdapter().getCount());
    }
}
