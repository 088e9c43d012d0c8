/*
 * Checks the bookshelf's pull-to-refresh sync against the test server under Robolectric. Each test
 * signs in, seeds local Realm rows and Firestore documents, triggers the refresh through
 * BookshelfHost and then polls with AppHost.waitFor until the app's asynchronous effects appear.
 * The first test covers several outcomes: a title the server no longer lists is removed with its
 * tag and search rows, a rewritten title keeps its local_index, and possession flags, the purchase
 * mirror and movie licences are updated. The second shows that an expired session stops the sync
 * before any local row is pruned.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.PurchaseItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.TagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BookshelfSyncTest {

    /**
     * Waits until the first sync has stored the ML0001 row, so the seeding and edits that follow
     * land on an already-populated shelf instead of racing that sync.
     */
    private static ActivityController<MLMainActivity> start() throws Exception {
        ActivityController<MLMainActivity> main = BookshelfHost.startSignedIn();
        AppHost.waitFor(() -> DownloadHost.row("ML0001") != null);
        return main;
    }

    /** A title on the device that the server no longer lists, with its tag and search rows. */
    private static void storeUnlistedTitle(String id) {
        BookShelfItem item = new BookShelfItem(id, "1.0.0", "old title", "", "1", "", "{}", 0, 0, "", "2020/01/01 00:00:00",
                "2020/12/31 23:59:59", "", "", "医学書", "", id, "", "");
        // copyToRealmOrUpdate updates rows whose primary key already exists, so seeding the same
        // id twice does not fail.
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.copyToRealmOrUpdate(item);
            // The suffixed ids keep the tag and search primary keys distinct from the title's, and
            // the test later finds these rows by contents_id equal to the title id.
            r.copyToRealmOrUpdate(new TagItem(id + "-t", "a.html", 0, id));
            r.copyToRealmOrUpdate(new SearchIItem(id + "-s", "kw", "entry", 1, "r", "title", "body", 0, id, "t", ""));
        });
    }

    /**
     * Reads a collection's document ids synchronously for assertions. The completion listener
     * fills the list and sets done, a one-element array so the lambda can write to it, and waitFor
     * blocks until that flag is true.
     */
    static List<String> documentIds(String path) {
        List<String> ids = new ArrayList<>();
        boolean[] done = {false};
        FirebaseFirestore.getInstance().collection(path).get().addOnCompleteListener(task -> {
            for (DocumentSnapshot d : task.getResult().getDocuments()) {
                ids.add(d.getId());
            }
            done[0] = true;
        });
        AppHost.waitFor(() -> done[0]);
        return ids;
    }

    @Test
    public void pullToRefreshStoresTheUsersTitlesDropsUnlistedOnesAndMirrorsPurchasesAndLicences() throws Exception {
        start();
        // what earlier syncs left: a title, its purchase mirror and a licence the server no longer lists
        storeUnlistedTitle("SYNC-OLD");
        // The purchase mirror is kept per signed-in user, and a stale SYNC-OLD document is written
        // here so the later count of three shows the sync replaced it.
        String purchases = "UserPurchase/" + MLSessionActivity.getUserId_2() + "/contents";
        FirebaseFirestore.getInstance().collection(purchases).document("SYNC-OLD").set(new PurchaseItem("1.0.0", "SYNC-OLD", Timestamp.now()));
        Realm realm = Realm.getDefaultInstance();
        // This licence names a course the server does not list, so after the refresh its row must
        // be gone.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new MovieLisenceItem("SYNC-C", null, true)));
        // a title the server changed is written again and keeps the user's own shelf order (local_index)
        realm.executeTransaction(r -> {
            // Setting activate to 0 means the later wait for activate == 1 proves the row was
            // written again, while the custom shelf position 7 must survive that rewrite.
            DownloadHost.row("ML0001").setLocal_index(7);
            DownloadHost.row("ML0001").setActivate(0);
        });

        BookshelfHost.pullToRefresh();

        // Pruning runs asynchronously, so the test polls until the title and its dependent tag and
        // search rows are all gone.
        AppHost.waitFor(() -> DownloadHost.row("SYNC-OLD") == null
                && realm.where(TagItem.class).equalTo("contents_id", "SYNC-OLD").findAll().size() == 0
                && realm.where(SearchIItem.class).equalTo("contents_id", "SYNC-OLD").findAll().size() == 0);
        AppHost.waitFor(() -> DownloadHost.row("ML0001").getActivate() == 1);
        assertEquals(7, DownloadHost.row("ML0001").getLocal_index());
        // ML0001 and QB0001 appear in the purchase mirror checked below and get possession 1,
        // while ML0002 does not appear and gets 0.
        assertEquals(1, DownloadHost.row("ML0001").getPossession());
        assertEquals(1, DownloadHost.row("QB0001").getPossession());
        assertEquals(0, DownloadHost.row("ML0002").getPossession());
        // Exactly three documents means the stale SYNC-OLD entry was dropped and the three server
        // purchases were mirrored.
        AppHost.waitFor(() -> documentIds(purchases).size() == 3);
        assertTrue(documentIds(purchases).containsAll(List.of("ML0001", "QB0001", "2G00000")));
        AppHost.waitFor(() -> realm.where(MovieLisenceItem.class).equalTo("course_id", "SYNC-C").findFirst() == null);
        assertTrue(realm.where(MovieLisenceItem.class).equalTo("course_id", "C001").findFirst().isAvailable());
    }

    @Test
    public void anExpiredSessionStopsTheSyncAndClearsTheStoreLogin() throws Exception {
        start();
        storeUnlistedTitle("SYNC-EXPIRED");

        // From here on every access token the test server issued is rejected, so the refresh meets
        // an expired session.
        AppHost.server().expireAccessTokens();
        BookshelfHost.pullToRefresh();

        // The presence of the due-time key, whatever its value, marks the point where the app has
        // cleared the store login.
        AppHost.waitFor(() -> MLSessionActivity.pref_login.contains("cognito-token-refresh-duetime"));
        // The refresh token is overwritten with an empty string rather than removed, so a null
        // default would not be returned.
        assertEquals("", MLSessionActivity.pref_login.getString("cognito-token-refresh", null));
        // The unlisted title survives, which shows the sync stopped before pruning.
        assertNotNull(DownloadHost.row("SYNC-EXPIRED"));
    }
}
