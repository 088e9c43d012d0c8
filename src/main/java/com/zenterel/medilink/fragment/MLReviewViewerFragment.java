/*
 * Shows a user's write-history notes one after another in a ViewPager, each page built by
 * setContentsfromTagFragment from local Realm data. On resume the review query string is parsed
 * into content, color, mode and date filters. loadData then pages through the user's Firestore
 * write-history collection in batches of at most 450, ordered by the sort mode stored in
 * preferences. Each batch is filtered by is_add_write_history, kept items become pager pages, and
 * the start cursor moves just past the last kept item before loadData calls itself again, until a
 * batch comes back empty. onStop sets is_stopflg, which every step of that chain checks, and
 * onResume clears it and resumes from the saved cursors.
 */
package com.zenterel.medilink.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLReviewModeActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.DynamicFragmentPagerAdapter;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NoteItemLocal;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is retained across configuration changes (see onCreate), so its view, pager, page
 * map and cursors outlive the activity that first created it.
 */
public class MLReviewViewerFragment extends Fragment {

    /**
     * Handed by reference to the DynamicFragmentPagerAdapter when the adapter is built; onDestroy
     * nulls it, so the next onCreateView builds a fresh map and a fresh adapter.
     */
    public HashMap<CharSequence, Fragment> fragments;
    private View view;
    private ViewPager mViewPager;

    private int current_page = -1;//次のデータを取り出すためのカーソル
    private String review_query;//検索の条件格納
    private MLReviewViewerFragment instance1;
    private boolean is_relcet = true;
    /**
     * Only review_query goes into the arguments bundle; the activity reference and the reset stop
     * flag and cursors are set directly on this object, so an instance rebuilt from the bundle
     * alone would not carry them.
     */
    public static MLReviewViewerFragment newInstance(String review_query, MLReviewModeActivity mMLReviewModeActivity) {
        MLReviewViewerFragment fragment = new MLReviewViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("review_query", review_query);
        fragment.setArguments(bundle);
        fragment.is_stopflg = false;
        fragment.current = null;
        fragment.current_updated_date = null;
        fragment.current_limit_date = null;
        fragment.mMLReviewModeActivity = mMLReviewModeActivity;
        return fragment;
    }
    private MLReviewModeActivity mMLReviewModeActivity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentActivity = getActivity();
        // Read on every call; the string is parsed into filters later, in onResume, by
        // getWriteHistorySettingContents.
        review_query = getArguments().getString("review_query");
        // Inflation, listener registration and toolbar lookup happen only the first time, because
        // the retained instance keeps the same view on later calls.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_review_view, container, false);
            mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
            mViewPager.addOnPageChangeListener(new SKMBookShelfPageChangeListener());
            AppBarLayout appBar = getActivity().findViewById(R.id.appbar);
            appBar.setExpanded(true, true);
            mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        // The adapter is created together with the map, so page entries already added survive a
        // view rebuild as long as the map is kept.
        if (fragments == null) {
            fragments = new HashMap<>();
            mViewPager.setAdapter(new DynamicFragmentPagerAdapter(MLReviewViewerFragment.this, fragments));
        }
        return view;
    }

    /**
     * Decides whether a fetched note becomes a page. Mode 0 needs is_memo and mode 1 needs
     * is_bookmark. Mode 2 needs its color in color_filter unless that filter holds "all". Every
     * accepted note must also pass exitFile, and any other mode yields false.
     */
    private boolean is_add_write_history(NoteItem itm) {
        boolean ret = false;
        switch (itm.getMode()) {
            case 0: {
                if (is_memo == true) {
                    // A content filter holding "all" accepts notes from any content, so only the
                    // exitFile check remains.
                    if (contents_write_filter == null || contents_write_filter.contains(ALL)) {
                        ret = exitFile(itm);
                        break;
                    }
                }
                // Reached when specific contents were chosen; the note must match one of them
                // through is_contents.
                if (is_memo == true) {
                    if (is_contents(itm) == true) {
                        ret = exitFile(itm);
                    }
                }
                break;
            }
            case 1: {

                if (is_bookmark == true) {
                    if (contents_write_filter == null || contents_write_filter.contains(ALL)) {
                        ret = exitFile(itm);
                        break;
                    }
                }
                if (is_bookmark == true) {
                    if (is_contents(itm) == true) {
                        ret = exitFile(itm);
                    }
                }
                break;
            }
            case 2: {
                // A color filter holding "all" skips the color check, and a note whose color is
                // not listed is rejected before any content or Realm lookup.
                if (color_filter != null) {
                    if (!color_filter.contains(ALL)) {
                        if (!color_filter.contains(itm.getColor())) {
                            ret = false;
                            break;
                        }
                    }
                }
                if (contents_write_filter == null || contents_write_filter.contains(ALL)) {
                    ret = exitFile(itm);
                } else {
                    if (is_contents(itm) == true) {
                        ret = exitFile(itm);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Follows the note through three local Realm lookups: TagItem by note id, ReadItemContents by
     * that tag's filename, then BookShelfItem by the contents id. It returns true only when that
     * shelf item's status equals 8; a missing link or any exception gives false.
     */
    private boolean exitFile(NoteItem itm) {
        boolean is_contents_kakikomi_filed_exit = false;
        try {
            TagItem ti = Realm.getDefaultInstance().where(TagItem.class).equalTo("id", itm.getNote_data_id()).findFirst();
            if (ti == null) {
                return is_contents_kakikomi_filed_exit;
            }
            ReadItemContents ric = Realm.getDefaultInstance().where(ReadItemContents.class).equalTo("filename", ti.getFilename()).findFirst();
            if (ric == null) {
                return is_contents_kakikomi_filed_exit;
            }
            BookShelfItem cat = Realm.getDefaultInstance().where(BookShelfItem.class).equalTo("id", ric.getContents_id()).findFirst();
            if (cat != null) {
                if (cat.getStatus() == 8) {
                    is_contents_kakikomi_filed_exit = true;
                } else {
                    is_contents_kakikomi_filed_exit = false;
                }
            }
        } catch (Exception e) {
        }
        return is_contents_kakikomi_filed_exit;
    }

    /**
     * Each filter entry is used as a regex prefix: entry "2" becomes "2.*", which matches note ids
     * "2", "25" and "258x" alike. The entry is not escaped, so regex characters in it keep their
     * regex meaning. An empty filter list gives false.
     */
    private boolean is_contents(NoteItem itm) {
        boolean is_contents = false;
        for (String str : contents_write_filter) {
            if (itm.getNote_data_id().matches(str + string_option)) {
                is_contents = true;
                break;
            }
        }
        return is_contents;
    }


    /**
     * The query holds "__"-separated parts in this order: contents JSON, colors JSON, bookmark
     * flag, memo flag, start time, end time. A missing part or JSON key throws, and the catch
     * keeps whatever was assigned before the failure.
     */
    private void getWriteHistorySettingContents() {
        String[] sp = review_query.split("__");
        try {
            // The contents list is cleared before parsing, but the color list is cleared only
            // after the contents array is read, so a bad first part leaves the previous colors in
            // place.
            contents_write_filter.clear();
//            {"contents":["15","2","3","258"]}__{"colors":["#ffc914"]}__false__false__1900/01/01 00:00:00__9999/01/01 00:00:00
            JSONObject json_contents_obj = new JSONObject(sp[0]);
            JSONArray json = json_contents_obj.getJSONArray("contents");
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    contents_write_filter.add(json.getString(i));
                }
            }
            color_filter.clear();

            JSONObject json_color_obj = new JSONObject(sp[1]);
            json = json_color_obj.getJSONArray("colors");
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    color_filter.add(json.getString(i));
                }
            }
            // Only the exact string "true" turns a flag on; any other text, including "TRUE",
            // turns it off.
            if (sp[2].equals("true")) {
                is_bookmark = true;
            } else {
                is_bookmark = false;
            }
            if (sp[3].equals("true")) {
                is_memo = true;
            } else {
                is_memo = false;
            }
            // These two fields are static, so the last instance to resume sets the date range for
            // all instances.
            filter_start_time = sp[4];
            filter_end_time = sp[5];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The values used elsewhere are 0 and 1 for view_date ascending and descending, and 2 and 3
     * for updated_date ascending and descending. A missing preference gives 1.
     */
    private int getSort() {
        Log.d(TAG, "sort = " + MLSessionActivity.pref_login.getInt("write_history_sort_mode", 1));
        return MLSessionActivity.pref_login.getInt("write_history_sort_mode", 1);
    }


    private Activity parentActivity;

    private BottomNavigationView navigation;

    /**
     * current_updated_date is the inclusive startAt cursor of the next query and
     * current_limit_date its inclusive endAt bound. Both are filled in only while null, so later
     * calls continue from where the previous batch stopped.
     */
    private Timestamp current;
    private Timestamp current_updated_date;
    private Timestamp current_limit_date;
    /**
     * Upper bound on documents fetched per Firestore query.
     */
    private final static int END = 450;
    /**
     * Builds a cursor just past an item in the sort direction. Ascending sorts (0, 2) add one
     * nanosecond, and descending sorts (1, 3) subtract one. For seconds 1000 and nanos 500 that
     * gives 1000/501 or 1000/499.
     */
    private Timestamp getTimestamp(NoteItem itm, int sort) {
        Timestamp current = null;
        switch (sort) {
            case 0: {
                long a = itm.getView_date().getSeconds();
                long b = itm.getView_date().getNanoseconds() + 1;
                if (b > 999999999) {
                    a = a + 1;
                    b = 0;
                }
                current = new Timestamp(a, (int) b);
                break;
            }
            case 1: {
                long a = itm.getView_date().getSeconds();
                long b = itm.getView_date().getNanoseconds() - 1;
                if (b < 0) {
                    a = a - 1;
                    b = 999999999;
                }
                current = new Timestamp(a, (int) b);
                break;
            }
            case 2: {
                long a = itm.getUpdated_date().getSeconds();
                long b = itm.getUpdated_date().getNanoseconds() + 1;
                if (b > 999999999) {
                    a = a + 1;
                    b = 0;
                }
                current = new Timestamp(a, (int) b);
                break;
            }
            case 3: {
                long a = itm.getUpdated_date().getSeconds();
                long b = itm.getUpdated_date().getNanoseconds() - 1;
                if (b < 0) {
                    a = a - 1;
                    b = 999999999;
                }
                current = new Timestamp(a, (int) b);
                break;
            }
            default:
                current = new Timestamp(new Date());
        }
        return current;
    }
    /**
     * Same arithmetic as getTimestamp with the arguments swapped. It is used on raw documents to
     * find the cursor past the last fetched item. Example: view_date 1000 s, 999999999 ns in sort
     * 0 gives 1001 s, 0 ns, and 1000 s, 0 ns in sort 1 gives 999 s, 999999999 ns.
     */
    private Timestamp getWritingTime(int sort, NoteItem itm) {
        Timestamp local_current_updated_date = null;
        switch (sort) {
            case 0: {
                long a = itm.getView_date().getSeconds();
                long b = itm.getView_date().getNanoseconds() + 1;
                if (b > 999999999) {
                    a = a + 1;
                    b = 0;
                }
                local_current_updated_date = new Timestamp(a, (int) b);
                break;
            }
            case 1: {
                long a = itm.getView_date().getSeconds();
                long b = itm.getView_date().getNanoseconds() - 1;
                if (b < 0) {
                    a = a - 1;
                    b = 999999999;
                }
                local_current_updated_date = new Timestamp(a, (int) b);
                break;
            }
            case 2: {
                long a = itm.getUpdated_date().getSeconds();
                long b = itm.getUpdated_date().getNanoseconds() + 1;
                if (b > 999999999) {
                    a = a + 1;
                    b = 0;
                }
                local_current_updated_date = new Timestamp(a, (int) b);
                break;
            }
            case 3: {
                long a = itm.getUpdated_date().getSeconds();
                long b = itm.getUpdated_date().getNanoseconds() - 1;
                if (b < 0) {
                    a = a - 1;
                    b = 999999999;
                }
                local_current_updated_date = new Timestamp(a, (int) b);
                break;
            }
            default: {
                local_current_updated_date = new Timestamp(new Date());
            }
        }
        return local_current_updated_date;
    }

    private static String filter_start_time;
    private static String filter_end_time;
    /**
     * Parses the start and end parts of the query; the exact strings "1900/01/01 00:00:00" and
     * "9999/01/01 00:00:00" mean the range is open on that side.
     */
    private SimpleDateFormat local_sdf  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
    /**
     * Needs getWriteHistorySettingContents to have set both filter time strings first, since the
     * sentinel comparisons below call equals on them.
     */
    private void loadData() {
        if (is_stopflg == true) {
            Log.d(TAG, "load data stop");
            return;
        }


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        // Firestore path of the signed-in user's write-history documents, built from
        // MLSessionActivity.getUserId_2().
        String users_kakikomiDataDirPath = "UsersWriteHistory" +
                File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";


        Calendar cal_start = Calendar.getInstance();
        Calendar cal_end = Calendar.getInstance();
        try {
            String str_start = filter_start_time;
            String str_end = filter_end_time;
            // On a sentinel the calendar is left at the current time, but the switch below then
            // uses the sentinel branch instead of it.
            if (str_start.equals("1900/01/01 00:00:00") == false) {
                Date startDate = local_sdf.parse(filter_start_time);
                cal_start.setTime(startDate);

            }
            if (str_end.equals("9999/01/01 00:00:00") == false) {
                Date endtDate = local_sdf.parse(filter_end_time);
                cal_end.setTime(endtDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int sort = getSort();

        String order_by_key = "";
        Query.Direction query_sort = null;
        // Ascending sorts start at the range start and stop at the range end; descending sorts
        // swap them. Example: sort 1 with no end date starts at now and runs back to the start
        // date, or to Timestamp(1, 1), one second and one nanosecond after the epoch, when there
        // is no start date.
        switch (sort) {
            case 0: {
                query_sort = Query.Direction.ASCENDING;
                order_by_key = "view_date";
                if (current_updated_date == null) {
                    if (filter_start_time.equals("1900/01/01 00:00:00")) {
                        // A start of 1 s, 1 ns after the epoch stands in for an open lower bound.
                        current_updated_date = new Timestamp(1, 1);
                    } else {
                        current_updated_date = new Timestamp(cal_start.getTime());
                    }
                }
                if (current_limit_date == null) {
                    if (filter_end_time.equals("9999/01/01 00:00:00")) {
                        current_limit_date = new Timestamp(new Date());//現在時刻を表す。
                    } else {
                        current_limit_date = new Timestamp(cal_end.getTime());
                    }
                }
                break;
            }
            case 1: {
                query_sort = Query.Direction.DESCENDING;
                order_by_key = "view_date";
                if (current_updated_date == null) {
                    if (filter_end_time.equals("9999/01/01 00:00:00")) {
                        current_updated_date = new Timestamp(new Date());//現在時刻を表す。
                    } else {
                        current_updated_date = new Timestamp(cal_end.getTime());
                    }
                }
                if (current_limit_date == null) {
                    if (filter_start_time.equals("1900/01/01 00:00:00")) {
                        current_limit_date = new Timestamp(1, 1);
                    } else {
                        current_limit_date = new Timestamp(cal_start.getTime());
                    }
                }
                break;
            }
            case 2: {
                query_sort = Query.Direction.ASCENDING;
                order_by_key = "updated_date";
                if (current_updated_date == null) {
                    if (filter_start_time.equals("1900/01/01 00:00:00")) {
                        current_updated_date = new Timestamp(1, 1);
                    } else {
                        current_updated_date = new Timestamp(cal_start.getTime());
                    }
                }
                if (current_limit_date == null) {
                    if (filter_end_time.equals("9999/01/01 00:00:00")) {
                        current_limit_date = new Timestamp(new Date());//現在時刻を表す。
                    } else {
                        current_limit_date = new Timestamp(cal_end.getTime());
                    }
                }
                break;
            }
            case 3: {
                query_sort = Query.Direction.DESCENDING;
                order_by_key = "updated_date";
                if (current_updated_date == null) {
                    if (filter_end_time.equals("9999/01/01 00:00:00")) {
                        current_updated_date = new Timestamp(new Date());//現在時刻を表す。
                    } else {
                        current_updated_date = new Timestamp(cal_end.getTime());
                    }
                }
                if (current_limit_date == null) {
                    if (filter_start_time.equals("1900/01/01 00:00:00")) {
                        current_limit_date = new Timestamp(1, 1);
                    } else {
                        current_limit_date = new Timestamp(cal_start.getTime());
                    }
                }
                break;
            }
        }

        // Both startAt and endAt are inclusive, which is why each new cursor is moved one
        // nanosecond past the last item rather than set to it.
        FirebaseFirestore.getInstance().collection(users_kakikomiDataDirPath)
                .whereEqualTo("delete_flg", false)
                .orderBy(order_by_key, query_sort)
                .startAt(current_updated_date)//ここをカーソル化すれば次のデータが取れる
                .endAt(current_limit_date)//データを絞るためにこれが重要
                .limit(END)
                .get()
                .addOnCompleteListener(task -> {
                    // The listener can run after onStop, so the stop flag is checked again before
                    // any result is used.
                    if (is_stopflg == true) {
                        Log.d(TAG, "load data stop");
                        return;
                    }
                    if (task.isSuccessful()) {
                        List<DocumentSnapshot> docs = task.getResult().getDocuments();
                        // An empty batch means the cursor has passed the last document in range,
                        // which ends the chain of loadData calls.
                        if (docs.size() <= 0) {
                            return;
                        }
                        Timestamp local_current_updated_date = null;
                        List<NoteItemLocal> taglist = new ArrayList<>();
                        for (DocumentSnapshot doc : docs) {
                            Log.d(TAG, doc.getId());
                            NoteItem tagitem = doc.toObject(NoteItem.class);
                            // Overwritten for every document, so after the loop it lies just past
                            // the last document of the batch, kept or not.
                            local_current_updated_date = getWritingTime(sort, tagitem);
                            Log.d(TAG, "local_current_updated_date  = " + local_current_updated_date.toDate());
                            if (is_add_write_history(tagitem) == true) {

                                taglist.add(new NoteItemLocal(
                                        tagitem.getMode()
                                        , tagitem.getText()
                                        , tagitem.getUpdated_date()
                                        , tagitem.getOption()
                                        , tagitem.isDelete_flg()
                                        , tagitem.getTitle()
                                        , tagitem.getSubtitle()
                                        , tagitem.gettab_id()
                                        , tagitem.getNote_data_id()
                                        , tagitem.getRange()
                                        , tagitem.getUrl()
                                        , tagitem.getView_date()
                                        , tagitem.getTags()
                                        , tagitem.getColor()
                                        , doc.getReference().getId()
                                ));
                                Log.d(TAG, doc.getReference().getId());
                            }
                        }
                        // When nothing in the batch passes the filters, the cursor skips the whole
                        // batch; without this a batch of rejected notes would be fetched again
                        // forever.
                        if (taglist.size() == 0) {
                            // 該当データがなければカーソルを進めて次を読み込む
                            current_updated_date = local_current_updated_date;
                            loadData();
                            return;
                        }
                        if (is_stopflg == true) {
                            Log.d(TAG, "load data stop");
                            return;
                        }
                        // After this loop the cursor lies just past the last kept item, not the
                        // last fetched document, so rejected documents after it are fetched again
                        // in the next batch and rejected again.
                        for (NoteItemLocal local_itm : taglist) {
                            Calendar cal_tmp = Calendar.getInstance();
                            if (current != null) {
                                cal_tmp.setTime(current.toDate());
                            }
                            Calendar local_current_updated_date_cal = Calendar.getInstance();
                            switch (sort) {
                                case 0: {
                                    local_current_updated_date_cal.setTime(local_itm.getView_date().toDate());
                                    // getTimestamp takes a NoteItem, so NoteItemLocal is
                                    // assignable to NoteItem here.
                                    current_updated_date = getTimestamp(local_itm, sort);
                                    break;
                                }
                                case 1: {
                                    local_current_updated_date_cal.setTime(local_itm.getView_date().toDate());
                                    current_updated_date = getTimestamp(local_itm, sort);
                                    break;
                                }
                                case 2: {
                                    local_current_updated_date_cal.setTime(local_itm.getUpdated_date().toDate());
                                    current_updated_date = getTimestamp(local_itm, sort);
                                    break;
                                }
                                case 3: {
                                    local_current_updated_date_cal.setTime(local_itm.getUpdated_date().toDate());
                                    current_updated_date = getTimestamp(local_itm, sort);
                                    break;
                                }
                            }
                            Log.d(TAG, " write_history_" + local_itm.getView_date() + ":" + local_itm.getUpdated_date() + ":" + current + ":"
                                    + local_itm.getTitle() + local_itm.getSubtitle());
                            try {

                                if (is_stopflg == true) {
                                    Log.d(TAG, "load data stop");
                                    return;
                                }
                                ((DynamicFragmentPagerAdapter) mViewPager.getAdapter()).add(
                                        local_itm.getNote_data_id() + local_itm.getUpdated_date(), setContentsfromTagFragment(
                                                local_itm.getNote_data_id()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (is_stopflg == true) {
                            Log.d(TAG, "load data stop");
                            return;
                        }

                        // Inside the lambda, this refers to the enclosing fragment.
                        DynamicFragmentPagerAdapter.mFragment = this;//前回表示したフラグメントを設定しておく
                        mViewPager.getAdapter().notifyDataSetChanged();
                        // Only while the first page is showing does a new batch refresh the
                        // toolbar and reset the activity's page number to 1.
                        if (mViewPager.getCurrentItem() == 0) {
                            setToolbarContentsInfo(0);
                            mMLReviewModeActivity.setPage(1);
                        }

                        // Loads the next batch right away, so loading runs until an empty batch or
                        // the stop flag, not only when the user nears the end.
                        loadData();
                    } else {
                        Log.d(TAG, task.getException().toString());
                    }
                });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance through configuration changes, which is what the null checks in
        // onCreateView rely on.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the network disabled, Firestore serves these queries from its local cache; onStop
        // turns the network back on.
        FirebaseFirestore.getInstance().disableNetwork();
        getWriteHistorySettingContents();
        //復習ページを更新する。
        DynamicFragmentPagerAdapter.mFragment = this;//前回表示したフラグメントを設定しておく
        // onStop stopped the load; it goes on from the cursors.
        is_stopflg = false;
        loadData();


        // Runs before the asynchronous load has returned, so it reflects only pages already in the
        // adapter.
        setLRButtonDisplay(mViewPager.getCurrentItem());
    }

    /**
     * The page at the index must be an MLViewerOffline whose contents id exists as a BookShelfItem
     * in Realm. A null page, another fragment type or a missing item is printed and leaves the
     * toolbar unchanged.
     */
    private void setToolbarContentsInfo(int index) {
        try {
            MLViewerOffline read = (MLViewerOffline) ((DynamicFragmentPagerAdapter) mViewPager.getAdapter()).get(index);
            BookShelfItem it = Realm.getDefaultInstance().where(BookShelfItem.class)
                    .equalTo("id", read.contents_id)
                    .findFirst();
            ((MLReviewModeActivity) parentActivity).setToolbarContentsInfo(it.getThumbnail_url(), it.getTitle(), read.page_title);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * The last page hides the right button, the first page hides the left, and any other page
     * shows both. With one page, index 0 is also the last, so right is hidden and left shown. With
     * no pages, last_index is -1, so index 0 takes the first-page branch.
     */
    private void setLRButtonDisplay(int index) {
        if (mViewPager.getAdapter() != null) {

            int last_index = mViewPager.getAdapter().getCount() - 1;
            if (index == last_index) {
                ((MLReviewModeActivity) parentActivity).circle_view_right_layout.setVisibility(View.INVISIBLE);
                ((MLReviewModeActivity) parentActivity).circle_view_left_layout.setVisibility(View.VISIBLE);
            } else {
                if (index == 0) {
                    ((MLReviewModeActivity) parentActivity).circle_view_right_layout.setVisibility(View.VISIBLE);
                    ((MLReviewModeActivity) parentActivity).circle_view_left_layout.setVisibility(View.INVISIBLE);
                } else {
                    ((MLReviewModeActivity) parentActivity).circle_view_right_layout.setVisibility(View.VISIBLE);
                    ((MLReviewModeActivity) parentActivity).circle_view_left_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    private MLViewerOffline setContentsfromTagFragment(String pagetag) {
        if (pagetag.equals("")) {
            return null;
        }
        TagItem tagitem = Realm.getDefaultInstance().where(TagItem.class)
                .equalTo("id", pagetag)
                .findFirst();
        if (tagitem == null) {
            return null;
        }
        ReadItemContents ric = Realm.getDefaultInstance().where(ReadItemContents.class)
                .equalTo("filename", tagitem.getFilename())
                .findFirst();
        if (ric != null) {
            String title = "";
            String tag = "";
            if (!(pagetag == null) && !pagetag.equals("")) {
                tag = "#" + pagetag;
            }
            return MLViewerOffline.newInstance("file://" + ric.getPath() + ric.getFilename(), ric.getContents_id(),
                    Integer.toString(ric.getIndex()), tag, true, title);

        }

        return null;
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Stops the current chain: the next loadData call and any pending query listener return
        // early, leaving both cursors where they were.
        is_stopflg = true;
        FirebaseFirestore.getInstance().enableNetwork();
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }
    @Override
    public void onDestroy() {
        fragments = null;
        // Only the start cursor is reset; current_limit_date keeps its value.
        current_updated_date = null;
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
    /**
     * Distance from the end of the pager at which scrolling triggers another load.
     */
    private static final int VIEWPAGER_BUFFER = 20;



    public void setbeforeContentsfromIndex() {
        if (mViewPager.getCurrentItem() - 1 >= 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    public void setNextContentsfromInde() {
        if ((mViewPager.getCurrentItem() + 1) < mViewPager.getAdapter().getCount()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Replaces the current page instead of adding one; appending the current time makes the key
     * differ from the one it replaces. The overload below does the same.
     */
    public void setNextContentsfromIndex(String key, Fragment fragment) {
        ((DynamicFragmentPagerAdapter) mViewPager.getAdapter())
                .replace(mViewPager.getCurrentItem(), key + System.currentTimeMillis(), fragment);
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    public void setbeforeContentsfromIndex(String key, Fragment fragment) {
        ((DynamicFragmentPagerAdapter) mViewPager.getAdapter())
                .replace(mViewPager.getCurrentItem(), key + System.currentTimeMillis(), fragment);

        mViewPager.getAdapter().notifyDataSetChanged();
    }


    private Toolbar mToolbar;

    private class SKMBookShelfPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int curItem = mViewPager.getCurrentItem();
                {

                    setToolbarContentsInfo(curItem);
                }
                setLRButtonDisplay(curItem);
                ((MLReviewModeActivity) getActivity()).setPage(curItem + 1);
                // A load starts only when the settled page is exactly 20 before the end; with 450
                // pages that is index 430. Settling on index 0 does nothing beyond the updates
                // above.
                if (curItem == 0 || curItem == mViewPager.getAdapter().getCount() - VIEWPAGER_BUFFER) {
                    if (curItem == mViewPager.getAdapter().getCount() - VIEWPAGER_BUFFER) {
                        loadData();
                    }
                }
            }
        }
    }

    /**
     * Appended to each content filter entry in is_contents, so the entry matches as a prefix.
     */
    private static final String string_option = ".*";
    private boolean is_stopflg = false;
    private ArrayList<String> contents_write_filter = new ArrayList<String>();
    /**
     * Filter value meaning no restriction, in both the content and the color lists.
     */
    private static final String ALL = "all";
    private ArrayList<String> color_filter = new ArrayList<String>();
    private boolean is_bookmark = false;
    private boolean is_memo = false;
    public static final String TAG = "MLReviewViewerFragment";
}
