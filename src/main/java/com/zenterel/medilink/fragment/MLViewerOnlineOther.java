/*
 * Shows one web page in a retained fragment. newInstance stores the URL in the arguments, and
 * onCreateView builds the WebView once and loads that URL. setWebView wires the clients that drive
 * the progress bar, the pull-to-refresh spinner and the toolbar title. Every navigation passes
 * through doLoading, which decides whether the WebView keeps it. The WebView is paused and resumed
 * with the fragment and torn down in onDestroy.
 */
package com.zenterel.medilink.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenterel.medilink.MLFireBaseActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;

/**
 * Viewer for a site outside the app's contents (MLOtherSiteActivity). It loads the given URL in a
 * WebView and keeps http and https links inside it; mail, telephone and other schemes, and PDF
 * files, are handed to another app. The page title goes to the activity's toolbar title. The
 * activity steps back through the WebView's history with mWebView.
 */
public class MLViewerOnlineOther extends Fragment {

    private static final String TAG = "MLViewerOnlineOther";

    private View view;
    /**
     * Set to null in onDestroy, so code outside the fragment must check it before use.
     */
    public WebView mWebView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static MLViewerOnlineOther newInstance(String url) {
        MLViewerOnlineOther fragment = new MLViewerOnlineOther();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the instance is marked retained before the view is
        // first built; onCreateView's null check on view depends on this.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its view and page.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_online, container, false);
            mWebView = (WebView) view.findViewById(R.id.webview);
            mProgressBar = (ProgressBar) view.findViewById(R.id.pb);
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
            // The setting is read only when the view is built, so changing it later has no effect
            // on a view that already exists.
            mSwipeRefreshLayout.setEnabled(MLSessionActivity.getPullToRefreshToggle());
            // A reload fires onPageFinished again, and that is where the refresh spinner is turned
            // off.
            mSwipeRefreshLayout.setOnRefreshListener(() -> mWebView.reload());
            // Reporting that the child can still scroll up blocks the refresh gesture; with
            // scrollY 0 this returns false and a pull down refreshes, while with scrollY 300 it
            // scrolls the page instead.
            mSwipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> mWebView.getScrollY() != 0);

            setWebView(mWebView);
            // A missing or empty URL leaves the WebView blank, and no error is shown.
            String url = getArguments() != null ? getArguments().getString("url") : null;
            if (url != null && !url.equals("")) {
                mWebView.loadUrl(url);
            }
        }
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        // The value is a text zoom percentage, so 100 is the normal size.
        settings.setTextZoom(MLSessionActivity.getWebViewFontSize());
        // The version is appended only when the host is MLFireBaseActivity; a version of "2.1"
        // gives the suffix " mediLink2.1/AndroidWebView".
        if (getActivity() instanceof MLFireBaseActivity) {
            settings.setUserAgentString(settings.getUserAgentString()
                    + String.format(" mediLink%s/AndroidWebView", ((MLFireBaseActivity) getActivity()).getVersion()));
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through doLoading, so the same rules apply whichever one the
                // WebView calls; the String form serves older WebView versions.
                return doLoading(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return doLoading(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                // The title is set again here because onReceivedTitle can fire before the page has
                // finished loading.
                setToolbarTitle(view.getTitle());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setToolbarTitle(title);
            }
        });
    }

    /**
     * false keeps the link in this WebView; true means it was handed to another app (or could not
     * be opened at all).
     */
    private boolean doLoading(Uri uri) {
        Log.d(TAG, String.valueOf(uri));
        String scheme = uri.getScheme();
        // A URI with no scheme gives null here, so it is not treated as web and is handed to
        // ACTION_VIEW.
        boolean isWeb = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        String last = uri.getLastPathSegment();
        if (isWeb && (last == null || !last.toLowerCase().endsWith(".pdf"))) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Page titles that are only a URL are not shown. */
    private void setToolbarTitle(String title) {
        // The activity can be gone once callbacks arrive after detach, so the null check is needed
        // before looking up the toolbar.
        if (getActivity() == null || title == null || title.startsWith("http://") || title.startsWith("https://")) {
            return;
        }
        TextView title_text = getActivity().findViewById(R.id.toolbar_title);
        if (title_text != null) {
            title_text.setText(title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Loading is stopped and both clients are detached before destroy, so no late callback
            // can touch the progress bar or the toolbar; nulling the field makes onPause and
            // onResume skip it afterwards.
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
