/*
 * Shows the read and write history of contents in a ViewPager, where page 1 is the write history
 * and every other page is the read history, above a collapsible panel that sums up the active
 * filter with chips and thumbnail grids. Each tab's filter lives in a string: read_query is a
 * contents JSON object, and write_query joins six "__"-separated fields. The change_* fields hold
 * the parsed parts, which chips, filter dialogs and the date picker edit. After an edit,
 * makeWriteContentsFilter rebuilds write_query, the page at position 1 gets it through setQuery,
 * initAdapter and loadData, setFilterButton redraws the panel, and getFilterHeight with
 * setAnimation resizes it. The pager, its adapter and the current tab index are static, so the
 * static refresh methods and the nested date picker reach the same pages.
 */
package com.zenterel.medilink.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.ChipGroup;
import com.zenterel.medilink.MLContentsFilterActivity;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FilterContentsViewAdapter;
import com.zenterel.medilink.adapter.HistoryViewAdapter;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.dialog.HistoryContentsFilterDialog;
import com.zenterel.medilink.dialog.HistoryMarkerFilterDialog;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.AutoColumnGridLayoutManager;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.GlideChip;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 履歴（読了・書き込み）フラグメント
 * コンテンツごとの履歴表示に使用
 */
public class MLHistoryfromcontentsFragment extends Fragment {

    private static final String TAG = MLHistoryfromcontentsFragment.class.getSimpleName();
    private static final String CONTENTS = "contents";
    /**
     * Bundle keys shared by the factory arguments and by onSaveInstanceState, so a saved query is
     * read back under the same key as an argument.
     */
    private static final String READ_QUERY = "read_query";
    private static final String WRITE_QUERY = "write_query";
    private static final String CONTENTS_ID = "contents_id";
    /**
     * Column width handed to AutoColumnGridLayoutManager for the three grids; getFilterHeight also
     * divides filter_button's pixel width by it to estimate a column count.
     */
    private static final int CLOWN_WIDTH = 120;

    //初期情報
    public String read_query;
    /**
     * Write-tab filter as six fields joined by "__", in this order: contents JSON, colors JSON,
     * bookmark flag, memo flag, then start and end bounds in local_sdf format. read_query holds
     * only a contents JSON object.
     */
    public String write_query;
    /**
     * Id of the contents this fragment is opened for; an empty id makes both default filters cover
     * all contents.
     */
    private String contents_id;

    //表示用情報
    private SimpleDateFormat display_sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
    /**
     * Format of the date-time bounds stored in write_query and parsed back in setFilterButton and
     * the date picker; display_sdf shows only the date part on chips.
     */
    private SimpleDateFormat local_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
    /**
     * Set by the sort menu and used right after to choose the ascending or descending sort icon.
     */
    private boolean is_asc = false;

    /**
     * Anchored to sub; its items are cleared and re-added on every click of the sort card, because
     * the read and write tabs offer different sort choices.
     */
    private PopupMenu popupMenu;
    /**
     * Static so that disprefresh, disprefreshInit and the nested date picker can reach the pages;
     * onCreateView creates it and onResume reloads it from the pager.
     */
    public static HistoryViewAdapter _adapter;
    public static ViewPager _viewPager;

    private View sub;

    private Activity mActivity;
    /**
     * Index of the selected tab, where 1 is the write history. It is static, so every instance of
     * this fragment shares it, and it stays 0 until onPageSelected sets it.
     */
    private static int pager_position = 0;

    /**
     * Root view cached across onCreateView calls; with the retained instance, inflation and all
     * listener wiring happen only while it is null.
     */
    private View view;
    ///////////////create chip
    private ChipGroup chipLayout, chipLayoutContents,chipLayoutColor;
    /**
     * Display-only grids: contents thumbnails for the write tab, contents thumbnails for the read
     * tab, and the chosen colors.
     */
    private RecyclerView card_fiter_contents_thumbs,card_fiter_contents_thumbs_history,card_fiter_colors;
    /**
     * Summary text of the active filters, built at the end of setFilterButton.
     */
    private TextView card_view_label;
    private FrameLayout _card_view_sort;
    private LinearLayout card_view_button_layout;
    /**
     * Tapping it opens or closes the filter panel; its width is also the exact width used when
     * measuring the chip rows.
     */
    private CardView filter_button;
    private ScrollView mScrollView;
    private FlexboxLayout mFlexboxLayout;
    private ImageView mImageView;
    private ImageView sortImage;
    private TextView sort_label,mTextView;
    /**
     * Filter panel whose height is animated between filter_default_height (closed) and the
     * measured content height plus filter_default_height (open).
     */
    private  LinearLayout dataNoneLayout22;

    //フィルター変更時の値
    public String change_read_query_contents;
    /**
     * Parsed parts of the current queries, kept in step with read_query and write_query by
     * setWriteContentsFilterEdit and the default builders; chips and dialogs change them, and
     * makeWriteContentsFilter joins them back into a query.
     */
    public String change_write_query_contents;
    public String change_write_query_color;
    public boolean change_write_query_bookmark;
    public boolean change_write_query_memo;
    public String change_write_calender_start;
    public String change_write_calender_end;

    /**
     * Open-panel content heights in pixels for the write and read tabs, recomputed by
     * getFilterHeight before each resize.
     */
    private int all_write_height = 0,all_read_height = 0;
    /**
     * Start delay in milliseconds for the resize that follows a tab change while the panel is
     * open.
     */
    private static final int filter_animation_time = 300;
    /**
     * Closed panel height, 48dp converted to pixels in onCreateView; it stays 0 until a view has
     * been created.
     */
    private static int filter_default_height;
    private static int filter_open_height;

    /**
     * Set when a contents or color filter dialog is shown; the next setFilterButton call clears it
     * and runs resizeAnimation once.
     */
    boolean is_animation = false;

    /**
     * A single listener instance, so onResume can remove it before adding it and the pager never
     * holds it twice.
     */
    private final SKMBookShelfPageChangeListener pageChangeListener = new SKMBookShelfPageChangeListener();

    /**
     * Backing lists for the three grids, refilled by setFilterButton. Each refill starts with
     * three blank entries, so a size above 3 means at least one real color or thumbnail.
     */
    private ArrayList<String> colors_array = new ArrayList<>();
    private ArrayList<String> contents_array = new ArrayList<>();
    private ArrayList<String> contents_array_history = new ArrayList<>();


    /**
     * Tag under which the contents and color filter dialogs are shown; showFilterDialog first pops
     * any back stack entry with the same name, inclusive.
     */
    private static final String CHILD_FRAGMENT_TAG = "modal";


    /**
     * mActivity is held in a field, not in the arguments. These factories set it, and
     * onCreateView refreshes it from the host activity.
     */
    public static MLHistoryfromcontentsFragment newInstance(final String contentsId, final Activity mActivity) {

        // Only the contents id goes into the arguments, so onCreateView builds both queries from
        // their defaults.
        MLHistoryfromcontentsFragment fragment = new MLHistoryfromcontentsFragment();

        Bundle bundle = new Bundle();
        bundle.putString(CONTENTS_ID, contentsId);
        fragment.setArguments(bundle);
        fragment.mActivity = mActivity;

        return fragment;
    }

    /**
     * Non-empty query strings given here replace the defaults in onCreateView; write_query must
     * follow the six-field "__" form, because onCreateView splits it into the change_* fields.
     */
    public static MLHistoryfromcontentsFragment newInstance(final String contentsId,
                                                            final String write_query,final String read_query, final Activity mActivity) {

        MLHistoryfromcontentsFragment fragment = new MLHistoryfromcontentsFragment();

        Bundle bundle = new Bundle();
        bundle.putString(CONTENTS_ID, contentsId);
        bundle.putString(WRITE_QUERY, write_query);
        bundle.putString(READ_QUERY, read_query);

        fragment.setArguments(bundle);
        fragment.mActivity = mActivity;

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so the cached view and the change_* fields
        // carry over and onCreateView returns the existing view.
        setRetainInstance(true);
    }

    /**
     * Resolves the queries in three layers: defaults from contents_id, then non-empty arguments,
     * then saved state. On the first call it also inflates the layout and wires the pager, sort
     * menu, grids and panel toggle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        // The activity set by the factory is replaced with the current host, which matters once
        // the retained instance is attached to a new activity.
        mActivity = getActivity();

        if (getArguments() != null) {

            contents_id = getArguments().getString(CONTENTS_ID);
            // Defaults come first; both builders also reset the matching change_* fields, and the
            // write builder looks up the item's tag prefix in Realm.
            read_query = setReadContentsFilter(contents_id);
            write_query = setWriteContentsFilter(contents_id);
            // A non-empty argument replaces the default and is parsed back into change_* so the
            // chips and dialogs start from it.
            if (getArguments().getString(READ_QUERY) != null && !getArguments().getString(READ_QUERY).equals("")) {
                read_query = getArguments().getString(READ_QUERY);
                setWriteContentsFilterEdit(read_query,false);
                Log.d(TAG,"get Arguments read history data");
            }
            if (getArguments().getString(WRITE_QUERY) != null && !getArguments().getString(WRITE_QUERY).equals("")) {
                write_query = getArguments().getString(WRITE_QUERY);
                setWriteContentsFilterEdit(write_query,true);
                Log.d(TAG,"get Arguments write history data");
            }
        }

        // Saved state wins over both arguments and defaults, and the change_* fields are
        // re-parsed from it.
        if (savedInstanceState != null) {
            Log.d(TAG,"get savedInstanceState data");
            // If the saved state lacks these keys, both queries become null; the write parse is
            // skipped for null, and the read parse just stores the value.
            write_query = savedInstanceState.getString(WRITE_QUERY);
            read_query = savedInstanceState.getString(READ_QUERY);
            if (write_query != null) setWriteContentsFilterEdit(write_query,true);
            setWriteContentsFilterEdit(read_query,false);
        }
        Log.d(TAG,"read_query = " + read_query);
        Log.d(TAG,"write_query = " + write_query);
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_note_view, container, false);

            dataNoneLayout22 = view.findViewById(R.id.dataNoneLayout22);
            dataNoneLayout22.setBackgroundColor(getResources().getColor(R.color.normal_mode_ui_color));

            chipLayoutContents = view.findViewById(R.id.chipLayoutContents);
            chipLayout = view.findViewById(R.id.chipLayout);
            chipLayoutColor = view.findViewById(R.id.chipLayoutColor);

            sub = view.findViewById(R.id.view_sub);

            card_fiter_contents_thumbs = view.findViewById(R.id.card_fiter_contents_thumbs);
            card_fiter_colors = view.findViewById(R.id.card_fiter_contents_color);
            card_fiter_contents_thumbs_history = view.findViewById(R.id.card_fiter_contents_thumbs_history);

            view.setFocusableInTouchMode(true);

            _viewPager = view.findViewById(R.id.view_pager);
            _viewPager.addOnPageChangeListener(pageChangeListener);

            // The adapter takes the tab titles from the history_inner_menu array, the contents id
            // and this fragment.
            _adapter = new HistoryViewAdapter(getChildFragmentManager(), Objects.requireNonNull(getContext()).getResources().getStringArray(R.array.history_inner_menu), contents_id, this);

            _card_view_sort = view.findViewById(R.id.card_view_sort);
            sortImage = view.findViewById(R.id.sort_image);
            sortImage.setColorFilter(getResources().getColor(R.color.background_black));

            mImageView = view.findViewById(R.id.card_view_filter);
            mImageView.setColorFilter(getResources().getColor(R.color.background_black));

            sort_label = view.findViewById(R.id.textView7);
            sort_label.setTextColor(getResources().getColor(R.color.background_black));
            card_view_button_layout = view.findViewById(R.id.card_view_button_layout);
            card_view_button_layout.setBackgroundColor(getResources().getColor(R.color.background_chipI_off));
            mScrollView = (ScrollView) view.findViewById(R.id.scrollview_filter);
            mFlexboxLayout = (FlexboxLayout) view.findViewById(R.id.scrollview_flexbox);

            filter_button = view.findViewById(R.id.card_view_button);
            card_view_label = view.findViewById(R.id.card_view_label);
            card_view_label.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
            _viewPager.setAdapter(_adapter);
            // Opens on the tab index remembered by the session activity rather than always on the
            // first page.
            _viewPager.setCurrentItem(MLSessionActivity.getHistoryTabIndex());

            popupMenu = new PopupMenu(Objects.requireNonNull(getContext()), sub);
            popupMenu.setOnMenuItemClickListener(item -> {


                // The title is compared with fixed labels; a title that matches none leaves mode
                // at 0 and is_asc unchanged.
                String th = item.getTitle().toString();
                MLHistoryInnerFragment mHistoryInnerFragment_1 = _adapter.getCurrentFragment();

                int mode = 0;
                // On the write tab the four choices combine sort field and direction; the read tab
                // offers only two directions.
                if(pager_position == 1){
                    switch (th) {

                        case "登録順｜新しい":
                            mode = 0;
                            is_asc = false;
                            break;

                        case "登録順｜古い":
                            mode = 1;
                            is_asc = true;
                            break;

                        case "閲覧順｜古い":
                            mode = 3;
                            is_asc = true;
                            break;

                        case "閲覧順｜新しい":
                            mode = 2;
                            is_asc = false;
                            break;
                    }

                    // getSortMode turns the menu mode into the stored value. For example, menu
                    // mode 1 (is_asc true) is stored as 2, which setFilterButton later shows with
                    // the sort_add label and the ascending icon.
                    MLSessionActivity.pref_login.edit().putInt("write_history_sort_mode", getSortMode(pager_position, mode)).apply();
                    // The label shows only the text before the separator in the chosen title.
                    sort_label.setText(th.split("｜")[0]);

                    // The preference is written before the current page is rebuilt and reloaded.
                    mHistoryInnerFragment_1.initAdapter();
                    mHistoryInnerFragment_1.loadData();

                }else{
                    switch (th) {

                        case "新しい順":
                            mode = 0;
                            is_asc = false;
                            break;

                        case "古い順":
                            mode = 1;
                            is_asc = true;
                            break;
                    }
                    // Read tab: menu mode 0 is stored as 1 and mode 1 as 0, matching the icons
                    // that setFilterButton chooses for those stored values.
                    MLSessionActivity.pref_login.edit().putInt("read_history_sort_mode", getSortMode(pager_position, mode)).apply();

                    sort_label.setText(getString(R.string.sort_view));
                    mHistoryInnerFragment_1.initAdapter();
                    mHistoryInnerFragment_1.loadData();
                }

                // is_asc picks the icon, which Glide loads into sortImage with a cross-fade.
                if (is_asc) {

                    GlideApp.with(mActivity.getApplicationContext())
                            .load(R.drawable.ic_sort_asc_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                } else {

                    GlideApp.with(mActivity.getApplicationContext())
                            .load(R.drawable.ic_sort_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                }

                // Returning false reports the click as not consumed.
                return false;
            });


            // Rebuilds the menu for the current tab: two items on the read tab, four on the write
            // tab. Their titles come from string resources and must equal the labels matched in
            // the click listener.
            _card_view_sort.setOnClickListener(v -> {

                popupMenu.getMenu().clear();

                if (pager_position != 1) {
                    popupMenu.getMenu().add(1, Menu.FIRST, Menu.FIRST, getContext().getString(R.string.pop_up_menu_read_1));
                    popupMenu.getMenu().add(1, Menu.FIRST + 3, Menu.FIRST + 3, getContext().getString(R.string.pop_up_menu_read_2));

                } else {
                    popupMenu.getMenu().add(1, Menu.FIRST, Menu.FIRST, getContext().getString(R.string.pop_up_menu_1));
                    popupMenu.getMenu().add(1, Menu.FIRST + 1, Menu.FIRST + 1, getContext().getString(R.string.pop_up_menu_2));
                    popupMenu.getMenu().add(1, Menu.FIRST + 2, Menu.FIRST + 2, getContext().getString(R.string.pop_up_menu_3));
                    popupMenu.getMenu().add(1, Menu.FIRST + 3, Menu.FIRST + 3, getContext().getString(R.string.pop_up_menu_4));
                }

                popupMenu.show();
            });
            // Each grid lays out its columns from CLOWN_WIDTH and is forced left-to-right (0 is
            // View.LAYOUT_DIRECTION_LTR).
            card_fiter_contents_thumbs.setLayoutManager(new AutoColumnGridLayoutManager(Objects.requireNonNull(getContext()),CLOWN_WIDTH));
            card_fiter_contents_thumbs.setLayoutDirection(0);

            card_fiter_contents_thumbs_history.setLayoutManager(new AutoColumnGridLayoutManager(Objects.requireNonNull(getContext()),CLOWN_WIDTH));
            card_fiter_contents_thumbs_history.setLayoutDirection(0);

            card_fiter_colors.setLayoutManager(new AutoColumnGridLayoutManager(getContext(),CLOWN_WIDTH));
            card_fiter_colors.setLayoutDirection(0);

            // This touch listener and the item touch interceptor below both consume every event,
            // so the grid only displays thumbnails and can be neither scrolled nor tapped; the
            // other two grids are set up the same way.
            card_fiter_contents_thumbs.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            card_fiter_contents_thumbs.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return true;
                }

            });
            // setFilterButton refills contents_array and then notifies this adapter.
            card_fiter_contents_thumbs.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()),contents_array, true, false));

            card_fiter_contents_thumbs_history.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            card_fiter_contents_thumbs_history.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return true;
                }

            });
            card_fiter_contents_thumbs_history.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()),
                    contents_array_history, true, false));
            card_fiter_colors.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            card_fiter_colors.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return true;
                }

            });
            // Colors grid, fed from colors_array, with a different first flag from the two
            // thumbnail grids.
            card_fiter_colors.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()),colors_array, false, false));

            // Expands the host's app bar with animation so the tabs and panel are visible when the
            // view appears.
            AppBarLayout mAppBarLayout = Objects.requireNonNull(getActivity()).findViewById(R.id.appbar);
            mAppBarLayout.setExpanded(true, true);
            // The tab layout is a static field of whichever activity hosts this fragment; binding
            // it to this pager makes the tabs follow the pages.
            if (getActivity() instanceof MLMainActivity) {

                MLMainActivity._tabLayout.invalidate();
                MLMainActivity._tabLayout.setupWithViewPager(_viewPager);
            } else {

                MLContentsFilterActivity._tabLayout.invalidate();
                MLContentsFilterActivity._tabLayout.setupWithViewPager(_viewPager);
            }
            // 48dp is the closed panel height; 300dp is stored in filter_open_height.
            filter_default_height = (int) ViewUtil.convertDp2Px(48,getContext());

            filter_open_height = (int) ViewUtil.convertDp2Px(300,getContext());

            filter_button.setOnClickListener(v -> {

                // Heights are measured on each tap because the chips and grids can change between
                // taps.
                getFilterHeight();

                dataNoneLayout22.clearAnimation();
                // For example, with a closed height of 144 px and a write content height of 300
                // px, a closed panel grows to 444 px, and an open one (above 144 px) shrinks back
                // to 144 px.
                if(dataNoneLayout22.getHeight() > filter_default_height){
                    setAnimation(0,dataNoneLayout22,dataNoneLayout22.getHeight(),filter_default_height);
                }else{
                    setAnimation(0,dataNoneLayout22,dataNoneLayout22.getHeight(),(is_write_history(pager_position)? all_write_height: all_read_height) + filter_default_height);
                }
            });



        }

        return view;
    }

    /**
     * Animates v's layout height from a to b over 500 ms with an accelerate-decelerate curve,
     * starting after delay milliseconds.
     */
    public void setAnimation(int delay ,View v,int a,int b) {
        int start,finish;
        start = a;
        finish = b;
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(start, finish).setDuration(500);
        valueAnimator.addUpdateListener(animation -> {
            // Each frame writes the animated value into the existing layout params and requests a
            // layout, so the height changes without a new LayoutParams object.
            Integer value = (Integer) animation.getAnimatedValue();
            v.getLayoutParams().height = value;
            v.requestLayout();
        });

        /*
         * アニメーションが終了した時の処理
         */
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animator) {

                // At the end the fragment root, the field view, is set to WRAP_CONTENT, while v
                // keeps the final height b.
                view.getLayoutParams().height= LinearLayout.LayoutParams.WRAP_CONTENT;
                // An end height above filter_default_height means the panel ends open, so the
                // icon turns to -180. Any other end height means it ends closed, so the icon
                // returns to 0.
                if (b > filter_default_height) {
                    mImageView.animate().rotation(-180).start();
                } else {
                    mImageView.animate().rotation(0).start();
                }
            }
        });
        /*
         * アニメーションセット
         * 開始状態
         */
        final AnimatorSet as = new AnimatorSet();
        // The ValueAnimator is played inside an AnimatorSet, which applies the interpolator and
        // the start delay.
        as.play(valueAnimator);
        as.setInterpolator(new AccelerateDecelerateInterpolator());
        as.setStartDelay(delay);
        as.start();
    }

    /**
     * Resets one tab's filter to all contents; the write reset also sets every change_write_*
     * field back to its default.
     */
    public void makeWriteContentsFilterReset(boolean isWriteview){

        if(isWriteview){
            write_query = setWriteContentsFilter("");
        }else{
            read_query = setReadContentsFilter("");
        }
        Log.d(TAG,"makeWriteContentsFilterReset");
        Log.d(TAG,"read_query = " + read_query);
        Log.d(TAG,"write_query = " + write_query);
    }

    /**
     * Joins the change_* fields into a query for the given tab. Booleans become "true" or "false",
     * so a result such as all contents, all colors, true, false and the two open bounds splits
     * back into the same six fields in setWriteContentsFilterEdit.
     */
    public void makeWriteContentsFilter(boolean isWriteview){

        if(isWriteview){
            write_query = change_write_query_contents + "__"
                    +change_write_query_color + "__"
                    +change_write_query_bookmark + "__"
                    +change_write_query_memo + "__"
                    +change_write_calender_start + "__"
                    +change_write_calender_end;

        }else{
            // The read tab has only a contents filter, so its query is the contents JSON as it
            // stands.
            read_query = change_read_query_contents;
        }
        Log.d(TAG,"makeWriteContentsFilter");
        Log.d(TAG,"read_query = " + read_query);
        Log.d(TAG,"write_query = " + write_query);

    }

    /**
     * Runs only after onCreateView has set view, since it finds the pager there; it refreshes the
     * static pager and adapter and rebinds the tab layout.
     */
    @Override
    public void onResume() {

        super.onResume();

        _viewPager = view.findViewById(R.id.view_pager);
        _adapter = (HistoryViewAdapter) _viewPager.getAdapter();
        // Removing before adding keeps exactly one registration of the listener across repeated
        // resumes.
        _viewPager.removeOnPageChangeListener(pageChangeListener);
        _viewPager.addOnPageChangeListener(pageChangeListener);

        // Rebuilds the sort label, chips and grids for the tab remembered by the session activity.
        setFilterButton((MLSessionActivity.getHistoryTabIndex()));

        if (getActivity() instanceof MLMainActivity) {

            MLMainActivity._tabLayout.invalidate();
            MLMainActivity._tabLayout.setupWithViewPager(_viewPager);
        } else {

            MLContentsFilterActivity._tabLayout.invalidate();
            MLContentsFilterActivity._tabLayout.setupWithViewPager(_viewPager);
        }
        // Writes the pager's current item back so the session index matches what is shown.
        MLSessionActivity.setHistoryTabIndex(_viewPager.getCurrentItem());

    }
    /**
     * Builds the read query from one contents id, for example id "abc" gives {"contents":["abc"]},
     * or the all marker for an empty id; it also stores the result in change_read_query_contents.
     */
    private String setReadContentsFilter(String contents_id){

        if (!contents_id.equals("")) {
            change_read_query_contents = "{\"contents\":[\"" + contents_id + "\"]}";
        }else{
            change_read_query_contents = "{\"contents\":[\"all\"]}";
        }
        return change_read_query_contents;

    }
    /**
     * Builds the default write query. With an id, the contents field holds the tag prefix of the
     * BookShelfItem with that id; if none is found, the field stays empty, the query starts with
     * "__", and change_write_query_contents keeps its old value. Every other field, and its
     * change_* copy, gets its all-inclusive default.
     */
    private String setWriteContentsFilter(String contents_id){

        String query_history = "";
        if (!contents_id.equals("")) {

            // The tag prefix is read while the Realm instance is open, and the instance is closed
            // before the rest of the string is built.
            Realm realm = Realm.getDefaultInstance();
            BookShelfItem bookShelfItem = realm.where(BookShelfItem.class)
                    .equalTo("id", contents_id)
                    .findFirst();
            if(bookShelfItem != null){
                change_write_query_contents = "{\"contents\":[\""+bookShelfItem.getTag_prefix()+"\"]}";
                query_history = change_write_query_contents;
            }
            realm.close();
            query_history += "__";
            query_history += "{\"colors\":[\"all\"]}";
            query_history += "__";
            query_history += "true";
            query_history += "__";
            query_history += "true";
            query_history += "__";
            // These two strings mark an open start and an open end; setFilterButton and the date
            // picker compare against exactly these values to tell whether a bound is set.
            query_history += "1900/01/01 00:00:00";
            query_history += "__";
            query_history += "9999/01/01 00:00:00";

            change_write_query_color = "{\"colors\":[\"all\"]}";
            change_write_query_bookmark = true;
            change_write_query_memo = true;
            change_write_calender_start = "1900/01/01 00:00:00";
            change_write_calender_end = "9999/01/01 00:00:00";

        }else{

            query_history = "{\"contents\":[\"all\"]}";
            query_history += "__";
            query_history += "{\"colors\":[\"all\"]}";
            query_history += "__";
            query_history += "true";
            query_history += "__";
            query_history += "true";
            query_history += "__";
            query_history += "1900/01/01 00:00:00";
            query_history += "__";
            query_history += "9999/01/01 00:00:00";

            change_write_query_contents = "{\"contents\":[\"all\"]}";
            change_write_query_color = "{\"colors\":[\"all\"]}";
            change_write_query_bookmark = true;
            change_write_query_memo = true;
            change_write_calender_start = "1900/01/01 00:00:00";
            change_write_calender_end = "9999/01/01 00:00:00";

        }
        Log.d(TAG,"query_history = " + query_history);

        return query_history;
    }
    /**
     * Splits a write query into the six change_write_* fields, parsing indexes 2 and 3 as
     * booleans; a query with fewer than six fields makes the indexing throw. For the read tab the
     * query is stored as it is.
     */
    private void setWriteContentsFilterEdit(String query,boolean is_write){

        String[] query_history;
        if(is_write){
            query_history = query.split("__");
            change_write_query_contents = query_history[0];
            change_write_query_color = query_history[1];
            change_write_query_bookmark = Boolean.parseBoolean(query_history[2]);
            change_write_query_memo = Boolean.parseBoolean(query_history[3]);
            change_write_calender_start = query_history[4];
            change_write_calender_end = query_history[5];
        }else{
            change_read_query_contents = query;
        }


    }
    /**
     * Asks every page's merge adapter to redraw without reloading. Any exception falls back to
     * disprefreshInit, which rebuilds and reloads each page.
     */
    public static void disprefresh() {

        try {
            if (_adapter == null) {
                return;
            }
            for (int i = 0; i < _adapter.getCount(); i++) {

                MLHistoryInnerFragment f = _adapter.findFragmentByPosition(_viewPager, i);
                f.mMergeRecyclerAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
            disprefreshInit();

        }
    }
    /**
     * Rebuilds and reloads each page. It runs inside disprefresh's catch block, so an exception
     * thrown here propagates out of disprefresh.
     */
    private static void disprefreshInit() {

        if (_adapter == null) {
            return;
        }
        for (int i = 0; i < _adapter.getCount(); i++) {

            MLHistoryInnerFragment f = _adapter.findFragmentByPosition(_viewPager, i);
            f.initAdapter();

            MergeRecyclerAdapter<RecyclerView.Adapter> mergeRecyclerAdapter = f.mMergeRecyclerAdapter;
            if (mergeRecyclerAdapter != null) mergeRecyclerAdapter.notifyDataSetChanged();

            //再検索
            f.loadData();
        }

    }

    /**
     * Opens a filter editor: 1 is the contents dialog for the current tab, 2 the color dialog for
     * the write tab, and 3 and 4 the start and end date pickers. The DatePickerDialogFragment is
     * never attached; its onCreateDialog builds a plain DatePickerDialog that is shown directly.
     */
    private void showFilterDialog(int kind){

        getChildFragmentManager().popBackStack("modal", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switch (kind){
            case 1:
                HistoryContentsFilterDialog _historyContentsFilterDialog = HistoryContentsFilterDialog.newInstance(is_write_history(_viewPager.getCurrentItem()),contents_id,MLHistoryfromcontentsFragment.this);
                // Only the two dialogs set this flag, so the next setFilterButton resizes the
                // panel; the date picker resizes from its own dismiss listener.
                is_animation = true;
                _historyContentsFilterDialog.show(getChildFragmentManager(),CHILD_FRAGMENT_TAG);
                break;
            case 2:
                HistoryMarkerFilterDialog _historyMarkerFilterDialog = HistoryMarkerFilterDialog.newInstance(true,contents_id,MLHistoryfromcontentsFragment.this);
                is_animation = true;
                _historyMarkerFilterDialog.show(getChildFragmentManager(),CHILD_FRAGMENT_TAG);
                break;
            case 3:
                new DatePickerDialogFragment().onCreateDialog(getArguments(),0).show();
                break;
            case 4:
                new DatePickerDialogFragment().onCreateDialog(getArguments(),1).show();
                break;
        }
    }
    /**
     * Redraws the panel for the given tab: the sort label and icon from the stored sort mode, the
     * chips, the thumbnail and color grids, and the summary label. Chip groups are cleared first,
     * so repeated calls do not stack chips.
     */
    public void setFilterButton(int pager_position){

        boolean is_writeview = (pager_position == 1);

        dataNoneLayout22.getHeight();
        int bt_height = filter_default_height;

        if(is_writeview){

            // Stored values 0 and 1 show the sort_view label, and 2 and 3 the sort_add label; even
            // values get the ascending icon and odd ones the descending icon. The default 1
            // applies when nothing is stored, and any other value leaves the icon and label
            // unchanged.
            switch (MLSessionActivity.pref_login.getInt("write_history_sort_mode", 1)) {

                case 0:
                    sort_label.setText(getString(R.string.sort_view));
                    GlideApp.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_sort_asc_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                    break;
                case 1:
                    sort_label.setText(getString(R.string.sort_view));
                    GlideApp.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_sort_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                    break;
                case 2:
                    sort_label.setText(getString(R.string.sort_add));
                    GlideApp.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_sort_asc_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                    break;
                case 3:
                    sort_label.setText(getString(R.string.sort_add));
                    GlideApp.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_sort_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                    break;
            }
        }else{

            // Read tab: 0 shows the ascending icon, and 1 (also the default) the descending icon;
            // the label is always sort_view.
            switch (MLSessionActivity.pref_login.getInt("read_history_sort_mode", 1)) {

                case 0:
                    GlideApp.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_sort_asc_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                    break;
                case 1:

                    GlideApp.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_sort_24px)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(sortImage);
                    break;
            }
            sort_label.setText(getString(R.string.sort_view));
        }
        chipLayoutContents.removeAllViews();
        chipLayout.removeAllViews();
        chipLayoutColor.removeAllViews();

        // ret_str starts with the header and gains one piece for each active filter; the end of
        // the method turns it into the final label.
        String ret_str = getResources().getString(R.string.filter_label_header);

        String temp_filter = "";
        try {

            if (is_writeview) {
                String[] query_history;
                card_fiter_colors.setVisibility(View.VISIBLE);
                colors_array.clear();
                String ret_colors = "";

                // With a contents id, the colors come from write_query's second field; without
                // one, they come from the session activity's stored color filter.
                if (contents_id != null && !contents_id.equals("")) {
                    ret_colors = write_query.split("__")[1];
                } else {
                    //初回読み込み時
                    ret_colors = MLSessionActivity.getColorFilter(is_writeview);
                }

                // For example, a colors array of two values gives colors_array a size of 5 (three
                // blanks plus two), an on chip and the color piece in the label. An empty array
                // gives a size of 3 and an off chip.
                if (!ret_colors.equals("{\"colors\":[\"all\"]}")) {

                    JSONObject jsonObject = new JSONObject(ret_colors);
                    JSONArray jsonArray = jsonObject.getJSONArray("colors");
                    //↓見栄えのため空欄入れる
                    colors_array.add("");
                    colors_array.add("");
                    colors_array.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        colors_array.add(jsonArray.get(i).toString());
                    }

                    if(colors_array.size() > 3){
                        chipLayoutColor.addView(makeChip(true,getString(R.string.filter_color_on),null,1));
                        ret_str += getResources().getString(R.string.filter_label_color);
                    }else{
                        chipLayout.addView(makeChip(false,getString(R.string.filter_color_nothing),null,1));
                    }
                } else {
                    chipLayout.addView(makeChip(false, getString(R.string.filter_color), null, 1));

                }
                if(card_fiter_colors.getAdapter() != null){
                    card_fiter_colors.getAdapter().notifyDataSetChanged();
                }

                // When only the three blank entries are left there is no color to show, so the
                // grid is hidden.
                if(colors_array.size() <= 3){
                    card_fiter_colors.setVisibility(View.GONE);
                }

                // Fields 2 and 3 are the bookmark and memo flags; fields 4 and 5 are the start and
                // end bounds.
                query_history = write_query.split("__");

                if(Boolean.parseBoolean(query_history[2])){
                    chipLayout.addView(makeChip(true,getString(R.string.filter_bookmark_on),null,2));
                    ret_str += getResources().getString(R.string.filter_label_bookmark);
                }else{
                    chipLayout.addView(makeChip(false,getString(R.string.filter_bookmark),null,2));
                }
                if(Boolean.parseBoolean(query_history[3])){
                    chipLayout.addView(makeChip(true,getString(R.string.filter_memo_on),null,3));
                    ret_str += getResources().getString(R.string.filter_label_memo);
                }else{
                    chipLayout.addView(makeChip(false,getString(R.string.filter_memo),null,3));

                }

                Calendar display_start = Calendar.getInstance();
                Calendar display_end = Calendar.getInstance();
                // Both bounds are parsed before the checks. A parse failure throws into the outer
                // catch, which skips the rest of the chips and grids but still finishes the label.
                display_start.setTime(Objects.requireNonNull(local_sdf.parse(query_history[4])));
                display_end.setTime(Objects.requireNonNull(local_sdf.parse(query_history[5])));

                // There are four cases. Both bounds set give two on chips and both dates in the
                // label. Only one set gives one on chip, one off chip and an empty other date.
                // Neither set gives two off chips and no label piece.
                if( !query_history[4].equals("1900/01/01 00:00:00") && !query_history[5].equals("9999/01/01 00:00:00")){

                    temp_filter = display_sdf.format(display_start.getTime());
                    String temp_filter2 = display_sdf.format(display_end.getTime());

                    chipLayout.addView(makeChip(true,getString(R.string.filter_start_date_on)+temp_filter,null,4));
                    chipLayout.addView(makeChip(true,getString(R.string.filter_end_date_on)+temp_filter2,null,5));
                    ret_str += String.format(getResources().getString(R.string.filter_label_calender),temp_filter,temp_filter2);

                }else if( !query_history[4].equals("1900/01/01 00:00:00")){
                    temp_filter = display_sdf.format(display_start.getTime());

                    chipLayout.addView(makeChip(true,getString(R.string.filter_start_date_on)+temp_filter,null,4));
                    chipLayout.addView(makeChip(false,getString(R.string.filter_end_date),null,5));
                    ret_str += String.format(getResources().getString(R.string.filter_label_calender),temp_filter,"");

                }else if(!query_history[5].equals("9999/01/01 00:00:00")){
                    temp_filter = display_sdf.format(display_end.getTime());

                    chipLayout.addView(makeChip(false,getString(R.string.filter_start_date),null,4));
                    chipLayout.addView(makeChip(true,getString(R.string.filter_end_date_on)+temp_filter,null,5));
                    ret_str += String.format(getResources().getString(R.string.filter_label_calender),"",temp_filter);

                }else{

                    chipLayout.addView(makeChip(false,getString(R.string.filter_start_date),null,4));
                    chipLayout.addView(makeChip(false,getString(R.string.filter_end_date),null,5));

                }

            }else{

                // The read tab has no color filter.
                card_fiter_colors.setVisibility(View.GONE);
            }

            // Contents thumbnails: the write tab matches JSON entries against each item's tag
            // prefix and fills contents_array; the read tab matches item ids and fills
            // contents_array_history.
            if (is_writeview) {

                card_fiter_contents_thumbs_history.setVisibility(View.GONE);
                card_fiter_contents_thumbs.setVisibility(View.VISIBLE);

                contents_array.clear();

                // Loads owned items through makeArrayData, which uses pager_position to decide
                // whether items with the OL_ prefix are left out.
                ArrayList<BookShelfItem> bookShelfItemArrayList = makeArrayData("");

                String ret_contents = "";

                if (!is_writeview) {
                    ret_contents = read_query;
                } else {
                    ret_contents = write_query.split("__")[0];

                }

                // For each JSON entry, the first item that matches adds its thumbnail URL; entries
                // with no matching item add nothing, so the grid may show fewer thumbnails than
                // the filter names.
                if (!ret_contents.equals("{\"contents\":[\"all\"]}")) {

                    JSONObject jsonObject = new JSONObject(ret_contents);
                    JSONArray jsonArray = jsonObject.getJSONArray("contents");

                    //↓見栄えのため空欄入れる
                    contents_array.add("");
                    contents_array.add("");
                    contents_array.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        for(int j=0; j<bookShelfItemArrayList.size();j++){
                            BookShelfItem bookShelfItem = bookShelfItemArrayList.get(j);
                            if(is_writeview){
                                if(jsonArray.get(i).toString().equals(bookShelfItem.getTag_prefix())){
                                    contents_array.add(bookShelfItem.getThumbnail_url());
                                    break;
                                }
                            }else{
                                if(jsonArray.get(i).toString().equals(bookShelfItem.getId())){
                                    contents_array.add(bookShelfItem.getThumbnail_url());
                                    break;
                                }
                            }
                        }
                    }
                    chipLayoutContents.addView(makeChip(true,getString(R.string.filter_contents_on),null,0));
                    ret_str += getResources().getString(R.string.filter_label_title);

                } else {
                    // With all contents selected, the off chip goes to chipLayout beside the other
                    // chips instead of chipLayoutContents.
                    chipLayout.addView(makeChip(false, getString(R.string.filter_contents), null, 0));
                    chipLayout.setVisibility(View.VISIBLE);
                }
                if(card_fiter_contents_thumbs.getAdapter() != null){
                    card_fiter_contents_thumbs.getAdapter().notifyDataSetChanged();
                }

            } else {

                card_fiter_contents_thumbs_history.setVisibility(View.VISIBLE);
                card_fiter_contents_thumbs.setVisibility(View.GONE);
                contents_array_history.clear();
                ArrayList<BookShelfItem> bookShelfItemArrayList = makeArrayData("");

                String ret_contents = "";

                if (!is_writeview) {
                    ret_contents = read_query;
                } else {
                    ret_contents = write_query.split("__")[0];

                }

                if (!ret_contents.equals("{\"contents\":[\"all\"]}")) {

                    JSONObject jsonObject = new JSONObject(ret_contents);
                    JSONArray jsonArray = jsonObject.getJSONArray("contents");

                    //↓見栄えのため空欄入れる
                    contents_array_history.add("");
                    contents_array_history.add("");
                    contents_array_history.add("");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        for(int j=0; j<bookShelfItemArrayList.size();j++){
                            BookShelfItem bookShelfItem = bookShelfItemArrayList.get(j);
                            if(is_writeview){
                                if(jsonArray.get(i).toString().equals(bookShelfItem.getTag_prefix())){
                                    contents_array_history.add(bookShelfItem.getThumbnail_url());
                                    break;
                                }
                            }else{
                                if(jsonArray.get(i).toString().equals(bookShelfItem.getId())){
                                    contents_array_history.add(bookShelfItem.getThumbnail_url());
                                    break;
                                }
                            }
                        }
                    }
                    chipLayoutContents.addView(makeChip(true,getString(R.string.filter_contents_on),null,0));
                    ret_str += getResources().getString(R.string.filter_label_title);

                } else {
                    chipLayout.addView(makeChip(false, getString(R.string.filter_contents), null, 0));
                    chipLayout.setVisibility(View.VISIBLE);
                }
                Objects.requireNonNull(card_fiter_contents_thumbs_history.getAdapter()).notifyDataSetChanged();
            }

        }catch (Exception e){
            // A failure here, whether from JSON parsing, date parsing or a missing adapter, is
            // only printed; chips added before it stay.
            e.printStackTrace();
        }
        // With no piece added, the all label follows the header; otherwise the last character of
        // the built text is dropped.
        if(ret_str.equals(getResources().getString(R.string.filter_label_header))){
            ret_str = ret_str + getResources().getString(R.string.filter_label_all);
        }else{
            ret_str = ret_str.substring(0,ret_str.length() - 1);
        }

        // Consumes the flag set by showFilterDialog so the panel resizes once to fit the new
        // chips.
        if(is_animation){

            is_animation = false;
            resizeAnimation(0);

        }

        card_view_label.setText(ret_str);

    }
    /**
     * Measures the content again and animates the panel from its current height to the open height
     * for the tab in pager_position.
     */
    public void resizeAnimation(int delay) {

        getFilterHeight();
        dataNoneLayout22.clearAnimation();
        setAnimation(delay,dataNoneLayout22,dataNoneLayout22.getHeight(),(is_write_history(pager_position)? all_write_height: all_read_height) + filter_default_height);
    }

    /**
     * Fills all_write_height and all_read_height in pixels. The write height is the measured chip
     * row plus 14dp, 40dp per row of contents thumbnails, 40dp per row of colors, and 8dp. The
     * read height is 40dp per row of history thumbnails plus 8dp. Rows are items divided by
     * columns, rounded up.
     */
    private void getFilterHeight() {

        //基準値
        int base_height =  (int) ViewUtil.convertDp2Px(48,getContext());
        // base_height is only logged; the heights below come from measurements and fixed dp steps.
        Log.d(TAG,"-- chipLayout height = "+ chipLayout.getHeight());
        Log.d(TAG,"-- chipLayoutContents height = "+ chipLayoutContents.getHeight());
        Log.d(TAG,"-- chipLayoutColor height = "+ chipLayoutColor.getHeight());
        Log.d(TAG,"-- base_height  = "+ base_height);
        Log.d(TAG,">> write history height ");
        all_write_height = 0;

        // chipLayout is measured at filter_button's exact width with unbounded height, so wrapped
        // chip rows count in the height even before layout.
        int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        chipLayout.measure(widthMeasureSpec, heightMeasureSpec);
        int measure_height = chipLayout.getMeasuredHeight();
        Log.d(TAG,"-- height  = "+ chipLayout.getHeight());
        Log.d(TAG,"-- measure_height  = "+ measure_height);

        all_write_height += measure_height;
        Log.d(TAG,">>>> all_write_height = "+ all_write_height);

        all_write_height += (int) ViewUtil.convertDpToPixel(14,getContext());

        // Rows are only counted when the grid holds a real entry beyond the three blanks.
        if(contents_array.size() > 3 && card_fiter_contents_thumbs.getLayoutManager() != null){


                double span_count = ((AutoColumnGridLayoutManager)card_fiter_contents_thumbs.getLayoutManager()).getSpanCount();
                double item_count = card_fiter_contents_thumbs.getLayoutManager().getItemCount();

                // When the layout manager reports fewer than 3 columns, the count is estimated as
                // filter_button's width divided by CLOWN_WIDTH in integer division; 1080 px gives
                // 9 columns.
                if(span_count < 3){
                    span_count = filter_button.getWidth() / CLOWN_WIDTH;
                    Log.d(TAG,"-- emulate = "+ span_count);
                }

                // For example, 8 items (3 blanks plus 5 thumbnails) over 9 columns is 0.89, which
                // rounds up to 1 row; over 4 columns it is 2 rows.
                double ret = (item_count / span_count);
                int card_fiter_contents_thumbs_row = (int) Math.ceil(ret);

            all_write_height += (int) ViewUtil.convertDpToPixel(40,getContext()) * card_fiter_contents_thumbs_row;

            Log.d(TAG,"-- card_fiter_contents_thumbs.get item count = "+ item_count);
            Log.d(TAG,"-- card_fiter_contents_thumbs.get span count = "+ span_count);
            Log.d(TAG, "-- card_fiter_contents_thumbs  row  = " + card_fiter_contents_thumbs_row+" ("+ret+")");
            Log.d(TAG, "-- card_fiter_contents_thumbs = "+ (base_height * card_fiter_contents_thumbs_row));
            Log.d(TAG,">>>> all_write_height = "+ all_write_height);


        }else{
            int widthMeasureSpec2 =
                    View.MeasureSpec.makeMeasureSpec(dataNoneLayout22.getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec2 =
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            chipLayoutContents.measure(widthMeasureSpec2, heightMeasureSpec2);

            int measure_height3 = (int) ViewUtil.convertDpToPixel(40,getContext());

            // With no real thumbnails, one 40dp row is still reserved unless the list is fully
            // empty.
            if(contents_array.size() == 0){
                all_write_height += 0;

            }else{
                all_write_height += measure_height3;

            }
            Log.d(TAG,"-- height3  = "+ measure_height3);
            Log.d(TAG,">>>> all_write_height = "+ all_write_height);

        }

        // Color rows are counted the same way; with no real colors, nothing is added for them.
        if(colors_array.size() > 3 && card_fiter_colors.getLayoutManager() != null){

            double span_count = ((AutoColumnGridLayoutManager)card_fiter_colors.getLayoutManager()).getSpanCount();
            double item_count = card_fiter_colors.getLayoutManager().getItemCount();

            if(span_count < 3){
                span_count = filter_button.getWidth() / CLOWN_WIDTH;
                Log.d(TAG,"-- emulate = "+ span_count);
            }

            double ret = (item_count / span_count);
            int card_fiter_colors_row = (int) Math.ceil(ret);

            all_write_height += (int) ViewUtil.convertDpToPixel(40,getContext()) * card_fiter_colors_row;

            Log.d(TAG,"-- card_fiter_colors.get item count = "+ item_count);
            Log.d(TAG,"-- card_fiter_colors.get span count = "+ span_count);
            Log.d(TAG, "-- card_fiter_colors  row  = " + card_fiter_colors_row+" ("+ret+")");
            Log.d(TAG, "-- card_fiter_colors = "+ (base_height * card_fiter_colors_row));
            Log.d(TAG,">>>> all_write_height = "+ all_write_height);

        }else{
            int widthMeasureSpec2 =
                    View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec2 =
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            chipLayoutContents.measure(widthMeasureSpec2, heightMeasureSpec2);

            int measure_height3 = chipLayoutColor.getMeasuredHeight();
            all_write_height += (is_write_history(pager_position)? 0: 0);
            Log.d(TAG,"-- height34  = "+ measure_height3);
            Log.d(TAG,">>>> all_write_height = "+ all_write_height);

        }

        all_read_height = 0;

        // Read tab: history thumbnail rows, or one 40dp row when there are none.
        if(contents_array_history.size() > 3 && card_fiter_contents_thumbs_history.getLayoutManager() != null){


            double span_count = ((AutoColumnGridLayoutManager)card_fiter_contents_thumbs_history.getLayoutManager()).getSpanCount();
            double item_count = card_fiter_contents_thumbs_history.getLayoutManager().getItemCount();

            if(span_count < 3){
                span_count = filter_button.getWidth() / CLOWN_WIDTH;
                Log.d(TAG,"-- emulate = "+ span_count);
            }

            double ret = (item_count / span_count);
            int card_fiter_contents_thumbs_history_row = (int) Math.ceil(ret);

            all_read_height += (int) ViewUtil.convertDpToPixel(40,getContext()) * card_fiter_contents_thumbs_history_row;

            Log.d(TAG,"-- card_fiter_contents_thumbs_history.get item count = "+ item_count);
            Log.d(TAG,"-- card_fiter_contents_thumbs_history.get span count = "+ span_count);
            Log.d(TAG, "-- card_fiter_contents_thumbs_history  row  = " + card_fiter_contents_thumbs_history_row+" ("+ret+")");
            Log.d(TAG, "-- card_fiter_contents_thumbs_history = "+ (base_height * card_fiter_contents_thumbs_history_row));
            Log.d(TAG,">>>>   all_read_height  = "+ all_read_height);


        }else{
            int widthMeasureSpec2 =
                    View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec2 =
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            chipLayoutContents.measure(widthMeasureSpec2, heightMeasureSpec2);

            int measure_height2 = chipLayoutContents.getMeasuredHeight();
            all_read_height += (int) ViewUtil.convertDpToPixel(40,getContext());

            Log.d(TAG,"-- height  = "+ chipLayoutContents.getHeight());
            Log.d(TAG,"-- measure_height  = "+ measure_height2);

        }

            // Both heights end with 8dp of spacing.
            all_write_height += (int) ViewUtil.convertDpToPixel(8,getContext());
        all_read_height += (int) ViewUtil.convertDpToPixel(8,getContext());

        Log.d(TAG,"- all_read_height   = "+ all_read_height);

        Log.d(TAG,"- all_write_height   = "+ all_write_height);

    }

    /**
     * Builds one filter chip styled as on or off and wires it by kind: 0 opens the contents
     * dialog, 1 the color dialog, 2 and 3 toggle bookmark and memo, and 4 and 5 open the start and
     * end date pickers. Only on date chips get a close icon, which clears their bound.
     */
    private GlideChip makeChip(boolean is_on, String label, String thumb, int kind){

        GlideChip chip = new GlideChip(getContext());

        if(is_on){
            chip.setTextAppearanceResource(R.style.chipTextAppearance);
            chip.setText(label);
            chip.setChipStrokeWidth(6f);
            chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
            chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
            chip.setCloseIconTint(getResources().getColorStateList(R.color.chips_color_viewer));
            chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.normal_mode_ui_color)));
        }else{
            chip.setTextAppearanceResource(R.style.chipTextAppearance);
            chip.setText(label);
            chip.setChipStrokeWidth(6f);
            chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off2)));
            chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off2)));
            chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_card_off)));
            chip.setCloseIconTint(getResources().getColorStateList(R.color.background_chipI_off2));


        }
        // A thumbnail is set only for a non-empty URL, with a placeholder drawable.
        if(thumb != null && !thumb.equals("") ){
            chip.setIconUrl(thumb,getResources().getDrawable(R.drawable.notification_background));
        }

        switch (kind){
            case 5:
                // Tapping the end chip opens the date picker in end mode; the close icon resets
                // the end bound instead.
                chip.setOnClickListener(v -> showFilterDialog(4));
                if(is_on) {
                    chip.setCloseIconVisible(true);
                    chip.setOnCloseIconClickListener(view -> {

                        //  Perform action on close icon click
                        change_write_calender_end = "9999/01/01 00:00:00";
                        // Rebuilds write_query from the reset bound when the current tab is the
                        // write tab and redraws the panel. It then hands the query to the write
                        // page (position 1) before rebuilding and reloading that page.
                        makeWriteContentsFilter(pager_position == 1);
                        setFilterButton(pager_position);
                        _adapter.findFragmentByPosition(_viewPager,1).setQuery(write_query);
                        _adapter.findFragmentByPosition(_viewPager,1).initAdapter();
                        _adapter.findFragmentByPosition(_viewPager,1).loadData();
                        chip.setTextAppearanceResource(R.style.chipTextAppearance);
                        chip.setText("終了:全ての期間");
                        chip.setChipStrokeWidth(0f);
                        chip.setCloseIconVisible(false);
                        chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
                        chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
                        resizeAnimation(0);

                    });
                }else{
                    chip.setCloseIconVisible(false);
                }
                break;
            case 4:
                chip.setOnClickListener(v -> showFilterDialog(3));
                if(is_on) {
                    chip.setCloseIconVisible(true);
                    chip.setOnCloseIconClickListener(view -> {
                        //  Perform action on close icon click
                        change_write_calender_start = "1900/01/01 00:00:00";
                        // Same sequence as the end chip, applied to the start bound.
                        makeWriteContentsFilter(pager_position == 1);
                        setFilterButton(pager_position);
                        _adapter.findFragmentByPosition(_viewPager,1).setQuery(write_query);
                        _adapter.findFragmentByPosition(_viewPager,1).initAdapter();
                        _adapter.findFragmentByPosition(_viewPager,1).loadData();
                        chip.setTextAppearanceResource(R.style.chipTextAppearance);
                        chip.setText("開始:全ての期間");
                        chip.setChipStrokeWidth(0f);
                        chip.setCloseIconVisible(false);
                        chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_black)));
                        chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
                        resizeAnimation(0);

                    });
                }else{
                    chip.setCloseIconVisible(false);
                }
                break;
            case 3:
                chip.setOnClickListener(v -> {

                    // Flips the memo flag, rebuilds the query and reloads the write page before
                    // redrawing and resizing the panel; the bookmark chip below does the same with
                    // its own flag.
                    change_write_query_memo = !change_write_query_memo;
                    makeWriteContentsFilter(pager_position == 1);
                    _adapter.findFragmentByPosition(_viewPager,1).setQuery(write_query);
                    _adapter.findFragmentByPosition(_viewPager,1).initAdapter();
                    _adapter.findFragmentByPosition(_viewPager,1).loadData();

                    setFilterButton(pager_position);
                    resizeAnimation(0);

                });
                break;
            case 2:
                chip.setOnClickListener(v -> {

                    Log.d(TAG,"card_fiter_bookmark, Perform action on click");
                    change_write_query_bookmark = !change_write_query_bookmark;
                    makeWriteContentsFilter(pager_position == 1);
                    _adapter.findFragmentByPosition(_viewPager,1).setQuery(write_query);
                    _adapter.findFragmentByPosition(_viewPager,1).initAdapter();
                    _adapter.findFragmentByPosition(_viewPager,1).loadData();

                    setFilterButton(pager_position);
                    resizeAnimation(0);


                });
                break;
            case 1:
                // The color chip opens the marker dialog, which is always created for the write
                // history.
                chip.setOnClickListener(v -> showFilterDialog(2));
                break;
            case 0:
                chip.setOnClickListener(v -> showFilterDialog(1));
                break;

        }
        return chip;

    }

    /**
     * Returns owned items (possession 1) sorted by id ascending; on the write tab, items whose
     * tag_prefix is OL_ are left out.
     */
    private ArrayList<BookShelfItem> makeArrayData(String search_word){

        Boolean is_write = pager_position == 1;

        final Realm realm = Realm.getDefaultInstance();
        try {

            ArrayList<BookShelfItem> bbookShelfItems;
            if(is_write){

                bbookShelfItems = new ArrayList<>(realm.where(BookShelfItem.class).notEqualTo("tag_prefix","OL_").equalTo("possession",1).sort("id", Sort.ASCENDING).findAll());

            }else{

                bbookShelfItems = new ArrayList<>(realm.where(BookShelfItem.class).equalTo("possession",1).sort("id", Sort.ASCENDING).findAll());
            }

            // The results are copied into an ArrayList before the finally block closes the Realm
            // instance.
            return bbookShelfItems;

        } finally {
            realm.close();
        }
    }
    /**
     * Turns the options menu on when the fragment becomes visible; it is never turned off here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if(isVisibleToUser){
            setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the history toolbar menu and shows the host's tab layout inside a delayed
     * transition, so the change is animated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.toolbar_menu_history, menu);
        if (getActivity() instanceof MLMainActivity) {
            TransitionManager.beginDelayedTransition(MLMainActivity._tabLayout);
            MLMainActivity._tabLayout.setVisibility(View.VISIBLE);
        } else {
            TransitionManager.beginDelayedTransition(MLContentsFilterActivity._tabLayout);
            MLContentsFilterActivity._tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves both queries under the argument keys; on recreation, onCreateView gives them priority
     * over the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString(WRITE_QUERY, write_query);
        outState.putString(READ_QUERY, read_query);

        super.onSaveInstanceState(outState);
    }
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    /**
     * Keeps the session index, the panel and pager_position in step with the selected page.
     */
    private class SKMBookShelfPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(final int position) {

            MLSessionActivity.setHistoryTabIndex(position);
            // setFilterButton runs before pager_position is updated, so any code it reaches that
            // reads pager_position still sees the previous tab during this call.
            setFilterButton(position);
            pager_position = position;
            // An open panel is resized to the new tab's height after filter_animation_time; a
            // closed one stays closed.
            if(dataNoneLayout22.getHeight() > filter_default_height){
                resizeAnimation(filter_animation_time);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Maps a menu mode to the stored sort value. On the write tab 0 becomes 3, 1 becomes 2, 2
     * becomes 1, and 3 falls through to 0; on the read tab 0 becomes 1 and 1 becomes 0. Any
     * unlisted mode returns 0.
     */
    private int getSortMode(int pagePosition, int chekedId) {

        if (pagePosition == 1) {

            switch (chekedId) {

                case 0:
                    return 3;
                case 1:
                    return 2;
                case 2:
                    return 1;

            }
        } else {

            switch (chekedId) {

                case 0:
                    return 1;
                case 1:
                    return 0;

            }
        }
        return 0;

    }
    /**
     * Only position 1 is the write history; every other position is treated as read history.
     */
    private boolean is_write_history(int pager_position){
        boolean ret;
        switch (pager_position){
            case 1:
                //書き込み書籍履歴
                ret = true;
                break;
            default:
                //閲覧書籍履歴
                ret = false;
                break;
        }
        return ret;
    }
    /**
     * Builds the date picker for the start (mode 0) or end (mode 1) bound of the write filter. Its
     * onCreateDialog takes an extra mode and is called directly, so this DialogFragment is never
     * added to a fragment manager.
     */
    @SuppressLint("ValidFragment")
    class DatePickerDialogFragment extends DialogFragment {
        /*
          start 0;end 1
         */
        int mode = 0;
        boolean is_edit = false;

        DatePickerDialog onCreateDialog(Bundle savedInstanceState,int mode) {
            this.mode = mode;
            is_edit = false;
            DatePickerDialog.OnDateSetListener listener = (view, year, month, dayOfMonth) -> {

                // Logs the picked date with the path separator between its parts; month is
                // zero-based, as DatePickerDialog reports it.
                Log.d(TAG, year + File.separator + month + File.separator + dayOfMonth);
                // A start bound is set to 00:00 of the chosen day and an end bound to 23:59, so
                // the range covers both whole days. Seconds are set to 0 for a start bound and
                // 59 for an end bound.
                final int hour = (this.mode == 0)? 0:23;
                final int minute = (this.mode == 0)? 0:59;

                final Calendar display = Calendar.getInstance();
                display.set(Calendar.YEAR, year);
                display.set(Calendar.MONTH, month);
                display.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                display.set(Calendar.HOUR_OF_DAY, hour);
                display.set(Calendar.MINUTE, minute);
                display.set(Calendar.SECOND, (this.mode == 0)? 0:59);
                // is_edit tells the dismiss listener that a date was set, so a cancel leaves the
                // filter and pages as they were.
                is_edit = true;
                if (mode == 0) {
                    // The bound is written in local_sdf format, so the milliseconds left over from
                    // Calendar.getInstance are dropped.
                    change_write_calender_start = local_sdf.format(display.getTime());
                    makeWriteContentsFilter(true);

                } else {
                    change_write_calender_end = local_sdf.format(display.getTime());
                    makeWriteContentsFilter(true);

                }
            };
            // The picker opens on today unless the bound being edited is set, in which case it
            // opens on that bound's date; a parse failure is printed and today is kept.
            final Calendar calendar = Calendar.getInstance();

            switch (this.mode){
                case 0:
                    try {
                        String start = MLHistoryfromcontentsFragment.this.change_write_calender_start;
                        if (!start.equals("1900/01/01 00:00:00")) {
                            Date date = MLHistoryfromcontentsFragment.this.local_sdf.parse(start);
                            calendar.setTime(Objects.requireNonNull(date));
                        }
                    }catch (ParseException e){
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        String end = MLHistoryfromcontentsFragment.this.change_write_calender_end;
                        if (!end.equals("9999/01/01 00:00:00")) {
                            Date date = MLHistoryfromcontentsFragment.this.local_sdf.parse(end);
                            calendar.setTime(Objects.requireNonNull(date));

                        }
                    }catch (ParseException e){
                        e.printStackTrace();
                    }
                    break;
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(MLHistoryfromcontentsFragment.this.mActivity,
                    listener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // After a date is set, the write page gets the new query and is rebuilt and reloaded,
            // then the panel is redrawn for pager_position and resized.
            datePickerDialog.setOnDismissListener(dialogInterface -> {

                if (is_edit) {

                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(
                            MLHistoryfromcontentsFragment._viewPager,1).setQuery(
                            MLHistoryfromcontentsFragment.this.write_query);
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(
                            MLHistoryfromcontentsFragment._viewPager,1).initAdapter();
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(
                            MLHistoryfromcontentsFragment._viewPager,1).loadData();
                    MLHistoryfromcontentsFragment.this.setFilterButton(MLHistoryfromcontentsFragment.pager_position);
                    MLHistoryfromcontentsFragment.this.resizeAnimation(0);
                }

            });

            // 2番目のタッチ可能なビューをクリックする
            if (Build.VERSION.SDK_INT >= 21) {
                // This runs only on API 21 and later; fewer than two touchable views would make
                // get(1) throw.
                View yearSpinner = datePickerDialog.getDatePicker().getTouchables().get(1);
                yearSpinner.performClick();
            }

            return datePickerDialog;
        }
    }

}
