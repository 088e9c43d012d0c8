/*
 * Shows one chapter's videos as an expandable list and keeps it in step with the server and with
 * the user's viewing records. getTopContents downloads the chapter's JSON with Volley and writes
 * the chapter, its videos and their search entries to Realm in one transaction, then calls
 * loadData(true, true), which builds the rows from Realm and installs a fresh adapter. loadData
 * then starts getFirebaseData, which merges resume records into mHistory and into the stored
 * videos. That in turn always calls getFirebaseisDoneData, which sets each video's completion flag
 * and finishes with updateList. The chapter, course and title values read from the arguments are
 * shared by every step.
 */
package com.zenterel.medilink.fragment;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MovieTitleArrayAdapter;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.IconItem;
import com.zenterel.medilink.models.MovieCategoryInnerItem;
import com.zenterel.medilink.models.MovieCategoryItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieChild2Item;
import com.zenterel.medilink.models.MovieItem;
import com.zenterel.medilink.models.MovieVideoInnerItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.multilevelview.MultiLevelRecyclerView;
import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;
import com.zenterel.medilink.util.CountDrawable;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retains its instance across configuration changes, so mHistory and the argument fields outlive
 * each recreated view.
 */
public class MLVideoChapterFragment extends Fragment {

    private static final String TAG = "MLVideoChapterFragment";
    private View view;
    private Spinner spinner;
    private MultiLevelRecyclerView multiLevelRecyclerView;
    public SwipeRefreshLayout swipeContainer;
    private ProgressBar progress;
    private MovieTitleArrayAdapter adapter;
    /**
     * Resume records merged by getFirebaseData, with at most one entry per equal HistoryItem; the
     * same list object is handed to each new adapter in loadData.
     */
    public ArrayList<HistoryItem> mHistory = new ArrayList<HistoryItem>();
    public ArrayList<MovieItem> mMovieItem = new ArrayList<MovieItem>();
    private ActionBar actionBar;
    private TextView txtNone1;
    private TextView txtNone2;
    private String open_meta_text;
    private String chapter_id;
    private String contents_title;
    private String course_id;
    private String course_title;
    private String thumb;
    /**
     * Set to this on every onResume.
     */
    public MLVideoChapterFragment instance1;

    /**
     * The first parameter is stored under the key chapter_id, and onCreateView reads it back into
     * the chapter_id field; each of the other values keeps its own name as its key.
     */
    public static MLVideoChapterFragment newInstance(String user_id, String open_meta_text, String contents_title, String course_title, String course_id, String thumb) {
        MLVideoChapterFragment fragment = new MLVideoChapterFragment();
        Bundle args = new Bundle();
        args.putString("chapter_id", user_id);
        args.putString("open_meta_text", open_meta_text);
        args.putString("contents_title", contents_title);
        args.putString("course_title", course_title);
        args.putString("course_id", course_id);
        args.putString("thumb", thumb);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Rebinds every visible row without rebuilding the item tree; both null checks let callers use
     * it before the view or the adapter exists.
     */
    public void disprefresh() {
        if( multiLevelRecyclerView != null && multiLevelRecyclerView.getAdapter() != null ) {
            multiLevelRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shared by every instance; it gives year, month and day with Japanese unit characters and the
     * time to the minute, so seconds are dropped from the last-view strings shown in the rows.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs only once, while onCreateView runs again
        // after each configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_movie_inner_view, container, false);
        // getArguments() is non-null only when the fragment was built through newInstance; any
        // other construction throws here.
        chapter_id = getArguments().getString("chapter_id", null);
        open_meta_text = getArguments().getString("open_meta_text", null);
        course_id = getArguments().getString("course_id", null);
        course_title = getArguments().getString("course_title", null);
        contents_title = getArguments().getString("contents_title", null);
        thumb = getArguments().getString("thumb", null);
        // requireNonNull throws if the fragment is no longer attached to an activity, and the cast
        // assumes that activity is an AppCompatActivity.
        actionBar = ((AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar();

        progress = (ProgressBar)view.findViewById(R.id.progress);
        multiLevelRecyclerView = (MultiLevelRecyclerView)view.findViewById(R.id.rv_list);
        multiLevelRecyclerView.is_enable_inter_cept = false;
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // With no network the spinner is stopped at once, because no request callback would be
        // there to clear it.
        swipeContainer.setOnRefreshListener(() -> {
            if (MLSessionActivity.enableNetwork){
                getTopContents();
            }else {
                swipeContainer.setRefreshing(false);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        txtNone1 = (TextView)view.findViewById(R.id.txtNoneTitle);
        txtNone2 = (TextView)view.findViewById(R.id.txtNoneMsg);
        txtNone1.setVisibility(View.GONE);
        txtNone2.setVisibility(View.GONE);

        // The layout manager has to be in place before the restore block below casts
        // getLayoutManager().
        multiLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        multiLevelRecyclerView.setClipToPadding(false);
        // Bottom padding, with clipToPadding off, lets the last row scroll clear of overlapping
        // UI. The cast applies to the product, so 2.625 gives 262 px.
        multiLevelRecyclerView.setPadding(0, 2, 0, (int)(100 * ViewUtil.density(getContext())));

        multiLevelRecyclerView.setToggleItemOnClick(true);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            multiLevelRecyclerView.setNestedScrollingEnabled(true);
        }
        // Uses the values written by onSaveInstanceState. LinearLayoutManager keeps this as a
        // pending scroll and applies it at the next layout, after loadData has installed an
        // adapter.
        if( savedInstanceState != null ) {
            //リストを再構築した後、保存した位置にスクロールし直す。
            LinearLayoutManager layoutManager = ((LinearLayoutManager)multiLevelRecyclerView.getLayoutManager());
            layoutManager.scrollToPositionWithOffset(savedInstanceState.getInt("position"), savedInstanceState.getInt("positionOffset"));
        }

        if (actionBar != null){
            if (!actionBar.isShowing()){
                actionBar.show();
            }
        }

        // Starts the load chain. The progress bar stays visible until the request either finishes
        // or fails, or until the offline path has run.
        getTopContents();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the adapter may not exist yet, because the download is asynchronous.
        // updateList then throws in requireNonNull, and the empty catch swallows that.
        try {
            updateList();
        } catch (Exception e) {
        }
        instance1 = this;
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser) {
            this.setHasOptionsMenu(true);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolber_menu_video_top, menu);

        //タブとアクションボタンを隠す
        TransitionManager.beginDelayedTransition(MLMainActivity._tabLayout);
        MLMainActivity._tabLayout.setVisibility(View.GONE);

        TransitionManager.beginDelayedTransition(MLMainActivity._action_button);
        MLMainActivity._action_button.setVisibility(View.INVISIBLE);

        //MenuItem のアイコンを取り出す
        final LayerDrawable icon = (LayerDrawable)menu.findItem(R.id.infomation).getIcon();
        // A one-element array lets the background transaction hand its result to the success
        // callback. It stays null when the record is missing or its date fails to parse, and the
        // callback then returns without touching the badge.
        final Boolean[] showBadge = new Boolean[1];

        // The first lambda runs on a background Realm and only reads. The second runs on the
        // calling thread after that transaction succeeds.
        MLSessionActivity.realm.executeTransactionAsync(realm -> {
            try {
                // Stored dates must match this exact pattern; otherwise parse throws, the catch
                // swallows it and no badge decision is made.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
                Calendar _calendar_news = Calendar.getInstance();
                Calendar _today_calendar = Calendar.getInstance();

                IconItem iconItem = realm.where(IconItem.class).equalTo("name","news").findFirst();
                Objects.requireNonNull(iconItem);
                Date d = simpleDateFormat.parse(iconItem.getDate());
                Objects.requireNonNull(d);
                _calendar_news.setTime(d);

                // The badge shows when disp_date is empty or when the news date is later than now.
                // For example, a news date one hour ahead gives true; a date one hour past with a
                // non-empty disp_date gives false.
                showBadge[0] = iconItem.getDisp_date().equals("") || _calendar_news.after(_today_calendar);
            } catch (Exception e) {
            }
        }, () -> {
            //This will be called when data written successfully.
            if (showBadge[0] == null || getContext() == null) {
                return;
            }
            CountDrawable badge;
            // Reuse drawable if possible
            Drawable reuse = icon.findDrawableByLayerId(R.id.ic_group_count);
            // Reuses the existing count layer when it is already a CountDrawable; otherwise a new
            // one is made and is attached only in the shown branch.
            if (reuse != null && reuse instanceof CountDrawable) {
                badge = (CountDrawable) reuse;
            } else {
                badge = new CountDrawable(getContext());
            }
            if( showBadge[0] ) {
                badge.setVisible(true, true);
                badge.setCount(" ");
                // mutate() keeps the layer change from affecting other users of the same
                // drawable's shared state.
                icon.mutate();
                icon.setDrawableByLayerId(R.id.ic_group_count, badge);
            } else {
                // A newly created badge is never attached in this branch, so hiding only matters
                // for a reused layer.
                badge.setVisible(false, false);
            }
        });


    }

    private void dismissProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Reads resume documents whose id is the literal prefix plus course_id and chapter_id, newest
     * first, with Firestore's network off so the read comes from the local cache. Each document is
     * merged into mHistory and copied onto its stored video. getFirebaseisDoneData turns the
     * network back on.
     */
    public void getFirebaseData() {
        // File.separator is "/" on Android, which is also Firestore's path delimiter, so this
        // yields UsersDatas/<user>/resume.
        String documentPass = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2()+ File.separator + "resume";

        FirebaseFirestore.getInstance().disableNetwork();
        // The network is turned off before the query, so get() is answered from Firestore's local
        // cache.
        FirebaseFirestore.getInstance().collection(documentPass).whereEqualTo("id","2G00000_" + course_id + "_" + chapter_id).orderBy("updated_date", Query.Direction.DESCENDING).get().addOnCompleteListener(task -> {
            boolean _update_flg = false;

            if (task.isSuccessful()) {
                Objects.requireNonNull(task.getResult());
                //同期処理
                for (DocumentSnapshot document : Objects.requireNonNull(task.getResult()).getDocuments()) {
                    // Opens a separate Realm for each document and closes it in finally, so one
                    // failing document cancels only its own transaction.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        HistoryItem item = document.toObject(HistoryItem.class);

                        //同コンテンツIDがなければ追加。あれば置換
                        int position = mHistory.indexOf(item);
                        if (position == -1) {
                            mHistory.add(item);
                        } else {
                            mHistory.remove(mHistory.indexOf(item));
                            mHistory.add(item);
                        }
                        realm.beginTransaction();

                        // The contents id is split on underscores and needs at least five parts:
                        // index 2 is the chapter id and index 4 the video id. For example,
                        // a_b_c_d_e gives chapter c and video e. With fewer parts an index
                        // exception goes to the catch.
                        String[] _idsplit = item.getContents_id().split("_");
                        // A missing video leaves videoItem null, and the NullPointerException that
                        // follows goes to the catch, which cancels the transaction.
                        MovieVideoItem videoItem = MLSessionActivity.realm.where(MovieVideoItem.class)
                                .equalTo("chapter_id", _idsplit[2])
                                .equalTo("video_id", _idsplit[4])
                                .findFirst();
                        //タイムスタンプの日付時間が同一でない場合
                        String _historyDate = format.format(item.getUpdated_date().toDate());
                        // The option field must be a JSON object that holds play_msec; if the key
                        // is missing, getLong throws and this document is skipped.
                        long _playTime = new JSONObject(item.getOption()).getLong("play_msec");
                        if (videoItem.getLast_view_date() == null || !videoItem.getLast_view_date().equals(_historyDate)) {
                            videoItem.setLast_view_date(item.getUpdated_date().toDate());
                            if( videoItem.getUser_play_time_sec() != _playTime ){
                                videoItem.setUser_play_time_sec(_playTime);
                            }
                            // Marks that stored data changed, which makes getFirebaseisDoneData
                            // rebuild the list even when no completion record matches.
                            _update_flg = true;
                        }
                        realm.copyToRealmOrUpdate(videoItem);
                        realm.commitTransaction();
                    } catch (Exception e) {
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        e.printStackTrace();
                    } finally {
                        realm.close();
                    }
                }
            }
            // Runs whether or not the query succeeded, so the completion sync, and with it the
            // re-enabling of the network, always follows.
            getFirebaseisDoneData(_update_flg);
        });
    }
    /**
     * Reads the completion records for chapter_id newest first, again from the cache. Every stored
     * video of the chapter gets its completion flag set from a record whose url equals its
     * video_hash, or gets false when no record matches. The list is refreshed if any record
     * matched or if maru is true.
     */
    public void getFirebaseisDoneData( final boolean maru ) {
        final boolean _update_flg = maru;

        String documentPass = "UsersMovieHistory" + File.separator + MLSessionActivity.getUserId_2()+ File.separator + "movie_complate_datas";

        FirebaseFirestore.getInstance().disableNetwork();
        FirebaseFirestore.getInstance().collection(documentPass).whereEqualTo("chapter_id",chapter_id).orderBy("updated_date", Query.Direction.DESCENDING).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Objects.requireNonNull(task.getResult());
                //同期処理
                List<DocumentSnapshot> d = Objects.requireNonNull(task.getResult()).getDocuments();
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();

                    // The copied list still holds managed Realm objects, so setIs_comp writes
                    // straight into the open transaction.
                    ArrayList<MovieVideoItem> videoItem = new ArrayList<>(realm.where(MovieVideoItem.class)
                            .equalTo("chapter_id", chapter_id)
                            .findAll());

                    boolean _file_field = false;
                    for (MovieVideoItem item: videoItem) {

                        boolean bool = false;
                        // Every document is checked and the last match wins. Since the order is
                        // newest first, the oldest matching record decides: a newest record with
                        // the delete flag set followed by an older one without it leaves is_comp
                        // true.
                        for (DocumentSnapshot _doc: d) {
                            MovieItem movieItem = _doc.toObject(MovieItem.class);

                            if( item.getVideo_hash().equals(movieItem.getUrl()) ){
                                //削除フラグが立っている場合は、未視聴に変える。
                                item.setIs_comp( !movieItem.isDelete_flg() );

                                realm.copyToRealmOrUpdate(item);
                                _file_field = true; bool = true;
                            }
                        }
                        //FireBaseFireStoreに記録に無い場合は未視聴に変える
                        if( !bool ){
                            item.setIs_comp(false);
                            realm.copyToRealmOrUpdate(item);
                        }
                    }
                    realm.commitTransaction();

                    // With both flags false, loadData rebuilds its item tree without installing it
                    // and ends in updateList, which rebinds the rows the current adapter holds.
                    if( _file_field || _update_flg ) {
                        loadData(false, false);
                    }
                } catch (Exception e) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    e.printStackTrace();
                } finally {
                    realm.close();
                }
            }
            // Turns Firestore's network back on after the cache-only reads here and in
            // getFirebaseData, whether or not this query succeeded.
            FirebaseFirestore.getInstance().enableNetwork();
        });
    }

    /**
     * Builds the rows from Realm: first a header for the chapter, then either one row per category
     * with its videos as children, or the chapter's videos directly. _change_flg installs a new
     * adapter; _top_flg goes on to the Firestore sync, and otherwise the existing rows are
     * rebound.
     */
    private void loadData(boolean _top_flg, boolean _change_flg) {
        // Requires a stored chapter with this chapter_id; if there is none, the getters below
        // throw a NullPointerException.
        MovieChapterItem movieChapterItem = Realm.getDefaultInstance().where(MovieChapterItem.class)
                .equalTo("chapter_id", chapter_id)
                .sort("display_order")
                .findFirst();

        ArrayList<RecyclerViewItem> items = new ArrayList<RecyclerViewItem>();
        final MovieChild2Item item0 = new MovieChild2Item(
                movieChapterItem.getChapter_id(),
                movieChapterItem.getCourse_id(),
                movieChapterItem.getChapter_title(),
                movieChapterItem.getDisplay_order(),
                movieChapterItem.getVideo_time_sec(),
                movieChapterItem.getVideo_number(),
                movieChapterItem.getPdf_files(),
                "",
                0,
                null
        );
        items.add(item0);

        // The stored chapter's has_category chooses the layout; getTopContents copies that value
        // unchanged, so the response's own has_category never changes it.
        if( movieChapterItem.isHas_category() ) {
            ArrayList<MovieCategoryItem> movieCategoryList = new ArrayList<>(Realm.getDefaultInstance().where(MovieCategoryItem.class)
                    .equalTo("chapter_id", chapter_id)
                    .sort("display_order")
                    .findAll());

            int category_index = 0;
            for( int x = 0; x < movieCategoryList.size(); ++x) {
                final ArrayList<RecyclerViewItem> list2 = new ArrayList<>();
                MovieCategoryItem movieCategoryItem1 = movieCategoryList.get(x);
                final MovieCategoryInnerItem item1 = new MovieCategoryInnerItem (
                        movieCategoryItem1.getChapter_id(),
                        movieCategoryItem1.getCategory_id(),
                        String.format("%02d ",++category_index) + movieCategoryItem1.getCategory_title(),
                        movieCategoryItem1.getDisplay_order(),
                        movieCategoryItem1.getCategory_video_time(),
                        movieCategoryItem1.getCategory_video_count(),
                        "",
                        0,
                        null
                );
                // A category's videos are matched by subcategory_id equal to the category id, not
                // by chapter id.
                ArrayList<MovieVideoItem> videoItems = new ArrayList<>(Realm.getDefaultInstance().where(MovieVideoItem.class)
                        .equalTo("subcategory_id", movieCategoryItem1.getCategory_id())
                        .sort("display_order")
                        .findAll());

                for( int y = 0; y < videoItems.size(); ++y) {
                    MovieVideoItem movieChild3Item1 = videoItems.get(y);
                    final MovieVideoInnerItem item2 = new MovieVideoInnerItem(
                            movieChild3Item1.getVideo_id(),
                            movieChild3Item1.getCourse_id(),
                            movieChild3Item1.getChapter_id(),
                            movieChild3Item1.getSubcategory_id(),
                            movieChild3Item1.getDisplay_order(),
                            movieChild3Item1.getVideo_title(),
                            movieChild3Item1.getDetail(),
                            movieChild3Item1.getLink_code1(),
                            movieChild3Item1.getLink_code2(),
                            movieChild3Item1.getLink_code3(),
                            movieChild3Item1.getLink_url1(),
                            movieChild3Item1.getLink_url2(),
                            movieChild3Item1.getLink_url3(),
                            movieChild3Item1.getVideo_code(),
                            movieChild3Item1.getLecturer(),
                            movieChild3Item1.getPlay_time_min(),
                            movieChild3Item1.getPlay_time_sec(),
                            movieChild3Item1.isIs_cbt(),
                            movieChild3Item1.getFrequent_order(),
                            movieChild3Item1.getVideog_id(),
                            movieChild3Item1.getTitle(),
                            movieChild3Item1.getThumbnail_xl(),
                            movieChild3Item1.getVideo_hash(),
                            null == movieChild3Item1.getLast_view_date()?null:format.format(movieChild3Item1.getLast_view_date()),
                            movieChild3Item1.getUser_play_time_sec(),
                            null,
                            y
                    );
                    list2.add(item2);
                }
                item1.addChildren(list2);
                items.add(item1);
            }
        } else {
            ArrayList<MovieVideoItem> videoItems = new ArrayList<>(Realm.getDefaultInstance().where(MovieVideoItem.class)
                    .equalTo("chapter_id", movieChapterItem.getChapter_id())
                    .sort("display_order")
                    .findAll());

            for( int y = 0; y < videoItems.size(); ++y) {
                MovieVideoItem movieItem1 = videoItems.get(y);
                final MovieVideoInnerItem item2 = new MovieVideoInnerItem(
                        movieItem1.getVideo_id(),
                        movieItem1.getCourse_id(),
                        movieItem1.getChapter_id(),
                        movieItem1.getSubcategory_id(),
                        movieItem1.getDisplay_order(),
                        movieItem1.getVideo_title(),
                        movieItem1.getDetail(),
                        movieItem1.getLink_code1(),
                        movieItem1.getLink_code2(),
                        movieItem1.getLink_code3(),
                        movieItem1.getLink_url1(),
                        movieItem1.getLink_url2(),
                        movieItem1.getLink_url3(),
                        movieItem1.getVideo_code(),
                        movieItem1.getLecturer(),
                        movieItem1.getPlay_time_min(),
                        movieItem1.getPlay_time_sec(),
                        movieItem1.isIs_cbt(),
                        movieItem1.getFrequent_order(),
                        movieItem1.getVideog_id(),
                        movieItem1.getTitle(),
                        movieItem1.getThumbnail_xl(),
                        movieItem1.getVideo_hash(),
                        null == movieItem1.getLast_view_date()?null:format.format(movieItem1.getLast_view_date()),
                        movieItem1.getUser_play_time_sec(),
                        null,
                        y
                );
                items.add(item2);
            }
        }
        // Only here does the list receive new rows; the new adapter is given the same mHistory
        // object that getFirebaseData keeps merging into.
        if( _change_flg ) {
            // Set the adapter and pass the TreeItems and RecyclerView
            adapter = new MovieTitleArrayAdapter(getActivity(), items, multiLevelRecyclerView, mHistory);
            multiLevelRecyclerView.setAdapter(adapter);
        }

        if( _top_flg ) {
            getFirebaseData();
        } else {
            updateList();
        }
    }
    /**
     * Turns each JSON video into a MovieVideoItem and a SearchIItem and appends them to the two
     * lists. A missing frequent_order becomes 0, and a missing play_time_min or play_time_sec
     * becomes -1. Any other missing key throws, which ends the whole chapter parse in
     * getTopContents.
     */
    private void setVideos(JSONArray jsonArray, ArrayList<MovieVideoItem> list, ArrayList<SearchIItem> searchItems, String chapter_title) throws Exception {

        for (int y = 0; y < jsonArray.length(); y++) {
            JSONObject jsonObject = jsonArray.getJSONObject(y);
            int frequentOrder = 0;
            try {
                frequentOrder = jsonObject.getInt("frequent_order");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int _spend_time_m = -1;
            int _spend_time_d = -1;
            try {
                _spend_time_m = jsonObject.getInt("play_time_min");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                _spend_time_d = jsonObject.getInt("play_time_sec");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Finds the stored copy of this video by video_hash, so user statistics survive the
            // object being replaced below.
            MovieVideoItem movieVideoItem_1 = MLSessionActivity.realm.where(MovieVideoItem.class).equalTo("video_hash", jsonObject.getString("video_hash")).findFirst();
            MovieVideoItem movieVideoItem = new MovieVideoItem(
                    jsonObject.getString("video_id"),
                    jsonObject.getString("course_id"),
                    jsonObject.getString("chapter_id"),
                    jsonObject.getString("subcategory_id"),
                    jsonObject.getInt("display_order"),
                    jsonObject.getString("video_title"),
                    jsonObject.getString("detail"),
                    jsonObject.getString("link_code1"),
                    jsonObject.getString("link_code2"),
                    jsonObject.getString("link_code3"),
                    jsonObject.getString("link_url1"),
                    jsonObject.getString("link_url2"),
                    jsonObject.getString("link_url3"),
                    jsonObject.getString("video_code"),
                    jsonObject.getString("lecturer"),
                    _spend_time_m,
                    _spend_time_d,
                    jsonObject.getInt("is_cbt") == 1,
                    frequentOrder,
                    jsonObject.getString("videog_id"),
                    jsonObject.getString("title"),
                    jsonObject.getString("thumbnail_xl"),
                    jsonObject.getString("video_hash"),
                    jsonObject.getString("course_video_id")
            );
            if( movieVideoItem_1 != null ) {
                //既に保存しているデータがある場合は、統計データは引き続き利用する。
                movieVideoItem.setUser_play_time_sec(movieVideoItem_1.getUser_play_time_sec());
                movieVideoItem.setLast_view_date(movieVideoItem_1.getLast_view_date());
                movieVideoItem.setIs_comp(movieVideoItem_1.isIs_comp());
                movieVideoItem.setDownloaded_date(movieVideoItem_1.getDownloaded_date());
                // A stored play time fills the gap only when the JSON lacks it. For example, no
                // play_time_min in the JSON and a stored 12 gives 12, while a stored -1 leaves -1.
                if( _spend_time_m < 0 && movieVideoItem_1.getPlay_time_min() >= 0 ) {
                    movieVideoItem.setPlay_time_min(movieVideoItem_1.getPlay_time_min());
                }
                if( _spend_time_d < 0 && movieVideoItem_1.getPlay_time_sec() >= 0 ) {
                    movieVideoItem.setPlay_time_sec(movieVideoItem_1.getPlay_time_sec());
                }
            }
            list.add(movieVideoItem);
            // The id joins course_id, chapter_id and video_id with underscores and appends the
            // literal with no separator; c1, ch2 and v3 give c1_ch2_v32G00000. The search text
            // joins its four parts without spaces, and y restarts at 0 for each JSON array.
            SearchIItem _s_result = new SearchIItem(course_id + "_" + chapter_id + "_" + jsonObject.getString("video_id") + "2G00000",
                    course_title + chapter_title + jsonObject.getString("video_title") + jsonObject.getString("detail"),
                    jsonObject.getString("thumbnail_xl"),
                    1,
                    jsonObject.getString("video_hash"),
                    course_title + " " + chapter_title,
                    jsonObject.getString("video_title"),
                    y,
                    "2G00000",
                    contents_title,
                    thumb
            );
            searchItems.add(_s_result);
        }
    }

    /**
     * When online, fetches the chapter JSON, stores its contents, and always rebuilds the list in
     * finally, even after a parse failure. When offline, it builds from whatever Realm already
     * holds. A request error only stops the spinner and the progress bar, so no list is built in
     * that case.
     */
    public void getTopContents() {
        //Data データの取得
        if (MLSessionActivity.enableNetwork) {
            StringRequest stringReq = new StringRequest(Request.Method.GET,
                    MLConst.getMovieUrl() + "videos_chapter/" + chapter_id + ".json",
                    response -> {
                        try {
                            if (MLSessionActivity.getDebugLogToast()) {
                                Toast.makeText(MLMainActivity.mMLMainActivity.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                            }
                            JSONObject jsonObj = new JSONObject(response);
                            // Chooses between a category array, where each entry has its own
                            // video_ids, and a single top-level video_ids array.
                            boolean is_category = jsonObj.getBoolean("has_category");
                            // Requires the chapter to be stored already; if it is not, the title
                            // lookup throws and only the finally block runs.
                            MovieChapterItem movieChapterItem = MLSessionActivity.realm
                                    .where(MovieChapterItem.class)
                                    .equalTo("chapter_id",chapter_id)
                                    .sort("display_order")
                                    .findFirst();

                            ArrayList<MovieVideoItem> list = new ArrayList<>();
                            ArrayList<SearchIItem> searchItems = new ArrayList<>();

                            if (is_category) {
                                RealmList<MovieCategoryItem> _array = new RealmList<>();
                                JSONArray subcategory = jsonObj.getJSONArray("category");
                                for (int x = 0; x < subcategory.length(); x++) {
                                    JSONObject jsonObject1 = subcategory.getJSONObject(x);
                                    MovieCategoryItem movieCateItem = new MovieCategoryItem(
                                            jsonObject1.getString("chapter_id"),
                                            jsonObject1.getString("category_id"),
                                            jsonObject1.getString("subcategory_name"),
                                            jsonObject1.getInt("display_order"),
                                            jsonObject1.getInt("category_video_time"),
                                            jsonObject1.getInt("category_video_count")
                                    );

                                    JSONArray items = jsonObject1.getJSONArray("video_ids");
                                    _array.add(movieCateItem);
                                    setVideos(items, list, searchItems, movieChapterItem.getChapter_title());
                                }
                                // Only pdf_files comes from the response; every other chapter
                                // field is copied from the stored record.
                                MovieChapterItem newChapterItem = new MovieChapterItem(
                                        movieChapterItem.getChapter_id(),
                                        movieChapterItem.getCourse_id(),
                                        movieChapterItem.getChapter_title(),
                                        movieChapterItem.getDisplay_order(),
                                        movieChapterItem.isHas_category(),
                                        movieChapterItem.getVideo_time_sec(),
                                        movieChapterItem.getVideo_number(),
                                        jsonObj.getString("pdf_files")
                                );
                                // Categories reach Realm only through this list, because
                                // copyToRealmOrUpdate also copies linked objects.
                                newChapterItem.setList_tab(_array);
                                // Realm reuses one instance per thread, so these separate
                                // getDefaultInstance() calls all join the same transaction.
                                Realm.getDefaultInstance().beginTransaction();
                                Realm.getDefaultInstance().copyToRealmOrUpdate(newChapterItem);
                                Realm.getDefaultInstance().copyToRealmOrUpdate(list);
                                Realm.getDefaultInstance().copyToRealmOrUpdate(searchItems);
                                Realm.getDefaultInstance().commitTransaction();

                            } else {
                                JSONArray videos = jsonObj.getJSONArray("video_ids");
                                setVideos(videos, list, searchItems, movieChapterItem.getChapter_title());

                                MovieChapterItem newChapterItem = new MovieChapterItem(
                                        movieChapterItem.getChapter_id(),
                                        movieChapterItem.getCourse_id(),
                                        movieChapterItem.getChapter_title(),
                                        movieChapterItem.getDisplay_order(),
                                        movieChapterItem.isHas_category(),
                                        movieChapterItem.getVideo_time_sec(),
                                        movieChapterItem.getVideo_number(),
                                        jsonObj.getString("pdf_files")
                                );
                                Realm.getDefaultInstance().beginTransaction();
                                Realm.getDefaultInstance().copyToRealmOrUpdate(newChapterItem);
                                Realm.getDefaultInstance().copyToRealmOrUpdate(list);
                                Realm.getDefaultInstance().copyToRealmOrUpdate(searchItems);
                                Realm.getDefaultInstance().commitTransaction();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after success or failure alike, so the list is always rebuilt
                            // from whatever Realm holds.
                            swipeContainer.setRefreshing(false);
                            //リストを更新
                            loadData(true, true);
                            //プログレスを閉じる
                            dismissProgress();
                        }
                    },
                    error -> {
                        swipeContainer.setRefreshing(false);
                        dismissProgress();
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

            };

            //タイムアウト値の設定
            stringReq.setRetryPolicy(new DefaultRetryPolicy(
                    5000,   // 現在のタイムアウト値（ミリ秒）
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,   // 最大再送信回数
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));   // 以降の再送信のタイムアウト時間に対する乗数

            //受信情報をキューに追加
            MLSessionActivity.mQueue.add(stringReq);
        } else {
            // Offline path: builds straight from stored data, and the Firestore sync still runs
            // because it reads the local cache.
            loadData(true, true);
            dismissProgress();
        }
    }
    /**
     * Rebinds the rows of the three item types without rebuilding the tree. index counts every
     * entry, including other types, so it follows each entry's position in the list. Throws if no
     * adapter is set yet.
     */
    private void updateList() {
        // 現在のリストからデータを取り出す
        MovieTitleArrayAdapter adapter = (MovieTitleArrayAdapter)Objects.requireNonNull(multiLevelRecyclerView.getAdapter());
        List<RecyclerViewItem> recyclerViewItems = adapter.getRecyclerViewItemList();
        //設定した項目のみ更新
        int index = 0;
        for (RecyclerViewItem recyclerViewItem : recyclerViewItems) {
            if (recyclerViewItem instanceof MovieChild2Item) {
                multiLevelRecyclerView.getAdapter().notifyItemChanged(index);
            }
            if (recyclerViewItem instanceof MovieCategoryInnerItem) {
                multiLevelRecyclerView.getAdapter().notifyItemChanged(index);
                Log.d(TAG, " - set class = MovieCategoryInnerItem");
            }
            if (recyclerViewItem instanceof MovieVideoInnerItem) {
                multiLevelRecyclerView.getAdapter().notifyItemChanged(index);
            }
            index++;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (multiLevelRecyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) multiLevelRecyclerView.getLayoutManager();
            int position = layoutManager.findFirstVisibleItemPosition();
            View first = layoutManager.findViewByPosition(position);
            outState.putInt("position", position);
            outState.putInt("positionOffset", first == null ? 0 : first.getTop() - multiLevelRecyclerView.getPaddingTop());
        }
    }
}
