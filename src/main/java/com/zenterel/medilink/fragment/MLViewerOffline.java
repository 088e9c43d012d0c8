/*
 * Shows one stored content page in a WebView and turns the page's special link URLs into app
 * actions. newInstance packs the arguments, and onCreateView reads them once into fields; the
 * fragment is retained, so the view is inflated only when it is still null. setWebView then
 * configures the page, and the url plus opt is loaded. The WebViewClient's doLoading handles every
 * navigation that WebView reports through shouldOverrideUrlLoading. Image links open a PhotoView
 * overlay, while cross-references and outside links go to MLMainApplication.invokeNativeMethod,
 * and marker, memo and bookmark links write NoteItem records to Firestore and call page
 * JavaScript. onPageFinished reads the page's saved notes back and replays them through
 * JavaScript, then re-runs the in-page search highlighting.
 */
package com.zenterel.medilink.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Magnifier;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLContentsActivity;
import com.zenterel.medilink.MLDownloadActivity;
import com.zenterel.medilink.MLFireBaseActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLReviewModeActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NotePearentItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.overscroll.OverScrollDelegate;
import com.zenterel.medilink.util.NestedOverScrollWebView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MLViewerOffline extends Fragment {
    private static final String TAG = MLViewerOffline.class.getSimpleName();

    private static final String SHARP = "#";
    /**
     * URLDecoder with ISO-8859-1 turns each percent-escaped byte into one char, so
     * getBytes(ISO_8859_1) recovers the raw bytes, which are then read as UTF-8. For example,
     * three escapes such as %E3%81%82 become three chars, then three bytes, then a single UTF-8
     * character.
     */
    private static final String ISO_8859_1 = "iso-8859-1";
    /**
     * Appended to a prefix to make a regex that matches anything starting with that prefix. The
     * prefix itself is read as a regex, not as literal text.
     */
    private static final String MATCH_ANY = ".*";
    /**
     * Separates the fields of a marker range, which is split with a limit of 4 so that commas
     * inside the selected text survive.
     */
    private static final String COMMA = ",";
    private static final boolean IS_SHARE = false;
    /**
     * Overscroll distance, in the units OverScrollDelegate passes to the style callbacks, past
     * which the activity is asked to move to the previous or next content.
     */
    private static final int MAX_SCROLL = 500;

    /**
     * Inflated once and reused on later onCreateView calls. This works because setRetainInstance
     * keeps this fragment object, and with it this field, across re-creation of the host.
     */
    private View view;
    private ProgressBar mProgressBar;
    /**
     * Public so the host activity can reach the page. It is set to null in onDestroy, which is why
     * the public marker methods return early when it is null.
     */
    public NestedOverScrollWebView mWebView;
    public String contents_id;
    /**
     * Holds the "url" argument: the base URL of the page without opt. Orientation, zoom, analytics
     * and the note "url" field are all derived from it.
     */
    public String segmentedIndex;
    /**
     * Updated from the WebView title each time a page finishes loading.
     */
    public String page_title;
    /**
     * Used both as the full-screen container for WebChromeClient custom views and as the
     * visible/hidden switch for the PhotoView image overlay.
     */
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null only while a WebChromeClient custom view is shown. inCustomView and
     * onShowCustomView test this value.
     */
    private View mCustomView;
    private videoWebChromeClient mWebChromeClient;
    private PhotoView mPhotoView;
    private TextView title_text;
    private TextView subtitle_text;
    private ActionBar actionBar;
    /**
     * Passed back to the activity together with contents_id when an overscroll past MAX_SCROLL
     * asks for the previous or next content.
     */
    private int contents_index;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView inner_search_query;
    private TextView inner_search_count;
    /**
     * Set in onResume and sent with the current time in onStop, so analytics get the reading span
     * for one visible period.
     */
    private long read_start_time;
    /**
     * Suffix concatenated straight onto the url with no separator when the page is first loaded,
     * so it must carry its own leading character.
     */
    private String opt;
    private ImageView imageViewCansel;
    /**
     * URL of the image in the open overlay, or null when the overlay is closed. onResume reopens
     * the overlay while it is non-empty. Every close path sets it back to null so the overlay does
     * not come back.
     */
    private String tmp_image_url;

    /**
     * Stores url, is_review_first, contents_id, contents_index and opt under keys that
     * onCreateView reads back; search_id goes under "inner_query". contents_index is parsed here
     * with Integer.parseInt, so a non-numeric string throws NumberFormatException before the
     * fragment exists. For example, "12" is stored as the int 12.
     */
    public static MLViewerOffline newInstance(String url, String contents_id,String contents_index,String optionId,boolean is_review_first,String search_id) {
        MLViewerOffline basePage = new MLViewerOffline();
        //スクリーンに引数を含めるらしい
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("is_review_first", is_review_first);
        args.putString("contents_id", contents_id);
        args.putInt("contents_index", Integer.parseInt(contents_index));
        args.putString("inner_query",search_id);
        args.putString("opt",optionId);
        basePage.setArguments(args);
        return basePage;
    }

    private boolean is_review_first;

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // The backslash replace must run first. Otherwise the backslashes added in front of quotes
        // and line breaks would be doubled again. For example, a'b becomes a\'b, and a\b becomes
        // a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // Returns a numeric value for use as a JavaScript number literal; throws if it is not a number.
    private static String jsNumber(String value) {
        // Surrounding whitespace is removed before checking. For example, " 12 " is returned as
        // "12".
        String trimmed = value.trim();
        // The parsed value is thrown away. The call only makes a non-numeric string throw
        // NumberFormatException before it can be spliced into a script.
        Double.parseDouble(trimmed);
        return trimmed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so view, mWebView and tmp_image_url, across activity
        // re-creation. That is why onCreateView can reuse the existing view instead of reloading
        // the page.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {

        // Everything inside this block runs only on the first onCreateView. Later calls just
        // re-attach the overscroll style, look up the toolbar text views again and rebind inner
        // search.
        if (view == null) {
            //Viewを含むフラグメントのXMLファイルを指示
            view = inflater.inflate(R.layout.fragment_offline, rootView, false);

            customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);

            mPhotoView = (PhotoView) view.findViewById(R.id.photoView);

            // A fling counts as a close gesture only when its vertical speed is larger than its
            // horizontal speed. Returning false for mostly horizontal flings leaves them to
            // PhotoView.
            mPhotoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
                if(Math.abs(velocityY) > Math.abs(velocityX)){

                    // Review-mode hosts have no inner search view, so only the toolbar is restored
                    // there. Any other host is cast to MLContentsActivity.
                    if(!(getActivity() instanceof MLReviewModeActivity)) {
                        ((MLContentsActivity)getActivity()).hideToolbr(true);
                        ((MLContentsActivity)getActivity()).hideInnerSearchView(true);
                    }else{
                        ((MLReviewModeActivity) getActivity()).hideToolbr(true);
                    }

                    TransitionManager.beginDelayedTransition(customViewContainer);
                    customViewContainer.setVisibility(View.GONE);

                    // Cleared so that onResume does not reopen the overlay that was just closed.
                    tmp_image_url = null;
                    return true;
                } else {
                    return false;
                }
            });

            // Copies the overlay image to the clipboard. It reads the image through the content
            // resolver and stores it in MediaStore, then puts the returned content URI on the
            // clipboard with the MIME type "image/" plus the file extension.
            mPhotoView.setOnLongClickListener(v -> {

                try {
                    // A URL without a dot has no extension to build a MIME type from, so the long
                    // click is not consumed.
                    if (!tmp_image_url.contains(".")){
                        return false;
                    }
                    // Takes the text after the last dot. For example, ".../fig.png" gives "png",
                    // which selects PNG compression and the MIME type "image/png"; any other
                    // extension selects JPEG.
                    String str = tmp_image_url.substring(tmp_image_url.lastIndexOf(".") + 1);
                    Log.e(TAG,str);
                    InputStream stream = Objects.requireNonNull(getActivity()).getContentResolver().openInputStream(Uri.parse((tmp_image_url)));
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, null);
                    stream.close();

                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    if (str.equals("png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                    // insertImage returns null when MediaStore could not store the bitmap. In that
                    // case the click is consumed but nothing is put on the clipboard.
                    String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, String.valueOf(System.currentTimeMillis()), null);
                    if (path == null) {
                        return true;
                    }
                    Uri uri = Uri.parse(path);

                    ClipData.Item clipItem = new ClipData.Item(uri);
                    ClipData clip = new ClipData("label", new String[]{"image/" + str}, clipItem);
                    clipboardManager.setPrimaryClip(clip);
                    Log.e(TAG, String.valueOf(clip));

                    Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.clipbord_copy_text), Snackbar.LENGTH_LONG).show();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            });

            mWebView = (NestedOverScrollWebView) view.findViewById(R.id.webview);

            // android.widget.Magnifier exists only from API 28, so older devices get no magnifier
            // and no touch listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final Magnifier magnifier = new Magnifier(mWebView);

                // While the activity's marker mode is on, the magnifier follows the finger in
                // view-local coordinates. These are the raw screen position minus the view's
                // screen origin, so a raw x of 300 on a view starting at 100 gives 200.
                mWebView.setOnTouchListener((v, event) -> {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            if(((MLContentsActivity)getActivity()).is_marker_on) {
                                int[] viewPosition = new int[2];
                                v.getLocationOnScreen(viewPosition);

                                magnifier.show(event.getRawX() - viewPosition[0], event.getRawY() - viewPosition[1]);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if(((MLContentsActivity)getActivity()).is_marker_on) {
                                magnifier.dismiss();
                            }
                        default:
                            // The listener returns false for every event, so the WebView still
                            // receives all touches for text selection and scrolling.
                            return false;
                    }
                    return false;
                });
            }

            // Only image hit types copy the image to the clipboard; every other hit type returns
            // false at once.
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.d(TAG, "onLongClick");
                    WebView webView = (WebView) v;
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();

                    Log.d(TAG, "HitTestResult.getType:" + hitTestResult.getType());
                    Log.d(TAG, "HitTestResult.getExtra:" + hitTestResult.getExtra());
                    switch (hitTestResult.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:

                            Log.d(TAG, "copy image:" + hitTestResult.getExtra());
                            try {
                                if (!hitTestResult.getExtra().contains(".")){
                                    return false;
                                }
                                String str = hitTestResult.getExtra().substring(hitTestResult.getExtra().lastIndexOf(".") + 1);
                                Log.e(TAG,str);
                                InputStream stream = getActivity().getContentResolver().openInputStream(Uri.parse((hitTestResult.getExtra())));
                                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, null);
                                stream.close();

                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                if (str.equals("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                }
                                String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, String.valueOf(System.currentTimeMillis()), null);
                                Uri uri = Uri.parse(path);

                                ClipData.Item clipItem = new ClipData.Item(uri);
                                ClipData clip = new ClipData("label", new String[]{"image/" + str}, clipItem);
                                clipboardManager.setPrimaryClip(clip);
                                Log.e(TAG, String.valueOf(clip));

                                Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.clipbord_copy_text), Snackbar.LENGTH_LONG).show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Returns false even after copying, so the WebView's own long-press
                            // handling still runs.
                            return false;
                        default:
                            break;
                    }

                    return false;

                }
            });

            mProgressBar = (ProgressBar) view.findViewById(R.id.pb);

            // The "url" argument becomes segmentedIndex before setWebView runs, because setWebView
            // reads it to decide the zoom setting.
            segmentedIndex = getArguments().getString("url");

            //scroll関係
            mWebView.setFadingEdgeLength(0);

            imageViewCansel = (ImageView)view.findViewById(R.id.imageViewCansel);
            imageViewCansel.setOnClickListener(v -> {

                if(!(getActivity() instanceof MLReviewModeActivity)) {
                    ((MLContentsActivity)getActivity()).hideToolbr(true);
                    ((MLContentsActivity)getActivity()).hideInnerSearchView(true);
                }else{
                    ((MLReviewModeActivity) getActivity()).hideToolbr(true);
                }

                TransitionManager.beginDelayedTransition(customViewContainer);
                customViewContainer.setVisibility(View.GONE);

                tmp_image_url = null;

            });

            is_review_first = getArguments().getBoolean("is_review_first");
            contents_id = getArguments().getString("contents_id");
            contents_index = getArguments().getInt("contents_index");
            opt = getArguments().getString("opt");

            actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
            if(!(getActivity() instanceof MLReviewModeActivity)) {
                // Pages whose URL contains "/SJ/" are forced to landscape; others go back to the
                // unspecified orientation. Review-mode hosts keep whatever orientation they
                // already have.
                if (segmentedIndex.contains("/SJ/")){
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else{
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                }
            }
            //cookieを使わせるかどうか
            CookieManager.getInstance().setAcceptCookie(true);

            setWebView(mWebView);

            // opt is appended only when it is non-null and non-empty.
            if (opt != null && !opt.equals("")){

                mWebView.loadUrl(segmentedIndex + opt);
            }else{
                mWebView.loadUrl(segmentedIndex);
            }

        }

        // The style is rebuilt on every onCreateView so that its getActivity casts reach the
        // current host. It is then installed on the WebView's OverScrollDelegate below.
        OverScrollDelegate.OverScrollStyle style = new OverScrollDelegate.OverScrollStyle() {
            @Override
            public void transformOverScrollCanvas(float overScroll, Canvas canvas, View target) {
                // Moves the content by 36% of the overscroll, so an overscroll of 500 shows as
                // round(180.0) = 180.
                canvas.translate(0, Math.round(overScroll * 0.36f));
            }

            @Override
            public void drawOverScrollTop(float overScroll, Canvas canvas, View target) {
                // Pulling down past MAX_SCROLL at the top asks the activity for the content before
                // this contents_id and contents_index.
                if(Math.abs(overScroll) > MAX_SCROLL){
                    ((MLContentsActivity)getActivity()).setbeforeContentsfromIndex(contents_id,contents_index);
                }
            }

            @Override
            public void drawOverScrollBottom(float overScroll, Canvas canvas, View target) {
                // Pulling up past MAX_SCROLL at the bottom asks the activity for the content after
                // this one.
                if(Math.abs(overScroll) > MAX_SCROLL){
                    ((MLContentsActivity)getActivity()).setNextContentsfromIndex(contents_id,contents_index);
                }
            }
        };

        // Looks the WebView up again from the retained view if the field is null, so that the
        // style can still be installed.
        if (mWebView == null){
            mWebView = (NestedOverScrollWebView)view.findViewById(R.id.webview);
        }

        mWebView.getOverScrollDelegate().setOverScrollStyle(style);

        // The toolbar views belong to the activity rather than to the fragment layout, so they are
        // looked up again on each call. onPageFinished writes the page title into subtitle_text.
        title_text = (TextView) Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar_title);
        subtitle_text = (TextView) getActivity().findViewById(R.id.toolbar_sub_title);

        setInnerSearch();

        return view;
    }

    /**
     * Binds the activity's inner-search clear button. It clears the activity's query, removes page
     * highlights through JavaScript and hides the query bar. Review-mode hosts skip all of this.
     */
    private void setInnerSearch(){

        if(getActivity() instanceof MLReviewModeActivity)
            return;

        inner_search_count = Objects.requireNonNull(getActivity()).findViewById(R.id.innercount);
        inner_search_query = Objects.requireNonNull(getActivity()).findViewById(R.id.innerquery);

        getActivity().findViewById(R.id.inner_search_delete).setOnClickListener(v -> {

            ((MLContentsActivity)getActivity()).inner_query = "";
            // The result callback is empty: the removal only has to run in the page, and nothing
            // is read back from it.
            mWebView.evaluateJavascript("javascript:uiWebview_RemoveAllHighlights()", value -> {

            });

            // The query text and the activity's search view are reset only when the query bar was
            // actually visible.
            if (getActivity().findViewById(R.id.innerquery_view).getVisibility() == View.VISIBLE){
                getActivity().findViewById(R.id.innerquery_view).setVisibility(View.GONE);
                ((TextView) inner_search_query).setText("");
                ((MLContentsActivity) getActivity()).resetInnerSearchView();
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The options menu is turned on the first time the page becomes visible and is never
        // turned off here.
        if (isVisibleToUser) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("", "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // Only when the field is still null is the WebView looked up from the given view and inner
        // search bound.
        if (mWebView == null){
            mWebView = (NestedOverScrollWebView)view.findViewById(R.id.webview);
            setInnerSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the WebView so that it pauses page processing while the
        // fragment is not in the foreground.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();

        // The activity cast is inside try, so a host that is not MLContentsActivity only skips the
        // navigation menu and leaves read_start_time unchanged.
        try {
            ((MLContentsActivity) Objects.requireNonNull(getActivity())).controllNavigationMenu(true);
            read_start_time = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG,"tmp_image_url = " + tmp_image_url);

        // Reopens the image overlay that was open when the fragment was paused. tmp_image_url
        // survives because the instance is retained.
        if (tmp_image_url != null && !tmp_image_url.equals("")) {
            Glide.with(Objects.requireNonNull(getContext())).load(tmp_image_url).into(mPhotoView);

            customViewContainer.setVisibility(View.VISIBLE);

            ((MLContentsActivity) getActivity()).hideToolbr(false);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaves full-screen video before stopping, so that mCustomView is removed from the
        // container and its callback is told.
        if (inCustomView()) {
            hideCustomView();
        }

        try {
            ((MLContentsActivity) Objects.requireNonNull(getActivity())).sendAnalyticsPage(segmentedIndex, false, contents_id, read_start_time, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("", "onDestroy()");

        // The clients are detached before destroy so that late page callbacks cannot reach this
        // fragment. The field is set to null so that the marker methods return early afterwards.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

    }

    /**
     * Switches marker mode in the page first. Only after that script has finished does it switch
     * the WebView's native action mode, and, when text is true, ask the page to createTimeBox(1).
     */
    public void setMarkerOn(boolean markerOn,boolean text) {

        if (mWebView == null) {
            return;
        }

        mWebView.evaluateJavascript("onMarkerMode(" + markerOn + ")",value ->{

            mWebView.setMarkerActionMode(markerOn);

            if (text)
                mWebView.evaluateJavascript(String.format("javascript:createTimeBox(%d)",1),value1 ->{

                });

        });

    }

    public void setMarkerColor(int index){

        if (mWebView == null) {
            return;
        }

        // Indexes below 99 select a palette colour sent as "#" plus MLConst.colorcode[index], so
        // index 0 sends "#" followed by colorcode[0]. Any index of 99 or more sends "delete"
        // instead.
        if (index < 99) {
            mWebView.evaluateJavascript("changeMarkerColor" + "(\"#" + MLConst.colorcode[index] + "\")",value -> {

            });
        }else{
            mWebView.evaluateJavascript("changeMarkerColor" + "(\"" + "delete" + "\")",value ->{

            });

        }

    }

    /**
     * Reads the page's current selection. Type 0 starts the app's own search, type 1 starts a
     * system web search, and any other type does nothing.
     */
    public void getCursolText(int type){

        if (mWebView == null) {
            return;
        }

        // evaluateJavascript returns the selection as a JSON string literal, so the value arrives
        // wrapped in double quotes.
        mWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()", value ->{

            Log.v(TAG,"_SELECTION:" + value);
            if (value != null && !value.equals("")) {
                //改行削除
                String query = value.replace("\"", "").replace("\n", "");
                switch (type){
                    case 0:
                        // Reloading before the search clears the selection and any marker state
                        // left in the page.
                        mWebView.reload();
                        ((MLContentsActivity) Objects.requireNonNull(getActivity())).dispSearch(query);
                        break;
                    case 1:
                        try {
                            mWebView.reload();
                            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                            intent.putExtra(SearchManager.QUERY, query);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }


            }

        });
    }

    /**
     * Opens a bottom sheet to edit one memo. memo_item is the note to edit. noteItem_ref is its
     * stored document, or null for a new memo. note_id is the page anchor that setMemo toggles for
     * an existing memo.
     */
    private void writeMemo(NoteItem memo_item,DocumentReference noteItem_ref,String note_id,WebView webView){
        BottomSheetDialog dialog = new BottomSheetDialog(Objects.requireNonNull(getActivity()));
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_memo,null);
        dialog.setContentView(sheetView);
        CardView filter_back = sheetView.findViewById(R.id.filter_back);
        CardView tag_save = sheetView.findViewById(R.id.button2);
        CardView edit_button = sheetView.findViewById(R.id.button4);
        final Spinner spinner1 = (Spinner)sheetView.findViewById(R.id.spinner2);
        final EditText txtName = (EditText)sheetView.findViewById(R.id.txtName);

        LinearLayout delete_comp_button = (LinearLayout) sheetView.findViewById(R.id.delete_comp_button);
        MaterialButton delete_cansel = (MaterialButton) sheetView.findViewById(R.id.delete_cansel);
        MaterialButton delete_do = (MaterialButton) sheetView.findViewById(R.id.delete_do);
        LinearLayout delete_normal_menu = (LinearLayout) sheetView.findViewById(R.id.delete_normal_menu);

        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus){
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        txtName.setFocusable(true);
        txtName.setFocusableInTouchMode(true);
        // Focusing the text field triggers the focus listener above, which forces the soft
        // keyboard open as soon as the sheet appears.
        txtName.requestFocus();

        // The field is pre-filled only for a memo that is not deleted and already has text, with
        // the cursor placed at its end.
        if (!memo_item.isDelete_flg() && !memo_item.getText().equals(""))
        {
            txtName.setText(memo_item.getText());
            txtName.setSelection(memo_item.getText().length());
        }

        // Every write_histories entry is offered, so the memo can go into any note parent.
        FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_histories")
                .get()
                .addOnCompleteListener(task -> {
                    // The spinner gets an adapter only when the query succeeds with at least one
                    // document; otherwise it stays empty.
                    if (task.isSuccessful() && task.getResult().size() >= 1) {
                        ArrayList<NotePearentItem> category_datas = new ArrayList<>();
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            NotePearentItem buf_tab = document.toObject(NotePearentItem.class);
                            category_datas.add(buf_tab);
                        }

                        ArrayAdapter<NotePearentItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, category_datas);
                        spinner1.setAdapter(adapter);
                        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
                                // While the spinner is not focusable, a selection callback only
                                // makes it focusable and leaves the session's note parent id
                                // unchanged. Only callbacks after that store the chosen item's
                                // note id.
                                if (!spinner1.isFocusable()){
                                    spinner1.setFocusable(true);
                                }else{
                                    MLSessionActivity.setNotePearentId(category_datas.get(position).getNote_id());
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent){
                            }
                        });

                    }
                });

        // Saves the memo. A new memo (noteItem_ref null) with empty text is dropped without a
        // write. Otherwise it is added as a new document and its page icon is set from delete_flg.
        tag_save.setOnClickListener((view -> {
            String write_target = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
            String memo_text = txtName.getText().toString();
            if (noteItem_ref ==null){
                if (memo_text == null || memo_text.equals("")){
                    dialog.dismiss();
                    return;
                }
                memo_item.setText(memo_text);
                memo_item.setUpdated_date(new Timestamp(new Date()));
                memo_item.settab_id(MLSessionActivity.getNotePearentId());
                if (!memo_item.isDelete_flg()) {
                    webView.evaluateJavascript("setMemo('" + escapeJs(memo_item.getNote_data_id()) + "',true);", null);
                }else{
                    webView.evaluateJavascript("setMemo('" + escapeJs(memo_item.getNote_data_id()) + "',false);", null);

                }
                FirebaseFirestore.getInstance().collection(write_target).document()
                        .set(memo_item)
                        .addOnSuccessListener(task -> Log.d("", "DocumentSnapshot successfully written!"))
                        .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                        .addOnCompleteListener(task2 -> {
                        });
                ((MLContentsActivity) getActivity()).sendAnalyticsNote(memo_item);

            }else {

                // For an existing memo, empty text marks it deleted instead of saving an empty
                // memo. So "" gives true, and the page icon is turned off with setMemo false.
                boolean is_delete_flg = (memo_text == null || memo_text.equals("")) ? true : false;

                noteItem_ref.update("updated_date", new Date(),
                        "text", memo_text,
                        "delete_flg",is_delete_flg,
                        "tab_id", MLSessionActivity.getNotePearentId(),
                        "title_kana",memo_item.getTitle_kana(),
                        "title",memo_item.getTitle())

                        .addOnSuccessListener(task -> Log.d(TAG, "DocumentSnapshot successfully deleted!"))
                        .addOnFailureListener(e -> Log.w(TAG, "Error deleting document", e));
                if (!is_delete_flg) {
                    webView.evaluateJavascript("setMemo('" + escapeJs(note_id) + "',true);", null);
                } else{
                    webView.evaluateJavascript("setMemo('" + escapeJs(note_id) + "',false);", null);
                }

                ((MLContentsActivity) getActivity()).sendAnalyticsNote(memo_item);

            }
            dialog.dismiss();
        }));

        // Swaps the normal buttons for the delete confirm row; delete_cansel swaps them back.
        edit_button.setOnClickListener((View -> {
            try {
                delete_comp_button.setVisibility(View.VISIBLE);
                delete_normal_menu.setVisibility(View.GONE);
                filter_back.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }));

        // Confirmed delete: the stored memo keeps the current text but is marked deleted under the
        // current note parent, and its page icon is turned off.
        delete_do.setOnClickListener((View -> {
            try {

                String memo_text = txtName.getText().toString();
                noteItem_ref.update("updated_date", new Date(), "text",memo_text, "delete_flg",true,"tab_id", MLSessionActivity.getNotePearentId())
                        .addOnSuccessListener(task -> Log.d(TAG, "DocumentSnapshot successfully deleted!"))
                        .addOnFailureListener(e -> Log.w(TAG, "Error deleting document", e));

                String javascript_code = "setMemo('" + escapeJs(note_id) + "',false);";
                webView.evaluateJavascript(javascript_code, null);
                dialog.dismiss();

                ((MLContentsActivity) getActivity()).sendAnalyticsNote(memo_item);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        delete_cansel.setOnClickListener((View ->{
            delete_comp_button.setVisibility(View.GONE);
            delete_normal_menu.setVisibility(View.VISIBLE);
            filter_back.setVisibility(View.VISIBLE);
        }));
        filter_back.setOnClickListener((View -> {
            dialog.dismiss();
        }));

        dialog.show();
    }

    /**
     * Configures the WebView: JavaScript, DOM storage, file access, cache, zoom and text size. It
     * also installs the URL-handling client, the user agent suffix and the video chrome client.
     */
    private void setWebView(WebView webView) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom is allowed only for "/SJ/" pages, the same pages onCreateView forces to
        // landscape.
        if (segmentedIndex.contains("/SJ/")){
            webView.getSettings().setSupportZoom(true);
        } else{
            webView.getSettings().setSupportZoom(false);
        }
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(Objects.requireNonNull(getActivity()).getCacheDir().toString());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The text size is a percentage taken from the session, so a value of 120 shows text at
        // 120% of the default.
        webView.getSettings().setTextZoom(MLSessionActivity.getWebViewFontSize());

        webView.setWebViewClient(new WebViewClient() {
            // Decides what every intercepted URL does. It always returns true, so the WebView
            // itself never loads a URL passed here.
            private boolean doLoading(WebView view, String url) {
                // The query starts at the first "?", or the cut is at the end of the URL when
                // there is none.
                int contents_end_postion = url.indexOf("?");
                if (contents_end_postion < 0) {
                    contents_end_postion = url.length();
                }
                String url_babulated = url.substring(0, contents_end_postion);
                String[] array = url_babulated.split(File.separator);
                String filename = array[array.length - 1].concat(url.substring(contents_end_postion));
                // URLs outside the content viewer base are handled here. Image extensions open the
                // overlay, and anything else goes to the host's other-site handler together with a
                // referral analytics event.
                if (!url.contains("http://content.example/viewer_app/")) {
                    if (url.endsWith(".png") || url.endsWith(".jpeg") || url.endsWith(".jpg")) {
                        tmp_image_url = url;
                        setImageView(tmp_image_url);
                        return true;
                    } else if (url.startsWith("http")) {
                        try {
                            MLMainApplication.invokeNativeMethod(getActivity(), "http://client.example/goto_other_site?contents_url=" + url, null);
                            ((MLContentsActivity) Objects.requireNonNull(getActivity())).sendAnalyticsRef(segmentedIndex, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;

                    } else {
                        try {
                            MLMainApplication.invokeNativeMethod(getActivity(), "http://client.example/goto_other_site?contents_url=" + url, null);
                            ((MLContentsActivity) Objects.requireNonNull(getActivity())).sendAnalyticsRef(segmentedIndex, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }

                // Splits the command's parameters on "&". Each branch drops a fixed number of
                // leading characters from a part to reach its value.
                String[] datas = filename.split("&");
                if (filename.startsWith("qbref")) {

                    if (MLSessionActivity.enableNetwork) {
                        try {

                            String qb_url = MLConst.getQBUrl();
                            String params = "";
                            // A second parameter that ends in p0001 to p0009 makes a disease
                            // search. Anything else, such as one ending in p0010, makes a
                            // question-number search. Either way the value is datas[0] after its
                            // first 9 characters.
                            if (datas[1].matches(MATCH_ANY + "p000[1-9]$")) {
                                params = "#/AppSearch?search_type=disease&disease_codes=" + datas[0].substring(9);
                            } else {
                                params = "#/AppSearch?search_type=qno&question_no=" + datas[0].substring(9);
                            }
                            BookShelfItem qb_item = null;

                            // A fixed bookshelf item is read only to add its thumbnail to the
                            // link. Without it, the link is sent without a thumbnail.
                            Realm qb_realm = Realm.getDefaultInstance();
                            qb_item = qb_realm.where(BookShelfItem.class)
                                    .equalTo("id", "2B00000")
                                    .findFirst();
                            String ref_url;
                            if (qb_item != null) {
                                ref_url = "http://client.example/contents?contents_url=" + URLEncoder.encode(qb_url + params, "utf-8") + "&thumbnail=" + URLEncoder.encode(String.valueOf(qb_item.getThumbnail_url()), "utf-8");
                            } else {
                                ref_url = "http://client.example/contents?contents_url=" + URLEncoder.encode(qb_url + params, "utf-8");
                            }
                            qb_realm.close();
                            MLMainApplication.invokeNativeMethod(getActivity(), ref_url, null);
                            ((MLContentsActivity)getActivity()).sendAnalyticsRef(segmentedIndex, ref_url);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Question-bank links need the network, so offline only a message is
                        // shown.
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.app_inner_error_1), Snackbar.LENGTH_SHORT).show();
                    }
                    return true;
                }
                else if (datas[0].matches("^[a-z]{2}ref" + ".*")) {
                    Realm realm = null;
                    try {
                        String data = datas[0].substring(9);
                        realm = Realm.getDefaultInstance();
                        TagItem tag_item = realm.where(TagItem.class)
                                .equalTo("id", data)
                                .findFirst();
                        // When the tag is not installed, the code searches the owned books for one
                        // whose tag_prefix matches the start of the id. These are books with
                        // possession 1, excluding tag_prefix "OL_", sorted by local_index, and the
                        // first match wins. Online, the message offers that book's download.
                        if (tag_item == null) {

                            View parentLayout = Objects.requireNonNull(getActivity()).findViewById(android.R.id.content);

                            RealmResults<BookShelfItem> results = realm.where(BookShelfItem.class).notEqualTo("tag_prefix", "OL_").equalTo("possession", 1).sort("local_index").findAll();
                            ArrayList<BookShelfItem> items = new ArrayList<>(results);

                            if (items == null || items.size() == 0) {
                                Snackbar snackbar = Snackbar.make(parentLayout, getActivity().getString(R.string.app_inner_error_3), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                                return true;
                            }

                            BookShelfItem found_item = null;
                            for (BookShelfItem book : items) {
                                if (!data.matches(book.getTag_prefix() + MATCH_ANY)){
                                    continue;
                                }
                                found_item = book;
                                break;
                            }

                            if (found_item != null) {
                                if (MLSessionActivity.enableNetwork) {

                                    final BookShelfItem item = found_item;
                                    Snackbar snackbar = Snackbar.make(parentLayout, getActivity().getString(R.string.app_inner_error_2), Snackbar.LENGTH_LONG)
                                            .setAction(getActivity().getString(R.string.download_do_menu), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    String _URL = item.getPath();
                                                    // The download file name is the version, "_", and
                                                    // the last path segment. For example, version "3"
                                                    // with path ".../book.zip" gives "3_book.zip".
                                                    String[] bufs = _URL.split(File.separator);
                                                    ((MLDownloadActivity)getActivity()).startDownload(Uri.parse(_URL),getActivity().getFilesDir().getAbsolutePath(),item.getVersion()+"_"+bufs[bufs.length - 1],item.getTitle(),item.getVersion(),item.getId(),item.getDownload_id(),null);

                                                }
                                            });
                                    snackbar.setActionTextColor(getActivity().getResources().getColor(R.color.ad_text_color));
                                    snackbar.show();

                                } else {
                                    Snackbar snackbar = Snackbar.make(parentLayout, getActivity().getString(R.string.app_inner_error_2), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                    return true;
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(parentLayout, getActivity().getString(R.string.app_inner_error_3), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }

                            return true;
                        } else {
                            // Installed tag: the file's ReadItemContents gives its path, contents
                            // id and index, and the parent book adds a thumbnail when found. The
                            // tag id is passed as opt so the target page can use it.
                            ReadItemContents read_item = realm.where(ReadItemContents.class).equalTo("filename", tag_item.getFilename()).findFirst();
                            if (read_item == null) {
                                return true;
                            }
                            BookShelfItem parent_item = realm.where(BookShelfItem.class)
                                    .equalTo("id", read_item.getContents_id())
                                    .findFirst();
                            String contents_url = "file://" + read_item.getPath() + read_item.getFilename();
                            String ref_url;
                            if (parent_item != null) {
                                ref_url = "http://client.example/contents?contents_url=" + URLEncoder.encode(contents_url, "utf-8") + "&thumbnail=" + URLEncoder.encode(String.valueOf(parent_item.getThumbnail_url()), "utf-8") + "&contents_id=" + read_item.getContents_id() + "&contents_index=" + read_item.getIndex();
                            } else {
                                ref_url = "http://client.example/contents?contents_url=" + URLEncoder.encode(contents_url, "utf-8") + "&contents_id=" + read_item.getContents_id() + "&contents_index=" + read_item.getIndex();
                            }
                            if (data != null && !data.equals("")) {
                                ref_url += "&opt=" + data;
                            }

                            MLMainApplication.invokeNativeMethod(getActivity(), ref_url, null);
                            ((MLContentsActivity)getActivity()).sendAnalyticsRef(segmentedIndex, ref_url);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The Realm opened for the lookup is closed on every path, including the
                        // early returns and exceptions.
                        if (realm != null) {
                            realm.close();
                        }
                    }
                    return true;

                }
                else if (filename.startsWith("marker")) {

                    String collection = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";

                    // The Firestore lookup below matches on this "id" query parameter. The uuid is
                    // what gets stored in a new NoteItem.
                    String note_data_id = Uri.parse(url).getQueryParameter("id");

                    Uri web_uri = Uri.parse(segmentedIndex);
                    String url_substr = web_uri.getLastPathSegment();
                    if (url_substr.contains("#")) {
                        url_substr = url_substr.substring(0, url_substr.indexOf("#"));
                    }
                    MLMainApplication.is_edit_note = true;
                    String uuid = datas[0].substring(10);
                    String range = datas[1].substring(5);
                    String ranges[] = null;
                    String range_pos = "";

                    String title = view.getTitle();

                    JSONObject marker_json = new JSONObject();
                    ArrayList<DocumentReference> category_ref = new ArrayList<>();
                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("marker"));

                    boolean need_delete = false;
                    try {
                        // The range splits into start, end, colour index and selected text, with a
                        // limit of 4. For example, "12,40,2,a,b" gives "12", "40", "2" and "a,b",
                        // so range_pos is "12,40".
                        String decoded = new String(URLDecoder.decode(range, ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1), "utf-8");
                        ranges = decoded.split(COMMA, 4);
                        range_pos = ranges[0] + COMMA + ranges[1];
                        decoded.substring(range_pos.length() + 1);

                        // Only colour indexes 0 to 4 are accepted; any other value returns without
                        // saving. Index 0 means delete, and indexes 1 to 4 select
                        // MLConst.colorcode[index - 1].
                        if(ranges[2].equals("0") ||ranges[2].equals("1")||ranges[2].equals("2")||ranges[2].equals("3")||ranges[2].equals("4")) {

                            if (Integer.parseInt(ranges[2]) == 0) {
                                need_delete = true;
                            } else {

                                // Only the four listed hex colours add a colour tag; any other
                                // palette entry leaves just the "marker" tag in category_ref.
                                if (MLConst.colorcode[Integer.parseInt(ranges[2]) - 1].equals("ffff00")) {
                                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("marker_yellow"));
                                } else if (MLConst.colorcode[Integer.parseInt(ranges[2]) - 1].equals("7fff00")) {
                                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("marker_green"));
                                } else if (MLConst.colorcode[Integer.parseInt(ranges[2]) - 1].equals("ff0000")) {
                                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("marker_red"));
                                } else if (MLConst.colorcode[Integer.parseInt(ranges[2]) - 1].equals("00bfff")) {
                                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("marker_blue"));
                                }
                            }
                        }else{
                            return true;
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String parentTitle = "";
                    String title_kana = "";

                    try {
                        // getContentsfromTag returns null when any step of its lookup fails. The
                        // NullPointerException that follows is caught, so parentTitle stays empty
                        // and title_kana keeps "".
                        BookShelfItem item = getContentsfromTag(note_data_id);
                        parentTitle = item.getTitle();
                        title_kana = item.getTitle_kana();
                    } catch (Exception e) {
                        parentTitle = "";
                    }


                    if (!need_delete) {

                        // The marker NoteItem takes the selected text, the page title, the default
                        // note tab from preferences, the uuid, the range, the page file name, the
                        // tag list and the colour.
                        String select_text = Objects.requireNonNull(ranges)[3];
                        Date date = new Date();
                        Timestamp createdTimestamp = new Timestamp(date);

                        NoteItem write_datas = new NoteItem(2, select_text, createdTimestamp, marker_json.toString(), false,parentTitle, title, MLSessionActivity.pref_login.getString("inner_note_default", "first_note_tab"),
                                uuid, range_pos, url_substr, new Timestamp(new Date()), category_ref,MLConst.colorcode[Integer.parseInt(ranges[2]) - 1],title_kana);
                        write_datas.setDelete_flg(need_delete);
                        String color = MLConst.colorcode[Integer.parseInt(ranges[2]) - 1];
                        // Looks for an existing marker with the same id and the same range. If
                        // none exists, or the query fails, a new document is added. If one exists,
                        // it is revived with the new colour and titles.
                        FirebaseFirestore.getInstance().collection(collection).whereEqualTo("note_data_id", note_data_id).whereEqualTo("mode", 2).whereEqualTo("range", range_pos).limit(1)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {

                                        if (task.getResult().size() < 1) {

                                            FirebaseFirestore.getInstance().collection(collection).document()
                                                    .set(write_datas)
                                                    .addOnSuccessListener(task_suc -> Log.d("", "DocumentSnapshot successfully written!"))
                                                    .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                                    .addOnCompleteListener(task2 -> {
                                                    });
                                        } else {
                                            task.getResult().getDocuments().get(0).getReference().update("delete_flg", write_datas.isDelete_flg(), "updated_date", new Date(),"color",color,"title",write_datas.getTitle(),"subtitle",write_datas.getSubtitle(),"title_kana",write_datas.getTitle_kana());
                                        }
                                    } else {
                                        FirebaseFirestore.getInstance().collection(collection).document()
                                                .set(write_datas)
                                                .addOnSuccessListener(task_suc -> Log.d("", "DocumentSnapshot successfully written!"))
                                                .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                                .addOnCompleteListener(task2 -> {
                                                });
                                    }
                                });

                        ((MLContentsActivity) getActivity()).sendAnalyticsNote(write_datas);
                    } else {
                        // Deleting only flags the first matching marker as deleted. Nothing is
                        // written when there is no match or the query fails.
                        boolean delete_flg = need_delete;
                        FirebaseFirestore.getInstance().collection(collection).whereEqualTo("note_data_id", note_data_id).whereEqualTo("mode", 2).whereEqualTo("range", range_pos).limit(1)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful() && task.getResult().size() >= 1) {
                                        task.getResult().getDocuments().get(0).getReference().update("delete_flg", delete_flg, "updated_date", new Timestamp(new Date()));
                                    }
                                });
                    }
                    return true;
                }
                else if (filename.startsWith("delmarker_on")) {
                    return true;
                }
                else if (filename.startsWith("memo")) {

                    MLMainApplication.is_edit_note = true;

                    // Notes are keyed by the page file name without any "#" part. For example,
                    // "ch1.html#s2" is stored as "ch1.html", the same value onPageFinished queries
                    // by.
                    Uri web_uri = Uri.parse(segmentedIndex);
                    String url_substr = web_uri.getLastPathSegment();
                    if (url_substr.contains("#")) {
                        url_substr = url_substr.substring(0, url_substr.indexOf("#"));
                    }
                    // Memo link: the uuid is datas[0] after 8 characters, and the memo is datas[1]
                    // after 6 characters, decoded from UTF-8 through ISO-8859-1. A decoding
                    // failure leaves an empty memo.
                    String uuid = datas[0].substring(8);
                    String memo = datas[1].substring(6);
                    try {
                        memo = URLDecoder.decode(memo, ISO_8859_1);
                        byte[] bufferString = memo.getBytes(StandardCharsets.ISO_8859_1);
                        memo = new String(bufferString, StandardCharsets.UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        memo = "";
                    }

                    String parentTitle = "";
                    String title_kana = "";

                    try {
                        BookShelfItem item = getContentsfromTag(uuid);
                        parentTitle = item.getTitle();
                        title_kana = item.getTitle_kana();
                    } catch (Exception e) {
                        parentTitle = "";
                    }

                    ArrayList<DocumentReference> category_ref = new ArrayList<>();
                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("memo"));
                    final JSONObject json_datas = new JSONObject();
                    Date date = new Date();
                    Timestamp createdTimestamp = new Timestamp(date);

                    NoteItem write_datas = new NoteItem(0, "", createdTimestamp, json_datas.toString(), false,parentTitle, memo, MLSessionActivity.pref_login.getString("inner_note_default", "first_note_tab"),
                            uuid, null, url_substr, new Timestamp(new Date()), category_ref,"",title_kana);
                    String collection = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
                    // An existing memo with the same uuid is opened in the editor with its stored
                    // document, and an empty title_kana is filled from this page. If there is
                    // none, or the query fails, a new unsaved NoteItem is edited instead.
                    FirebaseFirestore.getInstance().collection(collection).whereEqualTo("note_data_id", uuid).whereEqualTo("mode", 0).limit(1)
                            .get()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    if (task.getResult().size() > 0) {
                                        NoteItem note = Objects.requireNonNull(task.getResult().getDocuments().get(0).toObject(NoteItem.class));
                                        if(note.getTitle_kana() == null || note.getTitle_kana().equals("")){
                                            note.setTitle_kana(write_datas.getTitle_kana());
                                        }
                                        writeMemo(note, task.getResult().getDocuments().get(0).getReference(), note.getNote_data_id(), view);
                                    } else {
                                        writeMemo(write_datas, null, null, view);
                                    }
                                } else {
                                    writeMemo(write_datas, null, null, view);
                                }
                            });

                    return true;
                }else if (filename.startsWith("apicall")){

                    // The value is datas[0] after 12 characters. The navigation is consumed and
                    // nothing else is sent.
                    String contents = datas[0].substring(12);
                    try {
                        new String(URLDecoder.decode(contents, ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return true;

                }else if (filename.startsWith("bookmark")) {

                    // Bookmark link: toggles the bookmark for note_id, which is datas[0] after 12
                    // characters. The name is datas[1] after 6 characters, decoded as UTF-8
                    // through ISO-8859-1.
                    MLMainApplication.is_edit_note = true;
                    String collection = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";

                    String note_id = datas[0].substring(12);

                    String bookmark_name = datas[1].substring(6);
                    String parentTitle = "";
                    String title_kana = "";
                    try {
                        bookmark_name = URLDecoder.decode(bookmark_name, ISO_8859_1);
                        byte[] bufferString = bookmark_name.getBytes(StandardCharsets.ISO_8859_1);
                        bookmark_name = new String(bufferString, StandardCharsets.UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        bookmark_name = "";
                    }

                    String url_substr = Uri.parse(segmentedIndex).getLastPathSegment();
                    if (url_substr.contains("#")) {
                        url_substr = url_substr.substring(0, url_substr.indexOf("#"));
                    }


                    try {
                        BookShelfItem item = getContentsfromTag(note_id);
                        parentTitle = item.getTitle();
                        title_kana = item.getTitle_kana();
                    } catch (Exception e) {
                        parentTitle = "";
                    }

                    ArrayList<DocumentReference> category_ref = new ArrayList<>();
                    category_ref.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("bookmark"));
                    String title = view.getTitle();

                    Date date = new Date();
                    Timestamp createdTimestamp = new Timestamp(date);

                    NoteItem write_datas = new NoteItem(1, title, createdTimestamp, new JSONObject().toString(), false,parentTitle, bookmark_name, MLSessionActivity.pref_login.getString("inner_note_default", "first_note_tab"),
                            note_id, null, url_substr, new Timestamp(new Date()), category_ref,"",title_kana);

                    FirebaseFirestore.getInstance().collection(collection).whereEqualTo("note_data_id", note_id).whereEqualTo("mode", 1)
                            .limit(1)
                            .get()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    if (task.getResult().size() >= 1) {
                                        // An existing bookmark flips its delete_flg, so pressing
                                        // twice adds and then removes the mark. setMark shows the
                                        // new state in the page.
                                        write_datas.setDelete_flg(!task.getResult().getDocuments().get(0).getBoolean("delete_flg"));
                                        task.getResult().getDocuments().get(0).getReference().update("delete_flg", write_datas.isDelete_flg(), "updated_date", new Date(),"title_kana",write_datas.getTitle_kana(),"title",write_datas.getTitle());
                                        if (!write_datas.isDelete_flg()) {
                                            view.evaluateJavascript("setMark('" + escapeJs(note_id) + "',true);", null);
                                        }else{
                                            view.evaluateJavascript("setMark('" + escapeJs(note_id) + "',false);", null);
                                        }
                                    }else{
                                        // With no stored bookmark, or a failed query, a new
                                        // bookmark is added with delete_flg false, so the page
                                        // mark is turned on.
                                        if (!write_datas.isDelete_flg()) {
                                            view.evaluateJavascript("setMark('" + escapeJs(note_id) + "',true);", null);
                                        }else{
                                            view.evaluateJavascript("setMark('" + escapeJs(note_id) + "',false);", null);
                                        }
                                        FirebaseFirestore.getInstance().collection(collection).document()
                                                .set(write_datas)
                                                .addOnSuccessListener(task_suc -> Log.d("", "DocumentSnapshot successfully written!"))
                                                .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                                .addOnCompleteListener(task2 -> {
                                                });

                                    }
                                }else{
                                    if (!write_datas.isDelete_flg()) {
                                        view.evaluateJavascript("setMark('" + escapeJs(note_id) + "',true);", null);
                                    }else{
                                        view.evaluateJavascript("setMark('" + escapeJs(note_id) + "',false);", null);
                                    }
                                    FirebaseFirestore.getInstance().collection(collection).document()
                                            .set(write_datas)
                                            .addOnSuccessListener(task_suc -> Log.d("", "DocumentSnapshot successfully written!"))
                                            .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                            .addOnCompleteListener(task2 -> {
                                            });
                                }
                            });


                    ((MLContentsActivity) getActivity()).sendAnalyticsNote(write_datas);

                    return true;

                }
                else if (filename.startsWith("gomenu")) {
                    return true;

                }
                else if (filename.startsWith("go")) {
                    datas[0].substring(6);
                    return true;
                }
                else if (filename.startsWith("contentSearch")) {
                    return true;

                } else if (filename.startsWith("ggleSearch")) {

                    // Starts a system web search for the link's "data" query parameter.
                    String query = Uri.parse(url).getQueryParameter("data");
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, query);
                    startActivity(intent);
                    return true;
                }

                // Any other command under the viewer base is consumed, so the WebView never
                // follows it.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Both shouldOverrideUrlLoading overloads send the URL to doLoading, so newer and
                // older WebView versions behave the same.
                return doLoading(view,req.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return doLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

                // The bar is hidden only when progress has reached its maximum; otherwise it stays
                // visible. The progress animation hides it later when it finishes at the maximum.
                if (0 >= mProgressBar.getMax() - mProgressBar.getProgress()){
                    mProgressBar.setVisibility(View.GONE);
                    Log.d(TAG,"onPageFinished GONE: " + mProgressBar.getProgress());
                }else{
                    mProgressBar.setVisibility(View.VISIBLE);
                    Log.d(TAG,"onPageFinished VISIBLE: " + mProgressBar.getProgress());

                }

                MLMainApplication.is_read_note = true;
                page_title = webView.getTitle();
                subtitle_text.setText(webView.getTitle());

                ((MLContentsActivity) Objects.requireNonNull(getActivity())).addHistoryData(contents_id,webView.getTitle());

                // Marker mode and colour are set again after every load, because a reloaded page
                // starts without the page-side marker state.
                if (((MLContentsActivity) (Objects.requireNonNull(getActivity()))).is_marker_on){

                    setMarkerOn(((MLContentsActivity) (Objects.requireNonNull(getActivity()))).is_marker_on,false);
                    ((MLContentsActivity)getActivity()).setMakerColor(MLSessionActivity.getMarkerColor());

                }

                Uri web_uri = Uri.parse(url);
                String url_substr = web_uri.getLastPathSegment();
                if (url_substr.contains("#")){
                    url_substr = url_substr.substring(0,url_substr.indexOf("#"));
                }
                if (web_uri.toString().contains("#")){
                    String anchor_tag = web_uri.toString().substring(web_uri.toString().indexOf("#")+1);
                    Log.d(TAG,anchor_tag);

                }

                // Firestore's network is turned off so the query is answered from the local cache.
                // It is turned back on at the end of the completion callback.
                FirebaseFirestore.getInstance().disableNetwork();
                // Loads every note of this page that is not deleted, using the same file name key
                // the marker, memo and bookmark writes store.
                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas")
                        .whereEqualTo("delete_flg", false)
                        .whereEqualTo("url", url_substr)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {

                                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                    NoteItem note = document.toObject(NoteItem.class);

                                    try {
                                        if (note.getOption() != null && ! note.getOption().equals("")) {
                                            new JSONObject(note.getOption());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Mode 0 shows a memo icon, mode 1 a bookmark mark, and mode 2
                                    // restores a highlighted range. Other modes are ignored.
                                    switch (note.getMode()) {
                                        case 0:
                                            webView.evaluateJavascript("setMemo('" + escapeJs(note.getNote_data_id()) + "',true);", null);
                                            break;
                                        case 1:
                                            webView.evaluateJavascript("setMark('" + escapeJs(note.getNote_data_id()) + "',true);", null);
                                            break;
                                        case 2:
                                            try {
                                                // The stored range "start,end" gives the two
                                                // numbers. jsNumber rejects non-numeric parts by
                                                // throwing, and the catch below then skips only that
                                                // marker.
                                                String[] bufStr = note.getRange().split(",");
                                                int colorcode_point = -1;
                                                try {
                                                    // A colour stored as a 1-based number becomes a
                                                    // palette index; for example, "2" gives 1. A hex
                                                    // string fails to parse, leaves -1, and is passed
                                                    // through unchanged.
                                                    colorcode_point = Integer.parseInt(note.getColor()) - 1;
                                                }catch (NumberFormatException e){

                                                }
                                                String text = "";

                                                // When the stored text is XML with an en-note
                                                // element, that element's text is used. Reaching the
                                                // end of the document without the element leaves the
                                                // text empty. A parse exception falls back to the
                                                // raw stored text.
                                                XmlPullParser parser = Xml.newPullParser();
                                                try {
                                                    parser.setInput(new StringReader(note.getText()));
                                                    out:
                                                    while (true) {
                                                        switch (parser.next()) {
                                                            case XmlPullParser.START_TAG:
                                                                if ("en-note".equals(parser.getName())) {
                                                                    text = parser.nextText();
                                                                    break out;
                                                                }
                                                                break;
                                                            case XmlPullParser.END_DOCUMENT:
                                                                break out;
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                    Log.d("XmlPullParserError", note.getText());
                                                    text = note.getText();
                                                }
                                                String color_code = "";
                                                if (colorcode_point != -1) {
                                                    color_code = MLConst.colorcode[colorcode_point];
                                                } else {
                                                    try {
                                                        color_code = note.getColor();
                                                    }catch (Exception e){
                                                        color_code = MLConst.colorcode[0];
                                                    }
                                                }
                                                webView.evaluateJavascript("setMarker('" + escapeJs(note.getNote_data_id()) + "'," + jsNumber(bufStr[0]) + "," + jsNumber(bufStr[1]) + ",'" + escapeJs(text) + "','" + escapeJs(color_code) + "');", null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Sends the session's current marker colour to the page as a
                                // palette index found by value.
                                int point = Arrays.asList(MLConst.colorcode).indexOf(MLSessionActivity.getMarkerColor());
                                setMarkerColor(point);
                            }

                            if (inner_search_query != null && inner_search_query.getText().length() > 0) {
                                //ブラウザ内検索を呼び出し
                                //キーワードがない場合は呼び出さない
                                try {
                                    // Full-width spaces become ASCII spaces, and each word is
                                    // highlighted in its own call. So "heart valve" makes two
                                    // highlight calls.
                                    String search_text = inner_search_query.getText().toString().replaceAll("　", " ");
                                    Log.d("search_text",search_text);

                                    for (String buf:search_text.split(" ")){
                                        mWebView.evaluateJavascript(String.format("javascript:uiWebview_HighlightAllOccurencesOfNextString('%s')",escapeJs(buf)), s -> {

                                            if (MLConst.IS_DEBUG_MODE == 1)
                                                Toast.makeText(getContext(), "search_count = " + s, Toast.LENGTH_LONG).show();
                                        });
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            FirebaseFirestore.getInstance().enableNetwork();
                        });

                try {
                    ((MLContentsActivity)getActivity()).postAppLog("info", "コンテンツ表示", String.format("{\"event\":\"contents\", \"title\":\"%s\",\"url\":\"%s\",\"referer\":\"%s\",\"check_mode\":\"%s\"}", title_text.getText(), url, "", ((MLContentsActivity)getActivity()).is_review_mode));
                } catch (Exception e){
                    e.printStackTrace();
                }


            }

            private void showImageFromTag(String image_tag) {
                if (MLConst.IS_DEBUG_MODE == 1)
                    Toast.makeText(getContext(), "image_tag id = " + image_tag, Toast.LENGTH_LONG).show();
                // Removes the double quotes that wrap a value returned by evaluateJavascript
                // before the value is loaded as an image.
                image_tag = image_tag.replaceAll("\"", "");

                setImageView(image_tag);
            }
        });

        // Remote WebView debugging is enabled only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= 19 && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Adds the app version to the WebView user agent. For example, version "2.1" appends "
        // mediLink2.1/AndroidWebView".
        String devKey = String.format(" mediLink%s/AndroidWebView", ((MLFireBaseActivity)getActivity()).getVersion());

        webView.getSettings().setAllowFileAccess(true);

        //scroll関係
        webView.setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);

        //UserAgentで状態を判断させたい
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + devKey);

        mWebChromeClient = new videoWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);

    }

    /**
     * Loads the image into the PhotoView and fades in the overlay. It calls hideToolbr(false) and
     * hideInnerSearchView(false), the opposite of the calls made when the overlay closes.
     */
    private void setImageView(String url){

        Glide.with(Objects.requireNonNull(getContext())).load(url).into(mPhotoView);

        TransitionManager.beginDelayedTransition(customViewContainer);
        customViewContainer.setVisibility(View.VISIBLE);

        ((MLContentsActivity) Objects.requireNonNull(getActivity())).hideToolbr(false);
        ((MLContentsActivity)getActivity()).hideInnerSearchView(false);
    }
    private void hideCustomView() {
        // Hide the custom view.
        mWebChromeClient.onHideCustomView();
    }
    private boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Shows WebView full-screen custom views, such as HTML5 video, in customViewContainer, and
     * animates mProgressBar as the page loads.
     */
    class videoWebChromeClient extends WebChromeClient {

        private View mVideoProgressView;

        public videoWebChromeClient() {
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                                     CustomViewCallback callback) {
            // The overload with an orientation ignores it and uses the two-argument version.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one custom view at a time: a second request is refused at once through its own
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            mWebView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {

            // The video loading view is inflated on first request and reused after that.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Does nothing unless a custom view is showing. Otherwise it restores the WebView,
            // removes the view, tells its callback, and clears mCustomView so that inCustomView
            // turns false.
            if (mCustomView == null)
                return;

            mWebView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }

        private void setProgressAnimate(final ProgressBar bar, int newProgress) {
            // Animates from the current value to the new one over 1500 ms, slowing near the end.
            // So a jump from 40 to 100 eases in, and the bar hides only once it has reached the
            // maximum.
            ObjectAnimator animation = ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), newProgress);
            animation.setDuration(1500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (0 >= bar.getMax() - bar.getProgress()) {
                        mProgressBar.setVisibility(View.GONE);
                        Log.d(TAG,"onAnimationEnd GONE: " + mProgressBar.getProgress());

                    }else{
                        Log.d(TAG,"onAnimationEnd VISIBLE: " + mProgressBar.getProgress());

                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animation.start();
        }

        @Override
        public void onProgressChanged(WebView view, int p) {
            setProgressAnimate(mProgressBar,p);
        }
    }

    /**
     * Walks from a tag id to the TagItem, then to the ReadItemContents with that filename, then to
     * the BookShelfItem with its contents id. It returns null at any missing step. copyFromRealm
     * gives a detached copy that can still be read after the Realm is closed.
     */
    private BookShelfItem getContentsfromTag(String id) {

        Realm realm = Realm.getDefaultInstance();
        TagItem tag_item = realm.where(TagItem.class)
                .equalTo("id", id)
                .findFirst();
        if (tag_item == null) {
            realm.close();
            return null;
        }

        ReadItemContents read_item = realm.where(ReadItemContents.class)
                .equalTo("filename", tag_item.getFilename())
                .findFirst();
        if (read_item == null){
            realm.close();
            return null;
        }
        BookShelfItem parent_item = realm.where(BookShelfItem.class)
                .equalTo("id", read_item.getContents_id())
                .findFirst();
        if (parent_item == null){
            realm.close();
            return null;
        }
        BookShelfItem copied_item = realm.copyFromRealm(parent_item);
        realm.close();
        return copied_item;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the URL of the open overlay image under "tmp_image_url".
        outState.putString("tmp_image_url",tmp_image_url);
        super.onSaveInstanceState(outState);
    }
    /**
     * Handles the back key for the host. An open image overlay is closed, the toolbar and search
     * view are restored, and true consumes the key. Otherwise it returns false so the host handles
     * back itself.
     */
    public boolean is_BackKey(){

        if(customViewContainer.getVisibility() == View.VISIBLE){
            customViewContainer.setVisibility(View.GONE);
            tmp_image_url = null;
            ((MLContentsActivity) Objects.requireNonNull(getActivity())).hideToolbr(true);
            ((MLContentsActivity) Objects.requireNonNull(getActivity())).hideInnerSearchView(true);
            return true;
        }

        return false;

    }
}
