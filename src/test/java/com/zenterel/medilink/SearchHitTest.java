/*
 * Opens ML0001's contents screen through the router, searches a word and taps the online hit. It
 * then checks the intent for the hit's page, the search history document in Firestore and the
 * analytics event. openSearch and tapHit are shared with SearchHitDownloadTest, and hit finds the
 * tapped row.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenterel.medilink.adapter.SearchArrayOnlineAdapter;
import com.zenterel.medilink.fragment.MLSearchInnerFragment;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/**
 * Opening a search hit: its page with the query, the search history and the analytics event. Alone in its class:
 * the analytics library keeps one instance per process, made by the first app start (SearchHitDownloadTest has the
 * error path).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHitTest {

    /** ML0001's contents screen (opened through the router as from the bookshelf), then its search item. */
    static MLContentsActivity openSearch(MLMainActivity main) throws Exception {
        // The offline page of ML0001 under the app's files directory, the same path SearchJobTest
        // opens.
        String page = "file://" + main.getFilesDir() + "/ML0001/html/p001.html";
        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/contents?contents_url="
                + URLEncoder.encode(page, "UTF-8") + "&contents_id=ML0001&contents_index=0", null);
        Intent open = shadowOf(main).getNextStartedActivity();
        // Skips intents with no component or for another screen, stopping at the contents screen;
        // if none is queued, open ends null.
        while (open != null && (open.getComponent() == null || !open.getComponent().getClassName().equals(MLContentsActivity.class.getName()))) {
            open = shadowOf(main).getNextStartedActivity();
        }
        MLContentsActivity contents = Robolectric.buildActivity(MLContentsActivity.class, open).setup().get();
        ((BottomNavigationView) contents.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_search);
        // The search tab shows the input fragment first; the tap helper relies on it being there.
        AppHost.waitFor(() -> SearchJobTest.searchFragment(contents) instanceof MLSearchInnerFragment);
        return contents;
    }

    /** Submits the words and taps the online hit (the search finds one in ML0001 for 不整脈). */
    static void tapHit(MLContentsActivity contents, String words) {
        // The second argument true submits the query, which swaps in the result fragment awaited
        // next.
        contents.searchView.setQuery(words, true);
        AppHost.waitFor(() -> SearchJobTest.searchFragment(contents) instanceof MLSearchInnerResultFragment);
        AppHost.waitFor(() -> SearchJobTest.list(contents).getAdapter() != null && hit(contents) != null);
        // Empties the queue, so the intent the test reads after the tap is the hit's own.
        while (shadowOf(contents).getNextStartedActivity() != null) {
            // what opening the screen left
        }
        // Taps the first online hit's row; the wait above has made sure hit is not null here.
        hit(contents).itemView.performClick();
    }

    /**
     * Returns the first bound row of the online adapter's type, or null when the list holds none
     * yet.
     */
    static RecyclerView.ViewHolder hit(MLContentsActivity contents) {
        for (RecyclerView.ViewHolder holder : AppHost.bind(SearchJobTest.list(contents))) {
            if (holder instanceof SearchArrayOnlineAdapter.ViewHolder) {
                return holder;
            }
        }
        return null;
    }

    @Test
    public void openingAHitOpensItsPageAndRecordsIt() throws Exception {
        // Installed before the app starts, since the start makes the analytics instance this test
        // reads.
        AnalyticsHost.install();
        MLMainActivity main = BookshelfHost.startSignedIn().get();
        // Downloads ML0001 first, so the hit opens its page instead of the download offer.
        DownloadHost.downloadTitle(main, "ML0001");
        MLContentsActivity contents = openSearch(main);

        tapHit(contents, "不整脈");
        Intent open = shadowOf(contents).getNextStartedActivity();
        assertEquals(MLContentsActivity.class.getName(), open.getComponent().getClassName());
        // The hit's page is p002 with its anchor, e.g. ".../ML0001/html/p002.html#ML000102T001".
        assertTrue(open.getStringExtra("url").endsWith("p002.html#ML000102T001"));
        assertEquals("不整脈", open.getStringExtra("inner_query"));
        String path = "UsersDatas/" + MLSessionActivity.getUserId_2() + "/search_histories";
        // The history must hold exactly one document with this keyword and refid; the wait retries
        // until the query has completed.
        AppHost.waitFor(() -> {
            Task<QuerySnapshot> h = FirebaseFirestore.getInstance().collection(path).whereEqualTo("input_keyword", "不整脈")
                    .whereEqualTo("refid", "ML000102T001").get();
            return h.isComplete() && h.getResult().size() == 1;
        });
        AppHost.waitFor(() -> AnalyticsHost.events(contents).contains("search_word"));
    }
}
