/*
 * Checks that an online-only bookshelf title opens in the online viewer with the session cookies,
 * and that two history writes for its page leave one Firestore document. It signs in, waits for
 * the title's Realm row and reads its page URL from the row's option JSON. It then sends the
 * router the tap link and builds the contents screen from the intent the router started. It reads
 * the viewer's WebView and the cookie store, then writes the history twice and counts the
 * documents.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;


import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.fragment.MLViewerOnline;
import com.zenterel.medilink.models.BookShelfItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

import io.realm.Realm;

/** Online reading: an online-only title opens in the online viewer with the sign-in cookies; its history is kept once per URL. */
@RunWith(RobolectricTestRunner.class)
public class ReadingOnlineTest {

    @Test
    public void onlineTitleLoadsWithCookiesAndKeepsOneHistoryPerUrl() throws Exception {
        MLMainActivity main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD).get();
        // The bookshelf row arrives after sign-in, so the test waits for it before reading it on
        // the next line.
        AppHost.waitFor(() -> Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", "QB0001").findFirst() != null);
        BookShelfItem title = Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", "QB0001").findFirst();
        // The expected page URL comes from the row's own option JSON; getString throws a
        // JSONException if content_url is missing, which fails the test.
        String page = new JSONObject(title.getOption()).getString("content_url");
        // Empties the queue of started intents, so the next getNextStartedActivity returns the
        // intent the router starts, not one left by startup.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start left
        }

        // the bookshelf row's tap for an online title
        MLMainApplication.invokeNativeMethod(main, "http://portal.example/contents?contents_url=" + URLEncoder.encode(page, "UTF-8")
                + "&contents_id=QB0001&thumbnail=" + title.getThumbnail_url(), null);
        // The router's tap does not build the screen itself; the test builds MLContentsActivity
        // from this intent to run it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<MLContentsActivity> contents = Robolectric.buildActivity(MLContentsActivity.class, intent).setup();
        AppHost.waitFor(() -> contents.get().getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack") != null);
        MLViewerOnline viewer = (MLViewerOnline) contents.get().getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        // Robolectric's WebView shadow records the last URL given to loadUrl, so this checks that
        // the viewer loaded exactly the row's content_url.
        assertEquals(page, shadowOf(viewer.mWebView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
        // The cookie string is passed as the message, so a failure prints every cookie set for the
        // domain.
        assertTrue(cookies, cookies.contains("Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken()));
        assertTrue(cookies, cookies.contains("authenticated_at=" + MLSessionActivity.getAuthAt()));

        // the page finishes loading twice with its title (the WebView's onPageFinished)
        String histories = "UsersHistory/" + MLSessionActivity.getUserId_2() + "/browsing_histories";
        // Called directly in place of the WebView's page-finished callback, with the same title
        // and id each time.
        contents.get().addHistoryDataOnline("QB0001", "問題集 1");
        // The first write is awaited until a document with this URL exists, so the second write
        // runs against a stored history.
        AppHost.waitFor(() -> FirebaseFirestore.getInstance().collection(histories).whereEqualTo("url", page).get().getResult().size() > 0);
        contents.get().addHistoryDataOnline("QB0001", "問題集 1");
        // The second write adds no document to wait for, so the condition is true at once.
        AppHost.waitFor(() -> true);
        // Exactly one document for the URL must remain after both writes.
        assertEquals(1, FirebaseFirestore.getInstance().collection(histories).whereEqualTo("url", page).get().getResult().size());
    }
}
