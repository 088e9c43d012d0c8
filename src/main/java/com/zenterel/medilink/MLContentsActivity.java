/*
 * Hosts one content viewer and the reading tools around it: search, markers, table of contents,
 * analytics and browsing history. onCreate reads the launching intent and adds either an online
 * viewer (when the url contains "http") or an offline viewer into main_contents, always under the
 * tag "ContentsViewerBackStack". Most later methods look that fragment up by tag and branch on its
 * type, so the marker, copy, TOC and history features depend on which viewer is present.
 * In-content search swaps a suggestion fragment and a result fragment into search_contents under
 * STACK_STACK, driven by the SearchView listeners. sub_disp_kind, the temporary filter fields and
 * the marker and query state are written in onSaveInstanceState and rebuilt in
 * onRestoreInstanceState. Broadcast receivers are registered in onStart and removed in onStop, and
 * a Realm instance opened in onCreate is closed in onDestroy.
 */
package com.zenterel.medilink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.dialog.InnerReferenceDialog;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.fragment.MLSearchInnerFragment;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;
import com.zenterel.medilink.fragment.MLViewerOffline;
import com.zenterel.medilink.fragment.MLViewerOnline;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.CustomBottomNavigationView;
import com.zenterel.medilink.util.GlideApp;

import io.realm.Realm;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Extends SplashedActivity, which supplies the getMarkerColor, setMarkerColor, getAnalyticsParam,
 * getPullToRefreshToggle, getBaristaToken, initConnectCheck, deleteHistory and setResume calls
 * used below.
 */
public class MLContentsActivity extends SplashedActivity {
    private static final String TAG = "MLContentsActivity";
    protected ImageView title_image;
    protected TextView title_text;
    protected TextView subtitle_text;
    protected Menu search_menu;
    protected TocDialog tocDialog;
    protected LinearLayout fabLayout;
    protected LinearLayout innerFabLayout;
    protected CardView innerquery_view;
    protected CardView title_cardview;
    private TextView inner_search_query;
    protected FrameLayout inner_marker;
    /**
     * Search text handed in by the caller or restored from saved state; a null or empty value
     * keeps the inner query card hidden everywhere it is checked.
     */
    public String inner_query;
    /**
     * Marker mode flag. It is toggled from the bottom navigation and saved across recreation, but
     * setMakerOn only commits a new value when the offline viewer is present.
     */
    public boolean is_marker_on;
    protected ConstraintLayout mConstraintLayout;
    protected MLDownloadActivity.UpdateReceiver mUpdateReceiver;
    protected MLDownloadActivity.UpdateVideoReceiver mUpdateVideoReceiver;
    protected MLSessionActivity.LoginUpdateReceiver mLoginUpdateReceiver;
    protected String thumb_url;
    /**
     * Records which overlay is showing so onRestoreInstanceState can rebuild it: 0 is the normal
     * view, 1 is the search toolbar opened from navigation or dispSearch, and 2 is the search
     * layout shown by toolbarDispCHange(false).
     */
    protected int sub_disp_kind = 0;
    /**
     * Static, so all instances of this activity share one reference; each onCreate assigns a fresh
     * default instance and onDestroy closes whatever it holds at that moment.
     */
    protected static Realm realm;
    private FloatingActionButton top, bottom;
    /**
     * Filter taken from the result fragment when the user edits the query. The next submit reuses
     * it together with tmp_position to reopen the same filter and tab. Both are reset to "" and 0
     * when the search toolbar is hidden.
     */
    private String tmp_search_filter = "";
    private int tmp_position = 0;
    public boolean is_review_mode;
    /**
     * Identifier of the book being read, taken from the intent; it keys BookShelfItem lookups, the
     * TOC dialog, the search fragments and the history records.
     */
    protected String contents_id;
    protected CardView card_red, card_green, card_yellow, card_blue, card_delete, card_marker_on;
    protected ImageView cansel_button;
    public Toolbar toolbar, searchtollbar;
    protected MenuItem item_search;
    public SearchView searchView;
    protected boolean is_toc_disp;
    /**
     * Set when the user hides the inner query card, so that recreation keeps the card hidden even
     * though a query is still present.
     */
    protected boolean is_hide_inner_search;
    protected LinearLayout mToolbarTitleLayout;
    protected MLSearchInnerFragment mMLSearchInnerFragment;
    protected MLHistoryInnerFragment mMLNoteFragment;
    protected LinearLayout serachLayout;
    protected CustomBottomNavigationView mBottomNavigationView;
    /**
     * Script run in the viewer WebView to read the current selection; evaluateJavascript returns
     * the value as a JSON string literal, which is why the copy handlers strip the first and last
     * character.
     */
    private static final String GET_TEXT_FROM_WEBVIEW = "(function(){return window.getSelection().toString()})()";
    /**
     * Maximum number of characters of each token kept in the before_read_contents_page event.
     */
    private static final int LOG_SEND_LENGTH = 50;
    /**
     * Copy limit in characters; longer selections are cut to this length and a different snackbar
     * message is shown.
     */
    private static final int MAX_COPY_LENGTH = 500;
    protected ConnectionReceiver receiver;
    /**
     * True when onCreate chose the online viewer; sent with the navigation analytics events.
     */
    protected boolean is_online;
    /**
     * Keys for the search state written in onSaveInstanceState and read back in
     * onRestoreInstanceState; both methods must use the same keys.
     */
    private static final String SEARCH_VIEW_DISPLAY = "searchViewIsDisplay";
    private static final String SEARCH_VIEW_TEXT = "searchViewText";
    private static final String SEARCH_VIEW_FILTER = "searchViewTextFilter";
    private static final String SEARCH_VIEW_ALL_TAB_FILTER = "searchViewTextFilterAllTab";
    private static final String SEARCH_VIEW_FORCUS = "searchViewForcus";
    private static final String SEARCH_VIEW_TAB_POSITION = "searchViewTextFilterTabPosition";
    /**
     * Fragment tag and back-stack name shared by the suggestion and result search fragments in
     * search_contents.
     */
    private static final String STACK_STACK = "SearchStack";
    private static final String TMP_PAGER = "tmpPager";
    private static final String TMP_CONTENTS_FILTER = "tmpContentsFilter";
    /**
     * Handles the bottom navigation taps. Returning true marks the tapped item as handled; unknown
     * ids fall through to false.
     */
    protected BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Analytics is logged before the switch, so every tap is recorded, including ids that
            // end up returning false.
            sendNavigationButton(item.getItemId(), is_online);
            switch (item.getItemId()) {
                case R.id.navigation_dashboard:
                    // Opens the TOC at the tag that matches the page currently shown in the
                    // viewer.
                    dispTocfromtTag(true);
                    return true;
                // The reference item added by controllNavigationMenu uses this string resource as
                // its menu id, so both ids open the same reference dialog.
                case R.string.title_activity_ref:
                case R.id.navigation_reference:
                    // Any back-stack entry named "modal" is popped inclusively before a new
                    // InnerReferenceDialog is shown under that same tag.
                    getSupportFragmentManager().popBackStack("modal", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    DialogFragment dialogFragment = InnerReferenceDialog.newInstance();
                    dialogFragment.show(getSupportFragmentManager(), "modal");
                    return true;
                case R.id.navigation_marker:
                    // Toggles the flag and lets setMakerOn apply it; change_flg false marks this
                    // as a plain on/off, not one started from a text selection.
                    is_marker_on = !is_marker_on;
                    setMakerOn(is_marker_on, false);
                    return true;
                case R.id.navigation_search:
                    // setSearch installs the suggestion fragment first, then the toolbar is
                    // revealed and the search action expanded. sub_disp_kind 1 lets recreation
                    // restore the search toolbar.
                    setSearch();
                    circleReveal(R.id.searchtoolbar, 1, true, true, false);
                    item_search.expandActionView();
                    serachLayout.setVisibility(View.VISIBLE);
                    sub_disp_kind = 1;
                    return true;
                case R.id.navigation_note:
                    // History listing is delegated to MLMainApplication.invokeNativeMethod through
                    // a URL that carries contents_id as a query parameter.
                    String url = "http://app-client.example/history_list_contents?contents_id=" + contents_id;
                    MLMainApplication.invokeNativeMethod(MLContentsActivity.this, url, null);
                    return true;
                case R.id.navigation_home:
                    // Returns FROM_VIEWER 9001 with RESULT_OK. onActivityResult forwards the same
                    // result when it comes back from request 1001, so nested viewers all close
                    // back to the caller.
                    Intent mIntent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("FROM_VIEWER", 9001);
                    mIntent.putExtras(mBundle);
                    setResult(RESULT_OK, mIntent);
                    finish();
                    return true;
            }
            // Ids not listed above are left unselected.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All views below must come from activity_contents, because findViewById returns null for
        // ids missing from that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);
        String url;

        mConstraintLayout = (ConstraintLayout) findViewById(R.id.toolbar_inner_layout);
        mToolbarTitleLayout = (LinearLayout) findViewById(R.id.toolbar_title_field);
        title_image = (ImageView) findViewById(R.id.toolbar_image);
        title_cardview = (CardView) findViewById(R.id.thumb_view);
        mBottomNavigationView = findViewById(R.id.navigation);

        FrameLayout review_frame;
        review_frame = findViewById(R.id.review_navigation);
        serachLayout = findViewById(R.id.linearLayout2);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        title_text = (TextView) toolbar.findViewById(R.id.toolbar_title);
        subtitle_text = (TextView) toolbar.findViewById(R.id.toolbar_sub_title);
        fabLayout = (LinearLayout) findViewById(R.id.linearLayout3);
        innerquery_view = (CardView) findViewById(R.id.innerquery_view);
        inner_search_query = (TextView) findViewById(R.id.innerquery);
        innerFabLayout = (LinearLayout) findViewById(R.id.linearLayout4);

        inner_marker = (FrameLayout) findViewById(R.id.inner_marker_view);

        cansel_button = (ImageView) findViewById(R.id.cansel_button);
        // The cancel icon on the marker palette turns marker mode off.
        cansel_button.setOnClickListener(view -> setMakerOn(false, false));

        card_red = (CardView) findViewById(R.id.myCardView);
        // Each color card passes one entry of MLConst.colorcode: red 2, yellow 0, green 1, blue 3.
        // setMakerColor turns the string back into that index to pick which card is selected.
        card_red.setOnClickListener(view -> setMakerColor(MLConst.colorcode[2]));

        card_yellow = (CardView) findViewById(R.id.myCardView2);
        card_yellow.setOnClickListener(view -> setMakerColor(MLConst.colorcode[0]));

        card_green = (CardView) findViewById(R.id.myCardView3);
        card_green.setOnClickListener(view -> setMakerColor(MLConst.colorcode[1]));

        card_blue = (CardView) findViewById(R.id.myCardView4);
        card_blue.setOnClickListener(view -> setMakerColor(MLConst.colorcode[3]));

        card_delete = (CardView) findViewById(R.id.myCardView5);
        // "delete" is handled by setMakerColor's default branch whenever it is not one of the
        // colorcode entries; that branch selects the delete card and sends index 99.
        card_delete.setOnClickListener(view -> setMakerColor("delete"));

        card_marker_on = (CardView) findViewById(R.id.myCardView6);
        card_marker_on.setOnClickListener(view -> setMakerOn(true, false));

        top = (FloatingActionButton) findViewById(R.id.top);
        // The top and bottom buttons ask whichever viewer is present for cursor text, with 1 for
        // top and 0 for bottom; nothing happens when no viewer is attached.
        top.setOnClickListener(view -> {
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
            if (mFragment instanceof MLViewerOffline) {
                ((MLViewerOffline) mFragment).getCursolText(1);
            } else if (mFragment instanceof MLViewerOnline) {
                ((MLViewerOnline) mFragment).getCursolText(1);
            }
        });

        bottom = (FloatingActionButton) findViewById(R.id.bottom);
        bottom.setOnClickListener(view -> {
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
            if (mFragment instanceof MLViewerOffline) {
                ((MLViewerOffline) mFragment).getCursolText(0);
            } else if (mFragment instanceof MLViewerOnline) {
                ((MLViewerOnline) mFragment).getCursolText(0);
            }
        });

        setSupportActionBar(toolbar);

        // The url, contents_id and contents_index extras drive which viewer is created and what it
        // opens.
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        contents_id = intent.getStringExtra("contents_id");
        String index = intent.getStringExtra("contents_index");
        // On first creation the query comes from the intent. On recreation the saved bundle wins,
        // and only then are the hidden-card and marker flags restored here.
        if (savedInstanceState == null) {
            inner_query = intent.getStringExtra("inner_query");
        } else {
            inner_query = savedInstanceState.getString("inner_query");
            is_hide_inner_search = savedInstanceState.getBoolean("is_hide_inner_search");
            is_marker_on = savedInstanceState.getBoolean("is_marker_on");
        }
        // The card shows only for a non-empty query the user has not hidden; the text is set even
        // while hidden so it is ready when the card is shown again.
        if (inner_query != null && (!inner_query.equals(""))) {
            if (!is_hide_inner_search) {
                innerquery_view.setVisibility(View.VISIBLE);
            }
            inner_search_query.setText(inner_query);
        } else {
            innerquery_view.setVisibility(View.GONE);
        }

        // In review mode everything inside the !is_review_mode block is skipped: no viewer
        // fragment, navigation listener, search toolbar or marker state is set up here.
        is_review_mode = intent.getBooleanExtra("review_mode", false);
        String option = intent.getStringExtra("opt");
        boolean start_init = intent.getBooleanExtra("start_init", false);
        // Status and navigation bar colors can only be set from Lollipop on; older devices keep
        // the theme colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.normal_mode_ui_color));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.normal_mode_ui_color_bottom));
        }

        // Every later Realm query in this activity goes through this instance, so it must be
        // opened before them.
        realm = Realm.getDefaultInstance();
        // A non-empty option becomes an anchor, for example "sec2" becomes "#sec2", passed to the
        // offline viewer; otherwise an empty string is passed.
        if (option != null && (!option.equals(""))) {
            option = "#" + option;
        } else {
            option = "";
        }
        // In normal mode the review frame is hidden and the bottom navigation is shown.
        if (!is_review_mode) {
            Log.d(TAG, "read contents normal viewer mode.");
            review_frame.setVisibility(View.GONE);
            mBottomNavigationView.setVisibility(View.VISIBLE);
            String contents_thumbnail = intent.getStringExtra("contents_thumbnail");
            if (contents_thumbnail != null) {
                setImageforToolbar(contents_thumbnail);
            } else {
                title_cardview.setVisibility(View.GONE);
            }

            serachLayout = findViewById(R.id.linearLayout2);
            mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            // Attaches BottomNavigationViewBehavior through the CoordinatorLayout params; this
            // cast requires the navigation view to be a direct child of a CoordinatorLayout.
            CoordinatorLayout.LayoutParams layoutParams =
                    (CoordinatorLayout.LayoutParams) mBottomNavigationView.getLayoutParams();
            layoutParams.setBehavior(new BottomNavigationViewBehavior());

            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // When contents_id is null or empty, title_text keeps its layout default; otherwise it
            // shows the shelf title or is hidden when no shelf item matches.
            if (contents_id != null && (!contents_id.equals(""))) {
                BookShelfItem mBookShelfItem = realm.where(BookShelfItem.class).equalTo("id", contents_id).findFirst();
                if (mBookShelfItem != null) {
                    title_text.setVisibility(View.VISIBLE);
                    title_text.setText(mBookShelfItem.getTitle());
                } else {
                    title_text.setVisibility(View.GONE);
                }
            }
            FragmentManager mFragmentManager = getSupportFragmentManager();
            // After recreation the FragmentManager has already restored the viewer under this tag,
            // so a new one is added only when none exists.
            if (mFragmentManager.findFragmentByTag("ContentsViewerBackStack") == null) {
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                // The url extra is required; a missing extra throws NullPointerException here
                // instead of failing later inside the viewer.
                Objects.requireNonNull(url);
                if (url.contains("http")) {
                    is_online = true;
                    MLViewerOnline mMLViewerOnline = MLViewerOnline.newInstance(url, contents_id, inner_query);
                    mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    mFragmentTransaction.replace(R.id.main_contents, mMLViewerOnline, "ContentsViewerBackStack");
                    // The back-stack name matches the tag, so the viewer entry can be found by
                    // name as well as by tag.
                    mFragmentTransaction.addToBackStack("ContentsViewerBackStack");
                    mFragmentTransaction.commit();
                } else {
                    is_online = false;
                    MLViewerOffline mMLViewerOffline = MLViewerOffline.newInstance(url, contents_id, index, option, false, inner_query);
                    mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    mFragmentTransaction.replace(R.id.main_contents, mMLViewerOffline, "ContentsViewerBackStack");
                    mFragmentTransaction.addToBackStack("ContentsViewerBackStack");
                    mFragmentTransaction.commit();
                }
            }
            // Must run before any search: it creates search_menu, item_search and searchView,
            // which the navigation search branch, dispSearch and the save and restore methods use.
            setSearchtollbar();
            // Applies the marker state restored above; on first creation this is false and only
            // hides the palette when the offline viewer is present.
            setMakerOn(is_marker_on, false);
            // With start_init the TOC opens at once, keyed on the last path segment of the url.
            if (start_init) {
                Objects.requireNonNull(url);
                dispTocfromtTag(url, true);
            }
        }
    }


    /**
     * The contents menu is always inflated. The online menu is added on top only for the online
     * viewer while pull-to-refresh is off, the same condition onOptionsItemSelected checks before
     * handling refresh_button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean is_onLine = false;
        MenuInflater menuInflater = getMenuInflater();
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment instanceof MLViewerOnline) {
            is_onLine = true;
        }
        menuInflater.inflate(R.menu.toolber_menu_contents, menu);
        if (is_onLine && !getPullToRefreshToggle()) {
            menuInflater.inflate(R.menu.toolber_menu_online, menu);
        }
        return true;
    }

    /**
     * Only the offline viewer supports markers. With the online viewer or no viewer, neither the
     * fragment, the flag nor the palette changes.
     */
    private void setMakerOn(boolean is_on, boolean change_flg) {
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment instanceof MLViewerOffline) {
            ((MLViewerOffline) mFragment).setMarkerOn(is_on, change_flg);
            is_marker_on = is_on;
            // Switching on shows the palette and reapplies the stored color from getMarkerColor,
            // so the selected card matches the last color used.
            if (is_on) {
                inner_marker.setVisibility(View.VISIBLE);
                setMakerColor(getMarkerColor());
            } else {
                inner_marker.setVisibility(View.GONE);
            }
        } else if (mFragment instanceof MLViewerOnline) {
        }
    }

    /**
     * Looks up the index of the color in MLConst.colorcode, updates which palette card is
     * selected, stores the color, and passes the index to the offline viewer. For example,
     * colorcode[3] gives index 3, selects the blue card and sends 3. Nothing happens unless the
     * offline viewer is present.
     */
    public void setMakerColor(String color) {
        List<String> myList = Arrays.asList(MLConst.colorcode);
        // indexOf returns -1 for any string not in colorcode, which leads to the default branch.
        int selected = myList.indexOf(color);
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment instanceof MLViewerOffline) {
            // Cases 0 to 3 each select exactly one color card and store the color string through
            // setMarkerColor.
            switch (selected) {
                case 1: //green
                    card_red.setSelected(false);
                    card_yellow.setSelected(false);
                    card_green.setSelected(true);
                    card_blue.setSelected(false);
                    card_delete.setSelected(false);
                    setMarkerColor(MLConst.colorcode[selected]);
                    break;
                case 2: //red
                    card_red.setSelected(true);
                    card_yellow.setSelected(false);
                    card_green.setSelected(false);
                    card_blue.setSelected(false);
                    card_delete.setSelected(false);
                    setMarkerColor(MLConst.colorcode[selected]);
                    break;
                case 3://blue
                    card_red.setSelected(false);
                    card_yellow.setSelected(false);
                    card_green.setSelected(false);
                    card_blue.setSelected(true);
                    card_delete.setSelected(false);
                    setMarkerColor(MLConst.colorcode[selected]);
                    break;
                case 0://yellow
                    card_red.setSelected(false);
                    card_yellow.setSelected(true);
                    card_green.setSelected(false);
                    card_blue.setSelected(false);
                    card_delete.setSelected(false);
                    setMarkerColor(MLConst.colorcode[selected]);
                    break;
                // Unknown colors, including "delete", send 99 to the viewer and select the delete
                // card; the stored color is left as it was.
                default:
                    selected = 99;
                    card_red.setSelected(false);
                    card_yellow.setSelected(false);
                    card_green.setSelected(false);
                    card_blue.setSelected(false);
                    card_delete.setSelected(true);
                    break;
            }
            ((MLViewerOffline) mFragment).setMarkerColor(selected);
        } else if (mFragment instanceof MLViewerOnline) {
        }
    }

    /**
     * false hides the query card and remembers that choice. true shows it again only when a query
     * exists; with no query the hidden flag stays as it was.
     */
    public void hideInnerSearchView(boolean is_flg) {
        // Starting a delayed transition before the visibility change animates the card instead of
        // snapping it.
        TransitionManager.beginDelayedTransition(innerquery_view);
        if (!is_flg) {
            innerquery_view.setVisibility(View.GONE);
            is_hide_inner_search = true;
        } else {
            if (inner_query != null && (!inner_query.equals(""))) {
                innerquery_view.setVisibility(View.VISIBLE);
                is_hide_inner_search = false;
            }
        }
        // While marker mode is on, the palette visibility flips on every call rather than
        // following is_flg, so two calls bring it back to where it was.
        if (is_marker_on) {
            TransitionManager.beginDelayedTransition(inner_marker);
            if (inner_marker.getVisibility() == View.VISIBLE) {
                inner_marker.setVisibility(View.GONE);
            } else {
                inner_marker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the field is cleared; the card keeps its state until the next check of inner_query,
     * such as the end of the hide animation in circleReveal, hides it.
     */
    public void resetInnerSearchView() {
        inner_query = "";
    }


    /**
     * Hides or shows the toolbar and the bottom navigation together, with an animated transition.
     */
    public void hideToolbr(boolean is_flg) {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        // Transitions must begin before the visibility changes for the change to be animated.
        TransitionManager.beginDelayedTransition(mBottomNavigationView);
        TransitionManager.beginDelayedTransition(toolbar);
        if (!is_flg) {
            mBottomNavigationView.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            mBottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With this activity already running, a new search intent arrives here rather than in
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleSearch reads; without it
        // the original launch intent would be checked.
        setIntent(intent);
        handleSearch();
    }

    /**
     * For ACTION_SEARCH the query is put into the SearchView without submitting it. When
     * searchView has not been built yet, the query is dropped.
     */
    private void handleSearch() {
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // searchView stays null until setSearchtollbar has run, which happens only outside
            // review mode.
            if(this.searchView != null){
                this.searchView.setQuery(query, false);
            }
        }
    }

    /**
     * Opens the search toolbar the same way the navigation search item does, then submits q_text.
     */
    public void dispSearch(String q_text) {
        setSearch();
        circleReveal(R.id.searchtoolbar, 1, true, true, false);
        item_search.expandActionView();
        serachLayout.setVisibility(View.VISIBLE);
        sub_disp_kind = 1;
        // Passing true submits the query, so onQueryTextSubmit replaces the suggestion fragment
        // with the result fragment.
        searchView.setQuery(q_text, true);
    }

    /**
     * A null title hides title_text; the subtitle is set whatever its value.
     */
    public void setToolbarContentsInfo(String thumb_url, String title, String sub_title) {
        setImageforToolbar(thumb_url);
        subtitle_text.setText(sub_title);
        if (title != null) {
            title_text.setVisibility(View.VISIBLE);
            title_text.setText(title);
        } else {
            title_text.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the thumbnail into the toolbar and releases any postponed enter transition; a null url
     * hides the thumbnail card and releases nothing.
     */
    public void setImageforToolbar(String url) {
        if (url != null) {
            thumb_url = url;
            // The transition is started before the load and again in both callbacks, so a slow or
            // failed load cannot hold the screen waiting.
            startPostponedEnterTransition();
            title_cardview.setVisibility(View.VISIBLE);
            GlideApp.with(this.getApplicationContext())
                    .load(url)
                    .listener(new RequestListener<Drawable>() {
                        // Returning false in both callbacks lets Glide still put the loaded image,
                        // or its error handling, into title_image.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            startPostponedEnterTransition();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            startPostponedEnterTransition();
                            return false;
                        }
                    })
                    .into(title_image);
        } else {
            // Without a thumbnail the card is removed from the layout rather than showing an empty
            // frame.
            title_cardview.setVisibility(View.GONE);
        }
    }

    /**
     * One dialog tag, "add_photo_dialog_fragment", is used by every TOC method here. With no
     * dialog a new one is shown from the top (empty tag id); otherwise is_flg false dismisses it
     * and true shows the existing instance again.
     */
    public void dispToc(boolean is_flg) {
        TocDialog tocDialog = (TocDialog) getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
        if (tocDialog == null) {
            DialogFragment tocdialog = TocDialog.newInstance(contents_id, "");
            tocdialog.show(getSupportFragmentManager(), "add_photo_dialog_fragment");
        } else if (!is_flg) {
            tocDialog.dismiss();
        } else {
            tocDialog.show(getSupportFragmentManager(), "add_photo_dialog_fragment");
        }
    }

    /**
     * Finds the TagItem for the page the viewer is showing and opens the TOC at it. Nothing
     * happens when the viewer has no segmented index or no tag matches.
     */
    public void dispTocfromtTag(boolean is_flg) {
        MLViewerOffline mFragment = (MLViewerOffline) getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment != null && mFragment.segmentedIndex != null && (!mFragment.segmentedIndex.equals(""))) {
            // Only the file name matters: "books/b1/chap3.html#sec2" is split on File.separator to
            // "chap3.html#sec2", then trimmed at "#" to "chap3.html".
            String[] segments = mFragment.segmentedIndex.split(File.separator);
            String target = segments[segments.length - 1];
            if (target.contains("#")) {
                target = target.split("#")[0];
            }
            // The first TagItem with that file name is taken, skipping ids that match the like
            // pattern, in which each "?" matches one character.
            TagItem mTagItem = realm.where(TagItem.class)
                    .equalTo("filename", target)
                    .not()
                    .like("id", "???00000M00000")
                    .findFirst();
            // No tag for this file means no dialog is opened.
            if (mTagItem == null) return;
            TocDialog tocDialog = (TocDialog) getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
            if (tocDialog == null) {
                DialogFragment mDialogFragment = TocDialog.newInstance(contents_id, mTagItem.getId());
                // Not cancelable, so touching outside does not close it; the TOC closes through
                // is_flg false or the back handling in onBackPressed.
                mDialogFragment.setCancelable(false);
                mDialogFragment.show(getSupportFragmentManager(), "add_photo_dialog_fragment");
            } else if (!is_flg) {
                tocDialog.dismiss();
            } else {
                tocDialog.show(getSupportFragmentManager(), "add_photo_dialog_fragment");
            }
        }
    }

    /**
     * Same lookup as the other dispTocfromtTag but from a given url, and without the id exclusion,
     * so the first tag with the file name is used.
     */
    public void dispTocfromtTag(String target, boolean is_flg) {
        String[] segments = target.split(File.separator);
        target = segments[segments.length - 1];
        if (target.contains("#")) {
            target = target.split("#")[0];
        }
        TagItem mTagItem = realm.where(TagItem.class)
                .equalTo("filename", target)
                .findFirst();
        if (mTagItem == null) return;
        TocDialog tocDialog = (TocDialog) getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
        if (tocDialog == null) {
            DialogFragment mDialogFragment = TocDialog.newInstance(contents_id, mTagItem.getId());
            mDialogFragment.setCancelable(false);
            mDialogFragment.show(getSupportFragmentManager(), "add_photo_dialog_fragment");
        } else if (!is_flg) {
            // Unlike the other variant, dismiss and show are guarded by the dialog's current
            // showing state, so repeated calls do not dismiss or show twice.
            if (tocDialog.getDialog() != null && tocDialog.getDialog().isShowing())
                tocDialog.dismiss();
        } else {
            if (tocDialog.getDialog() != null && (!tocDialog.getDialog().isShowing()))
                tocDialog.show(getSupportFragmentManager(), "add_photo_dialog_fragment");
        }
    }

    /**
     * Each receiver is registered only when its field is null, so onStart running again without
     * onStop in between does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // initConnectCheck runs before the connectivity receiver is registered.
        if (receiver == null) {
            initConnectCheck();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new ConnectionReceiver(MLContentsActivity.this);
            this.registerReceiver(receiver, filter);
        }
        // The movie, download and auto-login receivers come from the download and session
        // activities and are registered here for as long as this screen is started.
        if (mUpdateVideoReceiver == null) {
            mUpdateVideoReceiver = new MLDownloadActivity.UpdateVideoReceiver();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("DO_ACTION_MOVIE");
            registerReceiver(mUpdateVideoReceiver, filter1);
        }
        if (mUpdateReceiver == null) {
            mUpdateReceiver = new MLDownloadActivity.UpdateReceiver();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("DO_ACTION");
            registerReceiver(mUpdateReceiver, filter2);
        }
        if (mLoginUpdateReceiver == null) {
            mLoginUpdateReceiver = new MLSessionActivity.LoginUpdateReceiver();
            IntentFilter filter3 = new IntentFilter();
            filter3.addAction("AUTO_LOGIN_ACTION");
            registerReceiver(mLoginUpdateReceiver, filter3);
        }
    }

    /**
     * Every receiver is unregistered in its own try block, so one failure does not keep the others
     * registered.
     */
    @Override
    public void onStop() {
        if (receiver != null) {
            try {
                this.unregisterReceiver(receiver);
                // The field is cleared only after a successful unregister, which is what lets the
                // next onStart register a fresh receiver.
                receiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mUpdateVideoReceiver != null) {
            try {
                this.unregisterReceiver(mUpdateVideoReceiver);
                mUpdateVideoReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mUpdateReceiver != null) {
            try {
                this.unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mLoginUpdateReceiver != null) {
            try {
                this.unregisterReceiver(mLoginUpdateReceiver);
                mLoginUpdateReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    /**
     * Request 1001 returning RESULT_OK with FROM_VIEWER 9001 is passed upward unchanged and this
     * activity finishes, so a home tap deep in a chain of viewers closes them all.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // data must be non-null here; a RESULT_OK for request 1001 is expected to carry
                // the extras bundle.
                if (data.getIntExtra("FROM_VIEWER", -1) == 9001) {
                    Intent mIntent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("FROM_VIEWER", 9001);
                    mIntent.putExtras(mBundle);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Runs when the WebView starts a text-selection action mode. It adds the marker action for the
     * offline viewer, removes items whose shortcut is 'a', and replaces the copy action whose
     * shortcut is 'c'.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        Menu menu = mode.getMenu();
        // With the offline viewer and marker mode off, the extra item turns marker mode on with
        // change_flg true, so the viewer can apply it to the current selection.
        if (mFragment instanceof MLViewerOffline) {
            if (!is_marker_on) {
                innerFabLayout.setVisibility(View.VISIBLE);
                mode.getMenu().add("マーカー")
                        .setOnMenuItemClickListener(menuItem -> {
                            setMakerOn(true, true);
                            return true;
                        });
            }

        } else {
            // Any other case, including the online viewer, shows the floating buttons but adds no
            // marker item.
            innerFabLayout.setVisibility(View.VISIBLE);
        }

        // Items are matched by alphabetic shortcut rather than by id.
        for (int i = 0; (menu != null) && (i < menu.size()); i++) {
            MenuItem mMenuItem = menu.getItem(i);
            Character title = mMenuItem.getAlphabeticShortcut();
            // Character unboxes for the comparison; an item with no shortcut returns the zero
            // char, which matches neither case.
            if (title == 'a') {
                try {
                    mode.getMenu().removeItem(mMenuItem.getItemId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The copy click reads the selection through JavaScript instead of the default copy,
            // so the length limit and the snackbar apply.
            if (title == 'c') {
                menu.getItem(i).setOnMenuItemClickListener(menuItem -> {
                    try {
                        Fragment mFragment1 = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (mFragment1 instanceof MLViewerOnline) {
                            ((MLViewerOnline) mFragment1).mWebView.evaluateJavascript(GET_TEXT_FROM_WEBVIEW,
                                    result -> {
                                        // The result is a quoted JSON string: the first and last
                                        // characters are the quotes. The two replaceAll calls
                                        // remove the literal two-character escapes backslash-t and
                                        // backslash-n, not real tabs or newlines.
                                        String getStr = result.substring(1, result.length() - 1).replaceAll("\\\\t", "");
                                        getStr = getStr.replaceAll("\\\\n", "");
                                        boolean copylimit = false;
                                        // A 620-character selection is cut to its first 500
                                        // characters and the limit message is shown; 500 or fewer
                                        // are copied in full.
                                        if (getStr.length() > MAX_COPY_LENGTH) {
                                            getStr = getStr.substring(0, MAX_COPY_LENGTH);
                                            copylimit = true;
                                        }
                                        ClipData clipData = ClipData.newPlainText("label", getStr);
                                        clipboardManager.setPrimaryClip(clipData);
                                        Snackbar.make(findViewById(android.R.id.content),
                                                copylimit ? getString(R.string.clipbord_copy_limit) : getString(R.string.clipbord_copy_no_limit), Snackbar.LENGTH_SHORT)
                                                .show();

                                    });
                        } else if (mFragment1 instanceof MLViewerOffline) {
                            ((MLViewerOffline) mFragment1).mWebView.evaluateJavascript(GET_TEXT_FROM_WEBVIEW,
                                    result -> {
                                        // The offline viewer gets the same extraction and limit as
                                        // the online branch.
                                        String getStr = result.substring(1, result.length() - 1).replaceAll("\\\\t", "");
                                        getStr = getStr.replaceAll("\\\\n", "");
                                        boolean copylimit = false;
                                        if (getStr.length() > MAX_COPY_LENGTH) {
                                            getStr = getStr.substring(0, MAX_COPY_LENGTH);
                                            copylimit = true;
                                        }
                                        ClipData clipData = ClipData.newPlainText("label", getStr);
                                        clipboardManager.setPrimaryClip(clipData);
                                        Snackbar.make(findViewById(android.R.id.content),
                                                copylimit ? getString(R.string.clipbord_copy_limit) : getString(R.string.clipbord_copy_no_limit), Snackbar.LENGTH_SHORT)
                                                .show();

                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the click, so the system copy action does not also
                    // run.
                    return true;
                });
            }
        }
        super.onActionModeStarted(mode);
    }

    /**
     * The floating buttons shown when the action mode started are hidden again when it ends.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        innerFabLayout.setVisibility(View.GONE);
        super.onActionModeFinished(mode);
    }


    /**
     * Sends a navigation_button event with a short name per id. An unmatched id still sends the
     * event, with an empty name.
     */
    public void sendNavigationButton(int navigation_id, boolean is_online) {
        String id = "";
        try {
            Bundle mBundle = getAnalyticsParam();
            switch (navigation_id) {
                case R.string.title_activity_ref:
                    id = "ref";
                    break;
                case R.id.navigation_marker:
                    id = "marker";
                    break;
                case R.id.navigation_home:
                    id = "goto_top";
                    break;
                case R.id.navigation_search:
                    id = "search";
                    break;
                case R.id.navigation_dashboard:
                    id = "toc";
                    break;
                case R.id.navigation_reference:
                    id = "ref";
                    break;
                case R.id.navigation_note:
                    id = "history";
                    break;
                case android.R.id.home:
                    id = "native_back";
                    break;
                // Unknown ids keep id as "" and are still logged.
                default:
                    break;
            }
            mBundle.putString("navigation_name", id);
            mBundle.putBoolean("is_online", is_online);
            MLMainApplication.mFirebaseAnalytics.logEvent("navigation_button", mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the page about to be read. All three token strings must be non-null because equals is
     * called on them.
     */
    public void sendAnalyticsBeforePage(String getUrl,
                                        String cognito_idp_sub,
                                        String cognito_token_refresh,
                                        String cognito_token_access,
                                        String cognito_token_id
    ) {
        // Each token is cut to LOG_SEND_LENGTH: a 900-character token keeps its first 50
        // characters, while empty or short tokens pass unchanged. cognito_idp_sub is never cut.
        if (!cognito_token_refresh.equals("") && (cognito_token_refresh.length() > LOG_SEND_LENGTH)) {
            cognito_token_refresh = cognito_token_refresh.substring(0, LOG_SEND_LENGTH);
        }
        if (!cognito_token_access.equals("") && (cognito_token_access.length() > LOG_SEND_LENGTH)) {
            cognito_token_access = cognito_token_access.substring(0, LOG_SEND_LENGTH);
        }
        if (!cognito_token_id.equals("") && (cognito_token_id.length() > LOG_SEND_LENGTH)) {
            cognito_token_id = cognito_token_id.substring(0, LOG_SEND_LENGTH);
        }

        // getAnalyticsParam supplies the base bundle, to which the page and token fields are
        // added.
        Bundle mBundle = getAnalyticsParam();
        mBundle.putString("url", getUrl);
        mBundle.putString("cognito_jwt_sub", cognito_idp_sub);
        mBundle.putString("cognito_token_refresh", cognito_token_refresh);
        mBundle.putString("cognito_token_access", cognito_token_access);
        mBundle.putString("cognito_token_id", cognito_token_id);

        MLMainApplication.mFirebaseAnalytics.logEvent("before_read_contents_page", mBundle);
    }

    /**
     * Logs one page read with its stay time in whole seconds.
     */
    public void sendAnalyticsPage(String getUrl,
                                  boolean is_online,
                                  String cognito_contents_lisence_code,
                                  long start_time,
                                  long now_time) {
        // Integer division truncates: start 1,000 ms and now 62,500 ms give 61,500 / 1000 = 61
        // seconds.
        int stay_time = (int) ((now_time - start_time) / 1000);
        // The online flag is sent as 1 or 0 rather than a boolean.
        int is_online_int = 0;
        if (is_online) {
            is_online_int = 1;
        }
        Bundle mBundle = getAnalyticsParam();
        mBundle.putString("url", getUrl);
        mBundle.putString("lisence_code", cognito_contents_lisence_code);
        mBundle.putInt("stay_time", stay_time);
        mBundle.putInt("is_online", is_online_int);
        MLMainApplication.mFirebaseAnalytics.logEvent("read_contents_page", mBundle);
    }

    public void sendAnalyticsRef(String currentUrl, String gotoUrl) {
        Bundle mBundle = getAnalyticsParam();
        mBundle.putString("current_url", currentUrl);
        mBundle.putString("goto_url", gotoUrl);
        MLMainApplication.mFirebaseAnalytics.logEvent("read_contents_ref", mBundle);

    }

    /**
     * Logs a make_note event with every field of the note.
     */
    public void sendAnalyticsNote(NoteItem mNoteItem) {
        Bundle mBundle = getAnalyticsParam();
        mBundle.putString("color", mNoteItem.getColor());
        mBundle.putInt("delete_flg", mNoteItem.isDelete_flg() ? 0 : 1);
        mBundle.putInt("mode", mNoteItem.getMode());
        mBundle.putString("note_data_id", mNoteItem.getNote_data_id());
        mBundle.putString("option", mNoteItem.getOption());
        mBundle.putString("range", mNoteItem.getRange());
        mBundle.putString("subtitle", mNoteItem.getSubtitle());
        mBundle.putString("tab_id", mNoteItem.gettab_id());
        mBundle.putString("text", mNoteItem.getText());
        mBundle.putString("title", mNoteItem.getTitle());
        // updated_date and view_date are sent as toString() text, so both must be non-null.
        mBundle.putString("updated_date", mNoteItem.getUpdated_date().toString());
        mBundle.putString("url", mNoteItem.getUrl());
        mBundle.putString("view_date", mNoteItem.getView_date().toString());
        MLMainApplication.mFirebaseAnalytics.logEvent("make_note", mBundle);
    }

    /**
     * Opens the chapter before index: index 5 looks up the ReadItemContents row with index 4 for
     * the same contents_id. Nothing happens when no such row exists.
     */
    public void setbeforeContentsfromIndex(String contentsID, int index) {
        ReadItemContents mReadItemContents = realm.where(ReadItemContents.class)
                .equalTo("contents_id", contentsID)
                .equalTo("index", index - 1)
                .findFirst();
        if (mReadItemContents != null) {
            // The file URL joins path and filename directly, so the stored path must end with a
            // separator.
            String getUrl = "file://" + mReadItemContents.getPath() + mReadItemContents.getFilename();
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The "#end" anchor opens the previous chapter at its end, so reading continues
            // backwards.
            mFragmentTransaction.replace(R.id.main_contents, MLViewerOffline.newInstance(getUrl, mReadItemContents.getContents_id(), Integer.toString(mReadItemContents.getIndex()), "#end", false, inner_query), "ContentsViewerBackStack");
            // No addToBackStack here, so the chapter change replaces the viewer without adding a
            // back-stack entry.
            mFragmentTransaction.commit();
        }
    }

    /**
     * Opens the chapter after index, for example index 5 opens index 6, starting at the top
     * because the anchor is empty.
     */
    public void setNextContentsfromIndex(String contentsID, int index) {
        ReadItemContents mReadItemContents = realm.where(ReadItemContents.class)
                .equalTo("contents_id", contentsID)
                .equalTo("index", index + 1)
                .findFirst();
        if (mReadItemContents != null) {
            String getUrl = "file://" + mReadItemContents.getPath() + mReadItemContents.getFilename();
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.main_contents, MLViewerOffline.newInstance(getUrl, mReadItemContents.getContents_id(), Integer.toString(mReadItemContents.getIndex()), "", false, inner_query), "ContentsViewerBackStack");
            mFragmentTransaction.commit();
        }
    }

    /**
     * Writes a browsing-history entry for the page the offline viewer is showing. Nothing is
     * written when no viewer is found or its segmented index is null or empty.
     */
    public void addHistoryData(String contents_id, String filename) {
        MLViewerOffline mFragment = (MLViewerOffline) getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment != null) {
            String tagId = "";
            String contents_title = "";
            // The full segmented index is stored as the history url; only its last segment is used
            // for the title and tag lookup.
            String url = mFragment.segmentedIndex;
            if (mFragment.segmentedIndex != null && (!mFragment.segmentedIndex.equals(""))) {
                String[] segments = mFragment.segmentedIndex.split(File.separator);
                // For "books/b1/chap3.html#sec2" this is "chap3.html#sec2".
                String title = segments[segments.length - 1];
                if (contents_id != null && (!contents_id.equals(""))) {
                    BookShelfItem mBookShelfItem = realm.where(BookShelfItem.class)
                            .equalTo("id", contents_id)
                            .findFirst();
                    if (mBookShelfItem != null) {
                        contents_title = mBookShelfItem.getTitle();
                    }
                }
                // http and https pages keep tagId empty.
                if (mFragment.segmentedIndex.startsWith("https://") || mFragment.segmentedIndex.startsWith("http://")) {
                    //データベースには接続しない
                } else {
                    TagItem tagItem = realm.where(TagItem.class)
                            .equalTo("filename", title)
                            .findFirst();
                    if (tagItem != null) {
                        tagId = tagItem.getId();
                    } else if (title.contains("#")) {
                        String[] id_url = title.split("#");
                        tagId = id_url[id_url.length - 1];
                    }
                }
                // History is stored per user under the id returned by getUserId_2.
                String uid = MLSessionActivity.getUserId_2();
                Date mDate = Calendar.getInstance().getTime();
                // Three segments name a collection: "UsersHistory", the user id, then
                // "browsing_histories". document() then adds an entry with a generated id.
                String doc_name = "UsersHistory" + File.separator + uid + File.separator + "browsing_histories";
                try {
                    HistoryItem item = new HistoryItem(contents_title, filename, new Timestamp(mDate), "{}", tagId, url, contents_id);
                    // deleteHistory runs on completion, whether the write succeeded or failed.
                    FirebaseFirestore.getInstance().collection(doc_name)
                            .document()
                            .set(item)
                            .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                            .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                            .addOnCompleteListener(task -> deleteHistory());
                    // setResume is called right away, without waiting for the write to finish.
                    setResume(item, contents_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Online variant of addHistoryData. It keeps one entry per url: an existing entry only gets a
     * new updated_date, and a new entry is added only when none matches.
     */
    public void addHistoryDataOnline(String contents_id, String filename) {
        MLViewerOnline mFragment = (MLViewerOnline) getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment != null) {
            String tagId = "";
            String contents_title = "";
            // Unlike the offline variant, a file name with an anchor gets no tag id from the
            // anchor text.
            String url = mFragment.segmentedIndex;
            if (mFragment.segmentedIndex != null && (!mFragment.segmentedIndex.equals(""))) {
                String[] segments = mFragment.segmentedIndex.split(File.separator);
                String title = segments[segments.length - 1];
                if (contents_id != null && (!contents_id.equals(""))) {
                    BookShelfItem mBookShelfItem = realm.where(BookShelfItem.class)
                            .equalTo("id", contents_id)
                            .findFirst();
                    if (mBookShelfItem != null) {
                        contents_title = mBookShelfItem.getTitle();
                    }
                }
                if (mFragment.segmentedIndex.startsWith("https://") || mFragment.segmentedIndex.startsWith("http://")) {
                    //データベースには接続しない
                } else {
                    TagItem tagItem = realm.where(TagItem.class)
                            .equalTo("filename", title)
                            .findFirst();
                    if (tagItem != null) {
                        tagId = tagItem.getId();
                    }
                }
                String uid = MLSessionActivity.getUserId_2();
                Date mDate = Calendar.getInstance().getTime();
                String doc_name = "UsersHistory" + File.separator + uid + File.separator + "browsing_histories";
                try {
                    HistoryItem item = new HistoryItem(contents_title, filename, new Timestamp(mDate), "{}", tagId, mFragment.segmentedIndex, contents_id);
                    FirebaseFirestore.getInstance().collection(doc_name)
                            .whereEqualTo("url", mFragment.segmentedIndex)
                            .get()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    Objects.requireNonNull(task.getResult());
                                    // An empty result means this url has not been recorded yet, so
                                    // a new document is added.
                                    if (task.getResult().size() < 1) {
                                        FirebaseFirestore.getInstance().collection(doc_name)
                                                .document()
                                                .set(item)
                                                .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                                                .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                                .addOnCompleteListener(task2 -> deleteHistory());
                                    } else {
                                        // Only the first matching document is refreshed; any other
                                        // duplicates stay as they are.
                                        task.getResult().getDocuments().get(0).getReference().update("updated_date", new Date());
                                        deleteHistory();
                                    }
                                } else {
                                    // When the lookup fails, a new entry is written anyway, so
                                    // history may then hold a second entry for the same url.
                                    FirebaseFirestore.getInstance().collection(doc_name)
                                            .document()
                                            .set(item)
                                            .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                                            .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                                            .addOnCompleteListener(task2 -> deleteHistory());
                                }
                            });
                    // As in the offline variant, setResume does not wait for the Firestore work.
                    setResume(item, contents_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * true returns to the normal view (title, bottom navigation, sub_disp_kind 0); false shows the
     * search layout with the navigation hidden and sets sub_disp_kind to 2.
     */
    private void toolbarDispCHange(boolean flg) {
        // mMLNoteFragment gets an options menu only while the search layout is shown, and only
        // when it is set.
        if (flg) {
            mToolbarTitleLayout = (LinearLayout) findViewById(R.id.toolbar_title_field);
            mToolbarTitleLayout.setVisibility(View.VISIBLE);
            if (mMLNoteFragment != null) mMLNoteFragment.setHasOptionsMenu(false);
            serachLayout.setVisibility(View.GONE);
            mBottomNavigationView.setVisibility(View.VISIBLE);
            sub_disp_kind = 0;
        } else {
            // The title layout is looked up again on each call before its visibility changes.
            mToolbarTitleLayout = (LinearLayout) findViewById(R.id.toolbar_title_field);
            mToolbarTitleLayout.setVisibility(View.GONE);
            if (mMLNoteFragment != null) mMLNoteFragment.setHasOptionsMenu(true);
            serachLayout.setVisibility(View.VISIBLE);
            mBottomNavigationView.setVisibility(View.GONE);
            sub_disp_kind = 2;
        }

    }

    /**
     * Handles the toolbar actions; ids not listed go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // This local shadows the field and is only used for the refresh check.
        boolean is_online = false;
        switch (menuItem.getItemId()) {
            case R.id.navigation_home:
                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putInt("FROM_VIEWER", 9001);
                mIntent.putExtras(mBundle);
                setResult(RESULT_OK, mIntent);
                finish();
                break;
            // Refresh works only on the online viewer while pull-to-refresh is off, the same
            // condition under which onCreateOptionsMenu adds the online menu.
            case R.id.refresh_button:
                Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
                if (mFragment instanceof MLViewerOnline) {
                    is_online = true;
                }
                // The cast below runs only when is_online is true, that is, when the fragment is
                // the online viewer.
                if (is_online && (!getPullToRefreshToggle())) {
                    MLViewerOnline mMLViewerOnline = (MLViewerOnline) mFragment;
                    mMLViewerOnline.resetCookie(mMLViewerOnline.mWebView.getUrl());
                }
                break;
            // The up button logs the field value of is_online and finishes without setting a
            // result, unlike the home item, which returns FROM_VIEWER 9001.
            case android.R.id.home:
                sendNavigationButton(menuItem.getItemId(), this.is_online);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getBaristaToken is called with two empty strings on every resume.
        getBaristaToken("", "");
    }

    /**
     * The shared Realm is closed only if still open, so a second close is skipped.
     */
    @Override
    public void onDestroy() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }


    /**
     * Back is handled in this order: the offline viewer's own key handling, the search toolbar,
     * the search layout, the TOC dialog, WebView history, and finally the default behaviour.
     */
    @Override
    public void onBackPressed() {
        boolean isback = false;
        boolean isOnline = false;
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
        if (mFragment instanceof MLViewerOnline) {
            isOnline = true;
        }
        if (mFragment instanceof MLViewerOffline) {
            // When the offline viewer handles the key itself, nothing else runs.
            isback = ((MLViewerOffline) mFragment).is_BackKey();
        }
        if (isback) return;

        // A visible search toolbar is closed with the hide animation, whose end listener restores
        // the navigation and the inner views.
        if (searchtollbar != null && searchtollbar.isShown()) {
            circleReveal(R.id.searchtoolbar, 1, true, false, false);
        } else if (serachLayout != null && serachLayout.getVisibility() == View.VISIBLE) {
            // With the search layout visible but its toolbar gone, back returns to the normal
            // view.
            toolbarDispCHange(true);
        } else {
            // getDialog is assumed non-null once the TOC dialog fragment exists under its tag.
            TocDialog tocDialog = (TocDialog) getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
            if (tocDialog != null && tocDialog.getDialog().isShowing()) {
                tocDialog.getDialog().dismiss();
            } else if (isOnline) {
                // The online viewer goes back through its WebView history when it can, otherwise
                // the activity finishes.
                MLViewerOnline mMLViewerOnline = (MLViewerOnline) mFragment;
                if (mMLViewerOnline != null && mMLViewerOnline.mWebView.canGoBack()) {
                    Log.d(TAG, "back stack url = " + mMLViewerOnline.mWebView.getUrl());
                    String url = mMLViewerOnline.mWebView.getUrl();
                    // When the current page contains "/callback" or equals one of the listed
                    // addresses built from MLConst.getCOOKIE_DOMAIN(), back closes the activity
                    // instead of stepping back in the WebView.
                    if (url.contains("/callback")
                            || url.equals("https://qc" + MLConst.getCOOKIE_DOMAIN() + File.separator)
                            || url.equals("https://nsqc" + MLConst.getCOOKIE_DOMAIN() + File.separator)
                            || url.equals("https://qb" + MLConst.getCOOKIE_DOMAIN() + File.separator + "callback")
                            || url.equals("https://cbt" + MLConst.getCOOKIE_DOMAIN() + File.separator + "callback")
                    ) {
                        finish();
                    } else {
                        mMLViewerOnline.mWebView.goBack();
                    }

                } else {
                    finish();
                }
            } else if (mFragment instanceof MLViewerOffline) {
                // The offline viewer goes back through its WebView history and finishes only when
                // there is none.
                MLViewerOffline mMLViewerOffline = (MLViewerOffline) mFragment;
                if (mMLViewerOffline.mWebView.canGoBack()) {
                    mMLViewerOffline.mWebView.goBack();
                } else {
                    finish();
                }
            } else {
                // With no viewer attached, as in review mode, the default back handling applies.
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds the search toolbar from its menu and wires the close paths; when the toolbar is
     * missing from the layout, nothing is set up and searchView stays null.
     */
    public void setSearchtollbar() {
        searchtollbar = (Toolbar) findViewById(R.id.searchtoolbar);
        if (searchtollbar != null) {
            // Inflating appends the menu items, so this is meant to run once per activity
            // instance; onCreate calls it once.
            searchtollbar.inflateMenu(R.menu.menu_search);
            search_menu = searchtollbar.getMenu();
            // The navigation icon closes the search toolbar with the reveal offset for position 3;
            // before Lollipop the toolbar is simply hidden because the circular reveal needs API
            // 21.
            searchtollbar.setNavigationOnClickListener(v -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    circleReveal(R.id.searchtoolbar, 3, true, false, false);
                } else {
                    searchtollbar.setVisibility(View.GONE);
                }
            });
            item_search = search_menu.findItem(R.id.action_filter_search);
            // Collapsing the search action also hides the toolbar; expanding needs no extra work
            // because callers reveal the toolbar themselves.
            MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        circleReveal(R.id.searchtoolbar, 1, true, false, false);

                    } else {
                        searchtollbar.setVisibility(View.GONE);
                    }

                    // Returning true allows the collapse to proceed.
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    return true;
                }
            });

            // searchView only exists after the menu above is inflated, so initSearchView must come
            // last.
            initSearchView();
        } else {
            Log.d("toolbar", "setSearchtollbar: NULL");
        }
    }

    /**
     * false switches the bar to a reference-only layout; true removes only the added reference
     * item and does not bring back the removed ones.
     */
    public void controllNavigationMenu(boolean flg) {
        // The reference item is removed before it is added, so repeated calls with false do not
        // create duplicates.
        if (!flg) {
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_dashboard);
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_search);
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_note);
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_marker);
            mBottomNavigationView.getMenu().removeItem(R.string.title_activity_ref);
            // Order 150 sets where the item sits among the remaining menu items.
            mBottomNavigationView.getMenu().add(0, R.string.title_activity_ref, 150, getString(R.string.title_activity_ref)).setIcon(R.drawable.ic_bottombar_kijyun);
        } else {
            mBottomNavigationView.getMenu().removeItem(R.string.title_activity_ref);
        }
    }

    /**
     * Installs a fresh suggestion fragment in search_contents, tied to searchView.
     */
    public void setSearch() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        try {
            // Flag 0 pops everything above the newest STACK_STACK entry but keeps that entry; the
            // replace below then adds a new one on top.
            mFragmentManager.popBackStack(STACK_STACK, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // searchView must already exist, so setSearchtollbar has to have run.
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mMLSearchInnerFragment = MLSearchInnerFragment.newInstance(searchView, contents_id);
        mFragmentTransaction.replace(R.id.search_contents, mMLSearchInnerFragment, STACK_STACK);
        mFragmentTransaction.addToBackStack(STACK_STACK);
        mFragmentTransaction.commit();
    }

    /**
     * Configures the SearchView: the searchable info comes from this activity's component, and the
     * listeners swap between the suggestion and result fragments.
     */
    public void initSearchView() {
        MenuItem search = search_menu.findItem(R.id.action_filter_search);
        searchView = (SearchView) search.getActionView();
        // Lets the search field take the full toolbar width instead of the default cap.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        Objects.requireNonNull(searchManager);
        // A missing search service throws here through requireNonNull before the SearchView is
        // used.
        searchView.setSearchableInfo(((SearchManager) searchManager).getSearchableInfo(getComponentName()));
        // With the submit button off, a query is submitted from the keyboard action or from
        // setQuery with submit true.
        searchView.setSubmitButtonEnabled(false);

        // Typing shows suggestions and submitting shows results, both in search_contents under
        // STACK_STACK.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                FragmentManager mFragmentManager = getSupportFragmentManager();
                Fragment fragment = mFragmentManager.findFragmentByTag(STACK_STACK);
                // When the result fragment is already showing, nothing happens here.
                if (!(fragment instanceof MLSearchInnerResultFragment)) {
                    try {
                        mFragmentManager.popBackStack(STACK_STACK, 0);
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        // With no saved filter the result fragment opens with its default filter;
                        // otherwise it reopens the filter and tab saved when the user last edited
                        // the query.
                        if (tmp_search_filter.equals("")) {
                            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            mFragmentTransaction.replace(R.id.search_contents, MLSearchInnerResultFragment.newInstance(searchView, contents_id), STACK_STACK);
                        } else {
                            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            mFragmentTransaction.replace(R.id.search_contents, MLSearchInnerResultFragment.newInstance(searchView, contents_id, "", tmp_search_filter, tmp_position), STACK_STACK);
                        }
                        mFragmentTransaction.addToBackStack(STACK_STACK);
                        mFragmentTransaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return true;
            }

            // Each text change either updates the showing suggestion fragment or replaces the
            // result fragment with a new suggestion fragment.
            @Override
            public boolean onQueryTextChange(String newText) {
                // While the result fragment's static is_reset flag is set, text changes are
                // ignored, so its own query changes do not swap fragments.
                if (MLSearchInnerResultFragment.is_reset) {
                    return true;
                }
                FragmentManager mFragmentManager = getSupportFragmentManager();
                Fragment mFragment = mFragmentManager.findFragmentByTag(STACK_STACK);
                // With the suggestion fragment showing, only its suggestions are refreshed and no
                // transaction is made.
                if (mFragment instanceof MLSearchInnerFragment) {
                    ((MLSearchInnerFragment) mFragment).getSuggest(newText);
                } else {
                    try {
                        // Before the result fragment is replaced, its filter and tab are kept so a
                        // later submit can reopen them.
                        if (mFragment instanceof MLSearchInnerResultFragment) {
                            tmp_search_filter = ((MLSearchInnerResultFragment) mFragment).getContentsFilter(true);
                            tmp_position = ((MLSearchInnerResultFragment) mFragment).getCurrentTabPosition();
                        }
                        // The same back-stack rule as in setSearch: pop above the newest search
                        // entry, then add a new one.
                        mFragmentManager.popBackStack(STACK_STACK, 0);
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        MLSearchInnerFragment inner_fragment = MLSearchInnerFragment.newInstance(searchView, contents_id);
                        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        mFragmentTransaction.replace(R.id.search_contents, inner_fragment, STACK_STACK);
                        mFragmentTransaction.addToBackStack(STACK_STACK);
                        mFragmentTransaction.commit();
                        // getSuggest is called directly on the new instance right after commit,
                        // with the text that caused the change.
                        inner_fragment.getSuggest(newText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        // The close icon and the text colors are replaced on the SearchView's internal views,
        // found by their ids.
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_baseline_highlight_off_24px_black);
        EditText mEditText = searchView.findViewById(R.id.search_src_text);
        mEditText.setHint(getString(R.string.contents_menu_search_hint));
        mEditText.setHintTextColor(Color.LTGRAY);
        mEditText.setTextColor(getResources().getColor(R.color.sub_text_color));
    }

    /**
     * Animates viewId in or out as a circle growing from, or shrinking to, a point near the right
     * edge. The end listener restores or hides the surrounding views. The caller chooses the start
     * point with posFromRight and containOverflow.
     */
    public void circleReveal(int viewId, int posFromRight, boolean containOverflow, final boolean isShow, boolean keepHidden) {
        final View myView = findViewById(viewId);
        myView.setBackgroundColor(getResources().getColor(R.color.normal_mode_ui_color));

        // The width must already be measured; before layout it is 0, which makes the reveal radius
        // 0.
        int width = myView.getWidth();
        // With width 1080 px, action button width 144 px and posFromRight 1, the center moves to
        // 1080 − (144 − 72) = 1008, the middle of the first button from the right.
        if (posFromRight > 0) {
            width -= (posFromRight * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2);
        }
        // With an overflow width of 108 px, the 1008 from above becomes 900.
        if (containOverflow) {
            width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);
        }
        // The circle is centered at that x and at half the view's height.
        int cx = width;
        int cy = myView.getHeight() / 2;

        Animator anim;
        // The radius runs from 0 up to width when showing and from width down to 0 when hiding,
        // always equal to the center's distance from the left edge.
        if (isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, width);
        else
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, width, 0);

        // Duration is 220 ms.
        anim.setDuration((long) 220);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On hide, views are only changed after the animation ends, so the shrinking
                // circle stays visible.
                if (!isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.INVISIBLE);
                    serachLayout.setVisibility(View.GONE);
                    searchView.setFocusable(false);
                    mBottomNavigationView.setVisibility(View.VISIBLE);
                    // The inner query card and marker palette are restored only for the offline
                    // viewer, using the current inner_query and is_marker_on.
                    Fragment mFragment = getSupportFragmentManager().findFragmentByTag("ContentsViewerBackStack");
                    if (mFragment instanceof MLViewerOffline) {
                        if (inner_query != null && (!inner_query.equals(""))) {
                            innerquery_view.setVisibility(View.VISIBLE);
                            inner_search_query.setText(inner_query);
                        } else {
                            innerquery_view.setVisibility(View.GONE);
                        }
                        if (is_marker_on) {
                            inner_marker.setVisibility(View.VISIBLE);
                        } else {
                            inner_marker.setVisibility(View.GONE);
                        }
                    }
                    // Closing the search clears the kept filter and tab, so the next search starts
                    // with the default result view.
                    tmp_search_filter = "";
                    tmp_position = 0;
                } else {
                    // On show, focus and the expanded field are set after the animation so the
                    // keyboard opens on a visible field.
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                    Log.d(TAG, "onAnimationEnd get focus.");
                }
            }
        });

        // make the view visible
        if (isShow) {
            // On show, the view must be visible before the animation starts or the reveal would
            // not be seen.
            myView.setVisibility(View.VISIBLE);
            // keepHidden leaves the search layout hidden; every call in this class passes false.
            if (!keepHidden) serachLayout.setVisibility(View.VISIBLE);
            inner_marker.setVisibility(View.GONE);
            mBottomNavigationView.setVisibility(View.GONE);
        }

        // start the animation
        anim.start();
    }

    /**
     * Saves the shared display state and, outside review mode, which search fragment is showing,
     * so onRestoreInstanceState can rebuild it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("subtitle_text", subtitle_text.getText().toString());
        savedInstanceState.putInt("sub_disp_kind", sub_disp_kind);
        savedInstanceState.putBoolean("is_hide_inner_search", is_hide_inner_search);
        savedInstanceState.putString("inner_query", inner_query);
        savedInstanceState.putBoolean("is_marker_on", is_marker_on);

        // Review mode never builds the search toolbar, so the search keys are skipped there.
        if (!getIntent().getBooleanExtra("review_mode", false)) {
            if (searchtollbar != null) {
                savedInstanceState.putBoolean(SEARCH_VIEW_DISPLAY, searchtollbar.isShown());
            } else {
                savedInstanceState.putBoolean(SEARCH_VIEW_DISPLAY, false);
            }
            Log.d(TAG, "onSaveInstanceState (SEARCH_VIEW_DISPLAY) = " + searchtollbar.isShown());

            // Whichever fragment holds the STACK_STACK tag decides which search keys are written.
            Fragment mNoteFragment = getSupportFragmentManager().findFragmentByTag(STACK_STACK);
            savedInstanceState.putString(TMP_CONTENTS_FILTER, tmp_search_filter);
            savedInstanceState.putInt(TMP_PAGER, tmp_position);
            // Any STACK_STACK fragment other than the suggestion fragment is cast to the result
            // fragment. Its query, both filters and tab are saved with focus false, so restore
            // rebuilds results rather than suggestions.
            if (mNoteFragment != null) {
                if (!(mNoteFragment instanceof MLSearchInnerFragment)) {
                    savedInstanceState.putString(SEARCH_VIEW_TEXT, searchView.getQuery().toString());
                    savedInstanceState.putString(SEARCH_VIEW_FILTER, ((MLSearchInnerResultFragment) mNoteFragment).getContentsFilter(false));
                    savedInstanceState.putString(SEARCH_VIEW_ALL_TAB_FILTER, ((MLSearchInnerResultFragment) mNoteFragment).getContentsFilter(true));
                    savedInstanceState.putInt(SEARCH_VIEW_TAB_POSITION, ((MLSearchInnerResultFragment) mNoteFragment).getCurrentTabPosition());
                    savedInstanceState.putBoolean(SEARCH_VIEW_FORCUS, false);
                } else {
                    savedInstanceState.putString(SEARCH_VIEW_TEXT, searchView.getQuery().toString());
                    savedInstanceState.putBoolean(SEARCH_VIEW_FORCUS, true);
                }
            } else {
                // With no search fragment, an empty query and focus true are saved, so restore
                // would open a blank suggestion list.
                savedInstanceState.putString(SEARCH_VIEW_TEXT, "");
                savedInstanceState.putBoolean(SEARCH_VIEW_FORCUS, true);
            }
        }
    }

    /**
     * Runs after onStart on recreation and reapplies the state onCreate already read, then
     * rebuilds the search screen that sub_disp_kind recorded.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The bundle is only read when one is passed in.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("subtitle_text") != null) {
                subtitle_text.setText(savedInstanceState.getString("subtitle_text"));
            }
            if (savedInstanceState.getString("inner_query") != null) {
                inner_query = savedInstanceState.getString("inner_query");
            }
            is_marker_on = savedInstanceState.getBoolean("is_marker_on");

            // getString returns null when the key was never written, as in review mode.
            tmp_search_filter = savedInstanceState.getString(TMP_CONTENTS_FILTER);
            tmp_position = savedInstanceState.getInt(TMP_PAGER);

            // Reapplies the marker state so the palette and viewer match the saved flag.
            setMakerOn(is_marker_on, false);
            is_hide_inner_search = savedInstanceState.getBoolean("is_hide_inner_search");
            // Same card rule as onCreate, except that a hidden card is also explicitly set to
            // GONE.
            if (inner_query != null && (!inner_query.equals(""))) {
                if (!is_hide_inner_search) {
                    innerquery_view.setVisibility(View.VISIBLE);
                } else {
                    innerquery_view.setVisibility(View.GONE);
                }
                inner_search_query.setText(inner_query);
            } else {
                innerquery_view.setVisibility(View.GONE);
            }
            // 1 rebuilds the search toolbar and 2 rebuilds the search layout; 0 and any other
            // value leave the normal view as it is.
            switch (savedInstanceState.getInt("sub_disp_kind")) {
                case 1:
                    // Review mode returns at once, skipping the search rebuild.
                    if (getIntent().getBooleanExtra("review_mode", false)) {
                        return;
                    } else {
                        Log.d(TAG, "onRestoreInstanceState");
                        // Search is rebuilt only when the toolbar was on screen at save time.
                        boolean is_isplay = savedInstanceState.getBoolean(SEARCH_VIEW_DISPLAY);
                        if (is_isplay) {
                            Log.d(TAG, "onRestoreInstanceState SEARCH_VIEW_FOCUS = " + savedInstanceState.getBoolean(SEARCH_VIEW_FORCUS));

                            // Focus true means suggestions were showing: a new suggestion fragment
                            // is filled with the saved query, or an empty string when none was
                            // saved.
                            if (savedInstanceState.getBoolean(SEARCH_VIEW_FORCUS)) {
                                String query = "";
                                if (savedInstanceState != null && savedInstanceState.getString(SEARCH_VIEW_TEXT) != null && (!savedInstanceState.getString(SEARCH_VIEW_TEXT).equals(""))) {
                                    query = savedInstanceState.getString(SEARCH_VIEW_TEXT);
                                }
                                FragmentManager mFragmentManager = getSupportFragmentManager();
                                try {
                                    // Popping back to the named entry replaces the search fragment
                                    // the FragmentManager restored by itself.
                                    mFragmentManager.popBackStack(STACK_STACK, 0);
                                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    MLSearchInnerFragment fragment = MLSearchInnerFragment.newInstance(searchView, contents_id);
                                    mFragmentTransaction.replace(R.id.search_contents, fragment, STACK_STACK);
                                    mFragmentTransaction.addToBackStack(STACK_STACK);
                                    mFragmentTransaction.commit();
                                    fragment.getSuggest(query);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                searchtollbar.setVisibility(View.VISIBLE);
                                serachLayout.setVisibility(View.VISIBLE);
                                mBottomNavigationView.setVisibility(View.GONE);
                                Log.d(TAG, "onRestoreInstanceState get focus.");
                            } else {
                                // Otherwise results were showing: a result fragment is rebuilt
                                // from the saved filters and tab, with tab 0 when the key is
                                // absent.
                                try {
                                    FragmentManager mFragmentManager = getSupportFragmentManager();
                                    mFragmentManager.popBackStack(STACK_STACK, 0);
                                    MLSearchInnerResultFragment mInnerResultFragment =
                                            MLSearchInnerResultFragment.newInstance(searchView, contents_id, savedInstanceState.getString(SEARCH_VIEW_FILTER), savedInstanceState.getString(SEARCH_VIEW_ALL_TAB_FILTER), savedInstanceState.getInt(SEARCH_VIEW_TAB_POSITION, 0));
                                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    mFragmentTransaction.replace(R.id.search_contents, mInnerResultFragment, STACK_STACK);
                                    mFragmentTransaction.addToBackStack(STACK_STACK);
                                    mFragmentTransaction.commit();
                                    searchtollbar.setVisibility(View.VISIBLE);
                                    serachLayout.setVisibility(View.VISIBLE);
                                    mBottomNavigationView.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Resubmitting the saved query with focus cleared keeps the
                                // keyboard closed while results show again.
                                searchView.clearFocus();
                                searchView.setQuery(savedInstanceState.getString(SEARCH_VIEW_TEXT), true);
                            }
                            // Saved again here because it is written again on the next save.
                            sub_disp_kind = 1;
                        }
                    }
                    break;
                // Same rebuild as case 1 without the review-mode check, then
                // toolbarDispCHange(false) restores the search layout with the navigation hidden
                // and sets sub_disp_kind to 2.
                case 2:
                    if (savedInstanceState.getBoolean(SEARCH_VIEW_DISPLAY)) {
                        Log.d(TAG, "onRestoreInstanceState SEARCH_VIEW_FOCUS = " + savedInstanceState.getBoolean(SEARCH_VIEW_FORCUS));
                        if (savedInstanceState.getBoolean(SEARCH_VIEW_FORCUS)) {
                            String query = "";
                            if ((savedInstanceState != null && savedInstanceState.getString(SEARCH_VIEW_TEXT) != null && (!savedInstanceState.getString(SEARCH_VIEW_TEXT).equals("")))) {
                                query = savedInstanceState.getString(SEARCH_VIEW_TEXT);
                            }
                            FragmentManager mFragmentManager = getSupportFragmentManager();
                            try {
                                mFragmentManager.popBackStack(STACK_STACK, 0);
                                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                MLSearchInnerFragment fragment = MLSearchInnerFragment.newInstance(searchView, contents_id);
                                mFragmentTransaction.replace(R.id.search_contents, fragment, STACK_STACK);
                                mFragmentTransaction.addToBackStack(STACK_STACK);
                                mFragmentTransaction.commit();
                                fragment.getSuggest(query);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            searchtollbar.setVisibility(View.VISIBLE);
                            serachLayout.setVisibility(View.VISIBLE);
                            mBottomNavigationView.setVisibility(View.GONE);
                            Log.d(TAG, "onRestoreInstanceState get focus.");
                        } else {
                            try {
                                FragmentManager mFragmentManager = getSupportFragmentManager();
                                try {
                                    mFragmentManager.popBackStack(STACK_STACK, 0);
                                    MLSearchInnerResultFragment mInnerResultFragment =
                                            MLSearchInnerResultFragment.newInstance(searchView, contents_id, savedInstanceState.getString(SEARCH_VIEW_FILTER), savedInstanceState.getString(SEARCH_VIEW_ALL_TAB_FILTER), savedInstanceState.getInt(SEARCH_VIEW_TAB_POSITION, 0));
                                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    mFragmentTransaction.replace(R.id.search_contents, mInnerResultFragment, STACK_STACK);
                                    mFragmentTransaction.addToBackStack(STACK_STACK);
                                    mFragmentTransaction.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                searchtollbar.setVisibility(View.VISIBLE);
                                serachLayout.setVisibility(View.VISIBLE);
                                mBottomNavigationView.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            searchView.clearFocus();
                            searchView.setQuery(savedInstanceState.getString(SEARCH_VIEW_TEXT), true);
                        }
                        toolbarDispCHange(false);
                        sub_disp_kind = 2;
                    }
                    break;
                // Kind 0 needs no rebuild.
                default:
                    break;
            }
        }
    }
}
