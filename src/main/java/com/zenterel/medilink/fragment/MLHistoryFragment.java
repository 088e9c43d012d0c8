/*
 * Drives a history screen with two pager tabs, where index 1 is treated as write history and every
 * other index as read history, plus a sort popup and a collapsible filter panel. Filter state
 * lives in MLSessionActivity, and setFilterButton turns it into chips, thumbnail and colour grids
 * and a summary label. getFilterHeight measures that panel content, and resizeAnimation or
 * setAnimation animate the height of dataNoneLayout22 between a 48dp collapsed size and the
 * measured size. Static _viewPager, _adapter and pager_position are shared with the static
 * disprefresh methods. Most chip and dialog actions end by giving page 1 write_query, calling
 * initAdapter and then loadData, and re-running the height animation.
 */
package com.zenterel.medilink.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * Fragment hosting the history tabs; it registers itself in MLMainActivity.mMLHistoryFragment on
 * every onCreateView and onResume so the activity can reach the live instance.
 */
public class MLHistoryFragment extends Fragment {
	
	private static final String TAG = MLHistoryFragment.class.getSimpleName();
	
	/**
	 * Static so the static disprefresh and disprefreshInit can reach the pager and its page
	 * fragments; both are reassigned whenever a view is created, so they follow the newest
	 * instance.
	 */
	public static ViewPager _viewPager = null;
	public static HistoryViewAdapter _adapter = null;
	private static final String CONTENTS_ID = "contents_id";
	private String contents_id = null;
	private static final String CONTENTS = "contents";
	/**
	 * read_query is a JSON string of the form {"contents":[...]}, while write_query holds six
	 * fields joined by "__": contents JSON, colours JSON, bookmark flag, memo flag, start date and
	 * end date.
	 */
	public String read_query = null;
	public String write_query = null;
	/**
	 * display_sdf formats dates for chips and the label; local_sdf is the stored filter format,
	 * and it matches the sentinel strings "1900/01/01 00:00:00" and "9999/01/01 00:00:00" that
	 * mean no start bound and no end bound.
	 */
	private SimpleDateFormat display_sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
	private SimpleDateFormat local_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
	
	private FrameLayout _card_view_sort = null;
	private FrameLayout framelayout_filter = null;
	private boolean is_asc = false;
	/**
	 * Set to true just before the contents or marker dialog is shown; the next setFilterButton
	 * call clears it and re-runs resizeAnimation once.
	 */
	private boolean is_animation = false;
	
	/**
	 * Static, so it keeps the last selected page across fragment instances; the sort menu,
	 * makeArrayData and the height target all read it to choose the write or read behaviour.
	 */
	private static int pager_position = 0;
	
	private ChipGroup chipLayout = null;
	private ChipGroup chipLayoutContents = null;
	private ChipGroup chipLayoutColor = null;
	
	private RecyclerView card_fiter_contents_thumbs = null;
	private RecyclerView card_fiter_contents_thumbs_history = null;
	private RecyclerView card_fiter_colors = null;
	
	private TextView sort_label = null;
	private ImageView sortImage = null;
	private ScrollView mScrollView = null;
	private FlexboxLayout mFlexboxLayout = null;
	private CardView filter_button = null;
	private LinearLayout card_view_button_layout = null;
	private LinearLayout dataNoneLayout22 = null;
	private TextView card_view_label = null;
	private ImageView mImageView = null;
	
	private View sub = null;
	private View view = null;
	
	/**
	 * Pixel heights of the expanded panel content above the collapsed height, recomputed by
	 * getFilterHeight before every open or resize; the write value is used on page 1 and the read
	 * value elsewhere.
	 */
	private int all_write_height = 0;
	private int all_read_height = 0;
	
	private Activity mActivity = null;
	/**
	 * Grid cell width in dp, converted by ViewUtil.autoDpiDP; it sets the grid column width and is
	 * also the divisor when getFilterHeight estimates a column count.
	 */
	private final static int CLOWN_WIDTH = 34;
	
	/**
	 * Backing lists shared with the FilterContentsViewAdapter instances created in onCreateView,
	 * so they are only cleared and refilled in place, never reassigned; when a filter is active
	 * they start with three empty entries, and a size above 3 means at least one real colour or
	 * thumbnail.
	 */
	private ArrayList<String> colors_array = new ArrayList<>();
	private ArrayList<String> contents_array = new ArrayList<>();
	private ArrayList<String> contents_array_history = new ArrayList<>();
	
	/**
	 * Collapsed panel height in pixels (48dp), set in onCreateView and used as the threshold that
	 * decides whether the panel is open.
	 */
	private static int filter_default_height;
	
	/**
	 * Inputs for makeWriteContentsFilter; the bookmark and memo flags are seeded from the session
	 * in onCreateView and flipped by the bookmark and memo chips.
	 */
	public String change_read_query_contents;
	public boolean change_write_query_memo;
	public boolean change_write_query_bookmark;
	public String change_write_query_contents;
	public String change_write_query_color;
	public String change_write_calender_end;
	public String change_write_calender_start;
	private PopupMenu popupMenu;
	private final SKMBookShelfPageChangeListener pageChangeListener = new SKMBookShelfPageChangeListener();
	
	/**
	 * Stores the content id in the arguments so it survives recreation; the mActivity set here is
	 * replaced by getActivity() as soon as onCreateView runs.
	 */
	public static MLHistoryFragment newInstance(String content_id, Activity activity) {
		MLHistoryFragment fragment = new MLHistoryFragment();
		Bundle args = new Bundle();
		args.putString(CONTENTS_ID, content_id);
		fragment.setArguments(args);
		fragment.mActivity = activity;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The retained instance survives configuration changes, which keeps fields such as
		// mActivity alive across them.
		setRetainInstance(true);
	}
	
	private static final String CHILD_FRAGMENT_TAG = "modal";
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		MLMainActivity.mMLHistoryFragment = this;
		mActivity = getActivity();
		
		Log.d(TAG, "onCreateView");
		
		// If arguments exist, a missing or null id makes requireNonNull throw; otherwise both
		// queries are prebuilt from the id.
		if (getArguments() != null) {
			contents_id = getArguments().getString(CONTENTS_ID);
			
			Objects.requireNonNull(contents_id);
			read_query = setReadContentsFilter(contents_id);
			write_query = setWriteContentsFilter(contents_id);
		}
		
		// An empty id is normalised to null and both queries are dropped, so the "all" strings
		// that the builders return for an empty id are never kept here.
		if (contents_id == null || contents_id.equals("")) {
			contents_id = null;
			read_query = null;
			write_query = null;
		}
		
		Log.d(TAG, "read_query = " + read_query);
		Log.d(TAG, "write_query = " + write_query);
		
		view = inflater.inflate(R.layout.fragment_note_view, container, false);
		view.setFocusableInTouchMode(true);
		
		// Page fragments are created through the child fragment manager, which makes them children
		// of this fragment.
		final FragmentManager fm = getChildFragmentManager();
		
		dataNoneLayout22 = view.findViewById(R.id.dataNoneLayout22);
		
		chipLayoutContents = view.findViewById(R.id.chipLayoutContents);
		chipLayout = view.findViewById(R.id.chipLayout);
		chipLayoutColor = view.findViewById(R.id.chipLayoutColor);
		sub = view.findViewById(R.id.view_sub);
		
		card_fiter_contents_thumbs = view.findViewById(R.id.card_fiter_contents_thumbs);
		card_fiter_contents_thumbs_history = view.findViewById(R.id.card_fiter_contents_thumbs_history);
		card_fiter_colors = view.findViewById(R.id.card_fiter_contents_color);
		
		String[] toolbar = Objects.requireNonNull(getContext()).getResources().getStringArray(R.array.history_inner_menu);
		
		_viewPager = view.findViewById(R.id.view_pager);
		_card_view_sort = view.findViewById(R.id.card_view_sort);
		
		mScrollView = view.findViewById(R.id.scrollview_filter);
		mImageView = view.findViewById(R.id.card_view_filter);
		sort_label = view.findViewById(R.id.textView7);
		sortImage = view.findViewById(R.id.sort_image);
		mFlexboxLayout = view.findViewById(R.id.scrollview_flexbox);
		filter_button = view.findViewById(R.id.card_view_button);
		card_view_button_layout = view.findViewById(R.id.card_view_button_layout);
		card_view_label = view.findViewById(R.id.card_view_label);
		framelayout_filter = view.findViewById(R.id.framelayout_filter);
		
		// The listener is added before the adapter and current item are set; onResume removes it
		// before adding it again, so only one registration stays active.
		_viewPager.addOnPageChangeListener(pageChangeListener);
		
		_adapter = new HistoryViewAdapter(fm, toolbar, contents_id, this);
		
		_viewPager.setAdapter(_adapter);
		// Restores the tab last stored in the session through setHistoryTabIndex.
		_viewPager.setCurrentItem(MLSessionActivity.getHistoryTabIndex());
		
		popupMenu = new PopupMenu(getContext(), sub);
		// Sort choice handler: it maps the item title to a sort_mode and to is_asc, stores
		// getSortMode(pager_position, sort_mode) under a tab-specific preference key, and then
		// rebuilds and reloads the current page. For example, on the write tab a title mapped to
		// sort_mode 1 stores getSortMode(1, 1) = 2.
		popupMenu.setOnMenuItemClickListener(item -> {
			
			String title = item.getTitle().toString();
			MLHistoryInnerFragment fragment = _adapter.getCurrentFragment();
			// Page 1 is the write history and uses the six-way title switch; any other page uses
			// the two-way read switch.
			if (pager_position == 1) {// write
				int sort_mode = 0;
				switch (title) {
					case "登録順｜古い":
						is_asc = true;
						sort_mode = 1;
						break;
					case "登録順｜新しい":
						is_asc = false;
						sort_mode = 0;
						break;
					case "閲覧順｜新しい":
						is_asc = false;
						sort_mode = 2;
						break;
					case "閲覧順｜古い":
						is_asc = true;
						sort_mode = 3;
						break;
					case "コンテンツ名｜新しい":
						is_asc = false;
						sort_mode = 4;
						break;
					case "コンテンツ名｜古い":
						is_asc = true;
						sort_mode = 5;
						break;
				}
				// The stored value is the remapped code from getSortMode, not sort_mode itself,
				// and setFilterButton later reads this same remapped code when it picks the label
				// and icon.
				MLSessionActivity.pref_login.edit().putInt("write_history_sort_mode", getSortMode((int) pager_position, sort_mode)).apply();
				// Shows only the part of the title before the full-width bar "｜"; a title without
				// the bar is shown whole.
				sort_label.setText(title.split("｜")[0]);
				// initAdapter runs before loadData so the page reloads into a fresh adapter that
				// uses the newly stored sort mode.
				fragment.initAdapter();
				fragment.loadData();
			} else {// read
				int sort_mode = 0;
				switch (title) {
					case "新しい順":
						is_asc = false;
						sort_mode = 0;
						break;
					case "古い順":
						is_asc = true;
						sort_mode = 1;
						break;
				}
				MLSessionActivity.pref_login.edit().putInt("read_history_sort_mode", getSortMode((int) pager_position, sort_mode)).apply();
				sort_label.setText(getString(R.string.sort_view));
				fragment.initAdapter();
				fragment.loadData();
			}
			
			// The icon follows is_asc as set by the matched title; a title that matches no case
			// leaves is_asc at its previous value.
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
			
			// Returning false reports the item click as not consumed by this listener.
			return false;
		});
		
		// The menu is rebuilt on every open from string resources: the write tab gets four items
		// with ids 1 to 4, and the read tab gets two items with ids 1 and 4.
		_card_view_sort.setOnClickListener(view -> {
			popupMenu.getMenu().clear();
			if (pager_position == 1) {// write
				popupMenu.getMenu().add(1, 1, 1, Objects.requireNonNull(getContext()).getString(R.string.pop_up_menu_1));
				popupMenu.getMenu().add(1, 2, 2, Objects.requireNonNull(getContext()).getString(R.string.pop_up_menu_2));
				popupMenu.getMenu().add(1, 3, 3, Objects.requireNonNull(getContext()).getString(R.string.pop_up_menu_3));
				popupMenu.getMenu().add(1, 4, 4, Objects.requireNonNull(getContext()).getString(R.string.pop_up_menu_4));
			} else {
				popupMenu.getMenu().add(1, 1, 1, Objects.requireNonNull(getContext()).getString(R.string.pop_up_menu_read_1));
				popupMenu.getMenu().add(1, 4, 4, Objects.requireNonNull(getContext()).getString(R.string.pop_up_menu_read_2));
			}
			popupMenu.show();
		});
		
		// Cell width in pixels, shared by all three grids so that their column counts match.
		int grid_clown_width = (int) ViewUtil.autoDpiDP(CLOWN_WIDTH, getResources().getDisplayMetrics());
		
		card_fiter_contents_thumbs.setLayoutManager(new AutoColumnGridLayoutManager(Objects.requireNonNull(getContext()), grid_clown_width));
		card_fiter_contents_thumbs.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		card_fiter_contents_thumbs_history.setLayoutManager(new AutoColumnGridLayoutManager(Objects.requireNonNull(getContext()), grid_clown_width));
		card_fiter_contents_thumbs_history.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		card_fiter_colors.setLayoutManager(new AutoColumnGridLayoutManager(getContext(), grid_clown_width));
		card_fiter_colors.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		
		// Returning true from both the touch listener and the item interceptor consumes every
		// touch, so these grids only display items and neither scroll nor react to taps.
		card_fiter_contents_thumbs.setOnTouchListener((v, event) -> true);
		
		card_fiter_contents_thumbs.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(
					RecyclerView rv, MotionEvent e) {
				return true;
			}
		});
		
		// The adapter keeps a reference to contents_array, so in-place changes plus
		// notifyDataSetChanged in setFilterButton are enough to redraw it.
		card_fiter_contents_thumbs.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()), contents_array, true, true));
		
		card_fiter_contents_thumbs_history.setOnTouchListener((v, event) -> true);
		
		card_fiter_contents_thumbs_history.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				return true;
			}
		});
		
		card_fiter_contents_thumbs_history.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()), contents_array_history, true, true));
		
		card_fiter_colors.setOnTouchListener((v, event) -> true);
		
		card_fiter_colors.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				return true;
			}
		});
		
		// The colour grid adapter gets false as its first flag, while both thumbnail grids get
		// true.
		card_fiter_colors.setAdapter(new FilterContentsViewAdapter(Objects.requireNonNull(getActivity()), colors_array, false, true));
		
		((AppBarLayout) Objects.requireNonNull(getActivity()).findViewById(R.id.appbar)).setExpanded(true, true);
		
		// Chips are built for the restored tab before the tab layout is bound and before
		// filter_default_height is set below.
		setFilterButton(MLSessionActivity.getHistoryTabIndex());
		
		// The tab layout is a static field of whichever host activity is showing this fragment,
		// and it is bound to this pager.
		if (getActivity() instanceof MLMainActivity) {
			MLMainActivity._tabLayout.invalidate();
			MLMainActivity._tabLayout.setupWithViewPager(_viewPager);
		} else {
			MLContentsFilterActivity._tabLayout.invalidate();
			MLContentsFilterActivity._tabLayout.setupWithViewPager(_viewPager);
		}
		
		// 48dp is the collapsed panel height, which is just enough for the filter button row.
		filter_default_height = (int) ViewUtil.convertDp2Px(48f, getContext());
		
		// Seeds the toggle fields from the session so that the first chip tap inverts the stored
		// value.
		change_write_query_bookmark = MLSessionActivity.getBookMarkFilter();
		change_write_query_memo = MLSessionActivity.getMemoFilter();
		
		// Toggles the panel: after measuring, if it is taller than the collapsed height it shrinks
		// to that height; otherwise it grows to the collapsed height plus the measured content for
		// the current tab.
		filter_button.setOnClickListener(v -> {
			
			getFilterHeight();
			
			dataNoneLayout22.clearAnimation();
			
			if (dataNoneLayout22.getHeight() > filter_default_height) {
				setAnimation(0, dataNoneLayout22, dataNoneLayout22.getHeight(), filter_default_height);
			} else {
				setAnimation(0,
						dataNoneLayout22,
						dataNoneLayout22.getHeight(),
						filter_default_height + (is_write_history(pager_position) ? all_write_height : all_read_height));
			}
		});
		
		return view;
	}
	
	/**
	 * isMine true rebuilds write_query from the six change_ fields in the same "__" layout that
	 * setWriteContentsFilter produces; booleans become "true" or "false" and null strings become
	 * "null". isMine false only copies the read contents JSON into read_query.
	 */
	public void makeWriteContentsFilter(boolean isMine) {

		if (isMine) {
			write_query = change_write_query_contents + "__" + change_write_query_color + "__" + change_write_query_bookmark + "__" + change_write_query_memo + "__" + change_write_calender_start + "__" + change_write_calender_end;
		} else {
			read_query = change_read_query_contents;
		}
	}
	
	/**
	 * Animates a layout height from from to to over 500 ms with an accelerate-decelerate curve
	 * after startDelay ms; when it ends it resets the height of the fragment's root view to
	 * WRAP_CONTENT, turns the arrow, and on page 1 reveals the main activity's action button.
	 */
	public void setAnimation(int startDelay, final View v, int from, int to) {
		
		final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to).setDuration(500);
		
		valueAnimator.addUpdateListener(valueAnimator1 -> {
			// Each frame writes the animated height into the layout params and requests a new
			// layout; without requestLayout the new height would not be applied.
			int value = (Integer) valueAnimator1.getAnimatedValue();
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			layoutParams.height = value;
			v.requestLayout();
		});
		
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				
				// Ending above the collapsed height means the panel is open, so the arrow turns to
				// -180°; any other end turns it back to 0°.
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				// Ending above the collapsed height means the panel is open, so the arrow
				// turns to -180°. Any other end turns it back to 0°.
				if (to > filter_default_height) {
					mImageView.animate().rotation(-180f).start();
				} else {
					mImageView.animate().rotation(0f).start();
				}
				
				// The floating action button is shown again only when the write page (index 1) is
				// current.
				if (_viewPager.getCurrentItem() == 1) {
					TransitionManager.beginDelayedTransition(MLMainActivity._action_button);
					MLMainActivity._action_button.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The ValueAnimator is wrapped in an AnimatorSet, which supplies both the interpolator and
		// the start delay.
		AnimatorSet set = new AnimatorSet();
		set.play(valueAnimator);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setStartDelay(startDelay);
		set.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MLMainActivity.mMLHistoryFragment = this;
		
		// Finds the pager again in the retained root view and re-registers the single page
		// listener, then rebinds the host tab layout, because the host activity may have changed
		// while the instance was retained.
		_viewPager = view.findViewById(R.id.view_pager);
		_viewPager.removeOnPageChangeListener(pageChangeListener);
		_viewPager.addOnPageChangeListener(pageChangeListener);
		
		if (getActivity() instanceof MLMainActivity) {
			MLMainActivity._tabLayout.invalidate();
			MLMainActivity._tabLayout.setupWithViewPager(_viewPager);
		} else {
			MLContentsFilterActivity._tabLayout.invalidate();
			MLContentsFilterActivity._tabLayout.setupWithViewPager(_viewPager);
		}
		
		// Saves the current tab so the next onCreateView restores it.
		MLSessionActivity.setHistoryTabIndex(_viewPager.getCurrentItem());
	}
	
	/**
	 * Builds the read filter JSON, for example id "A1" gives {"contents":["A1"]}; an empty id
	 * gives {"contents":["all"]}. The id is inserted without JSON escaping.
	 */
	private String setReadContentsFilter(String id) {
		
		if (!id.equals("")) {
			return "{\"contents\":[\"" + id + "\"]}";
		} else {
			return "{\"contents\":[\"all\"]}";
		}
	}
	
	/**
	 * Looks up the BookShelfItem with the given id and uses its tag_prefix as the contents filter,
	 * with the default colours, flags and sentinel dates. For example, with tag_prefix "X_" the
	 * result is {"contents":["X_"]}__{"colors":["all"]}__true__true__1900/01/01
	 * 00:00:00__9999/01/01 00:00:00. If no item matches, the contents field stays empty and the
	 * result starts with "__".
	 */
	private String setWriteContentsFilter(String id) {
		
		String contents = "";
		String color = "";
		String bookmark = "";
		String memo = "";
		String start_date = "";
		String end_date = "";
		
		if (!id.equals("")) {
			
			// The default Realm is closed in finally; only a String is read from the managed
			// object before closing.
			Realm realm = Realm.getDefaultInstance();
			try {
				BookShelfItem realm_item = realm.where(BookShelfItem.class).equalTo("id", id).findFirst();
				
				if (realm_item != null) {
					contents = "{\"contents\":[\"" + realm_item.getTag_prefix() + "\"]}";
				}
			} finally {
				realm.close();
			}
			
			color = "{\"colors\":[\"all\"]}";
			bookmark = "true";
			memo = "true";
			start_date = "1900/01/01 00:00:00";
			end_date = "9999/01/01 00:00:00";
			
			return contents + "__" + color + "__" + bookmark + "__" + memo + "__" + start_date + "__" + end_date;
		} else {
			
			contents = "{\"contents\":[\"all\"]}";
			color = "{\"colors\":[\"all\"]}";
			bookmark = "true";
			memo = "true";
			start_date = "1900/01/01 00:00:00";
			end_date = "9999/01/01 00:00:00";
			
			return contents + "__" + color + "__" + bookmark + "__" + memo + "__" + start_date + "__" + end_date;
		}
	}
	
	/**
	 * 閲覧更新
	 */
	public static void disprefresh() {
		
		// Static refresh: it notifies each page's merge adapter to redraw. Any exception,
		// including a null page fragment from findFragmentByPosition, falls through to
		// disprefreshInit, which rebuilds and reloads every page. Nothing happens before an
		// adapter exists.
		try {
			
			if (_adapter == null) {
				
				return;
				
			}
			
			for (int i = 0; i < _adapter.getCount(); i++) {
				
				MergeRecyclerAdapter<RecyclerView.Adapter> adapter = _adapter.findFragmentByPosition(_viewPager, i).mMergeRecyclerAdapter;
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			disprefreshInit();
			
		}
		
	}
	
	/**
	 * 閲覧更新初期化
	 */
	private static void disprefreshInit() {
		
		// Heavier fallback: for each page it calls initAdapter, then notifies the merge adapter,
		// then calls loadData, in that order.
		if (_adapter == null) {
			
			return;
			
		}
		
		for (int i = 0; i < _adapter.getCount(); i++) {
			
			_adapter.findFragmentByPosition(_viewPager, i).initAdapter();
			
			MergeRecyclerAdapter<RecyclerView.Adapter> adapter = _adapter.findFragmentByPosition(_viewPager, i).mMergeRecyclerAdapter;
			
			if (adapter != null)
				
				adapter.notifyDataSetChanged();
			
			_adapter.findFragmentByPosition(_viewPager, i).loadData();
			
		}
		
	}
	
	/**
	 * フィルター dialog
	 *
	 * @param position
	 */
	private void showFilterDialog(int position) {
		// Clears any back stack entry named CHILD_FRAGMENT_TAG before showing a new child dialog
		// under that tag. Position 1 opens the contents dialog for the current tab, 2 opens the
		// marker dialog, and 3 and 4 open the start and end date pickers; any other value does
		// nothing.
		getChildFragmentManager().popBackStack(CHILD_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		switch (position) {
			case 1:
				HistoryContentsFilterDialog contentsFilterDialog = HistoryContentsFilterDialog.newInstance(is_write_history(_viewPager.getCurrentItem()), contents_id, this);
				// Marks that the next setFilterButton call, after the dialog changes the filter,
				// should also animate the panel to its new height.
				is_animation = true;
				contentsFilterDialog.show(getChildFragmentManager(), CHILD_FRAGMENT_TAG);
				
				break;
			case 2:
				HistoryMarkerFilterDialog markerFilterDialog = HistoryMarkerFilterDialog.newInstance(true, contents_id, this);
				is_animation = true;
				markerFilterDialog.show(getChildFragmentManager(), CHILD_FRAGMENT_TAG);
				break;
			case 3:
				// The DatePickerDialogFragment is never added to a fragment manager; its
				// two-argument onCreateDialog is called directly only to build a plain
				// DatePickerDialog, which is then shown.
				new DatePickerDialogFragment().onCreateDialog(getArguments(), 0).show();
				break;
			case 4:
				new DatePickerDialogFragment().onCreateDialog(getArguments(), 1).show();
				break;
			default:
				break;
		}
	}
	
	/**
	 * DatePickerDialog
	 */
	
	class DatePickerDialogFragment extends DialogFragment {
		
		/**
		 * mode 0 edits the start bound and any other value edits the end bound; is_edit records
		 * whether a date was actually picked during this dialog.
		 */
		int mode = 0;
		boolean is_edit = false;
		
		DatePickerDialog onCreateDialog(Bundle bundle, int mode) {
			
			this.mode = mode;
			// Reset on each build so that dismissing the picker without choosing a date does not
			// trigger a reload.
			is_edit = false;
			
			// Turns the picked day into a bounded time: a start becomes that day at 00:00:00 and
			// an end becomes 23:59:59, so a range includes both whole days. The month comes
			// zero-based from the picker and goes straight into Calendar.MONTH, which is also
			// zero-based.
			DatePickerDialog.OnDateSetListener mDatePicker = (dp, year, month, day) -> {
				
				Log.d(TAG, year + File.separator + month + File.separator + day);
				
				int hour = mode == 0 ? 0 : 23;
				int minute = mode == 0 ? 0 : 59;
				int second = mode == 0 ? 0 : 59;
				
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DATE, day);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, second);
				
				is_edit = true;
				
				// Mode 0 stores the start bound; every other mode stores the end bound.
				switch (mode) {
					
					case 0:
						MLSessionActivity.setCalendarStartFilter(local_sdf.format(calendar.getTime()));
						break;
					
					default:
						MLSessionActivity.setCalendarEndFilter(local_sdf.format(calendar.getTime()));
				}
			};
			
			DatePickerDialog dialog;
			// 日付セットする
			Calendar calendar = Calendar.getInstance();
			
			try {
				
				switch (mode) {
					case 0:
						String start_date_time = MLSessionActivity.getCalendarStartFilter();
						
						if (!start_date_time.equals("1900/01/01 00:00:00")) {
							
							Date date = local_sdf.parse(start_date_time);
							Objects.requireNonNull(date);
							calendar.setTime(date);
						}
						break;
					
					case 1:
						String end_date_time = MLSessionActivity.getCalendarEndFilter();
						
						if (!end_date_time.equals("9999/01/01 00:00:00")) {
							
							Date date = local_sdf.parse(end_date_time);
							Objects.requireNonNull(date);
							calendar.setTime(date);
						}
						break;
					
					default:
						break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			dialog = new DatePickerDialog(mActivity,
					mDatePicker,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
			
			// Runs only if a date was chosen: page 1 gets the current write_query, is rebuilt and
			// reloaded, the chips are rebuilt, and the panel is resized.
			dialog.setOnDismissListener(dialog1 -> {
				if (is_edit) {
					_adapter.findFragmentByPosition(_viewPager, 1).setQuery(write_query);
					_adapter.findFragmentByPosition(_viewPager, 1).initAdapter();
					_adapter.findFragmentByPosition(_viewPager, 1).loadData();
					setFilterButton(MLHistoryFragment.pager_position);
					resizeAnimation(0);
				}
			});
			
			// On Lollipop and later it clicks the picker's touchable at index 1 before returning
			// the dialog; get(1) requires at least two touchables.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((View) dialog.getDatePicker().getTouchables().get(1)).performClick();
			}
			
			return dialog;
			
		}
	}
	
	/**
	 * フィルター　ボタン初期化
	 *
	 * @param position
	 */
	
	public void setFilterButton(int position) {
		
		// Rebuilds the filter panel for a tab (1 = write): it sets the sort icon and label from
		// preferences, clears the three chip groups, refills the thumbnail and colour lists from
		// the session filters, builds the summary label, and may trigger resizeAnimation. Position
		// 1 is write and every other position is read.
		boolean pos;
		pos = position == 1;
		
		int base_height = dataNoneLayout22.getHeight();
		base_height = filter_default_height;
		
		if (pos) {// write
			// Reads the remapped sort code, which defaults to 1; on the write tab, codes 4 and 5
			// match no case and leave the previous label and icon in place.
			switch (MLSessionActivity.pref_login.getInt("write_history_sort_mode", 1)) {// initial sort = 1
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
		} else {// read
			// For the read tab, code 0 shows the ascending icon and code 1 the descending one,
			// which matches getSortMode mapping the read sort_mode 0 to code 1.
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
		
		// Chips are rebuilt from scratch on every call, so chip listeners always reflect the
		// current session state.
		chipLayoutContents.removeAllViews();
		chipLayout.removeAllViews();
		chipLayoutColor.removeAllViews();
		
		// Starts from the header text, and each active filter appends its label; the last step
		// either appends the "all" label or drops the final character.
		String result_title = getResources().getString(R.string.filter_label_header);
		
		try {
			
			if (pos) {// write
				
				card_fiter_colors.setVisibility(View.VISIBLE);
				
				colors_array.clear();
				String color_query = MLSessionActivity.getColorFilter(pos);
				
				// The literal "all" JSON means no colour filter, which gives an off chip and no
				// colour grid.
				if (!color_query.equals("{\"colors\":[\"all\"]}")) {
					
					JSONObject obj = new JSONObject(color_query);
					JSONArray array_color_array = obj.getJSONArray("colors");
					
					// Three empty placeholders come first, so the list size exceeds 3 only if the
					// stored array has at least one colour; for example, one colour gives size 4
					// and the "on" chip, and an empty array gives size 3 and the "nothing" chip.
					colors_array.add("");
					colors_array.add("");
					colors_array.add("");
					
					for (int i = 0; i < array_color_array.length(); i++) {
						colors_array.add(array_color_array.get(i).toString());
					}
					
					if (colors_array.size() > 3) {
						chipLayoutColor.addView(makeChip(true, getString(R.string.filter_color_on), null, 1));
						result_title += getResources().getString(R.string.filter_label_color);
					} else {
						chipLayout.addView(makeChip(false, getString(R.string.filter_color_nothing), null, 1));
					}
					
				} else {
					chipLayout.addView(makeChip(false, getString(R.string.filter_color), null, 1));
				}
				
				if (card_fiter_colors.getAdapter() != null)
					card_fiter_colors.getAdapter().notifyDataSetChanged();
				
				// With no real colour entries the grid is hidden, while its placeholders stay in
				// the list.
				if (colors_array.size() <= 3) card_fiter_colors.setVisibility(View.GONE);
				
				if (MLSessionActivity.getBookMarkFilter()) {
					chipLayout.addView(makeChip(true, getString(R.string.filter_bookmark_on), null, 2));
					result_title += getResources().getString(R.string.filter_label_bookmark);
				} else {
					chipLayout.addView(makeChip(false, getString(R.string.filter_bookmark), null, 2));
				}
				
				if (MLSessionActivity.getMemoFilter()) {
					chipLayout.addView(makeChip(true, getString(R.string.filter_memo_on), null, 3));
					result_title += getResources().getString(R.string.filter_label_memo);
				} else {
					chipLayout.addView(makeChip(false, getString(R.string.filter_memo), null, 3));
				}
				
				Calendar calendar_start = Calendar.getInstance();
				Calendar calendar_end = Calendar.getInstance();
				
				// Both stored dates are parsed before the checks; a parse failure jumps to the
				// catch, which skips the remaining chips but still finishes the label.
				calendar_start.setTime(Objects.requireNonNull(local_sdf.parse(MLSessionActivity.getCalendarStartFilter())));
				calendar_end.setTime(Objects.requireNonNull(local_sdf.parse(MLSessionActivity.getCalendarEndFilter())));
				
				// Four cases based on the sentinels: both bounds set, start only, end only, or
				// neither. Chip types 4 and 5 are always added, and only the set bounds get the
				// "on" style and a close icon.
				if (!MLSessionActivity.getCalendarStartFilter().equals("1900/01/01 00:00:00") && !MLSessionActivity.getCalendarEndFilter().equals("9999/01/01 00:00:00")) {
					
					// 日付　: start form end date ....
					
					String start_date = display_sdf.format(calendar_start.getTime());
					String end_date = display_sdf.format(calendar_end.getTime());
					
					chipLayout.addView(makeChip(true, getString(R.string.filter_start_date_on) + start_date, null, 4));
					chipLayout.addView(makeChip(true, getString(R.string.filter_end_date_on) + end_date, null, 5));
					
					result_title += String.format(getResources().getString(R.string.filter_label_calender), start_date, end_date);
					
				} else if (!MLSessionActivity.getCalendarStartFilter().equals("1900/01/01 00:00:00")) {
					
					// 日付　; start form
					
					String start_date = display_sdf.format(calendar_start.getTime());
					
					chipLayout.addView(makeChip(true, getString(R.string.filter_start_date_on) + start_date, null, 4));
					chipLayout.addView(makeChip(false, getString(R.string.filter_end_date), null, 5));
					
					result_title += String.format(getResources().getString(R.string.filter_label_calender), start_date, "");
					
				} else if (!MLSessionActivity.getCalendarEndFilter().equals("9999/01/01 00:00:00")) {
					
					// 日付　: form end date ....
					
					String end_date = display_sdf.format(calendar_end.getTime());
					
					chipLayout.addView(makeChip(false, getString(R.string.filter_start_date), null, 4));
					chipLayout.addView(makeChip(true, getString(R.string.filter_end_date_on) + end_date, null, 5));
					
					result_title += String.format(getResources().getString(R.string.filter_label_calender), "", end_date);
					
				} else {// no use 日付
					
					chipLayout.addView(makeChip(false, getString(R.string.filter_start_date), null, 4));
					chipLayout.addView(makeChip(false, getString(R.string.filter_end_date), null, 5));
					
				}
				
			} else {
				card_fiter_colors.setVisibility(View.GONE);
			}
			
			// Contents section: the write tab fills contents_array for the thumbnail grid, and the
			// read tab fills contents_array_history for the history grid, hiding the other grid.
			if (pos) {// write
				
				card_fiter_contents_thumbs_history.setVisibility(View.GONE);
				card_fiter_contents_thumbs.setVisibility(View.VISIBLE);
				
				contents_array.clear();
				// Candidate items come from makeArrayData, whose write-or-read filter follows
				// pager_position rather than the position passed here.
				ArrayList<BookShelfItem> all_contents_array = makeArrayData("");
				
				String result = MLSessionActivity.getHistoryFilter(pos);
				if (!result.equals("{\"contents\":[\"all\"]}")) {
					
					JSONObject obj = new JSONObject(result);
					// This local array shadows the field; this.contents_array is the adapter's
					// list.
					JSONArray contents_array = obj.getJSONArray(CONTENTS);
					
					this.contents_array.add("");
					this.contents_array.add("");
					this.contents_array.add("");
					
					// For each selected key, the first item whose tag_prefix matches adds its
					// thumbnail URL; keys with no match add nothing, so the "on" chip can appear
					// while the grid holds only the placeholders.
					for (int i = 0; i < contents_array.length(); i++) {
						for (int j = 0; j < all_contents_array.size(); j++) {
							
							BookShelfItem realm_item = all_contents_array.get(j);
							
							// pos is always true inside the write branch, so matching here is by
							// tag_prefix.
							if (pos) {
								if (contents_array.get(i).toString().equals(realm_item.getTag_prefix())) {
									this.contents_array.add(realm_item.getThumbnail_url());
									break;
								}
							} else {
								
								if (contents_array.get(i).toString().equals(realm_item.getId())) {
									this.contents_array.add(realm_item.getThumbnail_url());
									break;
								}
							}
						}
					}
					chipLayoutContents.addView(makeChip(true, getString(R.string.filter_contents_on), null, 0));
					
					result_title += getResources().getString(R.string.filter_label_title);
					
				} else {
					// No contents filter: an off chip that opens the contents dialog is added to
					// the general chip row.
					chipLayout.addView(makeChip(false, getString(R.string.filter_contents), null, 0));
					chipLayout.setVisibility(View.VISIBLE);
				}
				
				if (card_fiter_contents_thumbs.getAdapter() != null)
					card_fiter_contents_thumbs.getAdapter().notifyDataSetChanged();
				
			} else {// read
				
				card_fiter_contents_thumbs_history.setVisibility(View.VISIBLE);
				card_fiter_contents_thumbs.setVisibility(View.GONE);
				
				contents_array_history.clear();
				ArrayList<BookShelfItem> all_contents_array = makeArrayData("");
				
				String result = MLSessionActivity.getHistoryFilter(pos);
				
				if (!result.equals("{\"contents\":[\"all\"]}")) {
					
					JSONObject obj = new JSONObject(result);
					// Shadows the field as well; the read tab matches stored keys against item
					// ids.
					JSONArray contents_array_history = obj.getJSONArray(CONTENTS);
					
					this.contents_array_history.add("");
					this.contents_array_history.add("");
					this.contents_array_history.add("");
					
					for (int i = 0; i < contents_array_history.length(); i++) {
						for (int j = 0; j < all_contents_array.size(); j++) {
							
							BookShelfItem realm_item = all_contents_array.get(j);
							
							// pos is false throughout the read branch, so the id comparison is the
							// one that runs.
							if (pos) {
								if (contents_array_history.get(i).toString().equals(realm_item.getTag_prefix())) {
									this.contents_array_history.add(realm_item.getThumbnail_url());
									break;
								}
								
							} else {
								
								if (contents_array_history.get(i).toString().equals(realm_item.getId())) {
									this.contents_array_history.add(realm_item.getThumbnail_url());
									break;
								}
							}
						}
					}
					
					chipLayoutContents.addView(makeChip(true, getString(R.string.filter_contents_on), null, 0));
					result_title += getResources().getString(R.string.filter_label_title);
					
				} else {
					chipLayout.addView(makeChip(false, getString(R.string.filter_contents), null, 0));
					chipLayout.setVisibility(View.VISIBLE);
				}
				
				// Throws inside the try if the history grid has no adapter, and the catch then
				// leaves the label building to the code after it.
				Objects.requireNonNull(card_fiter_contents_thumbs_history.getAdapter()).notifyDataSetChanged();
				
			}
		} catch (Exception e) {
			// JSON and date parse errors end chip building early, and the chips already added stay
			// in place.
			e.printStackTrace();
		}
		
		// Example: with only the bookmark filter on, the title is the header plus the bookmark
		// label minus its last character; with no filter on, it is the header plus the "all"
		// label.
		if (result_title.equals(getResources().getString(R.string.filter_label_header)))
			result_title += getResources().getString(R.string.filter_label_all);
		else
			result_title = result_title.substring(0, result_title.length() - 1);
		
		// Consumes the one-shot flag set by showFilterDialog so that only the first rebuild after
		// a dialog animates the panel.
		if (is_animation) {
			
			is_animation = false;
			resizeAnimation(0);
		}
		
		card_view_label.setText(result_title);
	}
	
	/**
	 * Computes both tab heights in pixels. Write: the measured chipLayout height + 14dp +
	 * thumbnail rows × 40dp (or one 40dp row, or 0 when the list is empty) + colour rows × 40dp
	 * (or 0) + 8dp. Read: history rows × 40dp, or one 40dp row, + 8dp.
	 */
	private void getFilterHeight() {
		
		// chip_height and the getHeight readings in this block are used only for logging.
		int chip_height = (int) ViewUtil.convertDp2Px((float) 48, this.getContext());
		
		int chip_height2 = chipLayout.getHeight();// 1
		int chip_height3 = chipLayoutContents.getHeight();
		int chip_height4 = chipLayoutColor.getHeight();
		
		Log.d(TAG, "-- chipLayout height = " + chip_height2);
		Log.d(TAG, "-- chipLayoutContents height = " + chip_height3);
		Log.d(TAG, "-- chipLayoutColor height = " + chip_height4);
		Log.d(TAG, "-- base_height  = " + chip_height);
		
		Log.d(TAG, ">> write history height ");
		all_write_height = 0;
		
		// Measures with an exact width and an unspecified height, so the wrapped chip height is
		// obtained even while the panel is collapsed.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		chipLayout.measure(widthMeasureSpec, heightMeasureSpec);
		int height = chipLayout.getMeasuredHeight();// 1
		Log.d(TAG, "-- height  = " + chipLayout.getHeight());
		Log.d(TAG, "-- measure_height  = " + height);
		all_write_height = all_write_height + height;// 1
		Log.d(TAG, ">>>> all_write_height = " + all_write_height);
		
		height = (int) convertDpToPixel((float) 14f, this.getContext());// 1
		all_write_height = all_write_height + height;
		
		// Rows are counted from the adapter item count, which includes the three placeholders; for
		// example, 7 items in 5 columns give ceil(7/5) = 2 rows, that is 80dp.
		if (contents_array.size() > 3 && card_fiter_contents_thumbs.getLayoutManager() != null) {// 2
			double number_of_columns = ((AutoColumnGridLayoutManager) card_fiter_contents_thumbs.getLayoutManager()).getSpanCount();
			double row_total_count = card_fiter_contents_thumbs.getLayoutManager().getItemCount();
			
			// A span count below 3 is replaced by filter_button width divided by the cell width
			// using integer division; for example, 700px / 68px gives 10 columns.
			if (number_of_columns < 3)  {
				number_of_columns = (double) (filter_button.getWidth() / (int) ViewUtil.autoDpiDP(CLOWN_WIDTH, getResources().getDisplayMetrics()));
				Log.d(TAG, "-- emulate = " + number_of_columns);
			}
			
			Double rows_double = row_total_count / number_of_columns;
			int rows = (int) Math.ceil(rows_double);
			
			height = (int) convertDpToPixel((float) 40f, this.getContext());// 2
			all_write_height = all_write_height + (height * rows);
			Log.d(TAG, "-- card_fiter_contents_thumbs.get item count = " + row_total_count);
			Log.d(TAG, "-- card_fiter_contents_thumbs.get span count = " + number_of_columns);
			Log.d(TAG, "-- card_fiter_contents_thumbs  row  = " + rows + " (" + rows_double + ")");
			Log.d(TAG, "-- card_fiter_contents_thumbs = " + rows * chip_height);
			Log.d(TAG, ">>>> all_write_height = " + all_write_height);
		} else {
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dataNoneLayout22.getWidth(), View.MeasureSpec.EXACTLY);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			chipLayoutContents.measure(widthMeasureSpec, heightMeasureSpec);
			height = (int) convertDpToPixel((float) 40f, this.getContext());// 2
			
			// An empty list, for example when no contents filter exists, adds no height; any list
			// of 1 to 3 entries adds one 40dp row.
			if (contents_array.size() == 0) {
				all_write_height = all_write_height + 0;
			} else {
				all_write_height = all_write_height + height;
			}
			Log.d(TAG, "-- height3  = " + height);
			Log.d(TAG, ">>>> all_write_height = " + all_write_height);
		}
		
		if (colors_array.size() > 3 && card_fiter_colors.getLayoutManager() != null) {// 3
			double number_of_columns = ((AutoColumnGridLayoutManager) card_fiter_colors.getLayoutManager()).getSpanCount();
			double row_total_count = card_fiter_colors.getLayoutManager().getItemCount();
			
			if (number_of_columns < 3) {
				number_of_columns = filter_button.getWidth() / (int) ViewUtil.autoDpiDP(CLOWN_WIDTH, getResources().getDisplayMetrics());
				Log.d(TAG, "-- emulate = " + number_of_columns);
			}
			
			Double rows_double = row_total_count / number_of_columns;
			int rows = (int) Math.ceil(rows_double);
			
			height = (int) convertDpToPixel((float) 40f, this.getContext());// 3
			all_write_height = all_write_height + (height * rows);
			Log.d(TAG, "-- card_fiter_colors.get item count = " + row_total_count);
			Log.d(TAG, "-- card_fiter_colors.get span count = " + number_of_columns);
			Log.d(TAG, "-- card_fiter_colors  row  = " + rows + " (" + rows_double + ")");
			Log.d(TAG, "-- card_fiter_colors = " + rows * chip_height);
			Log.d(TAG, ">>>> all_write_height = " + all_write_height);
		} else {
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);// 4
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			chipLayoutContents.measure(widthMeasureSpec, heightMeasureSpec);
			height = chipLayoutColor.getMeasuredHeight();// 4
			// Without real colour entries the colour grid is hidden, so it adds no height.
			all_write_height = all_write_height + 0;
			Log.d(TAG, "-- height34  = " + height);
			Log.d(TAG, ">>>> all_write_height = " + all_write_height);
		}
		

		// The read tab height is rebuilt from zero on every call and ignores the colour rows,
		// because the colour grid is hidden on that tab.
		all_read_height = 0;
		
		if (contents_array_history.size() > 3 && card_fiter_contents_thumbs_history.getLayoutManager() != null) {// 10
			double number_of_columns = ((AutoColumnGridLayoutManager) card_fiter_contents_thumbs_history.getLayoutManager()).getSpanCount();
			double row_total_count = card_fiter_contents_thumbs_history.getLayoutManager().getItemCount();
			
			if (number_of_columns < 3) {
				number_of_columns = filter_button.getWidth() / (int) ViewUtil.autoDpiDP(CLOWN_WIDTH, getResources().getDisplayMetrics());
				Log.d(TAG, "-- emulate = " + number_of_columns);
			}
			
			Double rows_double = row_total_count / number_of_columns;
			int rows = (int) Math.ceil(rows_double);
			
			height = (int) convertDpToPixel((float) 40f, this.getContext());// 10
			all_read_height = all_read_height + (height * rows);
			Log.d(TAG, "-- card_fiter_contents_thumbs_history.get item count = " + row_total_count);
			Log.d(TAG, "-- card_fiter_contents_thumbs_history.get span count = " + number_of_columns);
			Log.d(TAG, "-- card_fiter_contents_thumbs_history  row  = " + rows + " (" + rows_double + ")");
			Log.d(TAG, "-- card_fiter_contents_thumbs_history = " + rows * chip_height);
			Log.d(TAG, ">>>>   all_read_height  = " + all_read_height);
		} else {
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(filter_button.getWidth(), View.MeasureSpec.EXACTLY);// 11
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			chipLayoutContents.measure(widthMeasureSpec, heightMeasureSpec);
			height = chipLayoutContents.getMeasuredHeight();// 11
			// Without history thumbnails a single 40dp row is still reserved for the contents
			// chip.
			all_read_height = all_read_height + (int) convertDpToPixel((float) 40f, this.getContext());// 11
			Log.d(TAG, "-- height  = " + chipLayoutContents.getHeight());
			Log.d(TAG, "-- measure_height  = " + height);
		}
		
		// An 8dp bottom margin is added to both totals.
		all_write_height = all_write_height + (int) convertDpToPixel((float) 8f, this.getContext());
		all_read_height = all_read_height + (int) convertDpToPixel((float) 8f, this.getContext());
		
		Log.d(TAG, "- all_read_height   = " + all_read_height);
		Log.d(TAG, "- all_write_height   = " + all_write_height);
		
	}
	
	/**
	 * Copies the owned items (possession 1), sorted by id, out of Realm into a detached list so
	 * they stay usable after the Realm is closed; on the write tab, items whose tag_prefix is
	 * "OL_" are excluded.
	 */
	private ArrayList<BookShelfItem> makeArrayData(String query) {
		
		boolean pos;
		pos = pager_position == 1;
		
		Realm realm = Realm.getDefaultInstance();
		try {
			
			ArrayList<BookShelfItem> reults = pos
					? new ArrayList<>(realm.copyFromRealm(realm.where(BookShelfItem.class).notEqualTo("tag_prefix", "OL_").equalTo("possession", 1).sort("id", Sort.ASCENDING).findAll()))
					: new ArrayList<>(realm.copyFromRealm(realm.where(BookShelfItem.class).equalTo("possession", 1).sort("id", Sort.ASCENDING).findAll()));
			
			return reults;
			
		} finally {
			
			realm.close();
			
		}
	}
	
	/**
	 * px = dp × densityDpi / 160; for example, 40dp at 480dpi gives 40 × 3 = 120px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/**
	 * 手動設定
	 *
	 * @param flg
	 * @param chip
	 * @param label
	 */
	private void setChip(GlideChip chip, boolean flg, String label) {
		
		// On style: white text and stroke on the pressed-button colour. Off style: muted text and
		// stroke on the card background. Both use a 2-unit stroke converted by ViewUtil.autoDpiDP.
		int chip_stroke_width = (int) ViewUtil.autoDpiDP(2, getResources().getDisplayMetrics());
		
		if (flg) {// on
			
			chip.setTextAppearanceResource(R.style.chipTextAppearance);
			
			chip.setText(label);
			chip.setChipStrokeWidth(chip_stroke_width);
			chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_color)));
			chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.white_color)));
			chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.button_login_clicked_color)));
			chip.setCloseIconTint(getResources().getColorStateList(R.color.chips_color));
		} else {// off
			chip.setTextAppearanceResource(R.style.chipTextAppearance);
			
			chip.setText(label);
			chip.setChipStrokeWidth(chip_stroke_width);
			chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
			chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
			chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_card)));
			chip.setCloseIconTint(getResources().getColorStateList(R.color.background_chipI_off));
		}
	}
	
	/**
	 * Always animates towards the open height for the current tab, starting from the present
	 * height; unlike the filter button it never collapses. It measures first so the target
	 * reflects the rebuilt chips.
	 */
	public void resizeAnimation(int startDelay) {
		
		getFilterHeight();
		
		dataNoneLayout22.clearAnimation();
		
		setAnimation(startDelay,
				dataNoneLayout22,
				dataNoneLayout22.getHeight(),
				filter_default_height + (is_write_history(pager_position) ? all_write_height : all_read_height));
	}
	
	/**
	 * chips 生成
	 *
	 * @param flg
	 * @param label
	 * @param url
	 * @param type
	 * @return
	 */
	private GlideChip makeChip(boolean flg, String label, String url, int type) {
		// Chip type selects the tap action: 0 contents dialog, 1 colour dialog, 2 bookmark toggle,
		// 3 memo toggle, 4 start date, 5 end date. A non-empty url also loads an icon.
		GlideChip chip = new GlideChip(getContext());
		setChip(chip, flg, label);
		
		if (url != null && !url.equals(""))
			chip.setIconUrl(url, getResources().getDrawable(R.drawable.notification_background));
		
		switch (type) {
			
			case 0:// 教材名を選択
				
				chip.setOnClickListener(v -> {
					
					showFilterDialog(1);
					
				});
				
				break;
			
			case 1:// 色で絞り込み
				
				chip.setOnClickListener(v -> {
					
					showFilterDialog(2);
					
				});
				
				break;
			
			case 2:// ブックマーク
				
				chip.setOnClickListener(v -> {
					
					Log.d(TAG, "card_fiter_bookmark, Perform action on click");
					
					// The assignment inside the call flips the field and stores the new value in
					// the session in one step, so the field and the session stay equal.
					MLSessionActivity.setBookMarkFilter(change_write_query_bookmark = !change_write_query_bookmark);
					
					// Rebuilds the chips for the current tab, then reloads page 1 with
					// write_query, then resizes; the resize comes last so it measures the new
					// chips.
					setFilterButton(pager_position);
					
					_adapter.findFragmentByPosition(_viewPager, 1).setQuery(write_query);
					_adapter.findFragmentByPosition(_viewPager, 1).initAdapter();
					_adapter.findFragmentByPosition(_viewPager, 1).loadData();
					
					resizeAnimation(0);
					
				});
				
				break;
			
			case 3:// メモ
				
				chip.setOnClickListener(v -> {
					
					MLSessionActivity.setMemoFilter(change_write_query_memo = !change_write_query_memo);
					
					setFilterButton(pager_position);
					
					_adapter.findFragmentByPosition(_viewPager, 1).setQuery(write_query);
					_adapter.findFragmentByPosition(_viewPager, 1).initAdapter();
					_adapter.findFragmentByPosition(_viewPager, 1).loadData();
					
					resizeAnimation(0);
					
				});
				
				break;
			
			// 開始日
			case 4:
				
				chip.setOnClickListener(v -> {
					
					showFilterDialog(3);
					
				});
				
				// Only an active date chip gets a close icon; tapping the icon resets the bound to
				// its sentinel, rebuilds the chips, reloads page 1, restyles this chip as off, and
				// resizes the panel.
				if (flg) {
					
					chip.setCloseIconVisible(true);
					
					chip.setOnCloseIconClickListener(view -> {
						
						MLSessionActivity.setCalendarStartFilter("1900/01/01 00:00:00");
						setFilterButton(pager_position);
						
						_adapter.findFragmentByPosition(_viewPager, 1).setQuery(write_query);
						_adapter.findFragmentByPosition(_viewPager, 1).initAdapter();
						_adapter.findFragmentByPosition(_viewPager, 1).loadData();
						
						chip.setTextAppearanceResource(R.style.chipTextAppearance);
						chip.setText(getString(R.string.filter_start_date));
						chip.setChipStrokeWidth(0);
						chip.setCloseIconVisible(false);
						chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.button_login_clicked_color)));
						chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
						
						resizeAnimation(0);
						
					});
				} else {
					chip.setCloseIconVisible(false);
				}
				
				break;
			
			// 終了日
			case 5:
				
				chip.setOnClickListener(v -> {
					
					showFilterDialog(4);
					
				});
				
				if (flg) {
					
					chip.setCloseIconVisible(true);
					
					chip.setOnCloseIconClickListener(view -> {
						
						MLSessionActivity.setCalendarEndFilter("9999/01/01 00:00:00");
						setFilterButton(pager_position);
						
						_adapter.findFragmentByPosition(_viewPager, 1).setQuery(write_query);
						_adapter.findFragmentByPosition(_viewPager, 1).initAdapter();
						_adapter.findFragmentByPosition(_viewPager, 1).loadData();
						
						chip.setTextAppearanceResource(R.style.chipTextAppearance);
						chip.setText(getString(R.string.filter_end_date));
						chip.setChipStrokeWidth(0);
						chip.setCloseIconVisible(false);
						chip.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.button_login_clicked_color)));
						chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.background_chipI_off)));
						
						resizeAnimation(0);
						
					});
				} else {
					chip.setCloseIconVisible(false);
				}
				
				break;
		}
		
		return chip;
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		
		// The options menu is enabled only when this fragment becomes visible; a false hint
		// changes nothing.
		if (isVisibleToUser) {
			
			setHasOptionsMenu(true);
			
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Inflates the history toolbar menu and fades the host activity's tab layout into view.
		inflater.inflate(R.menu.toolbar_menu_history, menu);
		
		if (getActivity() instanceof MLMainActivity) {
			TransitionManager.beginDelayedTransition(MLMainActivity._tabLayout);
			MLMainActivity._tabLayout.setVisibility(View.VISIBLE);
		} else {
			TransitionManager.beginDelayedTransition(MLContentsFilterActivity._tabLayout);
			MLContentsFilterActivity._tabLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
	}
	
	/**
	 * First of two chained tutorial prompts: it highlights the sort card, and when the prompt
	 * reports state 3 or 8 it starts the filter-button prompt, which in turn hands off to
	 * mainActivity.setTutorial_8.
	 */
	public void setTutorial_6(MLMainActivity mainActivity) {
		mActivity = getActivity();
		
		new MaterialTapTargetPrompt.Builder(Objects.requireNonNull(mActivity))

				.setTarget(_card_view_sort)
				.setPromptFocal(new RectanglePromptFocal())
				.setFocalColour(getResources().getColor(R.color.tutorial_forcus_color))
				
				.setPrimaryText("表示順を並び替える ことができます。")

				.setCaptureTouchEventOnFocal(true)
				.setCaptureTouchEventOutsidePrompt(true)

				.setPromptStateChangeListener((prompt, state) -> {
					if (state == 3 || state == 8) {
						setTutorial_7(mainActivity);
					}
				})

				.show();
	}
	
	private void setTutorial_7(MLMainActivity mainActivity) {
		
		new MaterialTapTargetPrompt.Builder(mActivity)

				.setTarget(filter_button)
				.setPromptFocal(new RectanglePromptFocal())
				.setFocalColour(getResources().getColor(R.color.tutorial_forcus_color))
				

				.setCaptureTouchEventOnFocal(true)
				.setCaptureTouchEventOutsidePrompt(true)

				.setPrimaryText("表示する履歴の条件を絞り 込むことができます。")
				
				.setPromptStateChangeListener((prompt, state) -> {
					
					if (state == 3 || state == 8) {
						
						mainActivity.setTutorial_8();
						
					}
					
				})
				
				.show();
		
	}
	
	/**
	 * Keeps the session tab index, the chips and pager_position in step with the selected page.
	 */
	private class SKMBookShelfPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			
			MLSessionActivity.setHistoryTabIndex(position);
			
			// pager_position is updated only after this call, so code inside setFilterButton that
			// reads pager_position, such as makeArrayData, still sees the previous page.
			setFilterButton(position);
			
			MLHistoryFragment.pager_position = position;
			
			// Resizes only if the panel is open, after a 300 ms delay; a collapsed panel stays
			// collapsed.
			if (dataNoneLayout22.getHeight() > filter_default_height) resizeAnimation(300);
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	}
	
	/**
	 * Maps a menu sort_mode to the stored code. Write: 0→3, 1→2, 2→1, 3→0, while 4 and 5 are
	 * unchanged. Read: 0→1 and 1→0. Any other input gives 0. For example, the read "newest" choice
	 * (sort_mode 0) is stored as 1.
	 */
	private int getSortMode(int position, int sort) {
		
		if (position == 1) {// write
			
			switch (sort) {
				case 0:
					return 3;
				case 1:
					return 2;
				case 2:
					return 1;
				case 3:
					return 0;
				case 4:
					return 4;
				case 5:
					return 5;
				default:
					break;
			}
			
		} else {
			
			switch (sort) {
				case 0:
					return 1;
				case 1:
					return 0;
			}
			return 0;
		}
		
		return 0;
	}
	
	/**
	 * Page 1 is write history; every other index, including 0, is treated as read history.
	 */
	private boolean is_write_history(int position) {// write
		
		return position == 1;
	}
	
}
