/*
 * Shows a list of courses in a multi-level recycler view and keeps it in step with a remote JSON
 * feed, a Realm cache and Firestore. onCreateView calls getTopContents, which downloads the course
 * feed with Volley and syncs it into Realm: it deletes courses and chapters that are absent from
 * the feed, reuses stored chapters whose fields still match, and settles each course's purchase
 * status from the stored row and its license record. Every path out of getTopContents (success,
 * error or offline) calls loadData(true, true). loadData filters the cached courses and may first
 * narrow them by a Firestore star query. It then calls couseDataLoad, which turns each course in
 * its time window into a parent row with child rows and queues a Firestore history fetch into
 * mHistory. onResume redraws the existing rows through updateList.
 */
package com.zenterel.medilink.fragment;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLEditBookshelfActivity;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.MLVideoTopActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MovieTitleArrayAdapter;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.MovieCategoryInnerItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieChild1Item;
import com.zenterel.medilink.models.MovieChild2Item;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieStarItem;
import com.zenterel.medilink.models.MovieTopInnerItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoInnerItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.multilevelview.MultiLevelRecyclerView;
import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MLVideoTopInnerFragment extends Fragment {
    private static final String TAG = "MLVideoTopInnerFragment";
    public SwipeRefreshLayout swipeContainer;
    private ProgressBar progress;
    private MultiLevelRecyclerView multiLevelRecyclerView;
    private View view;
    private ActionBar ab;
    /**
     * The same list object is handed to every adapter built in loadData and couseDataLoad, and
     * getFirebaseData's callback fills it later, after the adapter is already set.
     */
    public ArrayList<HistoryItem> mHistory = new ArrayList<>();
    private Spinner spinner;
    /**
     * Assigned to this fragment on every onResume, even when the refresh inside onResume fails.
     */
    public MLVideoTopInnerFragment instance1;
    /**
     * Parses the time_limit_to/time_limit_from strings from the feed and formats last-view dates
     * for the bookshelf rows; 'T' and 'Z' are quoted literals, so the default time zone of the
     * device is applied rather than UTC.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private MovieTitleArrayAdapter adapter;
    private TextView txtNone1;
    private TextView txtNone2;
    private String open_meta_text;
    private int tmp_position;

    /**
     * Packs three values into the arguments bundle; onCreateView reads open_meta_text and
     * tmp_position back with defaults null and 0.
     */
    public static MLVideoTopInnerFragment newInstance(int position, String open_meta_text, int tmp_position) {
        MLVideoTopInnerFragment fragment = new MLVideoTopInnerFragment();
        Bundle args = new Bundle();

        args.putInt("segmentedIndex", position);
        args.putString("open_meta_text", open_meta_text);
        args.putInt("tmp_position", tmp_position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws all rows of whatever adapter is currently set; it does nothing before onCreateView
     * has run or before loadData has installed an adapter.
     */
    public void disprefresh() {
        if (multiLevelRecyclerView != null && multiLevelRecyclerView.getAdapter() != null)
            multiLevelRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as mHistory and adapter alive across
        // configuration changes, while onCreateView still runs again and rebuilds the view.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Assumes arguments were set, as newInstance does; a fragment built without them fails
        // here with a NullPointerException.
        open_meta_text = getArguments().getString("open_meta_text", null);
        tmp_position = getArguments().getInt("tmp_position", 0);
        view = inflater.inflate(R.layout.fragment_movie_inner_view, container, false);
        // requireNonNull throws if the fragment is detached, and the cast requires the host to be
        // an AppCompatActivity.
        this.ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        progress = view.findViewById(R.id.progress);
        multiLevelRecyclerView = view.findViewById(R.id.rv_list);

        swipeContainer = view.findViewById(R.id.swiperefresh);
        // Online, getTopContents stops the spinner in its own callbacks; offline, the spinner is
        // only stopped and the list is not reloaded from Realm.
        swipeContainer.setOnRefreshListener(() -> {
            if (MLSessionActivity.enableNetwork) {
                getTopContents();
            } else {
                swipeContainer.setRefreshing(false);
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        txtNone1 = (TextView) view.findViewById(R.id.txtNoneTitle);
        txtNone2 = (TextView) view.findViewById(R.id.txtNoneMsg);
        txtNone1.setVisibility(View.GONE);
        txtNone2.setVisibility(View.GONE);

        multiLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        multiLevelRecyclerView.setClipToPadding(false);
        // The cast applies to the product: density 2.75 gives 275 px of bottom
        // padding. With clipToPadding false, rows scroll into that space.
        multiLevelRecyclerView.setPadding(0, 2, 0, (int) (ViewUtil.density(getContext()) * 100));
        multiLevelRecyclerView.setToggleItemOnClick(true);
        multiLevelRecyclerView.is_enable_inter_cept = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            multiLevelRecyclerView.setNestedScrollingEnabled(true);
        // The same saved integer is used both as the adapter position and as the pixel offset, and
        // it is applied before any adapter exists.
        if (savedInstanceState != null)
            ((LinearLayoutManager) multiLevelRecyclerView.getLayoutManager()).scrollToPositionWithOffset(savedInstanceState.getInt("positionOffset"), savedInstanceState.getInt("positionOffset"));

        if (ab != null && !ab.isShowing()) {
            ab.show();
        }
        //run first
        try {
            getTopContents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hides the host's navigation menu, then redraws the rows. On a first resume, before
            // any adapter exists, updateList throws from its requireNonNull, and the empty catch
            // swallows it.
            if (getActivity() instanceof MLVideoTopActivity)
                ((MLVideoTopActivity) getActivity()).controllNavigationMenu(false);
            updateList();
        } catch (Exception ignored) {
        }
        // Set after the try, so it happens even when the refresh failed.
        instance1 = this;
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Collects resume-history documents whose title equals the fixed code, newest updated_date
     * first. With File.separator being "/" on Android, the path is UsersDatas/<user id>/resume.
     */
    private void getFirebaseData() {
        String path = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "resume";
        // Network access is turned off before the query, so Firestore answers from its local
        // cache; the listener turns it back on whether or not the task succeeded.
        FirebaseFirestore.getInstance().disableNetwork();
        FirebaseFirestore.getInstance().collection(path).whereEqualTo("title", "2G00000").orderBy("updated_date", Query.Direction.DESCENDING).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : Objects.requireNonNull(task.getResult()).getDocuments()) {
                            HistoryItem item = document.toObject(HistoryItem.class);
                            // Duplicates are found through HistoryItem equality and moved to the
                            // end. For example, with mHistory [A, B] and results [B, C], B is
                            // removed and re-appended, giving [A, B], and C is then added, giving
                            // [A, B, C].
                            if (mHistory.indexOf(item) == -1) {
                                mHistory.add(item);
                            } else {
                                mHistory.remove(mHistory.indexOf(item));
                                mHistory.add(item);
                            }
                        }
                    }
                    FirebaseFirestore.getInstance().enableNetwork();
                });
    }

    /**
     * Rebuilds the visible list from Realm. firebase asks couseDataLoad to fetch history
     * afterwards, and is_control_view controls whether couseDataLoad installs a new adapter and
     * whether the star query goes offline.
     */
    public void loadData(boolean firebase, final boolean is_control_view) {
        Date dateNow = new Date();
        Realm.getDefaultInstance().beginTransaction();
        // Permanently removes cached courses whose time_limit_to has passed before any list is
        // built. Courses not yet started are kept here and are only hidden later in couseDataLoad.
        Realm.getDefaultInstance().where(MovieTopItem.class).isNotNull("time_limit_to").and().lessThan("time_limit_to", dateNow).sort("display_order").findAll().deleteAllFromRealm();
        Realm.getDefaultInstance().commitTransaction();

        // In the bookshelf screen the list is built from downloaded videos rather than courses,
        // and the adapter is always replaced, even with an empty list.
        if (getActivity() instanceof MLEditBookshelfActivity) {
            ArrayList<MovieVideoInnerItem> list = new ArrayList<>();
            ArrayList<MovieVideoItem> items = new ArrayList<>(Realm.getDefaultInstance().where(MovieVideoItem.class).sort("display_order").findAll());
            for (MovieVideoItem item : items) {
                // The tracker is asked about the manifest URI base + "<hash>/cmaf/<hash>.mpd"; for
                // a hash "abc" that gives base + "abc/cmaf/abc.mpd". Only videos whose status is 3
                // are added.
                int status = VideoUtil.getDownloadTracker(getActivity().getApplicationContext())
                        .getStatusDownloaded(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", item.getVideo_hash(), item.getVideo_hash())));
                if (status == 3) {
                    MovieVideoInnerItem innerItem = new MovieVideoInnerItem(item.getVideo_id(), item.getCourse_id(), item.getChapter_id(), item.getSubcategory_id(), item.getDisplay_order(), item.getVideo_title(), item.getDetail(),
                            item.getLink_code1(), item.getLink_code2(), item.getLink_code3(), item.getLink_url1(), item.getLink_url2(), item.getLink_url3(), item.getVideo_code(), item.getLecturer(),
                            item.getPlay_time_min(), item.getPlay_time_sec(), item.isIs_cbt(), item.getFrequent_order(), item.getVideog_id(), item.getTitle(), item.getThumbnail_xl(), item.getVideo_hash(),
                            item.getLast_view_date() == null ? null : format.format(item.getLast_view_date()), item.getUser_play_time_sec(), null, 0);
                    list.add(innerItem);
                }
            }
            adapter = new MovieTitleArrayAdapter(getActivity(), list, multiLevelRecyclerView, mHistory);
            multiLevelRecyclerView.setAdapter(adapter);
        } else {
            ArrayList<MovieTopItem> items;
            // Filter mode comes from login preferences, and -1 or any other unlisted value shows
            // all courses. Mode 1 shows course_type 1 or 2, mode 2 only type 2, mode 3 type 9, and
            // mode 4 purchase_status 1; every branch is sorted by display_order.
            switch(MLSessionActivity.pref_login.getInt("video_filter_mode", -1)) {
                case 2:
                    items = new ArrayList<>(Realm.getDefaultInstance().where(MovieTopItem.class).equalTo("course_type", 2).sort("display_order").findAll());
                    break;
                case 1:
                    items = new ArrayList<>(Realm.getDefaultInstance().where(MovieTopItem.class).equalTo("course_type", 1).or().equalTo("course_type", 2).sort("display_order").findAll());
                    break;
                case 3:
                    items = new ArrayList<>(Realm.getDefaultInstance().where(MovieTopItem.class).equalTo("course_type", 9).sort("display_order").findAll());
                    break;
                case 4:
                    items = new ArrayList<>(Realm.getDefaultInstance().where(MovieTopItem.class).equalTo("purchase_status", 1).sort("display_order").findAll());
                    break;
                default:
                    items = new ArrayList<>(Realm.getDefaultInstance().where(MovieTopItem.class).sort("display_order").findAll());
            }
            // When the star filter is on, the list becomes the courses matched by non-deleted star
            // documents. It follows Firestore document order instead of display_order, and a
            // course appears once per matching document, so two stars for one course list it
            // twice.
            if(MLSessionActivity.getMovieStar()){
                ArrayList<MovieTopItem> mCoursesFilterStar = new ArrayList<>();
                String path = "UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "movie_stars_datas";
                if(is_control_view)
                    FirebaseFirestore.getInstance().disableNetwork();
                FirebaseFirestore.getInstance().collection(path).whereEqualTo("delete_flg", false).get()
                        .addOnCompleteListener(task -> {
                            // If the query fails, couseDataLoad is not called, so the list keeps
                            // its previous state and the progress bar stays visible.
                            if (task.isSuccessful()) {
                                List<DocumentSnapshot> dsl = Objects.requireNonNull(task.getResult()).getDocuments();
                                for (DocumentSnapshot document : dsl) {
                                    MovieStarItem item = document.toObject(MovieStarItem.class);
                                    for (MovieTopItem course : items) {
                                        if(item.getCourse_id().equals(course.getCourse_id())){
                                            mCoursesFilterStar.add(course);
                                            break;
                                        }
                                    }
                                }
                                // Called once, after every star document has been matched against
                                // items.
                                couseDataLoad(mCoursesFilterStar, firebase, is_control_view);
                            }
                            // Network is re-enabled in the callback even when is_control_view was
                            // false and it was never disabled.
                            FirebaseFirestore.getInstance().enableNetwork();
                        });

            }else{
                couseDataLoad(items, firebase, is_control_view);
            }

        }
    }

    /**
     * Turns cached courses into tree rows. Each course in its time window becomes a
     * MovieTopInnerItem whose children are one MovieChild1Item followed by one MovieChild2Item per
     * stored chapter; a course with 3 chapters therefore gets 4 children.
     */
    private void couseDataLoad(ArrayList<MovieTopItem> items, boolean firebase, final boolean is_control_view){
        Date dateNow = new Date();
        ArrayList<RecyclerViewItem> topList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {

            // 表示期限チェック (display deadline check)
            if ((items.get(i).getTime_limit_from() != null && items.get(i).getTime_limit_from().after(dateNow)) || (items.get(i).getTime_limit_to() != null && items.get(i).getTime_limit_to().before(dateNow))) {
                Log.d(TAG, "期間オーバー");
                Log.d(TAG, "期間  now " + dateNow);
                Log.d(TAG, "期間 from " + items.get(i).getTime_limit_from());
                Log.d(TAG, "期間   to " + items.get(i).getTime_limit_to());
            } else {
                MovieTopInnerItem item;
                item = new MovieTopInnerItem(items.get(i).getCourse_id(), items.get(i).getCourse_title(),
                        items.get(i).getCourse_type(), items.get(i).getDetail(), items.get(i).getThumb(), items.get(i).getVideog_id(),
                        items.get(i).getVideo_hash(), items.get(i).getThumbnail_xl(),
                        items.get(i).getVideo_number(), items.get(i).getPlay_time(),
                        items.get(i).getTime_limit_to(), items.get(i).getDisplay_order(),
                        items.get(i).getView_condition_id(), items.get(i).getTime_limit_from());
                ArrayList<RecyclerViewItem> children = new ArrayList<>();
                children.add(new MovieChild1Item(items.get(i).getCourse_id(), items.get(i).getCourse_type(),
                        items.get(i).getDetail(), items.get(i).getVideog_id(),
                        items.get(i).getVideo_hash(), items.get(i).getThumbnail_xl(),
                        items.get(i).getVideo_number(), items.get(i).getTime_limit_to(),
                        items.get(i).getView_condition_id(), items.get(i).getTime_limit_from()));
                // Chapters are read from Realm by course_id in display_order, so the child order
                // follows the cache, not the order of the feed.
                ArrayList<MovieChapterItem> chapterItems = new ArrayList<>(Realm.getDefaultInstance().where(MovieChapterItem.class).equalTo("course_id", items.get(i).getCourse_id()).sort("display_order").findAll());
                for (int j = 0; j < chapterItems.size(); j++) {
                    MovieChapterItem tab = chapterItems.get(j);
                    children.add(new MovieChild2Item(tab.getChapter_id(), tab.getCourse_id(), tab.getChapter_title(), tab.getDisplay_order(),
                            tab.getVideo_time_sec(), tab.getVideo_number(), tab.getPdf_files(), "", 0L, null));
                }
                item.addChildren(children);
                topList.add(item);
            }
        }

        // The adapter is only replaced when there is at least one row. If every course is filtered
        // out, the previous adapter (or none) stays, and txtNone1/txtNone2 remain hidden.
        if (is_control_view && topList.size() > 0 && getActivity() != null) {
            adapter = new MovieTitleArrayAdapter(getActivity(), topList, multiLevelRecyclerView, mHistory);
            multiLevelRecyclerView.setAdapter(adapter);
        }
        // The history fetch starts after the adapter is set, so history entries arrive in mHistory
        // asynchronously, after the rows are first drawn.
        if (firebase) {
            //Firebase
            getFirebaseData();
        }

        Log.d(TAG, "display from realm");

        dismissProgress();
    }

    /**
     * Syncs the Realm course cache with the feed, then always falls through to loadData(true,
     * true), so cached data is shown whether the request succeeds, fails or is never sent.
     */
    public void getTopContents() {
        if (MLSessionActivity.enableNetwork) {
            StringRequest postRequest = new StringRequest(Request.Method.GET,
                    MLConst.getMovieUrl() + "videos_top/top_all.json",
                    response -> {
                        try {
                            if (MLSessionActivity.getDebugLogToast())
                                Toast.makeText(MLMainActivity.mMLMainActivity.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                            ArrayList<MovieTopItem> movieTopItems = new ArrayList<>();
                            JSONArray jsonArray = new JSONArray(response);
                            //check remove local data
                            ArrayList<MovieTopItem> realmItems = new ArrayList<>(Realm.getDefaultInstance().where(MovieTopItem.class).findAll());
                            // isHasCourse stays true when the stored course_id is absent from the
                            // feed. Such a course is deleted together with its chapters and each
                            // chapter's list_tab in one transaction.
                            for (int i = 0; i < realmItems.size(); i++) {
                                boolean isHasCourse = true;
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    JSONObject courseObject = (JSONObject) jsonArray.get(k);
                                    if (courseObject.getString("course_id").equals(realmItems.get(i).getCourse_id())) {
                                        isHasCourse = false;
                                        break;
                                    }
                                }
                                if (isHasCourse) {
                                    RealmResults<MovieChapterItem> chapterItems = Realm.getDefaultInstance().where(MovieChapterItem.class).equalTo("course_id", realmItems.get(i).getCourse_id()).findAll();
                                    Realm.getDefaultInstance().beginTransaction();
                                    for (MovieChapterItem chapter : chapterItems) {
                                        chapter.getList_tab().deleteAllFromRealm();
                                    }
                                    chapterItems.deleteAllFromRealm();
                                    realmItems.get(i).deleteFromRealm();
                                    Realm.getDefaultInstance().commitTransaction();
                                }
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                RealmList<MovieChapterItem> mTableContents = new RealmList<>();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // org.json's getString turns a JSON null into the text "null",
                                // which maps to a null Date. Any other text that the pattern
                                // cannot parse throws. That abandons the remaining courses and the
                                // final save, while deletions already committed stay.
                                Date updated_day_to = jsonObject.getString("time_limit_to").equals("null") ? null : format.parse(jsonObject.getString("time_limit_to"));
                                Date updated_day_from = jsonObject.getString("time_limit_from").equals("null") ? null : format.parse(jsonObject.getString("time_limit_from"));

                                // Each optional integer keeps 0 when its key is missing or not an
                                // int. Note that play_time is read into video_number here.
                                int video_number = 0;
                                try {
                                    video_number = jsonObject.getInt("play_time");
                                } catch (Exception ignored) {
                                }
                                int videog_id = 0;
                                try {
                                    videog_id = jsonObject.getInt("videog_id");
                                } catch (Exception ignored) {
                                }
                                int purhchase_status = 0;
                                try {
                                    // An empty "conditions" array gives status 2, anything else
                                    // gives 0, and a missing key also leaves 0.
                                    if (jsonObject.getString("conditions").equals("[]")) {
                                        purhchase_status = 2;
                                    } else {
                                        purhchase_status = 0;
                                    }
                                } catch (Exception ignored) {
                                }
                                //チャプター取得 get chapters
                                JSONArray array = jsonObject.getJSONArray("chapters");
                                RealmResults<MovieChapterItem> items = Realm.getDefaultInstance().where(MovieChapterItem.class).equalTo("course_id", jsonObject.getString("course_id")).findAll();
                                ArrayList<MovieChapterItem> chapters = new ArrayList<>(items);
                                // Stored chapters of this course that are absent from the feed's
                                // chapters array are deleted, each with its own list_tab, in a
                                // separate transaction.
                                for (int q = 0; q < chapters.size(); q++) {
                                    boolean not_has_chapter = true;
                                    for (int k = 0; k < array.length(); k++) {
                                        JSONObject courseObject = (JSONObject) array.get(k);
                                        if (courseObject.getString("chapter_id").equals(chapters.get(q).getChapter_id())) {
                                            not_has_chapter = false;
                                            break;
                                        }
                                    }
                                    if (not_has_chapter) {
                                        Realm.getDefaultInstance().beginTransaction();
                                        chapters.get(q).getList_tab().deleteAllFromRealm();
                                        chapters.get(q).deleteFromRealm();
                                        Realm.getDefaultInstance().commitTransaction();
                                    }
                                }

                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject jsonChapter = (JSONObject) array.get(j);
                                    int video_number_chapter = 0;
                                    try {
                                        video_number_chapter = jsonChapter.getInt("video_number");
                                    } catch (Exception ignored) {
                                    }
                                    int video_time_sec = 0;
                                    try {
                                        video_time_sec = jsonChapter.getInt("video_time_sec");
                                    } catch (Exception ignored) {
                                    }
                                    // The stored chapter is looked up by chapter_id alone and
                                    // reused only when course, title, order, time and video count
                                    // all match, which keeps its existing list_tab. Otherwise a
                                    // fresh chapter is built with an empty final string.
                                    // has_category is not compared.
                                    MovieChapterItem lastItem = Realm.getDefaultInstance().where(MovieChapterItem.class).equalTo("chapter_id", jsonChapter.getString("chapter_id")).findFirst();
                                    if (lastItem != null &&
                                            lastItem.getChapter_id().equals(jsonChapter.getString("chapter_id")) &&
                                            lastItem.getCourse_id().equals(jsonChapter.getString("course_id")) &&
                                            lastItem.getChapter_title().equals(jsonChapter.getString("chapters_title")) &&
                                            lastItem.getDisplay_order() == jsonChapter.getInt("display_order") &&
                                            lastItem.getVideo_time_sec() == video_time_sec &&
                                            lastItem.getVideo_number() == video_number_chapter) {
                                        mTableContents.add(lastItem);
                                    } else {
                                        mTableContents.add(new MovieChapterItem(
                                                jsonChapter.getString("chapter_id"),
                                                jsonChapter.getString("course_id"),
                                                jsonChapter.getString("chapters_title"),
                                                jsonChapter.getInt("display_order"),
                                                jsonChapter.getBoolean("has_category"),
                                                video_time_sec,
                                                video_number_chapter,
                                                ""));
                                    }
                                }

                                MovieTopItem old_item = Realm.getDefaultInstance().where(MovieTopItem.class).equalTo("course_id", jsonObject.getString("course_id")).findFirst();
                                MovieLisenceItem license_item = Realm.getDefaultInstance().where(MovieLisenceItem.class).equalTo("course_id", jsonObject.getString("course_id")).findFirst();

                                MovieTopItem movieTopItem = new MovieTopItem(jsonObject.getString("course_id"), jsonObject.getString("course_title"),
                                        jsonObject.getInt("course_type"), jsonObject.getString("detail"),
                                        jsonObject.getString("thumb"), videog_id, jsonObject.getString("video_hash"), jsonObject.getString("thumbnail_xl"),
                                        jsonObject.isNull("video_number") ? 0 : jsonObject.getInt("video_number"), video_number,
                                        updated_day_to, jsonObject.getInt("display_order"), jsonObject.getString("view_condition_id"), updated_day_from);
                                // When a stored course exists, its status always wins, since an
                                // equal computed value is the same number. For example, a stored 1
                                // against a computed 0 keeps 1.
                                if (old_item != null && old_item.getPurchase_status() != purhchase_status) {
                                    movieTopItem.setPurchase_status(old_item.getPurchase_status());
                                } else {
                                    movieTopItem.setPurchase_status(purhchase_status);
                                }
                                // A license record overrides statuses 0 and 1 with its
                                // availability: available gives 1, otherwise 0. Status 2 is left
                                // as 2; for example, stored 1 with an unavailable license becomes
                                // 0.
                                if (license_item != null) {
                                    switch (movieTopItem.getPurchase_status()) {
                                        case 0:
                                        case 1:
                                            if (license_item.isAvailable()) {
                                                movieTopItem.setPurchase_status(1);
                                            } else if (license_item.isAvailable() == false) {
                                                movieTopItem.setPurchase_status(0);
                                            }
                                            break;
                                        case 2:
                                            movieTopItem.setPurchase_status(2);
                                            break;
                                    }
                                }
                                movieTopItem.setList_tab(mTableContents);
                                movieTopItems.add(movieTopItem);
                            }

                            //save
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // Upserts every parsed course, with its chapter list, in a single
                            // transaction after all courses are parsed.
                            realm.copyToRealmOrUpdate(movieTopItems);
                            realm.commitTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even after a parse failure, so the spinner stops and the list
                            // is rebuilt from whatever Realm holds.
                            swipeContainer.setRefreshing(false);
                            loadData(true, true);
                            Realm.getDefaultInstance().close();
                            dismissProgress();
                        }

                    },
                    error -> {
                        // On a network error or a timeout after the retry, the cached list is
                        // shown.
                        swipeContainer.setRefreshing(false);
                        loadData(true, true);
                        dismissProgress();
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            int socketTimeout = 5000; // 5 seconds
            // A 5000 ms timeout with 1 retry and backoff multiplier 1.0: the retry's timeout grows
            // by 5000 × 1.0, so the second attempt waits 10000 ms.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            postRequest.setRetryPolicy(policy);
            MLSessionActivity.mQueue.add(postRequest);
        } else {
            // Offline, no request is made and the cached courses are shown directly.
            loadData(true, true);
            dismissProgress();
        }
    }

    /**
     * Returns the index of the first visible row, or RecyclerView.NO_POSITION (-1) when no row is
     * laid out.
     */
    public int displayPosition() {
        return ((LinearLayoutManager) multiLevelRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Walks the adapter's mListItems and redraws each row of the five row types by its index;
     * other items are still counted, so position_j stays aligned with the list index. It throws
     * when no adapter is set, and onResume catches that.
     */
    private void updateList() {
        int position_j = 0;
        for (Object item : Objects.requireNonNull(((MovieTitleArrayAdapter) Objects.requireNonNull(multiLevelRecyclerView.getAdapter())).mListItems)) {

            if (item instanceof MovieTopInnerItem) {
                Objects.requireNonNull(multiLevelRecyclerView.getAdapter()).notifyItemChanged(position_j);
            }

            if (item instanceof MovieChild1Item) {
                Objects.requireNonNull(multiLevelRecyclerView.getAdapter()).notifyItemChanged(position_j);
            }

            if (item instanceof MovieChild2Item) {
                Objects.requireNonNull(multiLevelRecyclerView.getAdapter()).notifyItemChanged(position_j);
            }

            if (item instanceof MovieCategoryInnerItem) {
                Objects.requireNonNull(multiLevelRecyclerView.getAdapter()).notifyItemChanged(position_j);
                Log.d(TAG, " - set class = MovieCategoryInnerItem");
            }

            if (item instanceof MovieVideoInnerItem) {
                Objects.requireNonNull(multiLevelRecyclerView.getAdapter()).notifyItemChanged(position_j);
            }
            position_j++;
        }
    }


}
