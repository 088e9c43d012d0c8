/*
 * Checks the URL router: each link sent through invokeNativeMethod must start its screen or
 * intent, or show its dialog or fragment. One test walks the links in turn, reading each started
 * intent off the main screen's shadow queue. The other builds the other-site screen from its
 * intent and checks the URL its WebView loads. The hosts of the links differ (app-client, app,
 * client, portal), so the routes are expected to follow the path and query.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.zenterel.medilink.fragment.MLViewerOnlineOther;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The URL router: each link a caller in the tree builds reaches its screen or effect; the other-site viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRouterTest {

    /**
     * Pops the next started intent and gives the test one string to compare. A route that starts
     * nothing fails on the null check.
     */
    private static String started(ShadowActivity shadow) {
        Intent intent = shadow.getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void routesEveryLinkItsCallersBuild() throws Exception {
        MLMainActivity main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD).get();
        ShadowActivity shadow = shadowOf(main);
        // Empties what startup queued, so each started() call below reads the intent of the link
        // just sent.
        while (shadow.getNextStartedActivity() != null) {
            // what the start left
        }
        String page = "http://study-portal.example/study_app/page.html";

        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/history_list_contents?contents_id=QB0001", null);
        assertEquals(MLContentsFilterActivity.class.getName(), started(shadow));
        // The page goes in encoded here, while the other_site and goto_other_site links below
        // carry it raw.
        MLMainApplication.invokeNativeMethod(main, "http://app.example/contents?contents_url=" + Uri.encode(page) + "&contents_id=QB0001", null);
        assertEquals(MLContentsActivity.class.getName(), started(shadow));
        // An empty contents_url and empty review_query with review_mode=true still reach the
        // review screen; this test only checks the start.
        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/contents?contents_url=&review_mode=true&review_query=", null);
        assertEquals(MLReviewModeActivity.class.getName(), started(shadow));
        MLMainApplication.invokeNativeMethod(main, "http://app-client.study-portal.example/other_site?contents_url=" + page, null);
        Intent other = shadow.getNextStartedActivity();
        assertEquals(MLOtherSiteActivity.class.getName(), other.getComponent().getClassName());
        // The raw page must come back unchanged in the url extra.
        assertEquals(page, other.getStringExtra("url"));
        MLMainApplication.invokeNativeMethod(main, "http://client.example/goto_other_site?contents_url=" + page, null);
        // goto_other_site hands the page to an outside viewer through ACTION_VIEW, unlike
        // other_site, which keeps it in the app.
        assertEquals(Intent.ACTION_VIEW + " " + page, started(shadow));
        MLMainApplication.invokeNativeMethod(main, "http://portal.example/deletelist", null);
        Intent delete = shadow.getNextStartedActivity();
        assertEquals(MLEditBookshelfActivity.class.getName(), delete.getComponent().getClassName());
        // The default of -1 makes a missing extra fail, so the router must set file_mode to 0.
        assertEquals(0, delete.getIntExtra("file_mode", -1));
        MLMainApplication.invokeNativeMethod(main, "http://portal.example/home", null);
        assertEquals(MLMainActivity.class.getName(), started(shadow));
        MLMainApplication.invokeNativeMethod(main, "http://client.example/goto_appstore", null);
        // The store link must carry this app's own package name in the market URI.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + main.getPackageName(), started(shadow));

        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/settings", null);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(MLSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The default of true makes a missing extra fail, so plain settings must set
        // is_information to false.
        assertEquals(false, settings.getBooleanExtra("is_information", true));
        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/settings?mode=informations", null);
        // With mode=informations the flag flips; the default of false again catches a missing
        // extra.
        assertEquals(true, shadow.getNextStartedActivity().getBooleanExtra("is_information", false));
        MLMainApplication.invokeNativeMethod(main, "http://client.example/settings?mode=push_setting", null);
        // push_setting opens the system's app details page, with a package: URI for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + main.getPackageName(), started(shadow));
        // Two links are sent before any wait; the test then expects both a fragment tagged modal
        // and one tagged tutorial on the main screen.
        MLMainApplication.invokeNativeMethod(main, "http://client.example/settings?mode=disp_tutorial", null);
        MLMainApplication.invokeNativeMethod(main, "http://client.example/settings?mode=terms_of_service", null);
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("modal") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("tutorial"));
        MLMainApplication.invokeNativeMethod(main, "http://client.example/settings?mode=size_text", null);
        // size_text opens no screen; it must show a dialog instead.
        assertNotNull(ShadowDialog.getLatestDialog());
        // Closes the text size dialog before the review bar link opens its own.
        ShadowDialog.getLatestDialog().dismiss();
        MLMainApplication.invokeNativeMethod(main, "http://client.example/settings?mode=review_mode_ui", null);
        assertNotNull(ShadowDialog.getLatestDialog());

        // the my-page cards' links are taken and open nothing
        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/historylist", null);
        // Both my-page card links are sent, then one check that nothing was started by either.
        MLMainApplication.invokeNativeMethod(main, "http://app-client.example/notelist", null);
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * Runs the other-site screen itself, against the local test server's page, so the WebView has
     * a real URL to load.
     */
    @Test
    public void otherSiteShowsTheGivenUrl() throws Exception {
        MLMainActivity main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD).get();
        String page = AppHost.server().baseUrl() + "/";
        // Here the page is encoded, unlike the raw link in the other test, so both forms reach the
        // screen.
        MLMainApplication.invokeNativeMethod(main, "http://app-client.study-portal.example/other_site?contents_url=" + Uri.encode(page), null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Skips any other intents the start or the router queued, stopping at the other-site
        // screen.
        while (intent != null && !MLOtherSiteActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        ActivityController<MLOtherSiteActivity> other = Robolectric.buildActivity(MLOtherSiteActivity.class, intent).setup();
        AppHost.waitFor(() -> other.get().getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack") != null);
        // The viewer fragment is found by its back-stack tag and its public WebView field read
        // directly.
        WebView web = ((MLViewerOnlineOther) other.get().getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack")).mWebView;
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
