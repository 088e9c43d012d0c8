/*
 * Shows search results for the host's SearchView query in one RecyclerView whose
 * MergeRecyclerAdapter holds a header adapter for notices, an adapter for online hits and an
 * adapter for local Realm hits, in that order. getSearchData drives everything: with network and
 * online search enabled it posts a JSON query through the shared Volley queue and appends hits
 * page by page, and otherwise, or when the request fails, it queries the local SearchIItem table.
 * setFilterAdapter rebuilds the filter chips, getFilterHeight measures the panel and setAnimation
 * resizes it. onCreateView must build the views before any search runs.
 */
package com.zenterel.medilink.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLContentsActivity;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoActivity;
import com.zenterel.medilink.MLVideoChapterActivity;
import com.zenterel.medilink.MLVideoTopActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FilterContentsViewAdapter;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.SearchArrayAdapter;
import com.zenterel.medilink.adapter.SearchArrayOnlineAdapter;
import com.zenterel.medilink.adapter.SerachSwitchViewAdapter;
import com.zenterel.medilink.dialog.SearchContentsFilterDialog;
import com.zenterel.medilink.dialog.SearchPredictionDialog;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.SearchIItemOnline;
import com.zenterel.medilink.models.SearchSettingModel;
import com.zenterel.medilink.observablescrollview.ObservableScrollViewCallbacks;
import com.zenterel.medilink.observablescrollview.ScrollState;
import com.zenterel.medilink.util.AutoColumnGridLayoutManager;
import com.zenterel.medilink.util.CircleView;
import com.zenterel.medilink.util.EndlessScrollListener;
import com.zenterel.medilink.util.GlideChip;
import com.zenterel.medilink.util.ViewUtil;
import com.zenterel.medilink.util.WrapContentLinearLayoutManager;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search state such as the query text, page, mode, filters and result lists lives in fields, and
 * the scroll callbacks from ObservableScrollViewCallbacks only drive the action bar, in
 * onUpOrCancelMotionEvent.
 */
@SuppressWarnings("deprecation")
public class MLSearchInnerResultFragment extends Fragment implements ObservableScrollViewCallbacks {

    private static final String TAG = MLSearchInnerResultFragment.class.getSimpleName();

    /**
     * Start delay in milliseconds for the panel resize after a tab switch; the resize itself
     * always runs 500 ms in setAnimation.
     */
    private static final int filter_animation_time = 300;

    /**
     * Server highlights arrive wrapped in these mark tags and are swapped for the red bold font
     * tags below; none of the four strings holds regex or replacement metacharacters, so
     * replaceAll treats them literally.
     */
    private static final String CHANGE_TEXT_START = "<mark>";
    private static final String CHANGE_TEXT_END = "</mark>";

    private static final String CHANGE_COLOR_TEXT_START = "<font color=\"#ff0000\"><b>";
    private static final String CHANGE_COLOR_TEXT_END = "</b></font>";

    /**
     * Each inline filter definition carries this array; index 0 is the label shown when the option
     * is on, index 1 when it is off.
     */
    private static final String JSON_FILTER_DISP_LABEL = "displabels";

    /**
     * These keys serve both the fragment arguments and the saved state, except that the selected
     * tab is saved under the literal key "tab_position", not CONTENTS_FILTER_TAB_POSITION.
     */
    private static final String SEARCH_TEXT = "search_text";
    private static final String CONTENTS = "contents";
    private static final String CONTENTS_FILTER = "contents_filter";
    private static final String CONTENTS_ID = "contents_id";
    private static final String CONTENTS_FILTER_TAB_POSITION = "contents_filter_tab_position";
    private static final String CONTENTS_FILTER_ALLTAB = "contents_filter_all_tab";
    private static final String SEARCH_PAGE = "search_page";

    /**
     * Filter strings are compared to this exact text with equals, so only this spelling means no
     * content restriction; any other string is parsed as JSON with a contents array of content
     * ids, such as {"contents":["abc"]}.
     */
    private static final String SEARCH_DEFAULT_CONTENTS = "{\"contents\":[\"all\"]}";

    /**
     * These values equal tab positions: onTabSelected copies tab.getPosition() straight into
     * search_mode, and onSaveInstanceState saves search_mode as the tab position.
     */
    private static final int SERACH_CONTENTS = 0;
    private static final int SERACH_ALL = 1;
    /**
     * Page size for online search; the request asks for size 100 starting at page * 100, so page 2
     * sends from = 200.
     */
    private static final int search_count = 100;
    /**
     * Index of the local results adapter inside mMergeRecyclerAdapter; it stays 2 only because
     * onCreateView adds the header adapter at 0 and the online adapter at 1 first.
     */
    private static final int array_num_realm = 2;

    /**
     * Paired by index with sort_order, local results sort by level descending, then title and
     * refbody ascending.
     */
    private static final String[] sort_key = {"level", "title", "refbody"};
    private static final Sort[] sort_order = {Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING};

    private static final String not_query = "memememememmememememememeemememememememememe";
    /**
     * Collapsed filter panel height, 48 dp in pixels, set in onCreateView; being static, it is
     * shared by every instance of the fragment.
     */
    private static int filter_default_height;
    /**
     * Extra height the expanded panel needs on top of filter_default_height, recomputed from zero
     * by each getFilterHeight call; the expanded target is the sum of both.
     */
    private int all_search_height;

    /**
     * is_not_animation skips the panel resize for the first onTabSelected after creation or
     * restore; is_animation is set when the contents filter dialog opens so that the next
     * setFilterAdapter run resizes the panel.
     */
    private boolean is_not_animation = true;
    private boolean is_animation = false;

    private View view;
    private TextView card_view_label;
    private LinearLayout card_view_button_layout;

    private int search_mode = SERACH_ALL;
    private int page = 0;

    /**
     * Content ids read from remote config on each search; online hits from these contents pass the
     * possession check in the response listener, and a failed read keeps the array from the
     * previous search.
     */
    private JSONArray students_array = null;

    /**
     * contents_filter applies to the first tab, and also while the tab bar is hidden because the
     * first tab then stays selected; contents_all_tab_filter applies to the second tab.
     */
    private String contents_filter = SEARCH_DEFAULT_CONTENTS;
    private String contents_id;

    private String contents_all_tab_filter = SEARCH_DEFAULT_CONTENTS;

    private ActionBar ab;
    private TabLayout _tabLayout;
    /**
     * True only while getSearchDataReset runs its setQuery and search; the finally block resets it
     * even when either throws.
     */
    public static boolean is_reset = false;

    private ProgressBar progress;
    private RecyclerView gridView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Sub-adapters are reached by index: 0 is the header, 1 online hits, 2 local hits.
     */
    private MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;

    private CardView filter_button;
    private LinearLayout search_filter;
    private CircleView circle_view;
    private LinearLayout dataNoneLayout;
    private FrameLayout dataNoneLayout2;
    private ChipGroup chipLayout;
    private ChipGroup chipLayoutContents;
    private RecyclerView card_fiter_contents_thumbs;

    private TextView txtNone1;
    private TextView txtNone2;

    private FlexboxLayout mFlexboxLayout;

    private ImageView mImageView;
    private ImageView help_button;
    private String text = "";

    /**
     * mArrayOnline is filled and cleared in place for the online adapter, while mArray is replaced
     * by each local search, which is why every local search installs a new SearchArrayAdapter at
     * index 2. contents_array holds the filter thumbnail URLs.
     */
    private ArrayList<SearchIItemOnline> mArrayOnline = new ArrayList<>();
    private ArrayList<SearchIItem> mArray = new ArrayList<>();
    private ArrayList<SearchSettingModel> settingArray = new ArrayList<>();
    private ArrayList<String> contents_array = new ArrayList<>();

    private SearchView mSearchView;

    /**
     * Width in dp of one filter thumbnail column, used for the grid's column sizing and for
     * estimating the span count in getFilterHeight.
     */
    private static final int CLOWN_WIDTH = 34;

    /**
     * Only the content id goes into the arguments; the SearchView is held in a field, and
     * onCreateView later replaces it with the host activity's SearchView.
     */
    public static MLSearchInnerResultFragment newInstance(SearchView searchView, String content_id) {
        MLSearchInnerResultFragment fragment = new MLSearchInnerResultFragment();

        Bundle args = new Bundle();
        args.putString(CONTENTS_ID, content_id);
        fragment.setArguments(args);
        fragment.mSearchView = searchView;

        return fragment;
    }

    /**
     * Also passes the contents filters for both tabs and the tab to select, which onCreateView
     * reads when the content id names a non-online content.
     */
    public static MLSearchInnerResultFragment newInstance(SearchView searchView, String content_id, String filter, String filter_all_tab, int tab_position) {
        MLSearchInnerResultFragment fragment = new MLSearchInnerResultFragment();

        Bundle args = new Bundle();
        args.putString(CONTENTS_ID, content_id);
        args.putString(CONTENTS_FILTER, filter);
        args.putString(CONTENTS_FILTER_ALLTAB, filter_all_tab);
        args.putInt(CONTENTS_FILTER_TAB_POSITION, tab_position);
        fragment.setArguments(args);
        fragment.mSearchView = searchView;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields such as the result lists and filter strings survive configuration changes with
        // the retained instance, while onCreateView still rebuilds every view and adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both factories set arguments, so getArguments is non-null for instances made through
        // them.
        contents_id = getArguments().getString(CONTENTS_ID);

        // A restored page other than 0 makes the initial search at the end of this method skip.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString(SEARCH_TEXT);
            page = savedInstanceState.getInt(SEARCH_PAGE);
        } else {
            text = mSearchView.getQuery().toString();
            page = 0;
        }

        view = inflater.inflate(R.layout.fragment_searach_inner_result_view, container, false);

        ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        progress = view.findViewById(R.id.progress);

        swipeContainer = view.findViewById(R.id.swiperefresh);
        // Pull to refresh rereads the live query and restarts at page 0 with the lists cleared.
        swipeContainer.setOnRefreshListener(() -> {
            text = mSearchView.getQuery().toString();
            page = 0;
            getSearchData(text, page, true);
        });

        circle_view = view.findViewById(R.id.circle_view);
        circle_view.setColor(R.color.circle_color);

        Button button_refresh = view.findViewById(R.id.button_refresh);
        // The retry button reuses the last searched text rather than rereading the SearchView.
        button_refresh.setOnClickListener(view -> getSearchData(text, 0, true));

        TextView noneDataText = view.findViewById(R.id.noneDataText);
        noneDataText.setText(R.string.empty_data_search);

        dataNoneLayout = view.findViewById(R.id.dataNoneLayout);
        dataNoneLayout2 = view.findViewById(R.id.dataNoneLayout2);

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        txtNone1 = view.findViewById(R.id.txtNoneTitle);
        txtNone2 = view.findViewById(R.id.txtNoneMsg);

        txtNone1.setVisibility(View.GONE);
        txtNone2.setVisibility(View.GONE);

        help_button = view.findViewById(R.id.help_button);
        help_button.setOnClickListener(this::dispHelp);

        mImageView = view.findViewById(R.id.card_view_filter);
        search_filter = view.findViewById(R.id.search_filter);

        mFlexboxLayout = view.findViewById(R.id.flexboxLayout_filter);

        chipLayoutContents = view.findViewById(R.id.chipLayoutContents);
        chipLayout = view.findViewById(R.id.chipLayout);

        /**
         *  Contents Thumbs
         */

        card_fiter_contents_thumbs = view.findViewById(R.id.card_fiter_contents_thumbs);

        // The 34 dp column width is converted to pixels for the display density before
        // AutoColumnGridLayoutManager uses it to fit columns.
        int width_px = (int) ViewUtil.autoDpiDP(CLOWN_WIDTH, getResources().getDisplayMetrics());
        card_fiter_contents_thumbs.setLayoutManager(new AutoColumnGridLayoutManager(Objects.requireNonNull(getContext()), width_px));
        card_fiter_contents_thumbs.setLayoutDirection(LinearLayout.HORIZONTAL);

        card_view_button_layout = view.findViewById(R.id.card_view_button_layout);
        card_view_label = view.findViewById(R.id.card_view_label);
        filter_button = view.findViewById(R.id.card_view_button);
        filter_default_height = (int) ViewUtil.convertDp2Px(48, getContext());
        // Measures first so all_search_height is current, then collapses if the panel is taller
        // than 48 dp, otherwise expands; with a 144 px collapsed height and 200 px of measured
        // extras, it animates to 344 px.
        filter_button.setOnClickListener(view -> {
            getFilterHeight();

            search_filter.clearAnimation();

            if (search_filter.getHeight() > filter_default_height) {
                setAnimation(0, search_filter, search_filter.getHeight(), filter_default_height);
            } else {
                setAnimation(0, search_filter, search_filter.getHeight(), all_search_height + filter_default_height);
            }
        });

        gridView = view.findViewById(R.id.gridView);
        gridView.setHasFixedSize(true);
        gridView.setClipToPadding(false);
        // addLisiter casts this layout manager to WrapContentLinearLayoutManager, so it must be
        // set before that call.
        gridView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        addLisiter();

        // The order of these three addAdapter calls fixes the indexes that array_num_realm and the
        // header replacement at index 0 rely on; each adapter captures the text of this moment,
        // and later reinstalls pass fresh text.
        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());
        mMergeRecyclerAdapter.addAdapter(new SerachSwitchViewAdapter(Objects.requireNonNull(getContext()), settingArray, this, text), false);
        mMergeRecyclerAdapter.addAdapter(new SearchArrayOnlineAdapter(mArrayOnline, getContext(), getActivity(), gridView, text, search_mode, 0), false);
        mMergeRecyclerAdapter.addAdapter(new SearchArrayAdapter(mArray, getContext(), getActivity(), gridView, text, search_mode, 0), false);
        gridView.setAdapter(mMergeRecyclerAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gridView.setNestedScrollingEnabled(true);
        }

        // addTab selects the first tab added, and because the listener is attached afterwards,
        // that selection fires no onTabSelected.
        _tabLayout = view.findViewById(R.id.tabs);
        _tabLayout.addTab(_tabLayout.newTab().setText("このコンテンツ"));
        _tabLayout.addTab(_tabLayout.newTab().setText("すべてのコンテンツ"));

        _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                search_mode = tab.getPosition();

                // A host that is neither MLMainActivity nor MLContentsActivity makes the cast
                // throw a ClassCastException, which the catch below logs, so no search runs.
                try {
                    if (mSearchView == null) {
                        if (getActivity() instanceof MLMainActivity) {
                            mSearchView = MLMainActivity.searchView;
                        } else {
                            mSearchView = ((MLContentsActivity) getActivity()).searchView;
                        }
                    }

                    text = mSearchView.getQuery().toString();
                    page = 0;
                    getSearchData(text, page, true);

                    // After the first selection, a switch re-expands the panel after a 300 ms
                    // delay unless it is collapsed, since the chips and thumbnails differ between
                    // tabs.
                    if (is_not_animation) {
                        is_not_animation = false;
                    } else if (search_filter.getHeight() != filter_default_height) {
                        Log.v(TAG, "search_filter.getHeight() " + search_filter.getHeight());
                        Log.v(TAG, "filter_default_height " + filter_default_height);
                        resizeAnimation(filter_animation_time);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.v(TAG, "onTabUnselected SECTION " + tab.getTag());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.v(TAG, "onTabReselected SECTION " + tab.getTag());
            }
        });

        // The saved "tab_position" is search_mode, which uses the same numbering as the tabs;
        // selecting the already selected first tab reaches onTabReselected, which only logs.
        if (savedInstanceState != null) {
            contents_filter = savedInstanceState.getString(CONTENTS_FILTER);
            is_not_animation = true;
            Objects.requireNonNull(_tabLayout.getTabAt(savedInstanceState.getInt("tab_position"))).select();
        } else {
            // The bookshelf item's option JSON decides the mode: an is_online key means
            // all-content search with the tabs hidden, and otherwise the content-scope tab bar
            // shows.
            if (contents_id != null && !contents_id.equals("")) {

                try {
                    BookShelfItem searchItem = Realm.getDefaultInstance()
                            .where(BookShelfItem.class)
                            .equalTo("id", contents_id)
                            .findFirst();
                    // A missing item makes requireNonNull throw, and that or bad option JSON lands
                    // in the catch, which falls back to all-content search with the default
                    // filter.
                    JSONObject jsonObj = new JSONObject(Objects.requireNonNull(searchItem).getOption());

                    if (jsonObj.has("is_online")) {
                        search_mode = SERACH_ALL;
                        contents_filter = getArguments().getString(CONTENTS_FILTER);

                        if (contents_filter == null || contents_filter.equals("")) {
                            contents_filter = SEARCH_DEFAULT_CONTENTS;
                        }
                        _tabLayout.setVisibility(View.GONE);

                    } else {
                        search_mode = SERACH_CONTENTS;
                        contents_filter = getArguments().getString(CONTENTS_FILTER);
                        contents_all_tab_filter = getArguments().getString(CONTENTS_FILTER_ALLTAB);

                        if (contents_filter == null || contents_filter.equals("")) {
                            // Builds the default one-content filter, so content id abc gives
                            // {"contents":["abc"]}.
                            contents_filter = "{\"" + CONTENTS + "\":[\"" + contents_id + "\"]}";
                        }

                        if (contents_all_tab_filter == null || contents_all_tab_filter.equals("")) {
                            contents_all_tab_filter = SEARCH_DEFAULT_CONTENTS;
                        }

                        _tabLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    search_mode = SERACH_ALL;
                    contents_filter = SEARCH_DEFAULT_CONTENTS;
                    _tabLayout.setVisibility(View.GONE);
                }

                // Bundle.getInt returns 0 for a missing key, so without a stored position the
                // first tab is selected, which only reaches onTabReselected; selecting the second
                // tab runs onTabSelected, which searches and clears is_not_animation.
                if (_tabLayout.getVisibility() == View.VISIBLE) {
                    is_not_animation = true;
                    Objects.requireNonNull(_tabLayout.getTabAt(getArguments().getInt(CONTENTS_FILTER_TAB_POSITION))).select();
                }

            } else {
                // Without a content id, search always covers all contents and the tab bar is
                // hidden.
                contents_filter = getArguments().getString(CONTENTS_FILTER);

                if (contents_filter == null || contents_filter.equals("")) {
                    contents_filter = SEARCH_DEFAULT_CONTENTS;
                }
                search_mode = SERACH_ALL;
                _tabLayout.setVisibility(View.GONE);
            }
        }

        // MLMainActivity hosts keep the login-style colours; other hosts get the normal UI colours
        // and black text and icons.
        if (getActivity() instanceof MLMainActivity) {
            search_filter.setBackgroundColor(getResources().getColor(R.color.background_login));
        } else {
            search_filter.setBackgroundColor(getResources().getColor(R.color.normal_mode_ui_color));
            mImageView.setColorFilter(getResources().getColor(R.color.background_black));

            card_view_label.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
            card_view_button_layout.setBackgroundColor(getResources().getColor(R.color.background_chipI_off));
        }

        // The thumbnail adapter shares contents_array, which setFilterAdapter refills before
        // calling notifyDataSetChanged.
        card_fiter_contents_thumbs.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()), contents_array, true, getActivity() instanceof MLMainActivity));

        // Builds the chips once before the first search, using the current network flag.
        setFilterAdapter(MLSessionActivity.enableNetwork);

        if (ab != null && !ab.isShowing()) {
            ab.show();
        }

        // The host's own SearchView replaces the one passed to newInstance, so later reads of the
        // query follow the visible search box.
        if (getActivity() instanceof MLContentsActivity) {
            mSearchView = ((MLContentsActivity) getActivity()).searchView;
        } else if (getActivity() instanceof MLVideoTopActivity) {
            mSearchView = ((MLVideoTopActivity) getActivity()).searchView;
        } else if (getActivity() instanceof MLVideoChapterActivity) {
            mSearchView = ((MLVideoChapterActivity) getActivity()).searchView;
        } else if (getActivity() instanceof MLVideoActivity) {
            mSearchView = ((MLVideoActivity) getActivity()).searchView;
        } else {
            mSearchView = MLMainActivity.searchView;

        }

        // Clearing focus hides the keyboard, and the grid takes focus instead.
        mSearchView.clearFocus();
        gridView.setFocusable(true);
        gridView.requestFocusFromTouch();

        if (page == 0) {
            getSearchData(text, page, true);
        }

        return view;
    }

    /**
     * Animates the view's layout height from currentHeight to targetHeight over 500 ms with an
     * accelerate-decelerate curve, starting after start_time milliseconds, and rotates the arrow
     * icon at the end.
     */
    public void setAnimation(int start_time, final View view, final int currentHeight, final int targetHeight) {

        ValueAnimator valueAnimator = ValueAnimator.ofInt(currentHeight, targetHeight).setDuration(500);
        // Each frame writes the animated integer into the layout params, and requestLayout is
        // needed for the new height to be applied.
        valueAnimator.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();

            view.getLayoutParams().height = value;
            view.requestLayout();
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                MLSearchInnerResultFragment.this.view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Ending above the collapsed height means the panel is open, so the arrow
                // turns to -180 degrees. Otherwise it turns back to 0.
                if (targetHeight > filter_default_height) {
                    mImageView.animate().rotation(-180).start();
                } else {
                    mImageView.animate().rotation(0).start();
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setStartDelay(start_time);
        animatorSet.start();
    }

    /**
     * Saves the tab position, text, page and first-tab filter that onCreateView restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("tab_position", search_mode);
        outState.putString(SEARCH_TEXT, text);
        outState.putInt(SEARCH_PAGE, page);
        outState.putString(CONTENTS_FILTER, contents_filter);

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns every bookshelf item whose tag_prefix is not "OL_", sorted by id, copied into an
     * ArrayList.
     */
    private ArrayList<BookShelfItem> makeArrayData() {
        RealmResults<BookShelfItem> bookShelfItems = Realm.getDefaultInstance()
                .where(BookShelfItem.class)
                .notEqualTo("tag_prefix", "OL_")
                .sort("id", Sort.ASCENDING)
                .findAll();

        return new ArrayList<>(bookShelfItems);
    }

    /**
     * Rebuilds both chip groups and the header label, where each chosen option appends its display
     * label plus a "、" separator. At the end the trailing separator is cut, or the "all" label is
     * appended if nothing was added; header H with options A and B gives "HA、B、" and then "HA、B".
     */
    private void setFilterAdapter(boolean enable_network) {

        chipLayoutContents.removeAllViews();
        chipLayout.removeAllViews();

        String label = getResources().getString(R.string.filter_label_header);

        if (enable_network) {

            try {
                // Inline filter definitions; org.json reads the unquoted key values as plain
                // strings, which the switch below matches.
                JSONArray filter_array = new JSONArray("[{\"name\":\"未購入コンテンツを表示する\",\"key\":search_filter_contain_purchase,\"type\":1,\"labels\":[\"含む\",\"除く\"],\"displabels\":[\"未購入コンテンツを含む\",\"未購入コンテンツを除く\"]},{\"name\":\"AND/OR検索の切り替え\",\"key\":search_filter_and_or,\"type\":1,\"labels\":[\"AND検索\",\"OR検索\"],\"displabels\":[\"AND検索\",\"OR検索\"]}]");

                for (int i = 0; i < filter_array.length(); i++) {
                    JSONObject jsonObj = filter_array.getJSONObject(i);

                    switch (jsonObj.getString("key")) {
                        case "search_filter_contain_purchase":
                            // The first tab, while visible, scopes to a single content, so the
                            // purchase chip is left out there.
                            if (_tabLayout.getVisibility() == View.VISIBLE && _tabLayout.getSelectedTabPosition() == 0) {
                                break;
                            }
                            // Purchase inclusion on gives the active chip with label 0, and off
                            // gives the inactive chip with label 1; mode 0 makes a click toggle
                            // the setting.
                            if (MLSessionActivity.getOnlineSearchPurchase()) {
                                chipLayout.addView(makeChip(true, jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(0).toString(), null, 0));
                                label += jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(0).toString() + "、";
                            } else {
                                chipLayout.addView(makeChip(false, jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(1).toString(), null, 0));
                                label += jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(1).toString() + "、";
                            }
                            break;
                        case "search_filter_and_or":
                            // Any setting other than "AND" shows the inactive OR chip; mode 1
                            // makes a click swap between AND and OR.
                            if (MLSessionActivity.getSearchFilter().equals("AND")) {
                                chipLayout.addView(makeChip(true, jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(0).toString(), null, 1));
                                label += jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(0).toString() + "、";

                            } else {
                                chipLayout.addView(makeChip(false, jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(1).toString(), null, 1));
                                label += jsonObj.getJSONArray(JSON_FILTER_DISP_LABEL).get(1).toString() + "、";
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // In the visible first tab, the contents chip and thumbnails are hidden and the method
            // returns here, so the contents section and the is_animation resize below never run.
            if (_tabLayout.getVisibility() == View.VISIBLE && _tabLayout.getSelectedTabPosition() == 0) {
                chipLayoutContents.setVisibility(View.GONE);
                card_fiter_contents_thumbs.setVisibility(View.GONE);
                if (label.equals(getResources().getString(R.string.filter_label_header))) {
                    label += getResources().getString(R.string.filter_label_all);
                } else {
                    label = label.substring(0, label.length() - 1);
                }
                card_view_label.setText(label);
                return;
            }
        }

        try {
            contents_array.clear();
            ArrayList<BookShelfItem> book_array = makeArrayData();
            // The second tab reads contents_all_tab_filter; the first tab, and a hidden tab bar,
            // reads contents_filter.
            String adapter_contents_filter = contents_filter;

            if (_tabLayout.getSelectedTabPosition() != 0) {
                adapter_contents_filter = contents_all_tab_filter;
            }

            chipLayoutContents.setVisibility(View.VISIBLE);

            if (!adapter_contents_filter.equals(SEARCH_DEFAULT_CONTENTS)) {
                JSONArray jsonArray = new JSONObject(adapter_contents_filter).getJSONArray(CONTENTS);

                // Three blank entries come first, so getFilterHeight reads a size above 3 as at
                // least one thumbnail.
                contents_array.add("");
                contents_array.add("");
                contents_array.add("");

                // Adds thumbnails in the filter's id order; an id with no local bookshelf item
                // adds nothing, and the inner loop stops at the first match.
                for (int i = 0; i < jsonArray.length(); i++) {
                    continue_label:
                    for (int j = 0; j < book_array.size(); j++) {

                        BookShelfItem item = book_array.get(j);

                        if (jsonArray.get(i).toString().equals(item.getId())) {
                            contents_array.add(item.getThumbnail_url());
                            break continue_label;
                        }
                    }
                }

                // A restricted filter gets an active contents chip in its own group; the
                // unrestricted case gets an inactive chip among the other options. Mode 2 makes
                // either chip open the filter dialog.
                chipLayoutContents.addView(makeChip(true, getString(R.string.filter_contents_on), null, 2));
                card_fiter_contents_thumbs.setVisibility(View.VISIBLE);

                label += getResources().getString(R.string.filter_label_title);

            } else {
                chipLayout.addView(makeChip(false, getString(R.string.filter_contents), null, 2));
                card_fiter_contents_thumbs.setVisibility(View.GONE);
            }
            card_fiter_contents_thumbs.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A filter change made through the dialog rebuilds the chips here, so the panel is
        // re-expanded at once to the new measured height.
        if (is_animation) {
            is_animation = false;
            resizeAnimation(0);
        }

        if (label.equals(getResources().getString(R.string.filter_label_header))) {
            label += getResources().getString(R.string.filter_label_all);
        } else {
            label = label.substring(0, label.length() - 1);
        }

        card_view_label.setText(label);
    }

    /**
     * Always expands to the freshly measured height, never collapses.
     */
    public void resizeAnimation(int start_time) {
        getFilterHeight();

        search_filter.clearAnimation();
        setAnimation(start_time, search_filter, search_filter.getHeight(), all_search_height + filter_default_height);
    }

    /**
     * Sums the extra panel height: the option chips measured at the button's width, plus 14 dp of
     * padding, plus thumbnail rows of 40 dp each, or a single 40 dp row when contents_array holds
     * no more than the three blank entries.
     */
    private void getFilterHeight() {
        int base_height = (int) ViewUtil.convertDp2Px(48, getContext());
        int height;
        int measuredHeight;

        Log.d(TAG, "-- chipLayout height = " + chipLayout.getHeight());
        Log.d(TAG, "-- chipLayoutContents height = " + chipLayoutContents.getHeight());
        Log.d(TAG, "-- base_height  = " + base_height);
        Log.d(TAG, ">> write history height ");

        all_search_height = 0;

        // EXACTLY width with UNSPECIFIED height lets the chip group report how tall it wraps at
        // the button's current width.
        int wrapContentWidthSpec = View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);
        int wrapContentHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Height of the filter chips
        chipLayout.measure(wrapContentWidthSpec, wrapContentHeightSpec);
        measuredHeight = chipLayout.getMeasuredHeight();
        height = chipLayout.getHeight();

        Log.d(TAG, "-- height  = " + height);
        Log.d(TAG, "-- measure_height  = " + measuredHeight);

        height = measuredHeight;

        all_search_height += height;
        Log.d(TAG, ">>>> all_write_height = " + all_search_height);

        height = (int) ViewUtil.convertDpToPixel(14, getContext());

        all_search_height += height;

        // The first tab is also selected while the tab bar is hidden, so every non-main host in
        // that state stops after the option chips.
        if (_tabLayout.getSelectedTabPosition() == 0 && !(getActivity() instanceof MLMainActivity)) {
            return;
        }

        // With 8 items and 3 spans, the rows are ceil(8 / 3) = 3, so 3 × 40 dp is added.
        if (contents_array.size() > 3 && card_fiter_contents_thumbs.getLayoutManager() != null) {
            double spanCount = ((AutoColumnGridLayoutManager) card_fiter_contents_thumbs.getLayoutManager()).getSpanCount();
            double item_count = card_fiter_contents_thumbs.getLayoutManager().getItemCount();

            // A span count below 3 is replaced by an estimate: a 1080 px button over 102 px
            // columns gives 10 by integer division.
            if (spanCount < 3) {
                spanCount = filter_button.getWidth() / ((int) ViewUtil.autoDpiDP(CLOWN_WIDTH, getResources().getDisplayMetrics()));
                Log.d(TAG, "-- emulate = " + spanCount);
            }

            double div_num = item_count / spanCount;
            int row_count = (int) Math.ceil(div_num);

            height = (int) ViewUtil.convertDpToPixel(40, getContext());

            height *= row_count;
            all_search_height += height;

            Log.d(TAG, "-- card_fiter_contents_thumbs.get item count = " + item_count);
            Log.d(TAG, "-- card_fiter_contents_thumbs.get span count = " + spanCount);
            Log.d(TAG, "-- card_fiter_contents_thumbs  row  = " + row_count + " (" + div_num + ")");
            Log.d(TAG, "-- card_fiter_contents_thumbs = " + row_count * base_height);
            Log.d(TAG, ">>>> all_write_height = " + all_search_height);

        } else {
            wrapContentWidthSpec = View.MeasureSpec.makeMeasureSpec(search_filter.getWidth(), View.MeasureSpec.EXACTLY);
            wrapContentHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            chipLayoutContents.measure(wrapContentWidthSpec, wrapContentHeightSpec);

            height = (int) ViewUtil.convertDpToPixel(40, getContext());

            // Adds a 40 dp row whenever contents_array holds anything, including just the three
            // blank entries; chipLayoutContents is measured here, but its height is not added.
            if (contents_array.size() == 0) {
                all_search_height += 0;
            } else {
                all_search_height += height;
            }

            Log.d(TAG, "-- height3  = " + height);
            Log.d(TAG, ">>>> all_write_height = " + all_search_height);
        }

        Log.d(TAG, "- all_write_height   = " + all_search_height);
    }

    /**
     * Both states use the same text style and a 2 dp stroke; only colours differ, chosen by state
     * and by whether the host is MLMainActivity, and inactive chips also tint the close icon.
     */
    private void setTheme(GlideChip chip, boolean act_flag, String text) {
        int width = (int) ViewUtil.autoDpiDP(2, getResources().getDisplayMetrics());

        if (act_flag) {
            chip.setTextAppearanceResource(R.style.chipTextAppearance);
            chip.setText(text);
            chip.setChipStrokeWidth(width);
            if (getActivity() instanceof MLMainActivity) {
                chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_color)));
                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.white_color)));
                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.button_login_clicked_color)));
            } else {
                chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.normal_mode_ui_color)));
            }

        } else {
            chip.setTextAppearanceResource(R.style.chipTextAppearance);
            chip.setText(text);
            chip.setChipStrokeWidth(width);
            if (getActivity() instanceof MLMainActivity) {
                chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_card)));
                chip.setCloseIconTint(getResources().getColorStateList(R.color.background_chipI_off));

            } else {
                chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off2)));
                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off2)));
                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_card_off)));
                chip.setCloseIconTint(getResources().getColorStateList(R.color.background_chipI_off2));
            }
        }
    }

    /**
     * Every call in this class passes null for icon_url, so no icon is loaded. Modes 0 and 1
     * toggle a search setting and rerun the search, mode 2 opens the filter dialog, and any other
     * mode adds no click action.
     */
    private GlideChip makeChip(boolean act_flag, String label, String icon_url, int mode) {
        GlideChip chip = new GlideChip(getContext());

        setTheme(chip, act_flag, label);

        if (icon_url != null && !icon_url.equals("")) {
            chip.setIconUrl(icon_url, getResources().getDrawable(R.drawable.notification_background));
        }

        switch (mode) {
            case 0:
                chip.setOnClickListener(view -> {
                    Log.d(TAG, "card_fiter_bookmark, Perform action on click");
                    // The flag changes before searching because getSearchData reads it for the
                    // onlyPurchase parameter, and setFilterAdapter reads it to pick the chip's
                    // label.
                    MLSessionActivity.setOnlineSearchPurchase(!MLSessionActivity.getOnlineSearchPurchase());

                    text = mSearchView.getQuery().toString();
                    page = 0;
                    getSearchData(text, page, true);

                    // Re-expands the panel so it fits the rebuilt chips.
                    resizeAnimation(0);
                });
                break;

            case 1:
                chip.setOnClickListener(view -> {
                    Log.d(TAG, "card_fiter_bookmark, Perform action on click");
                    MLSessionActivity.setSearchFilter(MLSessionActivity.getSearchFilter().equals("AND") ? "OR" : "AND");

                    text = mSearchView.getQuery().toString();
                    page = 0;
                    getSearchData(text, page, true);

                    resizeAnimation(0);
                });
                break;

            case 2:
                chip.setOnClickListener(view -> this.showFilterDialog());
                break;
        }

        return chip;
    }

    private void showFilterDialog() {

        // Pops any earlier "modal" entry, including the entry itself, so only one filter dialog is
        // stacked.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack("modal", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        String filtterCheckData = contents_filter;

        // The second tab's filter is offered only while the tab bar is visible; otherwise the
        // dialog edits contents_filter.
        if (_tabLayout.getVisibility() == View.VISIBLE && _tabLayout.getSelectedTabPosition() != 0) {
            filtterCheckData = contents_all_tab_filter;
        }

        SearchContentsFilterDialog.newInstance(filtterCheckData)
                .show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "modal");
        // Tells the next setFilterAdapter run to resize the panel after the filter changes.
        is_animation = true;
    }

    private void dispHelp(View view) {
        // Inflate the help popup
        LinearLayout contentView = (LinearLayout) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.popup_help, null);

        // The popup wraps its content, takes focus and sits below the anchor view passed in, which
        // is the help button in both calls shown.
        PopupWindow popupWindow = new PopupWindow(getActivity());
        popupWindow.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(null);

        // Set Elevation for nice shadows if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        popupWindow.showAsDropDown(view);
    }

    /**
     * EndlessScrollListener calls onLoadMore with the next page number, which appends because
     * is_clear is false; touches on the tab strip are swallowed while scrolling, so tabs cannot
     * switch mid-scroll.
     */
    private void addLisiter() {
        gridView.addOnScrollListener(new EndlessScrollListener((WrapContentLinearLayoutManager) gridView.getLayoutManager()) {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Block tab touches while the list is scrolling
                final LinearLayout tabStrip = (LinearLayout) _tabLayout.getChildAt(0);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    for (int i = 0; i < tabStrip.getChildCount(); i++) {
                        tabStrip.getChildAt(i).setOnTouchListener((v, event) -> true);
                    }
                } else {
                    for (int i = 0; i < tabStrip.getChildCount(); i++) {
                        tabStrip.getChildAt(i).setOnTouchListener((v, event) -> false);
                    }
                }
            }

            @Override
            public void onLoadMore(int page) {
                getSearchData(text, page, false);
            }
        });
    }

    /**
     * Local search: an item matches when its entry or keyword contains text, ignoring case.
     * Realm's like treats * and ? typed in the query as wildcards, because text goes into the
     * pattern as is.
     */
    private ArrayList<SearchIItem> makeArrayData(int mode) {
        RealmResults<SearchIItem> searchIItems;

        if (!text.equals("")) {
            Realm realm = Realm.getDefaultInstance();

            // All-content mode applies the current tab's filter, and when the filter is
            // unrestricted or unreadable, it searches every content.
            if (mode == SERACH_ALL) {

                String adapter_contents_filter = contents_filter;

                if (_tabLayout.getSelectedTabPosition() != 0) {
                    adapter_contents_filter = contents_all_tab_filter;
                }

                try {
                    ArrayList<String> arraySearchContents = new ArrayList<>();

                    if (!adapter_contents_filter.equals(SEARCH_DEFAULT_CONTENTS)) {
                        JSONArray jsonArray = new JSONObject(adapter_contents_filter).getJSONArray(CONTENTS);

                        if (jsonArray != null) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                arraySearchContents.add(jsonArray.getString(j));
                            }

                            // The two clauses read as (id in list and entry matches) or (id in
                            // list and keyword matches), since repeating the id condition on each
                            // side keeps the filter on both branches.
                            searchIItems = realm.where(SearchIItem.class)
                                    .in("contents_id", arraySearchContents.toArray(new String[0]))
                                    .and()
                                    .like("entry", "*" + text + "*", Case.INSENSITIVE)
                                    .or()
                                    .in("contents_id", arraySearchContents.toArray(new String[0]))
                                    .and()
                                    .like("keyword", "*" + text + "*", Case.INSENSITIVE)
                                    .sort(sort_key, sort_order)
                                    .findAll();

                            return new ArrayList<>(searchIItems);
                        }
                    }

                    searchIItems = realm.where(SearchIItem.class)
                            .like("entry", "*" + text + "*", Case.INSENSITIVE)
                            .or()
                            .like("keyword", "*" + text + "*", Case.INSENSITIVE)
                            .sort(sort_key, sort_order)
                            .findAll();

                    return new ArrayList<>(searchIItems);
                } catch (Exception e) {
                    searchIItems = realm.where(SearchIItem.class)
                            .like("entry", "*" + text + "*", Case.INSENSITIVE)
                            .or()
                            .like("keyword", "*" + text + "*", Case.INSENSITIVE)
                            .sort(sort_key, sort_order)
                            .findAll();

                    return new ArrayList<>(searchIItems);
                }

            } else {
                // Content mode limits both clauses to the fragment's own content id.
                searchIItems = realm.where(SearchIItem.class)
                        .equalTo("contents_id", contents_id).and()
                        .like("entry", "*" + text + "*", Case.INSENSITIVE)
                        .or()
                        .equalTo("contents_id", contents_id).and()
                        .like("keyword", "*" + text + "*", Case.INSENSITIVE)
                        .sort(sort_key, sort_order).findAll();

                return new ArrayList<>(searchIItems);
            }

        } else {

            // With empty text, the query matches entry against a fixed literal and sorts by title.
            Realm realm = Realm.getDefaultInstance();
            searchIItems = realm.where(SearchIItem.class)
                    .like("entry", "memememememmememememememeemememememememememe", Case.INSENSITIVE)
                    .sort("title", Sort.ASCENDING)
                    .findAll();

            return new ArrayList<>(searchIItems);
        }
    }

    /**
     * Stores the filter for the selected tab only and starts no search, so the caller must search
     * afterwards.
     */
    public void setContentsFilter(String filter) {
        if (_tabLayout.getSelectedTabPosition() == 0) {
            contents_filter = filter;
        } else {
            contents_all_tab_filter = filter;
        }
    }

    public String getContentsFilter(boolean alltab) {
        return alltab ? contents_all_tab_filter : contents_filter;
    }

    /**
     * Returns 0 while the tab bar is hidden, because the first tab stays selected.
     */
    public int getCurrentTabPosition() {
        return _tabLayout.getSelectedTabPosition();
    }

    public void getSearchData(int page, boolean is_clear) {
        getSearchData(text, page, is_clear);
    }

    /**
     * Puts text into the SearchView and submits it, which reaches any query listener set on the
     * view, then searches with the query read back from the view.
     */
    public void getSearchDataReset(String text, int page, boolean is_clear) {
        try {
            is_reset = true;

            mSearchView.setQuery(text, true);

            String query = mSearchView.getQuery().toString();
            this.text = query;
            this.page = 0;

            getSearchData(this.text, page, is_clear);

        } finally {
            is_reset = false;
        }
    }

    /**
     * Null or empty text returns before any state changes. Page 0 clears the header entries, and
     * is_clear empties both result lists before results are added.
     */
    public void getSearchData(String text, int page, boolean is_clear) {

        if (text == null || text.equals("")) {
            return;
        }
        this.text = text;
        this.page = page;

        if (page == 0) {
            settingArray.clear();
        }

        if (is_clear) {
            mArrayOnline.clear();
            mArray.clear();
        }

        // Starts from "AND" in case the session read throws; students_array keeps its earlier
        // value when the remote config JSON is absent or invalid.
        String operation = "AND";
        try {
            operation = MLSessionActivity.getSearchFilter();

            String student_contents = FirebaseRemoteConfig.getInstance().getString("student_contents");
            JSONObject jsonObject = new JSONObject(student_contents);
            students_array = jsonObject.getJSONArray("student_contents");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "search operation = " + operation);

        // Online search needs both the network flag and the user setting; otherwise the local
        // branch at the end runs.
        if (MLSessionActivity.enableNetwork && MLSessionActivity.getOnlineSearch()) {

            search_filter.setVisibility(View.VISIBLE);
            setFilterAdapter(MLSessionActivity.enableNetwork);

            try {
                // From and size page through the server results, so page 1 sends from "100" and
                // size "100", and onlyPurchase is the negation of the purchase inclusion setting.
                Map<String, String> params = new HashMap<>();
                params.put("q", text);
                params.put("userId", MLSessionActivity.getUserId_2());
                params.put("mode", "0");
                params.put("from", String.valueOf(page * search_count));
                params.put("size", String.valueOf(search_count));
                params.put("op", operation);
                params.put("onlyPurchase", Boolean.toString(!MLSessionActivity.getOnlineSearchPurchase()));

                if (!MLSessionActivity.getOnlineSearchSortIndex().equals("")) {
                    params.put("sf", Boolean.toString(!MLSessionActivity.getOnlineSearchPurchase()));
                }

                JSONObject reqJsonObj = new JSONObject(params);
                String adapter_contents_filter = contents_filter;

                if (_tabLayout.getSelectedTabPosition() != 0) {
                    adapter_contents_filter = contents_all_tab_filter;
                }

                // Only a restricted filter sends contentsCodes, as the filter's JSON array of
                // content ids.
                if (!adapter_contents_filter.equals(SEARCH_DEFAULT_CONTENTS)) {
                    JSONArray jsonArray = new JSONObject(adapter_contents_filter).getJSONArray(CONTENTS);

                    reqJsonObj.put("contentsCodes", jsonArray);
                }

                Log.d(TAG, "search query = " + reqJsonObj.toString());

                RequestQueue mQueue = MLSessionActivity.mQueue;
                String url = MLConst.getSearchApi();

                // Runs when the response arrives. A response without a hits array is dropped, and
                // similarWords is read only when present.
                Response.Listener<JSONObject> listener = response -> {
                    JSONArray arr;
                    JSONArray cougSuggestions = null;

                    try {
                        arr = response.getJSONArray("hits");

                        if (response.has("similarWords")) {
                            cougSuggestions = response.getJSONArray("similarWords");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject singleMenu = arr.getJSONObject(i);
                            // Hits whose contents_code has no local bookshelf item are skipped,
                            // since the thumbnail comes from that item.
                            BookShelfItem bookShelfItem = Realm.getDefaultInstance()
                                    .where(BookShelfItem.class)
                                    .equalTo("id", singleMenu.getString("contents_code"))
                                    .findFirst();

                            if (bookShelfItem == null) {
                                continue;
                            }

                            String refbody = singleMenu.getString("refbody");
                            String keyword = singleMenu.getString("title");

                            try {
                                // Non-index records always take the first highlight fragment; if
                                // reading a highlight throws, refbody keeps the plain value read
                                // above.
                                boolean is_find = singleMenu.getString("record").equals("index");

                                try {
                                    if (is_find) {
                                        // typeがindexで、highlitがある場合はhighlitより、
                                        // ない場合はそのままとする

                                        if (singleMenu.getJSONObject("highlit").has("refbody")
                                                && singleMenu.getJSONObject("highlit").getJSONArray("refbody").length() > 0) {
                                            refbody = singleMenu.getJSONObject("highlit").getJSONArray("refbody").getString(0);
                                        } else {
                                            refbody = singleMenu.getString("refbody");
                                        }

                                    } else {
                                        refbody = singleMenu.getJSONObject("highlit").getJSONArray("refbody").getString(0);
                                    }

                                    refbody = refbody.replaceAll(CHANGE_TEXT_START, CHANGE_COLOR_TEXT_START);
                                    refbody = refbody.replaceAll(CHANGE_TEXT_END, CHANGE_COLOR_TEXT_END);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Each hit gets a fresh random id, and the item carries both the raw
                            // refbody and the highlighted one.
                            String realmuuid = UUID.randomUUID().toString();
                            SearchIItemOnline sii = new SearchIItemOnline(realmuuid,
                                    text,
                                    text,
                                    singleMenu.getInt("level"),
                                    singleMenu.getString("refid"),
                                    singleMenu.getString("title"),
                                    singleMenu.getString("refbody"),
                                    singleMenu.getInt("level"),
                                    singleMenu.getString("contents_code"),
                                    singleMenu.getString("book_name"),
                                    bookShelfItem.getThumbnail_url(),
                                    keyword,
                                    refbody,
                                    singleMenu.getString("record")
                            );

                            // Hits from contents outside students_array are always listed.
                            boolean match = false;
                            for (int j = 0; j < students_array.length(); j++) {
                                String student_contents_id = students_array.getString(j);

                                if (bookShelfItem.getId().equals(student_contents_id)) {
                                    match = true;
                                    break;
                                }
                            }

                            if (match) {
                                // Student contents are listed when owned, or for user role 2
                                if (bookShelfItem.getPossession() != 1 && MLSessionActivity.getUserRole() == 2) {
                                    mArrayOnline.add(sii);
                                    mMergeRecyclerAdapter.notifyItemInserted(mArrayOnline.size() - 1);
                                } else if (bookShelfItem.getPossession() == 1) {
                                    mArrayOnline.add(sii);
                                    mMergeRecyclerAdapter.notifyItemInserted(mArrayOnline.size() - 1);
                                }
                            } else {
                                mArrayOnline.add(sii);
                                mMergeRecyclerAdapter.notifyItemInserted(mArrayOnline.size() - 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // Only the first page sets the empty state, the suggestion dialog and the
                        // header, and later pages just append.
                        if (page == 0) {
                            setInitAnimation();
                            if (mArrayOnline.size() == 0) {
                                gridView.setVisibility(View.GONE);
                                dataNoneLayout2.setVisibility(View.VISIBLE);
                                // With no hits, suggestions are offered only if similarWords holds
                                // some and none equals the query itself, so an exact match shows
                                // no dialog.
                                if (cougSuggestions == null || cougSuggestions.length() <= 0) {
                                    return;
                                }

                                for (int j = 0; j < cougSuggestions.length(); j++) {
                                    if (text.equals(cougSuggestions.get(j))) {
                                        return;
                                    }
                                }

                                if (MLConst.IS_DEBUG_MODE == 1) {
                                    Toast.makeText(getContext(), cougSuggestions.toString(), Toast.LENGTH_LONG).show();
                                }

                                // Reuses a dialog already registered under the tag. An existing
                                // one is shown again only when getShowsDialog returns false, and
                                // either way it is non-cancelable, so the user has to act on it.
                                SearchPredictionDialog dialogResultListFrag = (SearchPredictionDialog) getChildFragmentManager().findFragmentByTag("device_fragment_dialog");

                                if (dialogResultListFrag == null) {
                                    SearchPredictionDialog dialogFrag = SearchPredictionDialog.newInstance(cougSuggestions.toString());
                                    dialogFrag.setCancelable(false);
                                    dialogFrag.show(getChildFragmentManager(), "device_fragment_dialog");
                                } else {
                                    dialogResultListFrag.setCancelable(false);

                                    if (dialogResultListFrag.getShowsDialog()) {
                                        return;
                                    }
                                    dialogResultListFrag.show(getChildFragmentManager(), "device_fragment_dialog");
                                }
                                return;

                            } else {
                                gridView.setVisibility(View.VISIBLE);
                                dataNoneLayout2.setVisibility(View.GONE);
                            }

                            // Rebuilds the header at index 0 from settingArray, cleared for page
                            // 0, and from the live query text.
                            RecyclerView.Adapter _Adapter = mMergeRecyclerAdapter.getSubAdapter(0);

                            if (_Adapter != null) {
                                mMergeRecyclerAdapter.removeAdapter(0);
                            }

                            Objects.requireNonNull(getContext());
                            mMergeRecyclerAdapter.addAdapter(0, new SerachSwitchViewAdapter(getContext(), settingArray, this, mSearchView.getQuery().toString()), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };

                // Runs for any page on request failure: it shows the filter without network chips
                // in all-content mode, puts the error notice in the header and replaces the
                // results with a local search.
                Response.ErrorListener errorListener = error -> {
                    error.printStackTrace();

                    if (this.search_mode == SERACH_ALL) {
                        search_filter.setVisibility(View.VISIBLE);
                        setFilterAdapter(false);
                    } else {
                        search_filter.setVisibility(View.GONE);
                    }

                    setErrorView();

                    // Throws NullPointerException if the fragment has been detached, before a
                    // header adapter could be built with a null context.
                    Objects.requireNonNull(getContext());
                    mMergeRecyclerAdapter.addAdapter(0, new SerachSwitchViewAdapter(getContext(), settingArray, this, mSearchView.getQuery().toString()), false);

                    mArrayOnline.clear();
                    this.mArray = makeArrayData(this.search_mode);

                    if (mMergeRecyclerAdapter.getSubAdapter(array_num_realm) != null) {
                        mMergeRecyclerAdapter.removeAdapter(array_num_realm);
                    }

                    mMergeRecyclerAdapter.addAdapter(array_num_realm,
                            new SearchArrayAdapter(mArray, getContext(), getActivity(), gridView, this.text, search_mode, 0),
                            false
                    );
                    mMergeRecyclerAdapter.notifyDataSetChanged();
                };

                // With a non-null JSON body, this constructor sends a POST; the finally below
                // dismisses progress as soon as the request is queued, not when it completes.
                mQueue.add(new JsonObjectRequest(url, reqJsonObj, listener, errorListener));
            } catch (Exception e) {
                if (page == 0) {
                    setInitAnimation();

                    if (this.search_mode == SERACH_ALL) {
                        search_filter.setVisibility(View.VISIBLE);
                        setFilterAdapter(false);
                    } else {
                        search_filter.setVisibility(View.GONE);
                    }
                    settingArray.clear();
                    if (mMergeRecyclerAdapter.getSubAdapter(0) != null) {
                        mMergeRecyclerAdapter.removeAdapter(0);
                    }

                    if (!MLSessionActivity.getOnlineSearch()) {
                        settingArray.add(new SearchSettingModel(getString(R.string.search_header_setting),
                                1, getString(R.string.search_button_setting)));
                    } else {
                        setErrorView();
                    }

                    Objects.requireNonNull(getContext());
                    mMergeRecyclerAdapter.addAdapter(0, new SerachSwitchViewAdapter(getContext(), settingArray, this, mSearchView.getQuery().toString()), false);

                    mArrayOnline.clear();
                    this.mArray = makeArrayData(this.search_mode);

                    if (mMergeRecyclerAdapter.getSubAdapter(array_num_realm) != null) {
                        mMergeRecyclerAdapter.removeAdapter(array_num_realm);
                    }

                    mMergeRecyclerAdapter.addAdapter(array_num_realm,
                            new SearchArrayAdapter(mArray, getContext(), getActivity(), gridView, this.text, search_mode, 0),
                            false
                    );
                    mMergeRecyclerAdapter.notifyDataSetChanged();

                    if (this.mArray.size() == 0) {
                        dataNoneLayout2.setVisibility(View.VISIBLE);
                    } else {
                        dataNoneLayout2.setVisibility(View.GONE);
                    }
                }
            } finally {
                dismissProgress();
                mSearchView.clearFocus();
            }
        } else {
            // Offline, only page 0 does anything, since the local search returns all matches at
            // once and load-more pages add nothing.
            if (page == 0) {
                if (this.search_mode == SERACH_ALL) {
                    search_filter.setVisibility(View.VISIBLE);
                    setFilterAdapter(false);
                } else {
                    search_filter.setVisibility(View.GONE);
                }

                settingArray.clear();

                // The header shows a network error notice when offline, or a settings notice when
                // online search is turned off.
                if (!MLSessionActivity.enableNetwork) {
                    settingArray.add(new SearchSettingModel(getString(R.string.search_header_error),
                            0, getString(R.string.search_button_error)));
                } else if (!MLSessionActivity.getOnlineSearch()) {
                    settingArray.add(new SearchSettingModel(getString(R.string.search_header_setting),
                            1, getString(R.string.search_button_setting)));
                }

                // A new adapter at index 2 is needed because makeArrayData returns a new list
                // rather than refilling mArray.
                this.mArray = makeArrayData(this.search_mode);

                try {
                    if (mMergeRecyclerAdapter.getSubAdapter(array_num_realm) != null) {
                        mMergeRecyclerAdapter.removeAdapter(array_num_realm);
                    }
                } catch (Exception ignore) {
                }

                mMergeRecyclerAdapter.addAdapter(array_num_realm,
                        new SearchArrayAdapter(mArray, getContext(), getActivity(), gridView, this.text, search_mode, 0),
                        false
                );
                mMergeRecyclerAdapter.notifyDataSetChanged();

                dismissProgress();
                mSearchView.clearFocus();

                if (this.mArray.size() == 0) {
                    dataNoneLayout2.setVisibility(View.VISIBLE);
                } else {
                    dataNoneLayout2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the header entries only when a header adapter exists at index 0, then adds one error
     * entry; callers must add a new header adapter at 0 afterwards.
     */
    private synchronized void setErrorView() {
        if (mMergeRecyclerAdapter.getSubAdapter(0) != null) {
            mMergeRecyclerAdapter.removeAdapter(0);
            settingArray.clear();
            Log.d(TAG, "search error remove.");
        }

        settingArray.add(new SearchSettingModel(getString(R.string.search_header_error),
                0, getString(R.string.search_button_error)));
        Log.d(TAG, "search error_ add ");
    }

    /**
     * Runs once per session flag: it shows the help popup and pulses the help button twice at 1000
     * ms, then clears the flag so later first pages skip it.
     */
    private void setInitAnimation() {
        if (!MLSessionActivity.getSearchOptionFirstDisplay()) {
            return;
        }

        dispHelp(help_button);

        YoYo.with(Techniques.Pulse)
                .duration(1000)
                .repeat(2)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(help_button);

        MLSessionActivity.setSearchOptionFirstDisplay(false);
    }

    /**
     * Hides the loading layout and stops the pull to refresh spinner; the null checks cover calls
     * made before onCreateView has found these views.
     */
    private void dismissProgress() {
        if (dataNoneLayout != null) {
            dataNoneLayout.setVisibility(View.GONE);
        }

        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the action bar and scrolling down shows it again, each only when it is
     * not already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }
}
