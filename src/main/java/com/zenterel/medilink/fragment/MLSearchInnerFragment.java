/*
 * Shows a search screen that lists either server-side query suggestions or the user's recent
 * search history from Firestore, in one merged RecyclerView. onCreateView inflates the layout once
 * and stacks four adapters (header, suggestions, header, history) in a MergeRecyclerAdapter. Each
 * adapter is backed by a list field that getSuggest and makeHistoryData clear, refill and then
 * announce with notifyDataSetChanged. getSuggest is the single entry point: empty text or no
 * network loads history, and any other text posts a JSON request to the suggest API. The
 * suggestion and history adapters receive this fragment, so they can call back into
 * setmSearchViewText and deleteHistoryData.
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.SearchArrayAdapter;
import com.zenterel.medilink.adapter.SearchHistoryAdapter;
import com.zenterel.medilink.adapter.SearchSuggestAdapter;
import com.zenterel.medilink.adapter.SerachSingleViewAdapter;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.SearchIItemFirestore;
import com.zenterel.medilink.models.SuggestItem;
import com.zenterel.medilink.observablescrollview.ObservableScrollViewCallbacks;
import com.zenterel.medilink.observablescrollview.ScrollState;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Of the scroll callbacks, only onUpOrCancelMotionEvent acts: it hides or shows the action bar
 * depending on the scroll direction.
 */
public class MLSearchInnerFragment extends Fragment implements ObservableScrollViewCallbacks {
    private RecyclerView gridView;
    private SearchArrayAdapter adapter;
    private ActionBar ab;
    private ArrayList<SearchIItem> mArray = new ArrayList<>();
    private SearchSuggestAdapter mSearchSuggestAdapter;
    /**
     * Section header adapters: each is backed by a list holding zero or one header string, so a
     * header appears only when its section has rows.
     */
    private SerachSingleViewAdapter category_1;
    private SerachSingleViewAdapter category_2;
    private SearchHistoryAdapter history_adapter;
    /**
     * The order in which onCreateView adds adapters sets the on-screen order of the sections.
     */
    private MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;
    /**
     * Suggestion rows filled from the suggest API response, with duplicates skipped through
     * SuggestItem equality.
     */
    private ArrayList<SuggestItem> tmp_suggest = new ArrayList<>();
    /**
     * History rows from Firestore, kept unique by keyword and limited to the 20 most recently
     * updated documents.
     */
    private ArrayList<SearchIItemFirestore> tmp = new ArrayList<>();
    private ArrayList<String> tmp_category_1 = new ArrayList<>();
    private ArrayList<String> tmp_category_2 = new ArrayList<>();
    private ProgressBar progress;
    private View view;
    private SwipeRefreshLayout swipeContainer;
    private LinearLayout dataNoneLayout;
    private TextView txtNone1;
    private TextView txtNone2;
    private SearchView mSearchView;
    private int tab_position;
    /**
     * Current query text; an empty string selects history instead of suggestions, and the value is
     * saved and restored across state changes.
     */
    private String text = "";
    private String contents_id;
    private int tab_index;
    private static final String TAG = "MLSearchInnerFragment";
    private TabLayout _tabLayout;


    /**
     * 0 (SERACH_CONTENTS) or 1 (SERACH_ALL). It is set by the tab listener and by the bookshelf
     * option check in onCreateView, and it doubles as the saved tab index.
     */
    private int search_mode = 1;
    private static final int SERACH_CONTENTS = 0, SERACH_ALL = 1;
    private boolean do_search = false;
    private final static boolean is_search_api = true;
    private static final String not_query = "memememememmememememememeemememememememememe";


    /**
     * sort_key and sort_order are paired by index, e.g. "level" with DESCENDING.
     */
    private static final String[] sort_key = {"level", "title", "refbody"};
    private static final Sort[] sort_order = {Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING};

    /**
     * The contents id goes into the arguments bundle so it survives recreation, while the
     * SearchView is stored only in a field of the instance built here.
     */
    public static MLSearchInnerFragment newInstance(SearchView searchView, final String contentsId) {
        MLSearchInnerFragment f = new MLSearchInnerFragment();
        Bundle args = new Bundle();
        args.putString("contents_id", contentsId);
        f.setArguments(args);
        f.mSearchView = searchView;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as view and mSearchView across configuration
        // changes, which is why onCreateView checks view for null before inflating.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments, which newInstance always sets; a fragment created any other way
        // fails here.
        contents_id = Objects.requireNonNull(getArguments()).getString("contents_id");

        if (null != savedInstanceState) {
            text = savedInstanceState.getString("search_text");
        }

        // Inflation and listener setup run only on the first call; later calls reuse the retained
        // view, while the adapters below are rebuilt every time on the same list fields, so loaded
        // rows carry over.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_searach_inner_view, container, false);
            progress = view.findViewById(R.id.progress);

            swipeContainer = view.findViewById(R.id.swiperefresh);
            // Pull-to-refresh reruns getSuggest with whatever text is current.
            swipeContainer.setOnRefreshListener(() -> getSuggest(text));

            dataNoneLayout = view.findViewById(R.id.dataNoneLayout);
            swipeContainer.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            txtNone1 = (TextView) view.findViewById(R.id.txtNoneTitle);
            txtNone2 = (TextView) view.findViewById(R.id.txtNoneMsg);
            txtNone1.setVisibility(View.GONE);
            txtNone2.setVisibility(View.GONE);

            gridView = view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gridView.setNestedScrollingEnabled(true);
            }

            // タブ
            _tabLayout = view.findViewById(R.id.tabs);
            _tabLayout.addTab(_tabLayout.newTab().setText("このコンテンツ"));
            _tabLayout.addTab(_tabLayout.newTab().setText("すべてのコンテンツ"));
            // The saved "tab_position" holds search_mode (see onSaveInstanceState), so 0 or 1
            // lines up with the two tabs added above.
            if (null != savedInstanceState) {
                Objects.requireNonNull(_tabLayout.getTabAt(savedInstanceState.getInt(("tab_position")))).select();
            } else {
                Objects.requireNonNull(_tabLayout.getTabAt(0)).select();
            }
            // The listener is attached after the initial select, so restoring the selection does
            // not itself change search_mode.
            _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    search_mode = tab.getPosition();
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
        }
        // Hides the host activity's innerquery_view, if present, while this fragment is showing.
        if (Objects.requireNonNull(getActivity()).findViewById(R.id.innerquery_view) != null && getActivity().findViewById(R.id.innerquery_view).getVisibility() == View.VISIBLE)
            getActivity().findViewById(R.id.innerquery_view).setVisibility(View.GONE);

        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());

        category_1 = new SerachSingleViewAdapter(Objects.requireNonNull(getContext()), tmp_category_1);

        mSearchSuggestAdapter = new SearchSuggestAdapter(tmp_suggest, getContext(), getActivity(), gridView,this);
        category_2 = new SerachSingleViewAdapter(getContext(), tmp_category_2);

        history_adapter = new SearchHistoryAdapter(tmp, getContext(), getActivity(), gridView,this);

        // Resulting order: suggestion header, suggestions, history header, history.
        mMergeRecyclerAdapter.addAdapter(category_1, false);
        mMergeRecyclerAdapter.addAdapter(mSearchSuggestAdapter, false);
        mMergeRecyclerAdapter.addAdapter(category_2, false);
        mMergeRecyclerAdapter.addAdapter(history_adapter, false);

        gridView.setAdapter(mMergeRecyclerAdapter);

        // モード判定
        if (null != contents_id && !contents_id.equals("") ) {
            try {
                String option;
                try (Realm realm = Realm.getDefaultInstance()) {
                    BookShelfItem mBookshelf = realm.where(BookShelfItem.class)
                            .equalTo("id", contents_id).findFirst();
                    option = Objects.requireNonNull(mBookshelf).getOption();
                }
                JSONObject mObject = new JSONObject(option);
                if (mObject.has("is_online")) {
                    search_mode = SERACH_ALL;
                } else {
                    search_mode = SERACH_CONTENTS;
                }
            } catch (Exception e) {
                search_mode = SERACH_ALL;
            }
        } else {
            search_mode = SERACH_ALL;
        }
        // The tab bar is always hidden, so search_mode stays as decided above unless restored tabs
        // were selected earlier.
        _tabLayout.setVisibility(View.GONE);
        ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();

        if (ab != null) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
        // Initial load: empty text shows history, and restored text fetches suggestions.
        getSuggest(text);
        return view;
    }

    /**
     * Only records the query; nothing is fetched until getSuggest runs.
     */
    public void doSearch(final String str) {
        text = str;
    }

    /**
     * Passing true submits the query, which fires the SearchView's submit listener as if the user
     * pressed search.
     */
    public void setmSearchViewText(final String query) {
        mSearchView.setQuery(query, true);
    }

    private void makeHistoryData() {
        Log.d("MLSearchInnerFragment", "makeHistoryData start");
        // The lists are cleared and the merged adapter notified first, so stale history disappears
        // before the asynchronous fetch returns.
        tmp.clear();
        tmp_category_2.clear();
        if (mMergeRecyclerAdapter != null) mMergeRecyclerAdapter.notifyDataSetChanged();
        final String history_path = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "search_histories";
        Log.d("MLSearchInnerFragment", String.valueOf(MLSessionActivity.getUserId_2()));
        // The query is made only for a non-empty user id; otherwise the history section stays
        // empty.
        if (null != MLSessionActivity.getUserId_2() && !MLSessionActivity.getUserId_2().equals("")) {
            // Ordered by updated_date descending and limited to 20. Deduplication keeps the first,
            // newest, entry per keyword, e.g. keywords a, b, a become a, b.
            FirebaseFirestore.getInstance().collection(history_path)
                    .limit(20)
                    .orderBy("updated_date", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(task -> {
                        try {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot document : Objects.requireNonNull(task.getResult()).getDocuments()) {
                                    SearchIItemFirestore mSearchIItemFirestore = document.toObject(SearchIItemFirestore.class);
                                    boolean can_add = true;
                                    for (int i = 0; i < tmp.size(); i++) {
                                        if (tmp.get(i).getKeyword().equals(Objects.requireNonNull(mSearchIItemFirestore).getKeyword())) {
                                            can_add = false;
                                            break;
                                        }
                                    }
                                    if (can_add) tmp.add(mSearchIItemFirestore);
                                }
                                // The history header is added only when at least one entry
                                // survived.
                                if (tmp.size() > 0) {
                                    tmp_category_2.clear();
                                    tmp_category_2.add(getString(R.string.search_inner_category_2));
                                }
                            } else {
                                Log.d("MLSearchInnerFragment", "makeHistoryData firebase errorv");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs whether the fetch succeeded, failed or threw, so the list is
                            // redrawn and the refresh spinner stopped every time.
                            mMergeRecyclerAdapter.notifyDataSetChanged();
                            dismissProgress();
                        }
                    });
        }
    }

    public void deleteHistoryData(final SearchIItemFirestore key) {
        if (null != MLSessionActivity.getUserId_2() && !MLSessionActivity.getUserId_2().equals("")) {
            final String history_path = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "search_histories";

            // Looks up the Firestore document whose "id" field matches the row's id; if none
            // matches, nothing changes locally either.
            FirebaseFirestore.getInstance().collection(history_path)
                    .limit(1)
                    .whereEqualTo("id", key.getId())
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (Objects.requireNonNull(task.getResult()).size() > 0) {
                                try {
                                    // The delete is asynchronous and only logs its outcome; the
                                    // local row is removed in finally right away, whatever that
                                    // outcome turns out to be.
                                    Objects.requireNonNull(task.getResult()).getDocuments().get(0).getReference().delete()
                                            .addOnSuccessListener(aVoid -> Log.d("MLSearchInnerFragment", "DocumentSnapshot successfully deleted!"))
                                            .addOnFailureListener(e -> Log.w("MLSearchInnerFragment", "Error deleting document", e));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // indexOf depends on SearchIItemFirestore equality; if the row
                                    // is absent it returns -1, and remove(-1) throws an exception
                                    // that is caught and printed.
                                    int remove_id = tmp.indexOf(key);
                                    try {
                                        tmp.remove(remove_id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mMergeRecyclerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    public void getSuggest(String text) {
        // Suggestion lists are cleared before the network decision, so old suggestions vanish in
        // both the online and offline paths.
        tmp_suggest.clear();
            tmp_category_1.clear();
        if (mMergeRecyclerAdapter != null) mMergeRecyclerAdapter.notifyDataSetChanged();
        // Stored here so pull-to-refresh and onSaveInstanceState see the latest query.
        this.text = text;
            if (MLSessionActivity.enableNetwork) {
                if (text == null || text.equals("")){
                    makeHistoryData();
                } else {
                    // Sends the query text, the user id and mode "0" as a JSON body to
                    // MLConst.getSuggestApi() through the shared Volley queue.
                    Map<String, String> params = new HashMap<>();
                    params.put("q", text);
                    params.put("userId", MLSessionActivity.getUserId_2());
                    params.put("mode", "0");

                    JSONObject object = new JSONObject(params);
                    MLSessionActivity.mQueue.add(new JsonObjectRequest(MLConst.getSuggestApi(),
                            object,
                            response -> {
                                try {
                                    // Expects a "suggests" array whose items carry record, value,
                                    // system and doc_count; a missing field throws, and rows
                                    // parsed before it are kept.
                                    JSONArray mArray = response.getJSONArray("suggests");
                                    for (int i = 0; i < mArray.length(); i++) {
                                        JSONObject tmp = mArray.getJSONObject(i);
                                        SuggestItem mItem = new SuggestItem(tmp.getString("record"),
                                                tmp.getString("value"),
                                                tmp.getBoolean("system"),
                                                tmp.getInt("doc_count"));
                                        if (tmp_suggest.indexOf(mItem) == -1) tmp_suggest.add(mItem);
                                    }
                                    if (tmp_suggest.size() > 0) {
                                        tmp_category_1.clear();
                                        tmp_category_1.add(getString(R.string.search_inner_category_1));
                                    }
                                    // Clears history so only suggestions show while the user has
                                    // typed text.
                                    tmp.clear();tmp_category_2.clear();
                                    mMergeRecyclerAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dismissProgress();
                                }
                            }, error -> {
                        Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                        dismissProgress();
                    }));
                }
            } else {
                // Offline, history is shown even when text is not empty.
                this.text = text;
                makeHistoryData();
            }

    }

    /**
     * Null checks keep this callable from callbacks that may arrive when the view was never
     * inflated.
     */
    private void dismissProgress() {
        if (null != dataNoneLayout)
            dataNoneLayout.setVisibility(View.GONE);
        if (null != swipeContainer)
            swipeContainer.setRefreshing(false);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * UP hides the action bar and DOWN shows it, each only if needed; any other state leaves it as
     * it is.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (scrollState == ScrollState.UP) {
            if (Objects.requireNonNull(actionBar).isShowing()) {
                actionBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!Objects.requireNonNull(actionBar).isShowing()) {
                actionBar.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // search_mode is saved under the tab key because its values 0 and 1 match the tab indices
        // read back in onCreateView.
        outState.putInt("tab_position", search_mode);
        outState.putString("search_text", text);
        super.onSaveInstanceState(outState);
    }
}
