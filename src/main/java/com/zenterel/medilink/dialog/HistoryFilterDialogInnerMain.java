/*
 * Shows the first page of a history filter sheet inside a parent dialog's view pager: which
 * contents, marker colours, bookmark and memo switches and date range are currently chosen. It
 * also writes each change back as soon as it is made. When contents_id is null or empty, filter
 * state is read and written through static MLSessionActivity getters and setters. Otherwise the
 * state lives in fields of the host fragment, an MLHistoryFragment or
 * MLHistoryfromcontentsFragment, whose write_query holds six "__"-joined segments. onCreateView
 * builds the views once, wires the listeners and calls loadData, and setUserVisibleHint resizes
 * the pager and calls loadData again whenever the page becomes visible.
 */
package com.zenterel.medilink.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FilterContentsViewAdapter;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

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
 * Any host fragment that is not an MLHistoryFragment is cast to MLHistoryfromcontentsFragment, so
 * the host passed to newInstance must be one of those two types.
 */
public class HistoryFilterDialogInnerMain extends Fragment {
    /**
     * Cached root view; it is inflated only while null, so a retained instance reuses the same
     * views when onCreateView runs again.
     */
    private View view;
    /**
     * Layout params of the parent dialog's pager, fetched on first inflate; only their height is
     * changed, to one of the two heights below depending on the mode.
     */
    private ViewGroup.LayoutParams params;

    private static final String TAG = "HistoryFilterInnerMain";
    /**
     * Bookmark and memo segments of write_query count as on only when they equal this exact text;
     * any other value turns the switch off.
     */
    private static final String TRUE_TEXT = "true";

    /**
     * At most this many thumbnails or colours are listed; when there are more, a "more_image"
     * entry is added, so the grid holds up to 5 + 1 = 6 cells.
     */
    private static final int FILTER_ITEM_MAX = 5;
    /**
     * Span count of both grids; 6 columns fit the capped list plus the "more_image" entry in a
     * single row.
     */
    private static final int GRID_COUNT = 6;
    /**
     * Pager height in dp for write history, where the marker, bookmark and memo rows are shown;
     * converted to pixels with ViewUtil.convertDp2Px before use.
     */
    private static final int FILTER_HEIGHT = 360;
    /**
     * Pager height in dp for read history, which hides those three rows and their borders.
     */
    private static final int FILTER_READ_HEIGHT = 210;
    private static final int GRID_SIZE = 38;

    private Switch card_fiter_bookmark, card_fiter_memo;
    private CardView back_button, card_fiter_contents, card_fiter_marker;
    private RecyclerView card_fiter_contents_thumbs, card_fiter_colors;
    private Button accept, cansel;

    private TextView card_filter_calendar_start, card_filter_calendar_end, card_fiter_contents_all, card_fiter_colors_all;
    private Fragment mMLHistoryFragment;
    private HistoryFilterDialog mHistoryFilterDialog;
    private View card_fiter_marker_border, switch_fiter_bookmark_border, switch_fiter_memo_border;
    /**
     * Date-only format used for the labels shown to the user.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
    /**
     * Full timestamp format used for stored values; start times end in 00:00:00 and end times in
     * 23:59:59, and the same format parses them back for display.
     */
    private SimpleDateFormat local_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
    /**
     * Null or empty selects the session-wide filter in MLSessionActivity; any other value selects
     * the host fragment's own query fields.
     */
    private String contents_id;
    /**
     * True for write history (contents, colours, bookmark, memo, dates) and false for read history
     * (contents only).
     */
    private boolean is_write_history;

    private Activity mActivity;
    private static String default_message;

    /**
     * Use this factory to create the page. The mode and contents id go into the arguments Bundle,
     * but the parent dialog and host fragment are plain fields, so they exist only on an instance
     * built here.
     */
    public static HistoryFilterDialogInnerMain newInstance(HistoryFilterDialog parent, boolean is_write_history, String contents_id, Fragment mMLHistoryFragment) {
        HistoryFilterDialogInnerMain mHistoryFilterDialogMain = new HistoryFilterDialogInnerMain();
        Bundle args = new Bundle();
        args.putBoolean("is_write_history", is_write_history);
        args.putString("contents_id", contents_id);
        mHistoryFilterDialogMain.setArguments(args);
        mHistoryFilterDialogMain.mMLHistoryFragment = mMLHistoryFragment;
        mHistoryFilterDialogMain.mHistoryFilterDialog = parent;

        return mHistoryFilterDialogMain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its cached view and its references to the parent dialog and
        // host fragment, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Arguments are read again on every view creation, so the mode and contents id always
        // match what newInstance stored.
        is_write_history = getArguments().getBoolean("is_write_history");
        contents_id = getArguments().getString("contents_id");
        mActivity = getActivity();
        // Reset on each view creation; only the accept button sets it back to true before the
        // parent closes.
        mHistoryFilterDialog.is_edited = false;
        default_message = mActivity.getString(R.string.dialog_filter_calendar_all);

        // Lookups and grid setup run only on first inflate. The visibility, listener and loadData
        // steps below run on every call because they depend on the current mode and stored filter.
        if (view == null) {
            view = inflater.inflate(R.layout.bottomsheet_history_filter, container, false);

            back_button = view.findViewById(R.id.filter_back);
            card_fiter_contents = view.findViewById(R.id.card_fiter_contents);
            card_fiter_marker_border = view.findViewById(R.id.card_fiter_marker_border);
            card_fiter_marker = view.findViewById(R.id.card_fiter_marker);
            card_fiter_bookmark = view.findViewById(R.id.switch_fiter_bookmark);
            switch_fiter_bookmark_border = view.findViewById(R.id.switch_fiter_bookmark_border);
            card_fiter_memo = view.findViewById(R.id.switch_fiter_memo);
            switch_fiter_memo_border = view.findViewById(R.id.switch_fiter_memo_border);

            // The pager belongs to the parent dialog, so resizing it here changes the height of
            // the whole sheet.
            params = mHistoryFilterDialog._viewPager.getLayoutParams();

            card_fiter_contents_all = view.findViewById(R.id.card_fiter_contents_all);
            card_fiter_colors_all = view.findViewById(R.id.card_fiter_colors_all);
            card_fiter_contents_thumbs = view.findViewById(R.id.card_fiter_contents_thumbs);
            card_fiter_contents_thumbs.setHasFixedSize(true);

            card_filter_calendar_start = view.findViewById(R.id.card_filter_calendar_start);
            card_filter_calendar_end = view.findViewById(R.id.card_filter_calendar_end);

            /**
             * 選んだサムネを右から並べて表示する
             */
            RtlGridLayoutManager layoutManager = new RtlGridLayoutManager(getContext(), GRID_COUNT);
            // The RTL layout direction works together with RtlGridLayoutManager so that the first
            // list entry lands in the rightmost cell.
            card_fiter_contents_thumbs.setLayoutManager(layoutManager);
            card_fiter_contents_thumbs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            card_fiter_colors = view.findViewById(R.id.card_fiter_colors);
            card_fiter_colors.setHasFixedSize(true);
            RtlGridLayoutManager colorlayoutManager = new RtlGridLayoutManager(getContext(), GRID_COUNT);
            card_fiter_colors.setLayoutManager(colorlayoutManager);
            card_fiter_colors.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            cansel = view.findViewById(R.id.cansel_button);
            accept = view.findViewById(R.id.accsept_button);
        }

        /**
         * 画面によって、非表示、表示
         */
        if (!is_write_history) {
            // Read history hides every write-only row and its border, and shrinks the pager to the
            // shorter height.
            card_fiter_marker.setVisibility(View.GONE);
            card_fiter_bookmark.setVisibility(View.GONE);
            card_fiter_memo.setVisibility(View.GONE);
            switch_fiter_bookmark_border.setVisibility(View.GONE);
            switch_fiter_memo_border.setVisibility(View.GONE);
            card_fiter_marker_border.setVisibility(View.GONE);
            // The dp height is turned into pixels for the current screen density before it is
            // written into the pager's params.
            params.height = (int) ViewUtil.convertDp2Px(FILTER_READ_HEIGHT, mActivity.getApplicationContext());
            mHistoryFilterDialog._viewPager.setLayoutParams(params);
        } else {
            // Write history shows the same rows and restores the taller height; both branches
            // always set all six views, so reusing a cached view never leaves stale visibility.
            card_fiter_marker.setVisibility(View.VISIBLE);
            card_fiter_bookmark.setVisibility(View.VISIBLE);
            card_fiter_memo.setVisibility(View.VISIBLE);
            switch_fiter_bookmark_border.setVisibility(View.VISIBLE);
            switch_fiter_memo_border.setVisibility(View.VISIBLE);
            card_fiter_marker_border.setVisibility(View.VISIBLE);
            params.height = (int) ViewUtil.convertDp2Px(FILTER_HEIGHT, mActivity.getApplicationContext());
            mHistoryFilterDialog._viewPager.setLayoutParams(params);
        }

        /**
         * カレンダー選択イベント
         */
        card_filter_calendar_start.setOnClickListener(v -> {
            // The picker fragment is never attached or shown itself; its onCreateDialog is called
            // directly as a plain method to build a DatePickerDialog, and mode 0 selects the start
            // date.
            DatePickerDialogFragment pickerDialogFragment = new DatePickerDialogFragment();
            DatePickerDialog picker = pickerDialogFragment.onCreateDialog(savedInstanceState, 0);
            picker.show();
        });

        card_filter_calendar_end.setOnClickListener(v -> {
            // Mode 1 selects the end date; the picker's listener then stores a time of 23:59:59
            // for the chosen day.
            DatePickerDialogFragment pickerDialogFragment = new DatePickerDialogFragment();
            DatePickerDialog picker = pickerDialogFragment.onCreateDialog(savedInstanceState, 1);
            picker.show();
        });

        /**
         * BackButton
         */
        back_button.setOnClickListener(v -> mHistoryFilterDialog.changedismiss());

        /**
         * 閲覧履歴へ遷移
         */
        card_fiter_contents.setOnClickListener(v -> {
            // Tapping the contents card moves the parent dialog to its contents selection page by
            // calling change() and then setNextPage2().
            mHistoryFilterDialog.change();
            mHistoryFilterDialog.setNextPage2();
        });

        card_fiter_bookmark.setOnClickListener(v -> {
            Log.d(TAG, "card_fiter_bookmark, Perform action on click");
            // In session mode the switch state becomes the global bookmark filter. Otherwise it
            // goes into the host's change_write_query_bookmark and the host rebuilds its query
            // through makeWriteContentsFilter.
            if (contents_id == null || contents_id.equals("")) {
                MLSessionActivity.setBookMarkFilter(card_fiter_bookmark.isChecked());
            } else {
                if (mMLHistoryFragment instanceof MLHistoryFragment) {
                    ((MLHistoryFragment) mMLHistoryFragment).change_write_query_bookmark = card_fiter_bookmark.isChecked();
                    ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                } else {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_bookmark = card_fiter_bookmark.isChecked();
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                }
            }
        });

        card_fiter_memo.setOnClickListener(v -> {
            Log.d(TAG, "card_fiter_memo, Perform action on click");
            // Same routing as the bookmark switch, using the memo filter and
            // change_write_query_memo.
            if (contents_id == null || contents_id.equals("")) {
                MLSessionActivity.setMemoFilter(card_fiter_memo.isChecked());
            } else {
                if (mMLHistoryFragment instanceof MLHistoryFragment) {
                    ((MLHistoryFragment) mMLHistoryFragment).change_write_query_memo = card_fiter_memo.isChecked();
                    ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                } else {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_memo = card_fiter_memo.isChecked();
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                }
            }
        });

        /**
         * マーカーへの遷移
         */
        card_fiter_marker.setOnClickListener(v -> {
            // Tapping the marker card moves the parent dialog to its colour page, by calling
            // change() and then setNextPage().
            mHistoryFilterDialog.change();
            mHistoryFilterDialog.setNextPage();
        });

        /**
         * 閲覧履歴へタップイベント
         */
        card_fiter_contents_thumbs.setOnTouchListener((v, event) -> {
            // Touches on the thumbnail grid are replayed on the contents card, so tapping a
            // thumbnail acts like tapping the card; returning true consumes the event.
            card_fiter_contents.onTouchEvent(event);
            return true;
        });
        // Intercepting every event keeps child items from handling it, so the whole gesture
        // reaches the grid's own touch listener above.
        card_fiter_contents_thumbs.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return true;
            }
        });

        /**
         * マーカーへタップイベント
         */
        card_fiter_colors.setOnTouchListener((v, event) -> {
            // Same forwarding for the colour grid, which acts as part of the marker card.
            card_fiter_marker.onTouchEvent(event);
            return true;
        });
        // Intercepting here routes colour item taps to the forwarding listener rather than to the
        // adapter's items.
        card_fiter_colors.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return true;
            }
        });

        accept.setOnClickListener(v -> {
            // The switch and date handlers have already written their values; accept only marks
            // the edit as confirmed and closes the dialog.
            mHistoryFilterDialog.is_edited = true;
            mHistoryFilterDialog.changedismiss();
        });

        cansel.setOnClickListener(v -> {
            // Resets the stored filter. Session mode writes an "all" contents list, and in write
            // mode also an "all" colour list, both switches on, and the 1900 and 9999 sentinel
            // dates. In per-contents mode, only an MLHistoryfromcontentsFragment host is reset,
            // through makeWriteContentsFilterReset.
            if (contents_id == null || contents_id.equals("")) {
                MLSessionActivity.setHistoryFilter(is_write_history, "{\"contents\":[\"all\"]}");
                if (is_write_history) {
                    MLSessionActivity.setColorFilter(is_write_history, "{\"colors\":[\"all\"]}");
                    MLSessionActivity.setBookMarkFilter(true);
                    MLSessionActivity.setMemoFilter(true);
                    // These two sentinel strings are the same ones loadData and the picker compare
                    // against to mean "no bound"; changing one requires changing every comparison.
                    MLSessionActivity.setCalendarStartFilter("1900/01/01 00:00:00");
                    MLSessionActivity.setCalendarEndFilter("9999/01/01 00:00:00");
                }
            } else if (mMLHistoryFragment instanceof MLHistoryfromcontentsFragment) {
                ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilterReset(is_write_history);
            }

            // The visible summary is reset to the "all" state in every branch, without rereading
            // the stored filter.
            card_fiter_contents.invalidate();
            card_fiter_contents_all.setVisibility(View.VISIBLE);
            card_fiter_contents_thumbs.setVisibility(View.GONE);
            if (is_write_history) {
                card_fiter_colors_all.setVisibility(View.VISIBLE);
                card_fiter_colors.setVisibility(View.GONE);
                card_fiter_bookmark.setChecked(true);
                card_fiter_memo.setChecked(true);
                // The date labels show the same "all" text that loadData shows for the sentinel
                // dates.
                card_filter_calendar_start.setText(getString(R.string.dialog_filter_calendar_all));
                card_filter_calendar_end.setText(getString(R.string.dialog_filter_calendar_all));
            }
            Log.d(TAG, "button1, Perform action on click");
        });

        /**
         * 各種データ取得
         */
        loadData();

        // The same cached view is returned on every call while the instance is retained.
        return view;
    }

    /**
     * 各種データ取得
     */
    private void loadData() {
        // Any exception, such as bad JSON or a write_query with fewer than six segments, is caught
        // at the end. The UI update then stops partway, and earlier steps stay applied.
        try {
            JSONObject jsonObject;

            /**
             * コンテンツの読み込み
             */
            ArrayList<String> list = new ArrayList<String>();
            // Chooses where the contents filter comes from. Session mode reads
            // MLSessionActivity.getHistoryFilter. A write-history host uses segment 0 of
            // write_query, and a read-history host uses read_query as a whole. In host mode the
            // loaded JSON is also copied into change_write_query_contents, so later edits start
            // from it.
            if (contents_id == null || contents_id.equals("")) {
                jsonObject = new JSONObject(MLSessionActivity.getHistoryFilter(is_write_history));
            } else {
                if (is_write_history) {
                    if (mMLHistoryFragment instanceof MLHistoryFragment) {
                        // Example of write_query after a reset:
                        // {"contents":["all"]}__{"colors":["all"]}__true__true__1900/01/01
                        // 00:00:00__9999/01/01 00:00:00 splits into segments 0 to 5: contents,
                        // colours, bookmark, memo, start and end.
                        String[] split = ((MLHistoryFragment) mMLHistoryFragment).write_query.split("__");
                        jsonObject = new JSONObject(split[0]);
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_query_contents = split[0];
                    } else {
                        String[] split = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query.split("__");
                        jsonObject = new JSONObject(split[0]);
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_contents = split[0];
                    }

                } else {
                    if (mMLHistoryFragment instanceof MLHistoryFragment) {
                        jsonObject = new JSONObject(((MLHistoryFragment) mMLHistoryFragment).read_query);
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_query_contents = ((MLHistoryFragment) mMLHistoryFragment).read_query;
                    } else {
                        jsonObject = new JSONObject(((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query);
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_contents = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query;
                    }
                }
            }
            JSONArray jsonArray = jsonObject.getJSONArray("contents");
            if (jsonArray != null) {
                // A single "all" entry means no contents restriction and shows the "all" label.
                // Any other non-empty array shows thumbnails. An empty array changes neither view.
                if (jsonArray.length() == 1 && jsonArray.get(0).equals("all")) {
                    card_fiter_contents_all.setVisibility(View.VISIBLE);
                    card_fiter_contents_thumbs.setVisibility(View.GONE);
                } else if (jsonArray.length() > 0) {
                    card_fiter_contents_all.setVisibility(View.GONE);
                    card_fiter_contents_thumbs.setVisibility(View.VISIBLE);

                    // max_flg is the smaller of the array length and 5; for example, 8 ids give 5
                    // lookups here and "more_image" below, so 6 cells.
                    int max_flg = jsonArray.length() < FILTER_ITEM_MAX ? jsonArray.length() : FILTER_ITEM_MAX;
                    // The Realm instance is closed in the finally block below, even when a lookup
                    // throws.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        // Read-history entries are matched against BookShelfItem.id and
                        // write-history entries against tag_prefix.
                        String find_query = "id";
                        if (is_write_history) {
                            find_query = "tag_prefix";
                        }
                        for (int i = 0; i < max_flg; i++) {
                            BookShelfItem mBookShelfItem = realm.where(BookShelfItem.class).equalTo(find_query, jsonArray.get(i).toString()).findFirst();
                            // Ids with no matching BookShelfItem are skipped, so fewer thumbnails
                            // than ids can be shown.
                            if (mBookShelfItem != null) {
                                list.add(mBookShelfItem.getThumbnail_url());
                            }
                        }
                    } finally {
                        realm.close();
                    }

                    // The "more_image" entry is inserted at index 0, which the RTL grid places in
                    // the rightmost cell, ahead of the thumbnails.
                    if (jsonArray.length() > FILTER_ITEM_MAX) {
                        list.add(0, "more_image");
                    }

                    // The adapter is replaced only when there is something to show; if every
                    // lookup missed and there were no more than five ids, the grid keeps its
                    // previous adapter.
                    if (list.size() > 0) {
                        FilterContentsViewAdapter mFilterContentsViewAdapter = new FilterContentsViewAdapter(mActivity, list, true, false);
                        card_fiter_contents_thumbs.setAdapter(mFilterContentsViewAdapter);
                    }
                }
            }

            // Colours, bookmark, memo and dates exist only for write history, so read history
            // stops after the contents step.
            if (is_write_history) {
                /**
                 * マーカーの読み込み
                 */
                ArrayList<String> colorlist = new ArrayList<String>();
                // Session mode reads the global colour filter; host mode uses segment 1 of
                // write_query and copies it into change_write_query_color.
                if (contents_id == null || contents_id.equals("")) {
                    jsonObject = new JSONObject(MLSessionActivity.getColorFilter(is_write_history));
                } else {
                    if (mMLHistoryFragment instanceof MLHistoryFragment) {
                        String[] split = ((MLHistoryFragment) mMLHistoryFragment).write_query.split("__");
                        jsonObject = new JSONObject(split[1]);
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_query_color = split[1];
                    } else {
                        String[] split = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query.split("__");
                        jsonObject = new JSONObject(split[1]);
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_color = split[1];
                    }
                }
                jsonArray = jsonObject.getJSONArray("colors");
                if (jsonArray != null) {
                    // A single "all" entry shows the label. A non-empty list shows the colour
                    // grid. An empty array hides both, with the label set INVISIBLE so it keeps
                    // its space.
                    if (jsonArray.length() == 1 && jsonArray.get(0).equals("all")) {
                        card_fiter_colors_all.setVisibility(View.VISIBLE);
                        card_fiter_colors.setVisibility(View.GONE);
                    } else if (jsonArray.length() > 0) {
                        card_fiter_colors_all.setVisibility(View.GONE);
                        card_fiter_colors.setVisibility(View.VISIBLE);
                        // The same cap as for contents: up to 5 colours, plus "more_image" when
                        // the array is longer.
                        int max_flg = jsonArray.length() < FILTER_ITEM_MAX ? jsonArray.length() : FILTER_ITEM_MAX;
                        for (int i = 0; i < max_flg; i++) {
                            // Colour entries are passed to the adapter as their string form, with
                            // no database lookup.
                            colorlist.add((String) jsonArray.get(i).toString());
                        }

                        if (jsonArray.length() > FILTER_ITEM_MAX) {
                            colorlist.add(0, "more_image");
                        }

                        if (colorlist.size() > 0) {
                            FilterContentsViewAdapter mFilterColorsThumbAdapter = new FilterContentsViewAdapter(mActivity, colorlist, false, false);
                            card_fiter_colors.setAdapter(mFilterColorsThumbAdapter);
                        }
                    } else {
                        card_fiter_colors_all.setVisibility(View.INVISIBLE);
                        card_fiter_colors.setVisibility(View.GONE);
                    }
                }

                /**
                 * ブックマーク、メモの読み込み
                 */
                if (contents_id == null || contents_id.equals("")) {
                    // Session mode takes both switches and both dates from the MLSessionActivity
                    // getters.
                    card_fiter_bookmark.setChecked(MLSessionActivity.getBookMarkFilter());
                    card_fiter_memo.setChecked(MLSessionActivity.getMemoFilter());

                    String calendar_start = MLSessionActivity.getCalendarStartFilter();
                    // The start sentinel shows the "all" label; any other value is parsed with the
                    // full format and shown date-only.
                    if (!calendar_start.equals("1900/01/01 00:00:00")) {
                        Calendar localized_calendar = Calendar.getInstance();
                        Date date = this.local_sdf.parse(calendar_start);
                        localized_calendar.setTime(Objects.requireNonNull(date));
                        card_filter_calendar_start.setText(sdf.format(localized_calendar.getTime()));
                    } else {
                        card_filter_calendar_start.setText(getString(R.string.dialog_filter_calendar_all));
                    }

                    String calendar_end = MLSessionActivity.getCalendarEndFilter();
                    // The end check uses the 9999 sentinel; an end value keeps its 23:59:59 time
                    // in storage but is shown as a date only.
                    if (!calendar_end.equals("9999/01/01 00:00:00")) {
                        Calendar localized_calendar = Calendar.getInstance();
                        Date date = this.local_sdf.parse(calendar_end);
                        localized_calendar.setTime(Objects.requireNonNull(date));
                        card_filter_calendar_end.setText(sdf.format(localized_calendar.getTime()));
                    } else {
                        card_filter_calendar_end.setText(getString(R.string.dialog_filter_calendar_all));
                    }

                } else {
                    if (mMLHistoryFragment instanceof MLHistoryFragment) {
                        // Host mode reads segments 2 to 5 of write_query. Each value is mirrored
                        // into the host's change_write_* fields, so makeWriteContentsFilter starts
                        // from what is shown.
                        String[] split = ((MLHistoryFragment) mMLHistoryFragment).write_query.split("__");
                        // Only the exact text "true" turns the bookmark switch on; for example,
                        // "TRUE" or an empty segment turns it off.
                        if (split[2].equals(TRUE_TEXT)) {
                            card_fiter_bookmark.setChecked(true);
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_query_bookmark = true;
                        } else {
                            card_fiter_bookmark.setChecked(false);
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_query_bookmark = false;
                        }

                        if (split[3].equals(TRUE_TEXT)) {
                            card_fiter_memo.setChecked(true);
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_query_memo = true;
                        } else {
                            card_fiter_memo.setChecked(false);
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_query_memo = false;
                        }

                        // Segment 4 holds the start timestamp; a value that does not parse throws,
                        // and the outer catch ends loadData here.
                        if (!split[4].equals("1900/01/01 00:00:00")) {
                            Calendar localized_calendar = Calendar.getInstance();
                            Date date = this.local_sdf.parse(split[4]);
                            localized_calendar.setTime(Objects.requireNonNull(date));
                            card_filter_calendar_start.setText(sdf.format(localized_calendar.getTime()));
                        } else {
                            card_filter_calendar_start.setText(getString(R.string.dialog_filter_calendar_all));
                        }

                        // Segment 5 holds the end timestamp. Both raw segments are copied to the
                        // host afterwards, so the picker opens on the dates shown.
                        if (!split[5].equals("9999/01/01 00:00:00")) {
                            Calendar localized_calendar = Calendar.getInstance();
                            Date date = this.local_sdf.parse(split[5]);
                            localized_calendar.setTime(Objects.requireNonNull(date));
                            card_filter_calendar_end.setText(sdf.format(localized_calendar.getTime()));
                        } else {
                            card_filter_calendar_end.setText(getString(R.string.dialog_filter_calendar_all));
                        }
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_calender_start = split[4];
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_calender_end = split[5];
                    } else {
                        // Same segment handling as above for an MLHistoryfromcontentsFragment
                        // host.
                        String[] split = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query.split("__");
                        if (split[2].equals(TRUE_TEXT)) {
                            card_fiter_bookmark.setChecked(true);
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_bookmark = true;
                        } else {
                            card_fiter_bookmark.setChecked(false);
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_bookmark = false;
                        }

                        if (split[3].equals(TRUE_TEXT)) {
                            card_fiter_memo.setChecked(true);
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_memo = true;
                        } else {
                            card_fiter_memo.setChecked(false);
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_memo = false;
                        }

                        // Start date display for this host type, using the same sentinel test and
                        // parsing as above.
                        if (!split[4].equals("1900/01/01 00:00:00")) {
                            Calendar localized_calendar = Calendar.getInstance();
                            Date date = this.local_sdf.parse(split[4]);
                            localized_calendar.setTime(Objects.requireNonNull(date));
                            card_filter_calendar_start.setText(sdf.format(localized_calendar.getTime()));
                        } else {
                            card_filter_calendar_start.setText(getString(R.string.dialog_filter_calendar_all));
                        }

                        // End date display for this host type; segments 4 and 5 are then stored in
                        // its change_write_calender fields.
                        if (!split[5].equals("9999/01/01 00:00:00")) {
                            Calendar localized_calendar = Calendar.getInstance();
                            Date date = this.local_sdf.parse(split[5]);
                            localized_calendar.setTime(Objects.requireNonNull(date));
                            card_filter_calendar_end.setText(sdf.format(localized_calendar.getTime()));
                        } else {
                            card_filter_calendar_end.setText(getString(R.string.dialog_filter_calendar_all));
                        }
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_calender_start = split[4];
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_calender_end = split[5];
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the page keeps whatever state was applied before the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * 以下カレンダーダイアログクラス
     */
    class DatePickerDialogFragment extends DialogFragment {
        /**
         * 0 means the start date. In the date listener, any other value is treated as the end
         * date; when choosing the initial date, only 0 and 1 are handled, and other values open on
         * today.
         */
        int mode = 0;

        /**
         * This method does not override DialogFragment.onCreateDialog, whose signature differs;
         * callers invoke it directly and show the returned DatePickerDialog themselves.
         */
        DatePickerDialog onCreateDialog(Bundle savedInstanceState, int mode) {
            this.mode = mode;

            /**
             * カレンダーダイアログの処理
             */
            DatePickerDialog.OnDateSetListener listener = (view, year, month, day) -> {
                // Logs the raw picker values; the month is zero-based here, as DatePickerDialog
                // reports it.
                Log.d(TAG, year + File.separator + month + File.separator + day);

                // The start date gets 00:00:00 and the end date 23:59:59, so the end day is
                // included in full; for example, an end pick is stored as yyyy/MM/dd 23:59:59.
                int start_hour = 0, start_minute = 0;
                int end_hour = 23, end_minute = 59;
                int hour = mode == 0 ? start_hour : end_hour;
                int minute = mode == 0 ? start_minute : end_minute;

                // The calendar starts at the current time and every field local_sdf prints is
                // overwritten below; leftover milliseconds do not appear in the stored text.
                final Calendar pickerTime = Calendar.getInstance();
                pickerTime.set(Calendar.YEAR, year);
                // The zero-based month from the picker matches Calendar.MONTH directly, so no
                // adjustment is needed.
                pickerTime.set(Calendar.MONTH, month);
                pickerTime.set(Calendar.DAY_OF_MONTH, day);
                pickerTime.set(Calendar.HOUR_OF_DAY, hour);
                pickerTime.set(Calendar.MINUTE, minute);
                pickerTime.set(Calendar.SECOND, mode == 0 ? 0 : 59);
                if (mode == 0) {
                    // The label shows the date only, while the full timestamp is stored, either
                    // globally in session mode or in the host's field before the host rebuilds its
                    // query.
                    card_filter_calendar_start.setText((sdf.format(pickerTime.getTime())));
                    if (contents_id == null || contents_id.equals("")) {
                        MLSessionActivity.setCalendarStartFilter(local_sdf.format(pickerTime.getTime()));
                    } else {
                        if (mMLHistoryFragment instanceof MLHistoryFragment) {
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_calender_start = local_sdf.format(pickerTime.getTime());
                            ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                        } else {
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_calender_start = local_sdf.format(pickerTime.getTime());
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                        }
                    }
                } else {
                    // The end branch mirrors the start branch, using the end label, setter and
                    // field.
                    card_filter_calendar_end.setText((sdf.format(pickerTime.getTime())));
                    if (contents_id == null || contents_id.equals("")) {
                        MLSessionActivity.setCalendarEndFilter(local_sdf.format(pickerTime.getTime()));
                    } else {
                        if (mMLHistoryFragment instanceof MLHistoryFragment) {
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_calender_end = local_sdf.format(pickerTime.getTime());
                            ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                        } else {
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_calender_end = local_sdf.format(pickerTime.getTime());
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                        }
                    }
                }
            };

            //初期選択日時をセット
            final Calendar now = Calendar.getInstance();
            // The picker opens on the stored start date unless it is the 1900 sentinel, in which
            // case it opens on today.
            if (mode == 0) {
                try {
                    if (contents_id == null || contents_id.equals("")) {
                        String calendar_start = MLSessionActivity.getCalendarStartFilter();
                        if (!calendar_start.equals("1900/01/01 00:00:00")) {
                            Date date = local_sdf.parse(calendar_start);
                            now.setTime(Objects.requireNonNull(date));
                        }
                    } else {
                        String temp;
                        if (mMLHistoryFragment instanceof MLHistoryFragment) {
                            temp = ((MLHistoryFragment) mMLHistoryFragment).change_write_calender_start;
                        } else {
                            temp = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_calender_start;
                        }

                        // The host field compared here is filled by loadData from segment 4 of
                        // write_query, or by an earlier pick through this dialog.
                        if (!temp.equals("1900/01/01 00:00:00")) {
                            Date date = local_sdf.parse(temp);
                            now.setTime(Objects.requireNonNull(date));
                        }
                    }

                } catch (ParseException mParseException) {
                    // A stored value that cannot be parsed is only logged, and the picker opens on
                    // today.
                    mParseException.printStackTrace();
                }
            } else if (mode == 1) {
                // The end date uses the same rules with the 9999 sentinel.
                try {
                    if (contents_id == null || contents_id.equals("")) {
                        String calendar_end = MLSessionActivity.getCalendarEndFilter();
                        if (!calendar_end.equals("9999/01/01 00:00:00")) {
                            Date date = local_sdf.parse(calendar_end);
                            now.setTime(Objects.requireNonNull(date));
                        }
                    } else {
                        String temp;
                        if (mMLHistoryFragment instanceof MLHistoryFragment) {
                            temp = ((MLHistoryFragment) mMLHistoryFragment).change_write_calender_end;
                        } else {
                            temp = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_calender_end;
                        }

                        // The host's end field is filled by loadData from segment 5, or by an
                        // earlier end pick.
                        if (!temp.equals("9999/01/01 00:00:00")) {
                            Date date = local_sdf.parse(temp);
                            now.setTime(Objects.requireNonNull(date));
                        }
                    }
                } catch (ParseException mParseException) {
                    mParseException.printStackTrace();
                }
            }

            //時間選択ダイアログを生成
            DatePickerDialog picker = new DatePickerDialog(mActivity, listener,
                    now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

            // On API 21 and later, the picker's second touchable view is clicked before the dialog
            // is returned; which view that is depends on the platform DatePicker layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View touchable = picker.getDatePicker().getTouchables().get(1);
                touchable.performClick();
            }

            // The caller must call show(); nothing here displays the dialog.
            return picker;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the default state is saved; the mode and contents id survive through the arguments
        // Bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs when the pager shows this page: it restores this page's pager height and reloads
        // the summary from the current session or host state.
        if (isVisibleToUser) {
            try {
                // Uses the parent dialog's activity, so this step does not depend on mActivity,
                // which is set only in onCreateView.
                ViewGroup.LayoutParams mParams = mHistoryFilterDialog._viewPager.getLayoutParams();
                if (!is_write_history) {
                    // The read and write heights match those chosen in onCreateView for the same
                    // mode.
                    mParams.height = (int) ViewUtil.convertDp2Px(FILTER_READ_HEIGHT, mHistoryFilterDialog.mActivity.getApplicationContext());
                } else {
                    mParams.height = (int) ViewUtil.convertDp2Px(FILTER_HEIGHT, mHistoryFilterDialog.mActivity.getApplicationContext());
                }
                mHistoryFilterDialog._viewPager.setLayoutParams(mParams);
            } catch (Exception e) {
                // A failure while resizing is logged and does not stop the reload below.
                e.printStackTrace();
            }

            // Reloading here lets the summary show edits stored while other pager pages were open.
            loadData();
        }
    }

    /**
     * RTLにする関係でちょいと変更
     */
    class RtlGridLayoutManager extends GridLayoutManager {
        /**
         * The constructors only forward to GridLayoutManager; right-to-left placement comes solely
         * from the override below.
         */
        public RtlGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public RtlGridLayoutManager(Context context, int spanCount) {
            // The constructor used by this page, with GRID_COUNT spans.
            super(context, spanCount);
        }

        public RtlGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        /**
         * Forces right-to-left placement whatever the device locale, so item 0 fills the rightmost
         * column of each row.
         */
        @Override
        protected boolean isLayoutRTL() {
            return true;
        }
    }
}
