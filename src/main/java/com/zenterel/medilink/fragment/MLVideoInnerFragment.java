/*
 * Shows the detail page for one video: a header built from the arguments given to newInstance,
 * plus, when the purchase status is nonzero, the other videos of the same chapter read from Realm.
 * loadData() builds a fresh MergeRecyclerAdapter from these and installs it on gridView. It runs
 * on every onResume and on swipe-to-refresh, so the list follows what Realm currently holds. The
 * fragment is retained, and its inflated view is cached in a field and reused; updateUi()
 * refreshes the list only for changes to this fragment's own video hash.
 */
package com.zenterel.medilink.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.MovieHeaderTitleAdapter;
import com.zenterel.medilink.adapter.MovieMiddleTitleAdapter;
import com.zenterel.medilink.models.InformationItem;
import com.zenterel.medilink.models.MovieVideoInnerItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MLVideoInnerFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read in loadData and updateUi; both sides must use
     * these same constants.
     */
    private static final String MOVIE_TITLE = "movie_title";
    private static final String MOVIE_URL = "movie_url";
    private static final String MOVIE_RATING = "movie_rating";
    private static final String MOVIE_REF_KEY = "movie_ref_key";
    private static final String MOVIE_REF_ID = "movie_ref_id";
    private static final String MOVIE_CBT = "movie_is_cbt";
    private static final String MOVIE_PDF = "movie_pdf";
    private static final String MOVIE_VIDEO_HASH = "movie_hash";
    private static final String MOVIE_COURSE_ID = "movie_course_id";
    private static final String MOVIE_CHAPTER_ID = "movie_chapter_id";
    private static final String MOVIE_TITLE_ARRAY = "movie_title_array";
    /**
     * Formats each video's last view date for display: year, month and day marked with Japanese
     * units, then 24-hour time, in the default time zone. One instance is shared by all fragments.
     */
    private static SimpleDateFormat format = new SimpleDateFormat(
            "yyyy年MM月dd日 HH:mm");
    private static final String MOVIE_DISCRIPTION = "discription";
    private static final String MOVIE_PURCHASE = "purchase_status";

    private View view;
    private RecyclerView gridView;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progress;
    private ArrayList<InformationItem> mArray;
    private ActionBar ab;
    private TextView titleView;
    private MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;
    private LinearLayout dataNoneLayout;
    private MovieHeaderTitleAdapter adapter;

    /**
     * Stores an empty bundle, so loadData reads null strings, false and 0. Purchase status 0 means
     * only the header is built, and updateUi never finds a matching hash.
     */
    public static MLVideoInnerFragment newInstance() {
        MLVideoInnerFragment fragment = new MLVideoInnerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public static MLVideoInnerFragment newInstance(String title, String url, int rating, boolean is_cbt, String[] refKey,
                                                   String[] refId, String pdf, String video_hash, String course_id,
                                                   String chapter_id, String[] titleArray, String discrition, int purchaseStatus) {
        MLVideoInnerFragment fragment = new MLVideoInnerFragment();

        Bundle bundle = new Bundle();
        bundle.putString(MOVIE_TITLE, title);
        bundle.putString(MOVIE_URL, url);
        bundle.putInt(MOVIE_RATING, rating);
        bundle.putStringArray(MOVIE_REF_KEY, refKey);
        bundle.putStringArray(MOVIE_REF_ID, refId);
        bundle.putBoolean(MOVIE_CBT, is_cbt);
        bundle.putString(MOVIE_PDF, pdf);
        bundle.putString(MOVIE_VIDEO_HASH, video_hash);
        bundle.putString(MOVIE_COURSE_ID, course_id);
        bundle.putString(MOVIE_CHAPTER_ID, chapter_id);
        bundle.putString(MOVIE_DISCRIPTION, discrition);
        bundle.putStringArray(MOVIE_TITLE_ARRAY, titleArray);
        bundle.putInt(MOVIE_PURCHASE, purchaseStatus);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it the cached view field, survives activity recreation;
        // onCreate is not called again for a retained fragment.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up and configured only on first inflation. The action bar below is
        // fetched and shown on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bookshelf_inner_view, container, false);

            dataNoneLayout = (LinearLayout) view.findViewById(R.id.dataNoneLayout);
            progress = view.findViewById(R.id.progress);

            swipeContainer = view.findViewById(R.id.swiperefresh);

            // loadData runs synchronously, so the spinner can be stopped as soon as it returns.
            swipeContainer.setOnRefreshListener(() -> {
                loadData();
                swipeContainer.setRefreshing(false);
            });

            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

            gridView = view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            // Leaves 100 density-scaled pixels at the bottom; with clipping off, the last rows can
            // still scroll up into that space.
            gridView.setPadding(0,2,0, (int) (ViewUtil.density(getContext()) * 100));

            if (Build.VERSION.SDK_INT >= 21) {
                gridView.setNestedScrollingEnabled(true);
            }

        }
        ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (ab != null) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The whole list is rebuilt on every resume, so values such as last view dates are read
        // from Realm again.
        loadData();
    }

    private ArrayList<InformationItem> makeArrayData() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<InformationItem> notes = new ArrayList<>(realm.where(InformationItem.class).sort("date", Sort.DESCENDING).findAll());

        return notes;
    }
    /**
     * Only the header adapter's count decides whether the empty-data layout is hidden. This needs
     * loadData to have set adapter first.
     */
    private void dismissProgress() {
        if (adapter.getItemCount() > 0 && dataNoneLayout != null) {
            dataNoneLayout.setVisibility(View.GONE);
        } else {
            dataNoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the current list only when videoHash equals this fragment's hash argument. Any
     * other hash, or a fragment with no hash argument, leaves the list unchanged.
     */
    public void updateUi(String videoHash, int p) {
        if (videoHash.equals(getArguments().getString(MOVIE_VIDEO_HASH))) {
            mMergeRecyclerAdapter.notifyDataSetChanged();
        }
    }

    private void loadData() {
        // Each call starts with a new merged adapter and header; the previous ones are discarded
        // when gridView gets the new adapter.
        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());

        String title = getArguments().getString(MOVIE_TITLE);
        boolean is_cbt = getArguments().getBoolean(MOVIE_CBT);
        int rating = getArguments().getInt(MOVIE_RATING);
        String url = getArguments().getString(MOVIE_URL);
        String[] refKey = getArguments().getStringArray(MOVIE_REF_KEY);
        String[] refId = getArguments().getStringArray(MOVIE_REF_ID);
        String pdf = getArguments().getString(MOVIE_PDF);
        String[] titleArray = getArguments().getStringArray(MOVIE_TITLE_ARRAY);

        adapter = new MovieHeaderTitleAdapter(title, is_cbt, rating, url, getActivity(), this, refKey, refId, pdf,
                getArguments().getString(MOVIE_VIDEO_HASH), titleArray, getArguments().getString(MOVIE_DISCRIPTION),
                getArguments().getInt(MOVIE_PURCHASE));
        mMergeRecyclerAdapter.addAdapter(adapter);

        // Purchase status 0 shows the header alone; any other value adds the chapter's video list
        // after it.
        if(getArguments().getInt(MOVIE_PURCHASE) != 0) {
            ArrayList<MovieVideoInnerItem> mArray = new ArrayList<>();

            Realm realm = Realm.getDefaultInstance();

            // Videos of this chapter in ascending display_order. An unknown chapter gives an empty
            // list, and so an empty video adapter.
            ArrayList<MovieVideoItem> videoItems = new ArrayList<>(realm.where(MovieVideoItem.class).equalTo("chapter_id", getArguments().getString(MOVIE_CHAPTER_ID)).sort("display_order", Sort.ASCENDING).findAll());

            int index = -1;
            for (int i = 0; i < videoItems.size(); i++) {
                MovieVideoItem item = videoItems.get(i);

                // The loop does not stop at a match, so if several items share the hash, index
                // ends at the last one.
                if (item.getVideo_hash().equals(getArguments().getString(MOVIE_VIDEO_HASH))) {
                    index = i;
                }

                // Copies each managed item into a plain MovieVideoInnerItem. The last view date is
                // formatted as text, or null when absent, and the item's position i in display
                // order is passed as the last value.
                MovieVideoInnerItem movieVideoInnerItem =
                        new MovieVideoInnerItem(item.getVideo_id(), item.getCourse_id(), item.getChapter_id(),
                                item.getSubcategory_id(), item.getDisplay_order(), item.getVideo_title(), item.getDetail(),
                                item.getLink_code1(), item.getLink_code2(), item.getLink_code3(), item.getLink_url1(),
                                item.getLink_url2(), item.getLink_url3(), item.getVideo_code(), item.getLecturer(),
                                item.getPlay_time_min(), item.getPlay_time_sec(), item.isIs_cbt(), item.getFrequent_order(),
                                item.getVideog_id(), item.getTitle(), item.getThumbnail_xl(), item.getVideo_hash(),
                                item.getLast_view_date() == null ? null : format.format(item.getLast_view_date()), item.getUser_play_time_sec(), null, i);

                mArray.add(movieVideoInnerItem);
            }
            // Closed only after every needed value has been copied out of the managed items.
            realm.close();
            // 再生中の動画より前の動画を末尾へ回し、再生中の動画は一覧から外す
            if (index > -1) {
                // Example: items A, B, C, D, E with C current (index 2). subList(0, 2) covers A,
                // B, and addAll appends them to give A, B, C, D, E, A, B. Removing indices 2, 1, 0
                // from the top down leaves D, E, A, B. Going downward keeps the lower indices
                // valid. With index 0 only the current video is removed; with no match the list
                // stays in query order.
                List<MovieVideoInnerItem> tempArray = mArray.subList(0, index);

                mArray.addAll(tempArray);
                for (int i = index; i >= 0; i--) {
                    mArray.remove(i);
                }
            }

            MovieMiddleTitleAdapter movieMiddleTitleAdapter = new MovieMiddleTitleAdapter(mArray, getActivity(), gridView, getArguments().getString(MOVIE_VIDEO_HASH), false);
            mMergeRecyclerAdapter.addAdapter(movieMiddleTitleAdapter);

        }
        // Installs the new merged adapter in place of the previous one, then updates the
        // empty-data layout.
        gridView.setAdapter(mMergeRecyclerAdapter);

        dismissProgress();
        Log.d("test", "atess");
    }

}
