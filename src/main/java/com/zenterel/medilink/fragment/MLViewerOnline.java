/*
 * Shows online content in a web view and authenticates every load by writing a bearer-token cookie
 * and an auth-time cookie into the shared cookie store, plus an Authorization header where loadUrl
 * takes one. onCreateView builds the view once, because the instance is retained, then configures
 * the web view and loads the URL from the arguments. From then on, doLoading in the web client
 * decides each navigation: it hands pages to the app's native handler, maps ebook links to locally
 * stored contents found in Realm, or lets the web view load them. onPageFinished updates the
 * toolbar subtitle, records reading history and posts an app log. onStop sends a page analytics
 * event timed from onResume, and a chrome client drives the progress bar and full-screen video.
 */
package com.zenterel.medilink.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLContentsActivity;
import com.zenterel.medilink.MLFireBaseActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.NestedWebView;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Takes its inputs only through the arguments set by newInstance. Because the instance is
 * retained, the inflated view, the web view and its loaded page survive activity recreation.
 */
public class MLViewerOnline extends Fragment {

    private static final String TAG = "MLViewerOnline";

    /**
     * Inflated on the first onCreateView only. Later calls return this same view, so the page
     * state is kept.
     */
    private View view;
    /**
     * Public so the host activity can reach the page. onDestroy sets it to null, so nothing may
     * call into it after that.
     */
    public NestedWebView mWebView;
    private static final boolean IS_SHARE = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The start URL from the "url" argument. doLoading and onPageFinished compare hosts against
     * it, and every analytics call uses it as the page key.
     */
    public String segmentedIndex;
    private ProgressBar mProgressBar;
    private TextView title_text;
    private TextView subtitle_text;
    /**
     * Re-read from the arguments on every onCreateView. It may be null or empty, and in that case
     * onPageFinished looks up a shelf item by host instead.
     */
    private String contents_id;
    /**
     * Set in onResume only when the host is MLContentsActivity. onStop reports it together with
     * the stop time, so it spans one visible period.
     */
    private long read_start_time;
    private FrameLayout customViewContainer;
    /**
     * Set in onShowCustomView and invoked in onHideCustomView, which tells the page that the
     * full-screen view has gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private videoWebChromeClient mWebChromeClient;
    private ActionBar actionBar;
    /**
     * Not null exactly while a full-screen view sits in customViewContainer. inCustomView and both
     * show and hide depend on this.
     */
    private View mCustomView;
    /**
     * This view and the query view below belong to the activity's layout, not to this fragment's
     * view.
     */
    private TextView inner_search_count;
    private TextView inner_search_query;
    private int mDefaultTextColor;

    /**
     * The three values are stored under the keys url, contents_id and inner_query. A null or empty
     * innerquery leaves the activity's search field untouched.
     */
    public static MLViewerOnline newInstance(String content, String contents_id, String innerquery) {

        MLViewerOnline fragment = new MLViewerOnline();
        Bundle args = new Bundle();
        args.putString("url", content);
        args.putString("contents_id", contents_id);
        args.putString("inner_query", innerquery);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment object across activity recreation, which is why onCreateView reuses
        // view when it is not null.
        setRetainInstance(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "WebViewApiAvailability"})
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contents_id = getArguments().getString("contents_id");
        // Only the first call builds the web view, installs the clients and starts the load. Later
        // calls reattach the existing view with whatever page it is showing.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_online, container, false);
            customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);
            mWebView = (NestedWebView) view.findViewById(R.id.webview);
            mProgressBar = (android.widget.ProgressBar) view.findViewById(R.id.pb);
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
            // Pull-to-refresh rewrites both cookies from the current session token, then reloads
            // the current URL with the Authorization header. A token renewed since the first load
            // is therefore sent on refresh.
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                // リフレッシュ処理
                String auth = "Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken() + "; " +
                        "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
                // The auth-time cookie expires one hour after it is set (max-age=3600). The bearer
                // cookie above carries a fixed far-future Expires instead.
                String auth_at = "authenticated_at=" + MLSessionActivity.getAuthAt() + "; " +
                        "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; max-age=3600;";

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth);
                cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth_at);
                // flush writes the cookies to persistent storage before the reload that follows.
                cookieManager.flush();

                HashMap<String, String> customHeader = new HashMap<>();
                customHeader.put("Authorization", "Bearer " + MLSessionActivity.getBaristaAccessToken());
                mWebView.loadUrl(mWebView.getUrl(), customHeader);
            });

            // Returning true tells the layout the child can still scroll up, which blocks the
            // refresh gesture. Refresh therefore starts only when the page is at the top and the
            // NestedWebView flag mEnableSwipeRefresh is true.
            mSwipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> {
                return mWebView.getScrollY() != 0 || !mWebView.mEnableSwipeRefresh;
            });
            segmentedIndex = getArguments().getString("url");

            // 認証クッキーを設定
            CookieManager.getInstance().setAcceptCookie(true);

            String auth = "Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken() + "; " +
                    "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
            String auth_at = "authenticated_at=" + MLSessionActivity.getAuthAt() + "; " +
                    "path=/;  domain=" + MLConst.getCOOKIE_DOMAIN() + "; max-age=3600;";

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth);
            cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth_at);
            cookieManager.flush();
            // These lookups go through getActivity, so the activity's layout must already contain
            // the innercount and innerquery views when the first onCreateView runs.
            inner_search_count = (TextView) getActivity().findViewById(R.id.innercount);
            mDefaultTextColor = inner_search_count.getCurrentTextColor();

            inner_search_query = (TextView) getActivity().findViewById(R.id.innerquery);

            // A long press starts MyTask only when it hits an image or an image inside a link;
            // getExtra then holds the image URL. Returning false leaves the event unconsumed, so
            // the web view still runs its own long-press handling.
            mWebView.setOnLongClickListener(v -> {
                Log.d(TAG, "onLongClick");
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                Log.d(TAG, "HitTestResult.getType:" + result.getType());
                Log.d(TAG, "HitTestResult.getExtra:" + result.getExtra());

                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        MyTask task = new MyTask();
                        task.execute(result.getExtra());
                        break;
                }
                return false;
            });

            // Pull-to-refresh follows the user setting read at first creation. Changing the
            // setting later has no effect on an existing view.
            if (!MLSessionActivity.getPullToRefreshToggle()) {
                mSwipeRefreshLayout.setEnabled(false);
            } else {
                mSwipeRefreshLayout.setEnabled(true);
            }

            // Settings, clients and the user agent must be in place before the first load so that
            // doLoading sees every navigation from the start.
            setWebView(mWebView);
            acccesSetCustomHeader(segmentedIndex);

        }
        // These are looked up on every call because they belong to the current activity, which may
        // be a new instance while the retained fragment keeps its old view.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        title_text = (TextView) getActivity().findViewById(R.id.toolbar_title);
        subtitle_text = (TextView) getActivity().findViewById(R.id.toolbar_sub_title);

        // The query text is shown only when the argument is neither null nor empty.
        if (getArguments().getString("inner_query") != null && !getArguments().getString("inner_query").equals("")) {
            inner_search_query.setText(getArguments().getString("inner_query"));
        }

        return view;
    }

    /**
     * 再読み込み
     */
    public void resetCookie(String content) {
        // Refreshes both auth cookies and loads content using cookies alone; unlike
        // acccesSetCustomHeader, no Authorization header is added.
        String auth = "Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken() + "; " +
                "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
        String auth_at = "authenticated_at=" + MLSessionActivity.getAuthAt() + "; " +
                "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; max-age=3600;";
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth_at);
        cookieManager.flush();
        mWebView.loadUrl(content);

    }

    /**
     * Cookieを再設定してURLを読み込む
     */
    private void resetCookieCallback(CookieManager cookieManager, String auth, String auth_at,String siganl_jwt_sub,String signal_token_refresh, String signal_token_access,String signal_token_id, String url, Boolean value) {
        // Writes the two auth cookies plus four token cookies, each a complete cookie string built
        // by the caller, then flushes and loads url. value is only logged.
        Log.d(TAG,"onReceiveValue "+value);

        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth_at);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), siganl_jwt_sub);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), signal_token_refresh);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), signal_token_access);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), signal_token_id);
        cookieManager.flush();
        mWebView.loadUrl(url);

    }
    /**
     * Header情報を付加してリクエスト
     */
    private void acccesSetCustomHeader(String url) {
        // The header reaches only this one top-level request, while the cookies also cover
        // subresources and later navigations. Both carry the same token.
        HashMap<String, String> customHeader = new HashMap<>();

        String auth = "Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken() + "; " +
                "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
        String auth_at = "authenticated_at=" + MLSessionActivity.getAuthAt() + "; " +
                "path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; max-age=3600;";

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth);
        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), auth_at);
        cookieManager.flush();
        customHeader.put("Authorization", "Bearer " + MLSessionActivity.getBaristaAccessToken());
        mWebView.loadUrl(url, customHeader);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Normally mWebView is already set by onCreateView; this lookup covers the case where it
        // is not.
        if (mWebView == null) {
            mWebView = (NestedWebView) view.findViewById(R.id.webview);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the web view together with the fragment; onResume below resumes it.
        mWebView.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        try {
            // Read timing and the navigation-menu change apply only under MLContentsActivity. Any
            // exception is logged and does not stop the resume.
            if (getActivity() instanceof MLContentsActivity) {
                ((MLContentsActivity) getActivity()).controllNavigationMenu(false);
                read_start_time = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A full-screen video is closed first so the web view is visible again and the page's
        // callback is notified before the fragment stops.
        if (inCustomView()) {
            hideCustomView();
        }
        // The cast fails for any other host activity; the exception is caught, and no page event
        // is sent in that case.
        try {
            ((MLContentsActivity) getActivity()).sendAnalyticsPage(segmentedIndex, true, contents_id, read_start_time, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 　リソースの解放
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Loading is stopped and both clients are detached before destroy, so no callback reaches
        // this fragment during teardown. Clearing the field stops later use.
        if (mWebView != null) {
            // 読み込み中の画面を終了
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * mode 0 opens the in-app search and mode 1 sends a web-search intent. Any other mode, or an
     * empty result, does nothing.
     */
    public void getCursolText(int mode) {
        // evaluateJavascript returns the selection JSON-encoded on the UI thread. A selection abc,
        // for example, arrives as "abc" with its quotes.
        mWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                (String _SELECTION) -> {
                    Log.v(TAG, "_SELECTION:" + _SELECTION);
                    if (_SELECTION != null && !_SELECTION.equals("")) {
                        // The quote characters from the encoding are removed before the text is
                        // used as a query.
                        _SELECTION = _SELECTION.replace("\"", "").replace("\n", "");
                        switch (mode) {
                            case 0:
                                // 検索
                                ((MLContentsActivity) getActivity()).dispSearch(_SELECTION);
                                break;
                            case 1:
                                // Web検索
                                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                intent.putExtra(SearchManager.QUERY, _SELECTION);
                                startActivity(intent);
                                break;
                        }
                    }
                });
    }


    /**
     * WebView設定
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setWebView(WebView _webView) {
        // JavaScript is needed both for the pages' own scripts and for the "Android" interface
        // added below.
        _webView.getSettings().setJavaScriptEnabled(true);

        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setSupportZoom(true);

        _webView.getSettings().setDisplayZoomControls(false);
        _webView.getSettings().setUseWideViewPort(true);
        // The app cache lives in the activity's cache directory.
        _webView.getSettings().setAppCacheEnabled(true);
        _webView.getSettings().setAppCachePath(getActivity().getCacheDir().toString());
        _webView.getSettings().setLoadsImagesAutomatically(true);

        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes each resource load from the network instead of the HTTP cache.
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Text zoom is a percentage from the user setting. For example, 100 keeps the page's size
        // and 150 makes text half again as large.
        _webView.getSettings().setTextZoom(MLSessionActivity.getWebViewFontSize());
        /**
         * 共通ライブラリ追加
         */
        _webView.addJavascriptInterface(new WebAppInterface(getContext()), "Android");
        // The client installed here routes every navigation through doLoading. It also handles
        // auth, SSL and error callbacks and finishes each page load.
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP auth challenges are always cancelled. With debug toasts on, the toast shows
                // the boolean from useHttpAuthUsernamePassword under the "error code" label.
                if (MLSessionActivity.getDebugLogToast()) {
                    Toast.makeText(getContext(), "error code = " + handler.useHttpAuthUsernamePassword(), Toast.LENGTH_SHORT).show();
                }
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return doLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return doLoading(view, url);
            }

            /**
             * URL読み込みで飛ばす
             */
            private boolean doLoading(WebView view, String url) {
                // A true result means the web view must not load url itself, because the URL was
                // handled here, redirected or blocked. False lets the navigation continue.
                Log.d("QB", url);

                int dirIndex = url.indexOf("?");
                if (dirIndex<0) {
                    dirIndex = url.length();
                }
                String[] subdirs = url.substring(0,dirIndex).split(File.separator);

                String uuid = subdirs[subdirs.length-1] + url.substring(dirIndex);

                Uri uri = Uri.parse(url);
                // Every URL outside the two ebook prefixes and the study-app prefix first sends a
                // before-page analytics event with the four token values from login preferences,
                // each defaulting to an empty string. Failures are swallowed so that routing
                // continues.
                if (!url.startsWith("http://ebooks.example/data/PUBLISHER/YN/") &&
                        !url.startsWith("http://ebooks.example/data/PUBLISHER/AT/") &&
                        !url.startsWith("http://study-portal.example/study_app/")) {

                    try {
                        ((MLContentsActivity) getActivity()).sendAnalyticsBeforePage(segmentedIndex,
                                MLSessionActivity.pref_login.getString("cognito-jwt-sub", ""),
                                MLSessionActivity.pref_login.getString("cognito-token-refresh", ""),
                                MLSessionActivity.pref_login.getString("cognito-token-access", ""),
                                MLSessionActivity.pref_login.getString("cognito-token-id", ""));

                        Log.d(TAG, "----cognito cookie----");
                        Log.d(TAG, MLSessionActivity.pref_login.getString("cognito-jwt-sub", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // This test runs first. It catches mailto links and any http or https URL whose
                // last path segment contains ".pdf" (e.g. "a/report.pdf") and sends them to the
                // native handler as external sites.
                if ("mailto".equals(uri.getScheme()) ||
                        (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                                && uri.getLastPathSegment() != null && uri.getLastPathSegment().contains(".pdf"))) {
                    // メールやPDFは外部サイトとして開く

                    try {
                        MLMainApplication.invokeNativeMethod(getActivity(), "http://app-client.study-portal.example/goto_other_site?contents_url=" + url , null);
                        ((MLContentsActivity) getActivity()).sendAnalyticsRef(segmentedIndex,
                                url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The branch below matches portal-domain URLs except the two info sites, or
                    // any URL starting with one of the three ebook or study-app prefixes. The "||"
                    // after the parenthesised host test makes each prefix match alone.
                    return true;

                } else if (!uri.toString().contains("https://info.study-portal.example/") &&
                           !uri.toString().contains("http://info.stg-portal.example/") &&
                          (uri.toString().contains("stg-portal.example/") ||
                           uri.toString().contains("study-portal.example/")) ||
                           url.startsWith("http://ebooks.example/data/PUBLISHER/YN/") ||
                           url.startsWith("http://ebooks.example/data/PUBLISHER/AT/") ||
                           url.startsWith("http://study-portal.example/study_app/")) {

                    // In this branch, a ".pdf" last segment is loaded inside this web view through
                    // the hosted document viewer, with the URL appended unencoded.
                    if (uri.getLastPathSegment() != null && uri.getLastPathSegment().contains(".pdf")) {
                        // Google Docs Viewerを使って表示
                        mWebView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + uri);

                        ((MLContentsActivity) getActivity()).sendAnalyticsRef(segmentedIndex, url);

                        return true;
                    } else if (uri.toString().contains("http://app-client.study-portal.example/error_online")) {
                        // 画面を閉じる

                        getActivity().finish();

                        return true;
                    } else if (url.startsWith("http://ebooks.example/data/PUBLISHER/YN/") ||
                            url.startsWith("http://ebooks.example/data/PUBLISHER/AT/") ||
                            url.startsWith("http://study-portal.example/study_app/")) {

                        // fileId is the first "&" part of uuid. The first nine characters are
                        // dropped and the text before "#" is used as the tag id. For example,
                        // "ABCDEFGHIid1#p3" gives optLine "id1#p3" and tag id "id1". If fileId is
                        // shorter than nine characters, substring throws and the catch is reached.
                        String[] paras = uuid.split("&");
                        String fileId = paras[0];

                        Realm realm = null;
                        try {
                            String optLine = fileId.substring(9);
                            String[] params = optLine.split("#");
                            realm = Realm.getDefaultInstance();
                            // The lookup chain is: tag by id, then stored contents by the tag's
                            // filename, then shelf item by the contents id. If any link is
                            // missing, execution falls through to the final return true and
                            // nothing loads.
                            TagItem tagItem = realm.where(TagItem.class).equalTo("id", params[0]).findFirst();

                            if (tagItem != null) {
                                ReadItemContents contents = realm.where(ReadItemContents.class)
                                        .equalTo("filename", tagItem.getFilename())
                                        .findFirst();
                                if (contents != null) {
                                    BookShelfItem bookShelfItem = realm.where(BookShelfItem.class).equalTo("id", contents.getContents_id()).findFirst();
                                    // The local file URL is URL-encoded into an app-client
                                    // contents URL carrying the contents id and index, plus the
                                    // thumbnail when a shelf item exists.
                                    String localUrl = "file://" + contents.getPath() + contents.getFilename();
                                    if (bookShelfItem !=null) {
                                        localUrl ="http://app-client.study-portal.example/contents?contents_url=" + URLEncoder.encode(localUrl,"utf-8") + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8") + "&contents_id=" + contents.getContents_id() + "&contents_index=" + contents.getIndex();
                                    } else {
                                        localUrl ="http://app-client.study-portal.example/contents?contents_url=" + URLEncoder.encode(localUrl,"utf-8") + "&contents_id=" + contents.getContents_id() + "&contents_index=" + contents.getIndex();
                                    }
                                    // opt carries all of optLine, including any "#" part,
                                    // unencoded.
                                    if (optLine != null && !optLine.equals("")) {
                                        localUrl += "&opt=" +optLine;
                                    }
                                    MLMainApplication.invokeNativeMethod(getActivity(), localUrl, null);
                                    ((MLContentsActivity) getActivity()).sendAnalyticsRef(segmentedIndex, localUrl);
                                    return true;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The Realm instance is closed on every path, including the early
                            // return above.
                            if (realm != null) {
                                realm.close();
                            }
                        }

                    } else {
                        // Other portal pages are checked only while the network flag is on. The
                        // host of the start URL is compared with the host of the target URL.
                        if (MLSessionActivity.enableNetwork) {
                            Realm realm = null;
                            try {
                                // ホストが同じでなければネイティブモードに設定
                                URL urlSegment = new URL(segmentedIndex);
                                String host = urlSegment.getHost();
                                urlSegment = new URL(url);
                                String url_host = urlSegment.getHost();
                                // On a host change, the page opens in native content mode. A shelf
                                // item whose option or path contains the new host adds its
                                // thumbnail to the request.
                                if (!host.equals(url_host)) {
                                    realm = Realm.getDefaultInstance();

                                    BookShelfItem bookShelfItem = realm.where(BookShelfItem.class).contains("option", url_host).or()
                                            .contains("path", url_host).findFirst();
                                    if (bookShelfItem != null) {
                                        url = "http://app-client.study-portal.example/contents?contents_url=" + URLEncoder.encode(url, "utf-8") + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8");
                                    } else {
                                        url = "http://app-client.study-portal.example/contents?contents_url=" + URLEncoder.encode(url, "utf-8");
                                    }
                                    MLMainApplication.invokeNativeMethod(getActivity(), url, null);
                                    ((MLContentsActivity) getActivity()).sendAnalyticsRef(segmentedIndex, url);

                                    return true;
                                }
                            } catch (Exception e) {
                                //登録されていないURLの場合は何もしない
                                e.printStackTrace();
                                // Any failure here returns true and the URL does not load. For
                                // example, an unparsable start or target URL throws
                                // MalformedURLException.
                                return true;
                            } finally {
                                if (realm != null) {
                                    realm.close();
                                }
                            }
                        }

                        // On the same host, or with the network flag off, the URL is reloaded with
                        // fresh cookies and the header. The base method returns false, so the web
                        // view also continues the navigation itself.
                        acccesSetCustomHeader(url);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    // Reached only from the ebook branch when no stored contents were found or the
                    // lookup failed.
                    return true;
                } else {
                    // 外部サイトとして開く

                    try {
                        // Any other site goes to the app's external-site handler, and a referral
                        // analytics event is sent.
                        MLMainApplication.invokeNativeMethod(getActivity(), "http://app-client.study-portal.example/goto_other_site?contents_url=" + url, null);
                        ((MLContentsActivity) getActivity()).sendAnalyticsRef(segmentedIndex, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, url);
                // The bar stays visible when the page finishes before the progress animation has
                // reached its maximum.
                if (mProgressBar.getMax() <= mProgressBar.getProgress()) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                MLMainApplication.is_read_note = true;
                MLSessionActivity.getUserId_2();
                super.onPageFinished(view, url);
                // 読み込み中表示をはずす
                mSwipeRefreshLayout.setRefreshing(false);
                // A title containing a URL scheme is treated as having no real title, so the
                // subtitle is hidden instead of showing an address.
                if (view.getTitle().contains("http://") || view.getTitle().contains("https://")) {
                    subtitle_text.setVisibility(View.GONE);
                } else {
                    subtitle_text.setVisibility(View.VISIBLE);
                    subtitle_text.setText(view.getTitle());

                    if (getActivity() instanceof MLContentsActivity) {
                        // With no contents id, the start URL's host selects a shelf item by its
                        // option or path. A match records history under that item and returns at
                        // once, which also skips the app log below.
                        if (contents_id == null || contents_id.equals("")) {
                            Realm realm = null;
                            try {
                                URL urlSegment = new URL(segmentedIndex);
                                String host = urlSegment.getHost();
                                realm = Realm.getDefaultInstance();
                                BookShelfItem bookShelfItem = realm.where(BookShelfItem.class)
                                        .contains("option", host)
                                        .or()
                                        .contains("path", host)
                                        .findFirst();
                                if (bookShelfItem != null) {
                                    ((MLContentsActivity) getActivity()).addHistoryDataOnline(bookShelfItem.getId(), view.getTitle());
                                    return;
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } finally {
                                if (realm != null) {
                                    realm.close();
                                }
                            }
                        }
                        // An empty but non-null contents id reaches this point when no shelf item
                        // matched, and history is then recorded under that empty id.
                        if (contents_id != null) {
                            ((MLContentsActivity) getActivity()).addHistoryDataOnline(contents_id, view.getTitle());
                        }
                    }
                }
                try {
                    // 閲覧ログの記録
                    ((MLContentsActivity) getActivity()).postAppLog("info", "コンテンツ表示", String.format("{\"event\":\"contents\", \"title\":\"%s\",\"url\":\"%s\",\"referer\":\"%s\",\"check_mode\":\"%s\"}",
                                            title_text.getText(), url, "", ((MLContentsActivity) getActivity()).is_review_mode));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // After the optional debug toast, the base handler runs, and its default cancels
                // the load for any SSL error.
                if (MLSessionActivity.getDebugLogToast()) {
                    Toast.makeText(getContext(), "error code = " + error.getPrimaryError(), Toast.LENGTH_SHORT).show();
                }
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Network errors change nothing on screen; with debug toasts on, only the error
                // code is shown.
                if (MLSessionActivity.getDebugLogToast()) {
                    Toast.makeText(getContext(), "error code = " + errorCode, Toast.LENGTH_SHORT).show();
                }
            }

            // This overload shows a toast and then forwards to the one above, so with debug toasts
            // on each error produces two toasts.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                if (MLSessionActivity.getDebugLogToast()) {
                    Toast.makeText(getContext(), "error code = " + error.getErrorCode(), Toast.LENGTH_SHORT).show();
                }

                this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                        request.getUrl().toString());
            }

        });

        // Remote debugging of web contents is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // アクセス許可、UA生成
        String user_agent = String.format(" mediLink%s/AndroidWebView", ((MLFireBaseActivity) getActivity()).getVersion());
        _webView.getSettings().setAllowFileAccess(true);
        _webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        String ua = _webView.getSettings().getUserAgentString();
        // The user agent is the web view's default string with a suffix that names the app version
        // and AndroidWebView.
        _webView.getSettings().setUserAgentString(ua + user_agent);

        // The chrome client is also kept in a field so hideCustomView can close full-screen video
        // from onStop.
        _webView.setWebChromeClient(mWebChromeClient = new videoWebChromeClient());

    }

    /**
     * 全画面表示の終了
     */
    private void hideCustomView() {
        // Delegates to the chrome client, which returns at once when no full-screen view is shown.
        mWebChromeClient.onHideCustomView();
    }

    /**
     * 全画面動画表示中の判定
     */
    private boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * 共通インターフェース
     */
    class WebAppInterface {
        /**
         * Exposed to page scripts as window.Android. strCbtPdfDownloadUrl is its only
         * script-callable method.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Open the given URL from the web page */
        @JavascriptInterface
        public void strCbtPdfDownloadUrl(String url) {
            Uri uri = Uri.parse(url);
            Log.d(TAG, url);

            String scheme = uri.getScheme();
            // Only http and https URLs are opened, through an ACTION_VIEW intent handled by
            // another app. Any other scheme, including a missing one, is ignored.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);

        }

    }

    /**
     * Copies a long-pressed image: it downloads and decodes the image, saves it to the media store
     * and puts its content URI on the clipboard. result is "OK" on success, otherwise the
     * exception text.
     */
    private class MyTask extends AsyncTask<String, String, Void> {

        private String result = null;

        @Override
        protected Void doInBackground(String... _args) {
            try {
                URL url = new URL(_args[0]);

                String query;
                // The type is the text after the last dot, e.g. ".../photo.png" gives "png". A URL
                // with no dot throws and counts as a failure.
                if (_args[0].contains(".")) {
                    query = _args[0].substring(_args[0].lastIndexOf(".") + 1);
                } else {
                    throw new Exception();
                }

                Log.e(TAG, query);
                InputStream imageStream = (InputStream) url.openStream();  //データを受け取り
                // decodeStream returns null for data it cannot decode, and the compress call below
                // then throws into the generic catch.
                Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, null);    //データ反映
                imageStream.close();

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // A "png" extension is compressed as PNG; every other type is compressed as JPEG
                // at full quality.
                if (query.equals("png")) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                }

                // insertImage stores the bitmap titled with the current time and returns its
                // content URI string. A null return makes the parse throw into the catch.
                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bmp, String.valueOf(System.currentTimeMillis()), null));

                ClipData.Item item = new ClipData.Item(uri);
                // The clip's MIME type is "image/" plus the extension, e.g. "image/png".
                ClipData clip = new ClipData("label",
                        new String[]{"image/" + query},
                        item);


                clipboard.setPrimaryClip(clip);

                Log.e(TAG, String.valueOf(clip));

                result = "OK";


            } catch (IOException e) {
                // Error
                e.printStackTrace();
                result = e.toString();
            } catch (Exception e) {
                e.printStackTrace();
                result = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

            // Only success shows a message; a failure leaves just the printed stack trace.
            if (result != null && result.equals("OK")) {
                // 完了のSnackbarを表示する
                Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.clipbord_copy_text), Snackbar.LENGTH_LONG).show();
            }
            super.onPostExecute(voids);
        }
    }


    /**
     * Drives the progress bar and swaps the web view for a page's full-screen view and back.
     * mCustomView is the marker that tells whether full screen is active.
     */
    class videoWebChromeClient extends WebChromeClient {
        // 全画面
        private View mVideoProgressView;

        private void setProgressAnimate(final ProgressBar progressBar, int newProgress) {
            // Each progress event animates from the bar's current value to the new one over 1500
            // ms, slowing near the end. For example, a bar at 30 receiving 80 animates 30 to 80.
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), newProgress);
            animation.setDuration(1500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // When an animation ends with the bar at its maximum, the bar is hidden;
                    // otherwise it stays visible for the next step.
                    if (progressBar.getMax() <= progressBar.getProgress()) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

            });
            animation.start();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgressAnimate(mProgressBar, newProgress);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The orientation variant delegates and ignores requestedOrientation.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // While a full-screen view is already shown, a new one is refused at once through its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The activity's navigation view and the action bar are hidden only when the bar is
            // currently showing; onHideCustomView restores both.
            if (actionBar != null && actionBar.isShowing()) {
                // タイトルバー非表示
                getActivity().findViewById(R.id.navigation).setVisibility(View.GONE);
                actionBar.hide();
            }
            mCustomView = view;
            mWebView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The loading view is inflated on the first request and reused after that.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is shown. Otherwise it restores the bars and the web
            // view, removes the full-screen view, notifies the page and clears mCustomView last,
            // so inCustomView stays true until the swap is done.
            super.onHideCustomView();
            if (mCustomView == null) {
                return;
            }
            if (actionBar != null && !actionBar.isShowing()) {
                // タイトルバー表示
                getActivity().findViewById(R.id.navigation).setVisibility(View.VISIBLE);
                actionBar.show();
            }
            mWebView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }
    }
}
