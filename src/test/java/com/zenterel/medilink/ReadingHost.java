package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.fragment.MLViewerOffline;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's and the page's part while reading offline. Robolectric's WebView renders nothing: the
 * engine's part (a page finished, a frame drawn) is done here, and the page's script reaches the
 * app the way it does on a device, by navigating to the viewer's bridge URLs.
 */
final class ReadingHost {
    static final String BRIDGE = "http://content.example/viewer_app/";

    private ReadingHost() {
    }

    /** The WebView, recording every script the app runs in the page (the page's side of the bridge). */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        static final List<String> run = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            run.add(script);
        }
    }

    /** The next screen the given one started (for result or not) of this class, built and set up. */
    static <T extends android.app.Activity> ActivityController<T> next(android.app.Activity from, Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Taps the downloaded title on the bookshelf and its sheet's open button: the reading screen. */
    static ActivityController<MLContentsActivity> openFromShelf(MLMainActivity main, String titleId) {
        BookshelfHost.tapTitle(titleId);
        tapWhenShown(R.id.button6);
        return next(main, MLContentsActivity.class);
    }

    static MLViewerOffline viewer(MLContentsActivity contents) {
        AppHost.waitFor(() -> contents.getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack") instanceof MLViewerOffline);
        return (MLViewerOffline) contents.getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
    }

    /** The engine finishes loading the viewer's page (onPageFinished and the rest). */
    static MLViewerOffline pageFinished(MLContentsActivity contents) {
        MLViewerOffline viewer = viewer(contents);
        shadowOf(viewer.mWebView).getWebViewClient().onPageFinished(viewer.mWebView, shadowOf(viewer.mWebView).getLastLoadedUrl());
        AppHost.waitFor(() -> true);
        return viewer;
    }

    static String loaded(MLContentsActivity contents) {
        return shadowOf(viewer(contents).mWebView).getLastLoadedUrl();
    }

    /** The page's script calls the app: it navigates to a bridge URL, which the viewer's client takes. */
    static void bridge(MLViewerOffline viewer, String call) {
        shadowOf(viewer.mWebView).getWebViewClient().shouldOverrideUrlLoading(viewer.mWebView, BRIDGE + call);
        AppHost.waitFor(() -> true);
    }

    /** A finger pulls the page past its top (dy > 0) or bottom (dy < 0); the next frame is drawn. */
    static void pull(MLViewerOffline viewer, int dy) {
        WebView web = viewer.mWebView;
        long t = SystemClock.uptimeMillis();
        float y = dy > 0 ? 100 : 100 - dy;
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        web.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y + dy, 0));
        AppHost.waitFor(() -> true);
    }

    /** The shown row of a list whose title is the given text (the list laid out as on a screen). */
    static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the button once a sheet shows it (sheets may open after a lookup). */
    static void tapWhenShown(int id) {
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(id) != null));
        SettingsHost.tapInSheet(id);
    }
}
