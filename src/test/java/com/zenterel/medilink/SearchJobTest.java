/*
 * Drives search on ML0001's contents screen. openSearch signs in, waits for the title row and
 * opens the screen through the router with its search tab. searchFragment and list read whichever
 * fragment the SearchStack tag holds, so the tests can follow the swap between the input and
 * result fragments. The first test covers history, suggestions and online hits; the second covers
 * history delete, the no-hits dialog and offline search over Realm rows, with online search turned
 * back on after it.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenterel.medilink.adapter.SearchArrayAdapter;
import com.zenterel.medilink.dialog.SearchPredictionDialog;
import com.zenterel.medilink.fragment.MLSearchInnerFragment;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.SearchIItemFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

/** Search on the contents screen: suggestions, search history, online and offline results, prediction dialog. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    /** Signs in, waits for the bookshelf, opens ML0001's contents screen through the router and its search item. */
    static MLContentsActivity openSearch() throws Exception {
        ActivityController<MLMainActivity> main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        // The router link needs ML0001's shelf row, so the test waits for it to sync into Realm.
        AppHost.waitFor(() -> Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", "ML0001").findFirst() != null);
        // the offline viewer carries the search item (the online one takes it off the bar)
        String page = "file://" + main.get().getFilesDir() + "/ML0001/html/p001.html";
        MLMainApplication.invokeNativeMethod(main.get(), "http://app-client.example/contents?contents_url="
                + URLEncoder.encode(page, "UTF-8") + "&contents_id=ML0001&contents_index=0", null);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // Skips intents with no component or for another screen until the contents screen's
        // intent.
        while (open != null && (open.getComponent() == null || !open.getComponent().getClassName().equals(MLContentsActivity.class.getName()))) {
            open = shadowOf(main.get()).getNextStartedActivity();
        }
        // Fails here if the router never started the contents screen.
        assertNotNull(open);
        MLContentsActivity contents = Robolectric.buildActivity(MLContentsActivity.class, open).setup().get();
        ((BottomNavigationView) contents.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_search);
        AppHost.waitFor(() -> searchFragment(contents) instanceof MLSearchInnerFragment);
        return contents;
    }

    /**
     * The input and result fragments share this tag, so callers test its type to learn which one
     * shows.
     */
    static Fragment searchFragment(MLContentsActivity contents) {
        return contents.getSupportFragmentManager().findFragmentByTag("SearchStack");
    }

    static RecyclerView list(MLContentsActivity contents) {
        // Both fragments keep their list under the same id; the fragment's view must already exist
        // here.
        return searchFragment(contents).getView().findViewById(R.id.gridView);
    }

    @Test
    public void suggestionsHistoryAndOnlineResults() throws Exception {
        MLContentsActivity contents = openSearch();
        String path = "UsersDatas/" + MLSessionActivity.getUserId_2() + "/search_histories";
        // A fixed document id, so a rerun overwrites this history row instead of adding a second.
        FirebaseFirestore.getInstance().collection(path).document("search-job-h1").set(new SearchIItemFirestore("S0004", "不整脈",
                "ふせいみゃく", 1, "ML000102T001", "不整脈", "不整脈は", 0, "ML0001", "title", new Date(), "不整脈"));

        // an empty query shows the search history
        SearchView searchView = contents.searchView;
        searchView.setQuery("", false);
        ((MLSearchInnerFragment) searchFragment(contents)).getSuggest("");
        // The list must show two rows once the seeded history has loaded.
        AppHost.waitFor(() -> list(contents).getAdapter().getItemCount() == 2);

        // typing asks the server for suggestions
        searchView.setQuery("心", false);
        // Typing without submit keeps the input fragment and fills its list with suggestions.
        AppHost.waitFor(() -> list(contents).getAdapter().getItemCount() > 1);

        // submitting shows the server's hits
        searchView.setQuery("心電図", true);
        AppHost.waitFor(() -> searchFragment(contents) instanceof MLSearchInnerResultFragment);
        AppHost.waitFor(() -> list(contents).getAdapter() != null && list(contents).getAdapter().getItemCount() > 1);
    }

    @Test
    public void historyDeleteNoHitsAndOfflineSearch() throws Exception {
        MLContentsActivity contents = openSearch();
        String path = "UsersDatas/" + MLSessionActivity.getUserId_2() + "/search_histories";
        // Seeded with a fixed id, like the first test's row, so reruns overwrite it.
        FirebaseFirestore.getInstance().collection(path).document("search-job-h2").set(new SearchIItemFirestore("S0005", "心房細動",
                "しんぼうさいどう", 2, "ML000102T002", "心房細動", "心房細動では", 0, "ML0001", "title", new Date(), "心房細動"));

        // the newest history row's delete button removes its document
        ((MLSearchInnerFragment) searchFragment(contents)).getSuggest("");
        AppHost.waitFor(() -> list(contents).getAdapter().getItemCount() >= 2);
        RecyclerView list = list(contents);
        // The list is measured and laid out by hand, since Robolectric does not; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.history_delete).performClick();
        // Waits until no document with id S0005 is left, so the delete has reached Firestore.
        AppHost.waitFor(() -> {
            Task<QuerySnapshot> left = FirebaseFirestore.getInstance().collection(path).whereEqualTo("id", "S0005").get();
            return left.isComplete() && left.getResult().size() == 0;
        });

        // a word with no hits offers the server's similar words
        contents.searchView.setQuery("心房細胴", true);
        AppHost.waitFor(() -> searchFragment(contents) instanceof MLSearchInnerResultFragment);
        // Kept so the later offline search can be told apart from this result fragment.
        Fragment noHits = searchFragment(contents);
        // The similar-words dialog is a child of the result fragment, not of the activity.
        AppHost.waitFor(() -> noHits.getChildFragmentManager().findFragmentByTag("device_fragment_dialog") instanceof SearchPredictionDialog);

        // with online search off the hits come from the title's own search rows: a keyword in any case, by level then title
        MLSessionActivity.setOnlineSearch(false);
        try {
            Realm realm = Realm.getDefaultInstance();
            // Of the four keywords, only E4's "EEG" holds no "ecg" in any case, so three hits are
            // expected. E2, with 2 in the slot where E1 and E3 have 1, comes first; E3 (title A)
            // then precedes E1 (title B): C, A, B.
            realm.executeTransaction(r -> {
                r.copyToRealmOrUpdate(new SearchIItem("search-job-E1", "ECG", "いーしーじー", 1, "ML000102T003", "心電図B", "", 0, "ML0001", "title", ""));
                r.copyToRealmOrUpdate(new SearchIItem("search-job-E2", "12誘導ecg", "じゅうにゆうどう", 2, "ML000102T004", "心電図C", "", 0, "ML0001", "title", ""));
                r.copyToRealmOrUpdate(new SearchIItem("search-job-E3", "Ecg monitor", "もにた", 1, "ML000102T005", "心電図A", "", 0, "ML0001", "title", ""));
                r.copyToRealmOrUpdate(new SearchIItem("search-job-E4", "EEG", "のうは", 3, "ML000102T006", "脳波", "", 0, "ML0001", "title", ""));
            });
            // Typing first brings back the input fragment, so the submit below builds a new result
            // fragment.
            contents.searchView.setQuery("ec", false);
            AppHost.waitFor(() -> searchFragment(contents) instanceof MLSearchInnerFragment);
            contents.searchView.setQuery("eCg", true);
            // The check against noHits makes sure the list read next belongs to the offline
            // search, not the earlier one.
            AppHost.waitFor(() -> searchFragment(contents) instanceof MLSearchInnerResultFragment && searchFragment(contents) != noHits);
            AppHost.waitFor(() -> hitTitles(list(contents)).size() == 3);
            assertEquals(List.of("心電図C", "心電図A", "心電図B"), hitTitles(list(contents)));
        } finally {
            MLSessionActivity.setOnlineSearch(true);
        }
    }

    /** The titles of the offline hits, as their rows show them. */
    static List<String> hitTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : AppHost.bind(list)) {
            TextView title = holder.itemView.findViewById(R.id.subtitle);
            if (holder instanceof SearchArrayAdapter.ViewHolder && title != null) titles.add(title.getText().toString());
        }
        return titles;
    }
}
