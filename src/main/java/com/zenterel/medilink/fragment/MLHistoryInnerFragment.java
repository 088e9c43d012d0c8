/*
 * Shows one tab of a user's history as a RecyclerView built from a MergeRecyclerAdapter: mode 0
 * reads browsing-history documents from Firestore and mode 1 reads note documents of the write
 * history. onResume and initAdapter load the filter settings into static lists and flags that
 * every instance shares. When no contents id was passed, these settings come from
 * MLSessionActivity; otherwise they are parsed from the query string. loadData then queries up to
 * 400 documents from a cursor, or the whole collection for the title sorts, and filters them on
 * the client. It groups the results under header adapters by day or by title and appends the
 * groups to the merged adapter. The cursor and last-header fields carry over between calls, so
 * initAdapter must run before loadData whenever the list should start over; the scroll listener,
 * swipe refresh and refresh button drive later calls.
 */
package com.zenterel.medilink.fragment;

import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLContentsFilterActivity;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.HistorySingleViewAdapter;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.MypageHorizontalAdapter;
import com.zenterel.medilink.adapter.MypageNoteHistoryItemAdapter;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.HistoryItemLocal;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NoteItemLocal;
import com.zenterel.medilink.util.CircleView;
import com.zenterel.medilink.util.EndlessScrollListener;
import com.zenterel.medilink.util.ViewUtil;
import com.zenterel.medilink.util.WrapContentLinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one tab. setRetainInstance(true) in onCreate keeps this object, and with it
 * the cached view, the adapter and the paging cursors, across configuration changes.
 */
public class MLHistoryInnerFragment extends Fragment {

    /**
     * Holds the RecyclerView that shows the merged list. It is set up in onCreateView, or lazily
     * in initAdapter, and addLisiter attaches one EndlessScrollListener to it.
     */
    private RecyclerView gridView;
    /**
     * Filter string for the contents-filtered case: a JSON object in mode 0, or six parts joined
     * by "__" in mode 1 (see getWriteHistorySettingContents). It comes from the arguments, the
     * saved state or setQuery, and once set onCreateView keeps it.
     */
    private String query;
    private ActionBar actionBar;
    /**
     * When true, the item adapters are built in edit mode and dispBabButton hides the action
     * button.
     */
    private boolean is_edit;
    /**
     * 0 loads browsing histories and 1 loads the write history of notes; loadData does nothing for
     * any other value.
     */
    private int mode;
    /**
     * Id passed as "contents_filter". When it is null or empty the filters come from
     * MLSessionActivity; otherwise they are parsed from query.
     */
    private String contents_id;

    private WrapContentLinearLayoutManager linearLayoutManager;
    /**
     * Parent adapter that every page appends its header and item adapters to; initAdapter replaces
     * it with an empty one.
     */
    public MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;

    private ProgressBar progress;

    /**
     * Date bounds for the contents-filtered write history, in the "yyyy/MM/dd HH:mm:ss" form that
     * local_sdf parses. They are static, so every instance shares them.
     */
    private static String filter_start_time;
    private static String filter_end_time;

    /**
     * Read-history paging cursor: the next query starts at this timestamp, and null means start
     * from the sort's first end.
     */
    private Timestamp current_updated_date;
    /**
     * Date of the last day header added to the read history. A following item on the same day
     * joins the open group instead of starting a new header.
     */
    private Timestamp current;

    /**
     * Write-history cursor for sorts 0 to 3, moved past the last shown note after each page.
     */
    private Timestamp current_write_updated_date;
    /**
     * Date of the last day header in the write history: view_date for sorts 0 and 1, updated_date
     * for sorts 2 and 3.
     */
    private Timestamp current_write;

    /**
     * Far end of the write-history date range, passed to endAt. For ascending sorts it is the end
     * filter, and for descending sorts the start filter.
     */
    private Timestamp current_limit_date;

    /**
     * Last title and subtitle headers written in title sorts 4 and 5. Each note is compared
     * against them to decide whether a new header is needed, and they keep their values across
     * calls.
     */
    private String title;
    private String sub_title;

    /**
     * These filter lists and the two flags below are static, so every instance shares them. Each
     * onResume and initAdapter clears and refills the lists for the instance's own mode before
     * loading. A list holding the value "all" turns that filter off.
     */
    private static ArrayList<String> contents_filter = new ArrayList<>();
    private static ArrayList<String> contents_write_filter = new ArrayList<>();
    private static ArrayList<String> color_filter = new ArrayList<>();

    /**
     * Gate note modes 1 and 0 respectively in is_add_write_history: with the flag off, no note of
     * that mode is shown.
     */
    private static boolean is_bookmark = false;
    private static boolean is_memo = false;

    /**
     * Url of the note under the last subtitle header in the title sorts; a subtitle header is only
     * considered when the url changes.
     */
    private String tmp_filename;
    private SwipeRefreshLayout swipeContainer;
    private View view;
    private LinearLayout dataNoneLayout;
    private FrameLayout dataNoneLayout2;
    /**
     * Parses the start and end filter strings. The strings "1900/01/01 00:00:00" and "9999/01/01
     * 00:00:00" are checked before parsing and give the earliest timestamp or the current time
     * instead.
     */
    private SimpleDateFormat local_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);

    /**
     * Appended to each contents filter entry, so is_contents matches any note id that begins with
     * a match of the entry.
     */
    private static final String string_option = ".*";

    /**
     * Counts loadData calls made without a user id. The first two call getBaristaUserInfo and
     * later ones only update the empty state; nothing in this class resets it.
     */
    private int is_error_count = 0;

    private int offset_firestore;

    /**
     * The single listener that addLisiter keeps on gridView, stored so it can be removed before a
     * new one is added.
     */
    private EndlessScrollListener scrollListener;


    private static final String TAG = MLHistoryInnerFragment.class.getSimpleName();

    private static final String TAG_BARISTA = "BARISTA";

    /**
     * Key of the filter string in the arguments and in the saved state.
     */
    private static final String QUERY = "query";

    /**
     * Filter value that disables a contents or color filter.
     */
    private static final String ALL = "all";

    public static ArrayList<NoteItemLocal> delete_refs = new ArrayList<>();
    public static ArrayList<HistoryItemLocal> delete_history_refs = new ArrayList<>();


    /**
     * Builds a fragment without a contents id, so onResume and initAdapter take every filter from
     * MLSessionActivity.
     */
    public static MLHistoryInnerFragment newInstance(int mode, boolean is_edit) {
        MLHistoryInnerFragment fragment = new MLHistoryInnerFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("is_edit", is_edit);
        fragment.setArguments(args);
        fragment.current = null;
        fragment.current_write_updated_date = null;

        fragment.current_limit_date = null;
        fragment.current_write = null;
        fragment.current_updated_date = null;

        return fragment;
    }

    /**
     * Builds a fragment filtered to one contents id, copying the parent's write_query for mode 1
     * and its read_query otherwise into the arguments. The parent must be an MLHistoryFragment or
     * an MLHistoryfromcontentsFragment; any other type makes the cast in the else branch throw
     * ClassCastException.
     */
    public static MLHistoryInnerFragment newInstance(int mode, boolean is_edit, String id, Fragment fragment) {
        MLHistoryInnerFragment f = new MLHistoryInnerFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("is_edit", is_edit);
        args.putString("contents_filter", id);
        if (fragment instanceof MLHistoryFragment) {
            if (mode == 1) {
                args.putString(QUERY, ((MLHistoryFragment) fragment).write_query);
            } else {
                args.putString(QUERY, ((MLHistoryFragment) fragment).read_query);
            }
        } else {
            if (mode == 1) {
                args.putString(QUERY, ((MLHistoryfromcontentsFragment) fragment).write_query);
            } else {
                args.putString(QUERY, ((MLHistoryfromcontentsFragment) fragment).read_query);
            }
        }
        f.setArguments(args);
        f.current = null;
        f.current_write_updated_date = null;

        f.current_limit_date = null;
        f.current_write = null;
        f.current_updated_date = null;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, which lets onCreateView reuse the
        // cached view, adapter and cursors.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read on every call, but the view below is only built the first time.
        mode = getArguments().getInt("mode");
        is_edit = getArguments().getBoolean("is_edit");
        contents_id = getArguments().getString("contents_filter");

        // A query already set by setQuery or kept by the retained instance wins over both the
        // arguments and the saved state.
        if (query == null) {
            if (savedInstanceState == null) {
                query = getArguments().getString(QUERY);
            } else {
                query = savedInstanceState.getString(QUERY);
            }
        }

        if (mMergeRecyclerAdapter == null) {
            mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());
        }

        // The view is inflated once and kept. Later calls reuse it and first detach it from its
        // old parent, because a view can't be added to a second parent.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_history_inner_view, container, false);

            actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();

            dataNoneLayout = view.findViewById(R.id.dataNoneLayout);
            dataNoneLayout2 = view.findViewById(R.id.dataNoneLayout2);
            CircleView cv = view.findViewById(R.id.circle_view);
            cv.setColor(R.color.white_color);
            TextView textView = view.findViewById(R.id.noneDataText);
            if (mode == 0) {
                textView.setText(R.string.empty_data_view_history);
            } else {
                textView.setText(R.string.empty_data_write_history);
            }

            Button refresh_button = view.findViewById(R.id.button_refresh);
            // Both the refresh button and the swipe gesture start over: initAdapter clears the
            // cursors and the adapter, then loadData fetches the first page.
            refresh_button.setOnClickListener(v -> {
                initAdapter();
                loadData();
            });

            progress = view.findViewById(R.id.progress);

            linearLayoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

            swipeContainer = view.findViewById(R.id.swiperefresh);
            swipeContainer.setOnRefreshListener(() -> {
                initAdapter();
                loadData();
                // The spinner stops right away, before the asynchronous query has completed.
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            });
            // Configure the refreshing colors
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            gridView = view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(linearLayoutManager);
            gridView.setClipToPadding(false);
            // (int) applies to the product: a density of 2.625 gives 262 px of bottom padding.
            // With setClipToPadding(false), the last rows can scroll up into that space.
            gridView.setPadding(0, 2, 0, (int) (ViewUtil.density(getContext()) * 100));

            // Attaches the endless-scroll listener that calls loadData for each further page.
            addLisiter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gridView.setNestedScrollingEnabled(true);
            }
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        }

        // Shows the action bar again in case another screen hid it.
        if (actionBar != null) {
            if (!actionBar.isShowing()) {
                actionBar.show();
            }
        }

        return view;
    }


    @Override
    public void onResume() {

        super.onResume();
        // The filters are reloaded on every resume, so settings changed on another screen apply
        // before loadData runs.
        if (contents_id == null || contents_id.equals("")) {
            if (mode == 1) {
                getWriteHistorySetting();
            } else {
                getHistoryFilterSetting();
            }
        } else {
            if (mode == 1) {
                getWriteHistorySettingContents();
            } else {
                getHistorySettingContents();
            }
        }

        // Global flags set elsewhere ask for a full reload of the matching mode. The flag is only
        // cleared when the host is MLMainActivity, so another host sees it set on each resume.
        if (mode == 1 && MLMainApplication.is_edit_note) {
            initAdapter();
            if (getActivity() instanceof MLMainActivity) {
                MLMainApplication.is_edit_note = false;
            }
        } else if (mode == 0 && MLMainApplication.is_read_note) {
            initAdapter();
            if (getActivity() instanceof MLMainActivity) {
                MLMainApplication.is_read_note = false;
            }

        }

        // Unless initAdapter ran just before, this call continues from the saved cursor and
        // appends to the existing list.
        loadData();
        // The action button is shown when the history tab index is 1; under MLMainActivity the
        // main tab index must also be 1.
        if (getActivity() instanceof MLMainActivity) {
            if (MLSessionActivity.getHistoryTabIndex() == 1 && MLSessionActivity.getMainTabIndex() == 1) {
                TransitionManager.beginDelayedTransition(MLMainActivity._action_button);

                MLMainActivity._action_button.setVisibility(View.VISIBLE);
            }
        } else {
            if (getActivity() instanceof MLContentsFilterActivity) {

                if (MLSessionActivity.getHistoryTabIndex() == 1) {
                    TransitionManager.beginDelayedTransition(MLContentsFilterActivity._action_button);

                    MLContentsFilterActivity._action_button.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the host activity's shared action button for this tab: hidden in edit mode or in mode
     * 0, shown in mode 1. It returns early when a known host's button is null, and for any other
     * host no branch changes anything.
     */
    private void dispBabButton() {

        if (getActivity() instanceof MLMainActivity) {
            if (MLMainActivity._action_button == null) {
                return;
            }
        } else {
            if (getActivity() instanceof MLContentsFilterActivity) {
                if (MLContentsFilterActivity._action_button == null) {
                    return;
                }
            }
        }
        Log.d(TAG, "dispBabButton mode = " + mode);

        if (is_edit) {
            if (getActivity() instanceof MLMainActivity) {
                MLMainActivity._action_button.setVisibility(View.INVISIBLE);
            } else {
                if (getActivity() instanceof MLContentsFilterActivity) {
                    MLContentsFilterActivity._action_button.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            switch (mode) {
                case 0:
                    if (getActivity() instanceof MLMainActivity) {
                        // beginDelayedTransition animates the visibility change made right after
                        // it.
                        TransitionManager.beginDelayedTransition(MLMainActivity._action_button);

                        MLMainActivity._action_button.setVisibility(View.INVISIBLE);
                    } else {
                        if (getActivity() instanceof MLContentsFilterActivity) {
                            TransitionManager.beginDelayedTransition(MLContentsFilterActivity._action_button);

                            MLContentsFilterActivity._action_button.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case 1:
                    if (getActivity() instanceof MLMainActivity) {
                        TransitionManager.beginDelayedTransition(MLMainActivity._action_button);

                        MLMainActivity._action_button.setVisibility(View.VISIBLE);
                    } else {
                        if (getActivity() instanceof MLContentsFilterActivity) {
                            TransitionManager.beginDelayedTransition(MLContentsFilterActivity._action_button);

                            MLContentsFilterActivity._action_button.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The button state is only updated when the tab is reported visible, not when it is
        // hidden.
        if (isVisibleToUser) {
            dispBabButton();
        }
    }

    /**
     * Always hides dataNoneLayout, and shows dataNoneLayout2 only when size is zero, so a list
     * with rows drops both overlays.
     */
    private void dismissProgress(int size) {
        if (size > 0 && dataNoneLayout != null) {
            dataNoneLayout.setVisibility(View.GONE);
            dataNoneLayout2.setVisibility(View.GONE);
        } else {
            dataNoneLayout.setVisibility(View.GONE);
            dataNoneLayout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the saved sort for the mode from pref_login, defaulting to 1: newest first for the
     * read history, and descending view_date for the write history. Any other mode returns 0.
     */
    private int getSort() {
        int sort = 0;
        switch (mode) {
            case 0:
                Log.d(TAG, "sort = " + MLSessionActivity.pref_login.getInt("read_history_sort_mode", 1));
                sort = MLSessionActivity.pref_login.getInt("read_history_sort_mode", 1);
                break;
            case 1:
                Log.d(TAG, "sort = " + MLSessionActivity.pref_login.getInt("write_history_sort_mode", 1));
                sort = MLSessionActivity.pref_login.getInt("write_history_sort_mode", 1);
                break;
            default:
                break;
        }
        return sort;
    }

    // Paging cursor just past the item's date in the sort direction
    private Timestamp getBrausingTime(int sort, HistoryItem item) {
        // The cursor moves one nanosecond past the date: with sort 0 an updated_date of
        // (1000 s, 500 ns) gives (1000 s, 501 ns), and with sort 1 (newest first) it gives
        // (1000 s, 499 ns). Sorts other than 0 and 1 return null.
        Timestamp ts = null;
        switch (sort) {
            case 0:
                long seconds = item.getUpdated_date().getSeconds();
                int nanoseconds = item.getUpdated_date().getNanoseconds() + 1;
                // Carries into the seconds field when the nanosecond part passes 999999999, so
                // (1000 s, 999999999 ns) becomes (1001 s, 0 ns).
                if (nanoseconds > 999999999) {
                    seconds = seconds + 1;
                    nanoseconds = 0;
                }
                ts = new Timestamp(seconds, nanoseconds);
                break;
            case 1:
                seconds = item.getUpdated_date().getSeconds();
                nanoseconds = item.getUpdated_date().getNanoseconds() - 1;
                // Borrows from the seconds field when the nanosecond part drops below zero, so
                // (1000 s, 0 ns) becomes (999 s, 999999999 ns).
                if (nanoseconds < 0) {
                    seconds = seconds - 1;
                    nanoseconds = 999999999;
                }
                ts = new Timestamp(seconds, nanoseconds);
                break;
            default:
                break;
        }
        return ts;
    }

    // Paging cursor just past the note's view or update date in the sort direction
    private Timestamp getWritingTime(int sort, NoteItem item) {
        // Sorts 0 and 1 step from view_date and sorts 2 and 3 from updated_date, each in the same
        // way as getBrausingTime. With sort 3, (2000 s, 0 ns) gives (1999 s, 999999999 ns). Any other
        // sort, including the title sorts 4 and 5, returns the current time.
        Timestamp ts = null;
        long seconds;
        int nanoseconds;
        switch (sort) {
            case 0:
                seconds = item.getView_date().getSeconds();
                nanoseconds = item.getView_date().getNanoseconds() + 1;
                if (nanoseconds > 999999999) {
                    seconds = seconds + 1;
                    nanoseconds = 0;
                }
                ts = new Timestamp(seconds, nanoseconds);
                break;
            case 1:
                seconds = item.getView_date().getSeconds();
                nanoseconds = item.getView_date().getNanoseconds() - 1;
                if (nanoseconds < 0) {
                    seconds = seconds - 1;
                    nanoseconds = 999999999;
                }
                ts = new Timestamp(seconds, nanoseconds);
                break;
            case 2:
                seconds = item.getUpdated_date().getSeconds();
                nanoseconds = item.getUpdated_date().getNanoseconds() + 1;
                if (nanoseconds > 999999999) {
                    seconds = seconds + 1;
                    nanoseconds = 0;
                }
                ts = new Timestamp(seconds, nanoseconds);
                break;
            case 3:
                seconds = item.getUpdated_date().getSeconds();
                nanoseconds = item.getUpdated_date().getNanoseconds() - 1;
                if (nanoseconds < 0) {
                    seconds = seconds - 1;
                    nanoseconds = 999999999;
                }
                ts = new Timestamp(seconds, nanoseconds);
                break;
            default:
                // For sorts 4 and 5 this value reaches only the log line and the branch for a full
                // page with nothing passing the filter.
                ts = new Timestamp(new Date());
                break;
        }
        return ts;
    }

    /**
     * True when the note id matches an entry of contents_write_filter used as a prefix pattern; an
     * empty list gives false. The entry is read as a regular expression, so characters such as "."
     * match more than themselves. For example, entry "ab" matches ids "ab" and "ab12" but not
     * "xab".
     */
    private boolean is_contents(NoteItem item) {
        for (String contents : contents_write_filter) {
            if (item.getNote_data_id().matches(contents + string_option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether one note passes the write-history filters, by the note's mode. Modes 0 and 1
     * need is_memo or is_bookmark respectively, and then pass when the contents list is null,
     * holds "all" or matches by is_contents. Mode 2 must pass the color filter and then the
     * contents filter, where a list that is null or holds "all" is skipped. No other mode passes.
     */
    private boolean is_add_write_history(NoteItem item) {
        switch (Integer.valueOf(item.getMode())) {
            case 0:
                // With the flag set, a null list or one holding "all" admits the note at once;
                // otherwise the second check falls through to is_contents.
                if (is_memo) {
                    if (contents_write_filter != null) {
                        if (contents_write_filter.contains(ALL)) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                if (is_memo) {
                    return is_contents(item);
                } else {
                    return false;
                }
            case 1:
                if (is_bookmark) {
                    if (contents_write_filter != null) {
                        if (contents_write_filter.contains(ALL)) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                if (is_bookmark) {
                    return is_contents(item);
                } else {
                    return false;
                }
            case 2:
                // A color filter without "all" drops a note whose color isn't listed; colors are
                // compared by exact string.
                if (color_filter != null) {
                    if (!color_filter.contains(ALL)) {
                        if (!color_filter.contains(item.getColor())) {
                            return false;
                        }
                    }
                }
                if (contents_write_filter != null) {
                    if (!contents_write_filter.contains(ALL)) {
                        return is_contents(item);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            default:

                return false;
        }
    }

    /**
     * Parses the write-history query: contents JSON, colors JSON, bookmark flag, memo flag, start
     * time and end time, joined by "__". For example
     * "{"contents":["all"]}__{"colors":["all"]}__true__false__1900/01/01 00:00:00__9999/01/01
     * 00:00:00" turns off both list filters, shows bookmarks but not memos and sets no date
     * bounds. A parse error, or fewer than six parts, is caught and logged, and fields set before
     * the failure keep their new values.
     */
    private void getWriteHistorySettingContents() {
        String[] value = query.split("__");
        try {
            contents_write_filter.clear();
            JSONObject jsonObject = new JSONObject(value[0]);
            JSONArray jsonArray = jsonObject.getJSONArray("contents");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    contents_write_filter.add(jsonArray.getString(i));
                }
            }

            color_filter.clear();
            JSONObject jsonObject2 = new JSONObject(value[1]);
            JSONArray jsonArray2 = jsonObject2.getJSONArray("colors");
            if (jsonArray2 != null) {
                for (int i = 0; i < jsonArray2.length(); i++) {
                    color_filter.add(jsonArray2.getString(i));
                }
            }
            // Only the exact string "true" sets a flag; any other text clears it.
            if (value[2].equals("true")) {
                is_bookmark = true;
            } else {
                is_bookmark = false;
            }
            if (value[3].equals("true")) {
                is_memo = true;
            } else {
                is_memo = false;
            }
            filter_start_time = value[4];
            filter_end_time = value[5];

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the contents list of the read-history query, a JSON object such as
     * {"contents":["all"]}. The list is cleared first, so a malformed query leaves it empty, and
     * an empty list lets no item through in loadData.
     */
    private void getHistorySettingContents() {
        try {
            contents_filter.clear();
            JSONObject jsonObject = new JSONObject(query);
            JSONArray jsonArray = jsonObject.getJSONArray("contents");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    contents_filter.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the write-history filters from the settings MLSessionActivity keeps: the contents and
     * colors lists from JSON strings holding "contents" and "colors" arrays, then the bookmark and
     * memo flags and the calendar range. If a step fails, the fields it didn't reach keep their
     * old values.
     */
    private void getWriteHistorySetting() {
        try {
            contents_write_filter.clear();
            String filter = MLSessionActivity.getHistoryFilter(true);
            JSONObject jsonObject = new JSONObject(filter);
            JSONArray jsonArray = jsonObject.getJSONArray("contents");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    contents_write_filter.add(jsonArray.getString(i));
                }
            }

            color_filter.clear();
            String f_colors = MLSessionActivity.getColorFilter(true);
            JSONObject jsonObject2 = new JSONObject(f_colors);
            JSONArray jsonArray2 = jsonObject2.getJSONArray("colors");
            if (jsonArray2 != null) {
                for (int i = 0; i < jsonArray2.length(); i++) {
                    color_filter.add(jsonArray2.getString(i));
                }
            }

            is_bookmark = MLSessionActivity.getBookMarkFilter();
            is_memo = MLSessionActivity.getMemoFilter();
            filter_start_time = MLSessionActivity.getCalendarStartFilter();
            filter_end_time = MLSessionActivity.getCalendarEndFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same for the read history, which filters by contents only.
     */
    public void getHistoryFilterSetting() {
        try {
            contents_filter.clear();
            String filter = MLSessionActivity.getHistoryFilter(false);
            JSONObject jsonObject = new JSONObject(filter);
            JSONArray jsonArray = jsonObject.getJSONArray("contents");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    contents_filter.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for user info with the stored access token and, on success, calls loadData again. It
     * does nothing when the token is null, empty or expired, or when
     * MLSessionActivity.enableNetwork is false.
     */
    public void getBaristaUserInfo() {
        String access_token = MLSessionActivity.getBaristaAccessToken();

        if (access_token == null || access_token.equals("")) {
            Log.d(TAG_BARISTA, "access_token　がない");
            return;
        }
        long access_token_expire = MLSessionActivity.getBaristaAccessExpire();

        long now_time = Calendar.getInstance().getTimeInMillis();

        Log.d(TAG_BARISTA, "now_time             = " + now_time);
        Log.d(TAG_BARISTA, "access_token　expire = " + access_token_expire);


        // The expiry is compared with the current time in epoch milliseconds, so it must be stored
        // in that unit.
        if (access_token_expire < now_time) {
            Log.d(TAG_BARISTA, "access_token　有効期限切れ");
            return;
        }

        String accsess_tolken = MLSessionActivity.getBaristaAccessToken();

        if (MLSessionActivity.enableNetwork) {
            StringRequest request = new StringRequest(Request.Method.POST, MLConst.baristaUserInfo(), response -> {
                Log.d(TAG_BARISTA, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // isNull is true when "error" is absent or JSON null, so any response that
                    // carries an error value is ignored.
                    if (jsonObject.isNull("error")) {
                        String user_id_2 = jsonObject.getString("sub");

                        String tmp_user_id_2 = MLSessionActivity.getUserId_2();
                        // The "sub" value is written under "login" only when getUserId_2 already
                        // returns a non-empty id; loadData runs in either case.
                        if (tmp_user_id_2 != null && !tmp_user_id_2.equals("")) {
                            MLSessionActivity.pref_login.edit().putString("login", user_id_2).commit();
                        }
                        loadData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> MLSessionActivity.getDebugLogToast()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's default getHeaders returns an immutable empty map, so a HashMap
                    // replaces it before the headers are put in.
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>();
                    }
                    headers.put("Authorization", "Bearer " + accsess_tolken);
                    headers.put("Accept", "application/json");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    // The claims form field holds a JSON object that marks sub, given_name, email
                    // and member_id as essential.
                    map.put("claims", "{\"userinfo\":{\"sub\": {\"essential\": true},\"given_name\": {\"essential\": true},\"nickname\": null,\"email\": {\"essential\": true},\"member_id\": {\"essential\": true},\"picture\": null}}");
                    return map;
                }
            };
            // 5000 ms timeout, one retry and backoff multiplier 1. Volley adds timeout times
            // multiplier before the retry, so the retry waits up to 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    1, 1));
            MLSessionActivity.mQueue.add(request);
        }
    }

    /**
     * Fetches the next page for the current mode and appends it to mMergeRecyclerAdapter; the
     * results arrive later in the Firestore completion listener. Each call continues from the
     * cursor fields, so a fresh list needs initAdapter first.
     */
    public void loadData() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        String token = null;

        switch (mode) {
            case 0: {
                // The path joins UsersHistory, the user id and browsing_histories with
                // File.separator, which is "/" on Android.
                token = "UsersHistory" + java.io.File.separator + MLSessionActivity.getUserId_2() + java.io.File.separator + "browsing_histories";
                // Without a user id no query runs. The first two such calls go to
                // getBaristaUserInfo, whose success path calls loadData again; from the third on,
                // only the empty state is updated.
                if (MLSessionActivity.getUserId_2() == null || MLSessionActivity.getUserId_2().equals("")) {
                    is_error_count++;
                    if (is_error_count < 3) {
                        getBaristaUserInfo();
                    } else {
                        dismissProgress(mMergeRecyclerAdapter.getItemCount());
                    }
                    return;
                }
                int sort_mode = getSort();

                String orderBy_name_view = "";
                Query.Direction direction = null;
                // Sort 0 reads oldest first from Timestamp(1, 1), one second and one nanosecond
                // after the epoch, and sort 1 reads newest first from now. A cursor left by an
                // earlier page is kept.
                switch (sort_mode) {
                    case 0:
                        orderBy_name_view = "updated_date";
                        direction = Query.Direction.ASCENDING;
                        if (current_updated_date == null) {
                            current_updated_date = new Timestamp(1, 1);
                        }
                        break;
                    case 1:
                        orderBy_name_view = "updated_date";
                        direction = Query.Direction.DESCENDING;
                        if (current_updated_date == null) {
                            current_updated_date = new Timestamp(new Date());
                        }
                        break;
                }

                Log.d(TAG, "current_updated_date = " + current_updated_date.toDate());

                // startAt is inclusive, which is why each cursor sits one nanosecond past the last
                // shown item. limit(400) caps the page, and a failed task changes nothing.
                FirebaseFirestore.getInstance()
                        .collection(token).orderBy(orderBy_name_view, direction).startAt(current_updated_date).limit(400)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                List<DocumentSnapshot> tasks = Objects.requireNonNull(task.getResult()).getDocuments();

                                // An empty page keeps the list and only sets dataNoneLayout2 by
                                // whether anything has been shown yet.
                                if (tasks.size() <= 0) {
                                    if (mMergeRecyclerAdapter.getItemCount() == 0) {
                                        dataNoneLayout2.setVisibility(View.VISIBLE);
                                    } else {
                                        dataNoneLayout2.setVisibility(View.GONE);
                                    }
                                    return;
                                }

                                List<HistoryItemLocal> items = new ArrayList<>();
                                List<HistoryItemLocal> items_filtered = new ArrayList<>();

                                Timestamp local_current_updated_date = null;

                                for (DocumentSnapshot doc : tasks) {
                                    HistoryItem item = doc.toObject(HistoryItem.class);
                                    // Tracks a cursor past the last fetched document, filtered or
                                    // not, for the full-page case below.
                                    local_current_updated_date = getBrausingTime(sort_mode, item);

                                    // A null list is recreated and refilled from the
                                    // MLSessionActivity settings before filtering.
                                    if (contents_filter == null) {
                                        contents_filter = new ArrayList<>();
                                        getHistoryFilterSetting();
                                    }
                                    if (contents_filter != null) {
                                        // Without "all", only items whose contents id is listed
                                        // pass.
                                        if (!contents_filter.contains(ALL)) {
                                            if (contents_filter.contains(item.getContents_id())) {
                                                items_filtered.add(new HistoryItemLocal(item.getTitle(), item.getSubtitle(), item.getUpdated_date(), item.getOption(), item.getId(), item.getUrl(), item.getContents_id(), doc.getReference().getId()));
                                            }
                                        } else {
                                            items_filtered.add(new HistoryItemLocal(item.getTitle(), item.getSubtitle(), item.getUpdated_date(), item.getOption(), item.getId(), item.getUrl(), item.getContents_id(), doc.getReference().getId()));
                                        }
                                    } else {
                                        items_filtered.add(new HistoryItemLocal(item.getTitle(), item.getSubtitle(), item.getUpdated_date(), item.getOption(), item.getId(), item.getUrl(), item.getContents_id(), doc.getReference().getId()));
                                    }

                                }

                                // A full page with nothing passing the filter: fetch the next page
                                if (items_filtered.size() == 0 && tasks.size() == 400) {
                                    current_updated_date = local_current_updated_date;
                                    loadData();
                                    return;
                                }

                                // Items are grouped by calendar day. An item whose day differs
                                // from the day of the last header (current) flushes the open group
                                // into a MypageHorizontalAdapter and adds a
                                // HistorySingleViewAdapter header showing the day as yyyy/MM/dd.
                                // Because current survives between pages, a page that continues
                                // the last day adds no second header.
                                for (HistoryItemLocal h : items_filtered) {

                                    Calendar calendar_current = Calendar.getInstance();
                                    if (current != null) {
                                        calendar_current.setTime(current.toDate());
                                    }

                                    Calendar calendar_item = Calendar.getInstance();
                                    calendar_item.setTime(h.getUpdated_date().toDate());

                                    Log.d(TAG, h.getTitle() + ":" + sdf.format(h.getUpdated_date().toDate()) + ":" + current);

                                    // The cursor follows each shown item, so the next page starts
                                    // just past the last one.
                                    current_updated_date = getBrausingTime(sort_mode, h);


                                    if (current == null || ViewUtil.compareByDate(calendar_current, calendar_item) != 0) {

                                        current = h.getUpdated_date();

                                        if (items.size() > 0) {
                                            mMergeRecyclerAdapter.addAdapter(new MypageHorizontalAdapter(getActivity(), items, false, is_edit));
                                            items.clear();
                                        }


                                        mMergeRecyclerAdapter.addAdapter(new HistorySingleViewAdapter(getContext(), sdf.format(current.toDate())));
                                    }

                                    items.add(h);

                                }
                                // Flushes the group still open after the loop.
                                if (items.size() > 0) {
                                    mMergeRecyclerAdapter.addAdapter(new MypageHorizontalAdapter(getActivity(), items, false, is_edit));
                                    items.clear();
                                }

                                // The adapter is attached on the first page; later pages only
                                // notify the change.
                                if (gridView.getAdapter() == null) {
                                    gridView.setAdapter(mMergeRecyclerAdapter);

                                    dismissProgress(mMergeRecyclerAdapter.getItemCount());

                                    mMergeRecyclerAdapter.notifyDataSetChanged();
                                } else {
                                    mMergeRecyclerAdapter.notifyDataSetChanged();
                                }

                                dismissProgress(mMergeRecyclerAdapter.getItemCount());
                            }
                        });

                break;
            }

            case 1: {
                // The write history uses the same path pattern, under UsersWriteHistory with
                // write_history_datas.
                token = "UsersWriteHistory" + java.io.File.separator + MLSessionActivity.getUserId_2() + java.io.File.separator + "write_history_datas";
                if (MLSessionActivity.getUserId_2() == null || MLSessionActivity.getUserId_2().equals("")) {
                    is_error_count++;
                    if (is_error_count < 3) {
                        getBaristaUserInfo();
                    } else {
                        dismissProgress(mMergeRecyclerAdapter.getItemCount());
                    }
                    return;
                }

                // Both calendars start at now and keep that value when a bound is a sentinel
                // string or fails to parse.
                Calendar start_calendar = Calendar.getInstance();
                Calendar end_calendar = Calendar.getInstance();

                String start_time = null;
                String end_time = null;
                try {
                    // Without a contents id the range comes from MLSessionActivity; otherwise it
                    // comes from the static bounds parsed out of query.
                    if (contents_id == null || contents_id.equals("")) {
                        end_time = MLSessionActivity.getCalendarEndFilter();
                        start_time = MLSessionActivity.getCalendarStartFilter();
                    } else {
                        start_time = filter_start_time;
                        end_time = filter_end_time;
                    }
                    if (!start_time.equals("1900/01/01 00:00:00")) {
                        start_calendar.setTime(Objects.requireNonNull(local_sdf.parse(start_time)));
                    }
                    if (!end_time.equals("9999/01/01 00:00:00")) {
                        end_calendar.setTime(Objects.requireNonNull(local_sdf.parse(end_time)));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                int sort_mode = getSort();
                String orderBy_name_update = "";
                Query.Direction direction = null;
                // For date sorts the query runs from current_write_updated_date toward
                // current_limit_date. Ascending sorts 0 and 2 go from the start bound (or
                // Timestamp(1, 1)) to the end bound (or now); descending sorts 1 and 3 go the
                // other way. Values from an earlier page are kept, and sorts 4 and 5 order by
                // title_kana and set no cursor.
                switch (sort_mode) {
                    case 0:
                        orderBy_name_update = "view_date";
                        direction = Query.Direction.ASCENDING;

                        if (current_write_updated_date == null) {
                            if (start_time.equals("1900/01/01 00:00:00")) {
                                current_write_updated_date = new Timestamp(1, 1);
                            } else {
                                current_write_updated_date = new Timestamp(start_calendar.getTime());
                            }
                        }
                        if (current_limit_date == null) {
                            if (end_time.equals("9999/01/01 00:00:00")) {
                                current_limit_date = new Timestamp(new Date());
                            } else {
                                current_limit_date = new Timestamp(end_calendar.getTime());
                            }
                        }

                        break;
                    case 1:
                        orderBy_name_update = "view_date";
                        direction = Query.Direction.DESCENDING;
                        if (current_write_updated_date == null) {
                            if (end_time.equals("9999/01/01 00:00:00")) {
                                current_write_updated_date = new Timestamp(new Date());
                            } else {
                                current_write_updated_date = new Timestamp(end_calendar.getTime());
                            }
                        }
                        if (current_limit_date == null) {
                            if (start_time.equals("1900/01/01 00:00:00")) {
                                current_limit_date = new Timestamp(1, 1);
                            } else {
                                current_limit_date = new Timestamp(start_calendar.getTime());
                            }
                        }
                        break;

                    case 2:
                        orderBy_name_update = "updated_date";
                        direction = Query.Direction.ASCENDING;
                        if (current_write_updated_date == null) {
                            if (start_time.equals("1900/01/01 00:00:00")) {
                                current_write_updated_date = new Timestamp(1, 1);
                            } else {
                                current_write_updated_date = new Timestamp(start_calendar.getTime());
                            }
                        }
                        if (current_limit_date == null) {
                            if (end_time.equals("9999/01/01 00:00:00")) {
                                current_limit_date = new Timestamp(new Date());
                            } else {
                                current_limit_date = new Timestamp(end_calendar.getTime());
                            }
                        }
                        break;

                    case 3:
                        orderBy_name_update = "updated_date";
                        direction = Query.Direction.DESCENDING;
                        if (current_write_updated_date == null) {
                            if (end_time.equals("9999/01/01 00:00:00")) {
                                current_write_updated_date = new Timestamp(new Date());
                            } else {
                                current_write_updated_date = new Timestamp(end_calendar.getTime());
                            }
                        }
                        if (current_limit_date == null) {
                            if (start_time.equals("1900/01/01 00:00:00")) {
                                current_limit_date = new Timestamp(1, 1);
                            } else {
                                current_limit_date = new Timestamp(start_calendar.getTime());
                            }
                        }
                        break;
                    case 4:
                        orderBy_name_update = "title_kana";
                        direction = Query.Direction.ASCENDING;
                        break;
                    case 5:
                        orderBy_name_update = "title_kana";
                        direction = Query.Direction.DESCENDING;
                        break;
                }


                switch (sort_mode) {

                    case 0:
                    case 1:
                    case 2:
                    case 3:

                        Log.d(TAG, "------- filter_date -------");
                        Log.d(TAG, "filter_date current_write_updated_date = " + current_write_updated_date.toDate());
                        Log.d(TAG, "filter_date current_limit_date = " + current_limit_date.toDate());


                        // Only notes whose delete_flg is false are read. startAt and endAt are
                        // both inclusive, so notes at either bound appear, and at most 400 notes
                        // come per page.
                        FirebaseFirestore.getInstance()
                                .collection(token).whereEqualTo("delete_flg", false).orderBy(orderBy_name_update, direction).startAt(current_write_updated_date).endAt(current_limit_date).limit(400)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        List<DocumentSnapshot> tasks = Objects.requireNonNull(task.getResult()).getDocuments();

                                        if (tasks.size() <= 0) {
                                            if (mMergeRecyclerAdapter.getItemCount() == 0) {
                                                dataNoneLayout2.setVisibility(View.VISIBLE);
                                            } else {
                                                dataNoneLayout2.setVisibility(View.GONE);
                                            }
                                            return;
                                        }

                                        List<NoteItemLocal> items = new ArrayList<>();
                                        List<NoteItemLocal> items_filtered = new ArrayList<>();

                                        Timestamp local_current_updated_date = null;

                                        for (DocumentSnapshot doc : tasks) {
                                            Log.d(TAG, doc.getId());
                                            NoteItem item = doc.toObject(NoteItem.class);
                                            local_current_updated_date = getWritingTime(sort_mode, item);

                                            Log.d(TAG, "local_current_updated_date  = " + local_current_updated_date.toDate());
                                            // is_add_write_history applies the mode, flag, color
                                            // and contents filters.
                                            if (is_add_write_history(item)) {

                                                items_filtered.add(new NoteItemLocal(item.getMode(), item.getText(), item.getUpdated_date(), item.getOption(), item.isDelete_flg(), item.getTitle(), item.getSubtitle(), item.gettab_id(), item.getNote_data_id(), item.getRange(), item.getUrl(), item.getView_date(), item.getTags(), item.getColor(), doc.getReference().getId()));
                                                Log.d(TAG, doc.getReference().getId());

                                            }

                                        }

                                        // A full page with nothing passing the filter: fetch the next page
                                        if (items_filtered.size() == 0 && tasks.size() == 400) {
                                            current_write_updated_date = local_current_updated_date;
                                            loadData();
                                            // This runs before the chained query completes, so it
                                            // reflects only the items shown so far.
                                            dismissProgress(mMergeRecyclerAdapter.getItemCount());
                                            return;
                                        }

                                        // Grouping works as in the read history, by day of
                                        // view_date for sorts 0 and 1 or of updated_date for sorts
                                        // 2 and 3, with MypageNoteHistoryItemAdapter for the
                                        // groups.
                                        for (NoteItemLocal h : items_filtered) {

                                            Calendar calendar_current = Calendar.getInstance();
                                            if (current_write != null) {
                                                calendar_current.setTime(current_write.toDate());
                                            }

                                            Calendar calendar_item = Calendar.getInstance();

                                            // The cursor moves past each shown note on the same
                                            // date field the query orders by.
                                            switch (sort_mode) {
                                                case 0:
                                                case 1:
                                                    calendar_item.setTime(h.getView_date().toDate());
                                                    current_write_updated_date = getWritingTime(sort_mode, h);
                                                    break;

                                                case 2:
                                                case 3:
                                                    calendar_item.setTime(h.getUpdated_date().toDate());
                                                    current_write_updated_date = getWritingTime(sort_mode, h);
                                                    break;

                                                default:

                                                    break;
                                            }


                                            Log.d(TAG, " write_history_" + h.getView_date() + ":" + h.getUpdated_date() + ":" + current_write + ":" + h.getTitle() + h.getSubtitle());

                                            if (current_write == null || (ViewUtil.compareByDate(calendar_current, calendar_item) != 0)) {
                                                switch (sort_mode) {
                                                    case 0:
                                                    case 1:
                                                        current_write = h.getView_date();
                                                        break;

                                                    case 2:
                                                    case 3:
                                                        current_write = h.getUpdated_date();
                                                        break;
                                                    default:

                                                        break;

                                                }

                                                if (items.size() > 0) {
                                                    mMergeRecyclerAdapter.addAdapter(new MypageNoteHistoryItemAdapter(getActivity(), items, false, is_edit));
                                                    items.clear();
                                                }

                                                // The header shows the group's day as yyyy/MM/dd.
                                                mMergeRecyclerAdapter.addAdapter(new HistorySingleViewAdapter(getContext(), sdf.format(current_write.toDate())));
                                            }

                                            items.add(h);
                                        }
                                        if (items.size() > 0) {
                                            mMergeRecyclerAdapter.addAdapter(new MypageNoteHistoryItemAdapter(getActivity(), items, false, is_edit));
                                            items.clear();
                                        }

                                        if (gridView.getAdapter() == null) {
                                            gridView.setAdapter(mMergeRecyclerAdapter);

                                            dismissProgress(mMergeRecyclerAdapter.getItemCount());

                                            mMergeRecyclerAdapter.notifyDataSetChanged();
                                        } else {
                                            mMergeRecyclerAdapter.notifyDataSetChanged();
                                        }

                                        dismissProgress(mMergeRecyclerAdapter.getItemCount());

                                    } else {

                                        // A failed query is only logged, and the list stays as it
                                        // was.
                                        Log.d(TAG, Objects.requireNonNull(task.getException()).toString());


                                    }
                                });


                        break;

                    case 4:
                    case 5:

                        // The title sorts read every undeleted note at once, ordered by title_kana
                        // and then url in the same direction, with no cursor, end bound or limit.
                        FirebaseFirestore.getInstance()
                                .collection(token).whereEqualTo("delete_flg", false).orderBy(orderBy_name_update, direction).orderBy("url", direction)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        List<DocumentSnapshot> tasks = Objects.requireNonNull(task.getResult()).getDocuments();

                                        if (tasks.size() <= 0) {
                                            if (mMergeRecyclerAdapter.getItemCount() == 0) {
                                                dataNoneLayout2.setVisibility(View.VISIBLE);
                                            } else {
                                                dataNoneLayout2.setVisibility(View.GONE);
                                            }
                                            return;
                                        }

                                        List<NoteItemLocal> items = new ArrayList<>();
                                        List<NoteItemLocal> items_filtered = new ArrayList<>();

                                        Timestamp local_current_updated_date = null;

                                        for (DocumentSnapshot doc : tasks) {
                                            Log.d(TAG, doc.getId());
                                            NoteItem item = doc.toObject(NoteItem.class);
                                            local_current_updated_date = getWritingTime(sort_mode, item);

                                            Log.d(TAG, "local_current_updated_date  = " + local_current_updated_date.toDate());
                                            if (is_add_write_history(item)) {

                                                items_filtered.add(new NoteItemLocal(item.getMode(), item.getText(), item.getUpdated_date(), item.getOption(), item.isDelete_flg(), item.getTitle(), item.getSubtitle(), item.gettab_id(), item.getNote_data_id(), item.getRange(), item.getUrl(), item.getView_date(), item.getTags(), item.getColor(), doc.getReference().getId()));

                                                Log.d(TAG, doc.getReference().getId());

                                            }

                                        }

                                        if (items_filtered.size() == 0 && tasks.size() == 400) {
                                            current_write_updated_date = local_current_updated_date;
                                            loadData();
                                            dismissProgress(mMergeRecyclerAdapter.getItemCount());
                                            return;
                                        }

                                        // items is emptied at the top of every pass, so each note
                                        // ends up in its own MypageNoteHistoryItemAdapter. A title
                                        // header from makeNoteTitle is added whenever the cleaned
                                        // title differs from the previous one, which title keeps
                                        // across calls.
                                        String tmp_title = null;
                                        for (NoteItemLocal item : items_filtered) {
                                            if (items.size() > 0) {
                                                mMergeRecyclerAdapter.addAdapter(new MypageNoteHistoryItemAdapter(getActivity(), items, false, is_edit));
                                                items.clear();
                                            }
                                            tmp_title = makeNoteTitle(item.getTitle());

                                            if (title == null || !title.equals(tmp_title)) {
                                                title = tmp_title;
                                                mMergeRecyclerAdapter.addAdapter(new HistorySingleViewAdapter(getContext(), title));
                                            }

                                            String tmp_subtitle = null;

                                            // The subtitle comes from getSubtitle for modes 0 and
                                            // 2 and from getText for mode 1; any other mode gives
                                            // null.
                                            switch (item.getMode()) {
                                                case 0:
                                                    tmp_subtitle = item.getSubtitle();
                                                    break;
                                                case 1:
                                                    tmp_subtitle = item.getText();
                                                    break;
                                                case 2:
                                                    tmp_subtitle = item.getSubtitle();
                                                    break;
                                            }

                                            // A subtitle header is added only when both the url
                                            // and the subtitle differ from the previous ones. A
                                            // new url with the same subtitle adds no header and
                                            // leaves tmp_filename on the older url.
                                            if (tmp_filename == null || !item.getUrl().equals(tmp_filename)) {
                                                if (sub_title == null || !sub_title.equals(tmp_subtitle)) {
                                                    sub_title = tmp_subtitle;
                                                    tmp_filename = item.getUrl();
                                                    mMergeRecyclerAdapter.addAdapter(new HistorySingleViewAdapter(getContext(), sub_title));
                                                }
                                            }
                                            items.add(item);

                                        }
                                        if (items.size() > 0) {
                                            mMergeRecyclerAdapter.addAdapter(new MypageNoteHistoryItemAdapter(getActivity(), items, false, is_edit));
                                            items.clear();
                                        }

                                        if (gridView.getAdapter() == null) {
                                            gridView.setAdapter(mMergeRecyclerAdapter);

                                            dismissProgress(mMergeRecyclerAdapter.getItemCount());

                                            mMergeRecyclerAdapter.notifyDataSetChanged();
                                        } else {
                                            mMergeRecyclerAdapter.notifyDataSetChanged();
                                        }

                                        dismissProgress(mMergeRecyclerAdapter.getItemCount());

                                    } else {

                                        Log.d(TAG, Objects.requireNonNull(task.getException()).toString());

                                    }
                                });


                        break;
                }

                break;
            }
        }


    }

    /**
     * Turns a note title into a group heading: full-width "（" becomes "(", spans like "1234-5678"
     * and then any remaining four-digit runs are removed, and the text is cut at the first "(".
     * For example "Book（1234-5678）" becomes "Book(1234-5678）", then "Book(）", then "Book". A title
     * without "(" keeps its whole length, minus the removed digits.
     */
    private String makeNoteTitle(String title) {

        // In replaceAll's replacement syntax "\\(" is an escaped "(", so a plain "(" is inserted.
        String tmp_note_title = title.replaceAll("（", "\\(");
        tmp_note_title = tmp_note_title.replaceAll("[0-9]{4}-[0-9]{4}", "");
        tmp_note_title = tmp_note_title.replaceAll("[0-9]{4}", "");
        if (tmp_note_title.indexOf('(') != -1) {
            tmp_note_title = tmp_note_title.substring(0, tmp_note_title.indexOf('('));
        }

        return tmp_note_title;
    }

    /**
     * The new value takes effect at the next onResume or initAdapter, which parse it.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Resets the list so the next loadData starts from the first page. It finds gridView and the
     * empty-state layouts if they aren't set, shows dataNoneLayout, clears the cursors and day
     * headers, installs a new empty adapter with a new scroll listener and reloads the filters. It
     * dereferences gridView, so it must not run before onCreateView has built the view.
     */
    public void initAdapter() {

        if (view != null) {
            if (gridView == null) {
                gridView = view.findViewById(R.id.gridView);
                gridView.setHasFixedSize(true);
                gridView.setLayoutManager(linearLayoutManager);
                gridView.setClipToPadding(false);
                gridView.setPadding(0, 2, 0, (int) (ViewUtil.density(getContext()) * 100));

                addLisiter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gridView.setNestedScrollingEnabled(true);
                }
            }
        }
        if (view != null) {

            if (dataNoneLayout == null) {
                dataNoneLayout = view.findViewById(R.id.dataNoneLayout);
                dataNoneLayout2 = view.findViewById(R.id.dataNoneLayout2);

                dataNoneLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "init adapter start");

            }

        }
        if (dataNoneLayout != null) {
            dataNoneLayout.setVisibility(View.VISIBLE);
        }
        // With the cursors cleared, loadData picks its starting timestamps again from the sort and
        // the date range; title, sub_title and tmp_filename are not cleared here.
        current = null;
        current_updated_date = null;

        current_write = null;
        current_write_updated_date = null;

        current_limit_date = null;
        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());
        gridView.setAdapter(mMergeRecyclerAdapter);
        // A new listener replaces the old one, bound to the same layout manager.
        addLisiter();
        Log.d(TAG, "init adapter end");

        // Reloads the filters in the same way as onResume.
        if (contents_id == null || contents_id.equals("")) {
            if (mode == 1) {
                getWriteHistorySetting();
            } else {
                getHistoryFilterSetting();
            }
        } else {
            if (mode == 1) {
                getWriteHistorySettingContents();
            } else {
                getHistorySettingContents();
            }
        }

    }

    /**
     * Removes the previous listener before adding a new one, so only one listener calls loadData
     * on scroll. The cast requires gridView's layout manager to be a
     * WrapContentLinearLayoutManager.
     */
    private void addLisiter() {

        if (scrollListener != null) {
            gridView.removeOnScrollListener(scrollListener);
        }
        scrollListener = new EndlessScrollListener((WrapContentLinearLayoutManager) gridView.getLayoutManager()) {

            @Override
            public void onLoadMore(int page) {
                loadData();
            }
        };
        gridView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves query so onCreateView can restore it when a recreated fragment has no value set.
        outState.putString(QUERY, query);
        super.onSaveInstanceState(outState);
    }


}
