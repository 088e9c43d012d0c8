/*
 * Shows one page of the history filter dialog, which lists bookshelf items by content, offers
 * select-all and select-none buttons, and turns the selection into a JSON query. On every start,
 * and whenever the page becomes visible, loadData reads a category order from Firebase Remote
 * Config and queries Realm for possessed items in each category. It then hands the combined list
 * to a new FilterTitleArrayAdapter. On accept, setFilterContents builds {"contents":[...]} from
 * the adapter's state. With a contents id, that query is stored on the target history fragment and
 * its filter is rebuilt; without one, it goes to MLSessionActivity.setHistoryFilter. Either way
 * the dialog then returns to its previous page.
 */
package com.zenterel.medilink.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FilterTitleArrayAdapter;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  本棚のコンテンツ名ベースのフィルター用クラス
 */
public class HistoryFilterDialogInnerContents extends Fragment {
    private static final String TAG = "FilterContents";

    /**
     * When true, items whose tag_prefix is "OL_" are left out of the list, and accept writes the
     * write-query field instead of the read-query field.
     */
    private boolean is_write_history;
    private HistoryFilterDialog mHistoryFilterDialog;
    /**
     * When non-empty, accept updates the target fragment directly; when null or empty, the query
     * goes to the session activity as a bookshelf filter.
     */
    private String contents_id;

    private MaterialButton all_button;
    private MaterialButton zero_button;

    /**
     * Kept across onCreateView calls so the layout is inflated and set up only once; the button
     * listeners below are attached again on each call.
     */
    private View view;

    private  RecyclerView mRecyclerView;

    /**
     * Reused between loads: loadData clears it and refills it in category order before building a
     * new adapter over it.
     */
    private ArrayList<BookShelfItem> mArray;
    /**
     * Replaced by a fresh instance on every loadData; the all, zero and accept handlers read
     * whichever instance is current when clicked.
     */
    private FilterTitleArrayAdapter adapter;

    private Button accsept_button;

    /**
     * Receives the query on accept; it is cast to MLHistoryFragment when it is one and to
     * MLHistoryfromcontentsFragment otherwise.
     */
    private Fragment mMLHistoryFragment;

    private CardView filter_back;

    /**
     * Only is_write_history and contents_id go into the arguments bundle. The dialog and the
     * target fragment are held in plain fields, which onCreateView refills after a recreation.
     */
    public static HistoryFilterDialogInnerContents newInstance(HistoryFilterDialog historyFilterDialog, boolean is_write_history, String contents_id, Fragment fragment) {
        HistoryFilterDialogInnerContents f = new HistoryFilterDialogInnerContents();

        Bundle args = new Bundle();
        args.putBoolean("is_write_history", is_write_history);
        args.putString("contents_id", contents_id);
        f.setArguments(args);

        f.mHistoryFilterDialog = historyFilterDialog;
        f.mMLHistoryFragment = fragment;

        return f;
    }

    /**
     * フラグメントが作成されたとき
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * フラグメントの作成
     * @param inflater  インフレーター
     * @param container 親画面
     * @param savedInstanceState 保存されたインスタンス
     * @return　view 画面のView
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An arguments bundle is required, as newInstance sets it; without one this line throws a
        // NullPointerException.
        is_write_history = getArguments().getBoolean("is_write_history");
        contents_id = getArguments().getString("contents_id");
        // A page the system recreated has lost both fields: it is a page of the dialog's pager, and
        // the dialog's parent fragment is the history screen.
        if (mHistoryFilterDialog == null) mHistoryFilterDialog = (HistoryFilterDialog) getParentFragment();
        if (mMLHistoryFragment == null && mHistoryFilterDialog != null) mMLHistoryFragment = mHistoryFilterDialog.getParentFragment();

        // Inflation and one-time setup run only on the first call; later calls return the cached
        // view.
        if (view == null) {

            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker,container,false);

            all_button = (MaterialButton) view.findViewById(R.id.button_all);
            zero_button = (MaterialButton) view.findViewById(R.id.button_zero);

            accsept_button = (Button) view.findViewById(R.id.accsept_button);

            /*
            リスト表示Viewの取り込み
             */
            mRecyclerView = (RecyclerView) view.findViewById(R.id.filter_marker_list);

            filter_back = (CardView) view.findViewById(R.id.filter_back);

            // レイアウトマネージャの登録
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // This vertical, non-reversed manager replaces the one set just above, so only this
            // one takes effect.
            LinearLayoutManager mGridLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);

            mRecyclerView.setLayoutManager(mGridLayoutManager);
            // Bottom padding with clipping turned off lets rows scroll through the padded area.
            // The density is multiplied before the cast to int, so a density of 2.75 gives
            // 275 px.
            mRecyclerView.setClipToPadding(false);
            mRecyclerView.setPadding(
                    0, 0, 0, (int)(ViewUtil.density(this.getContext())*100)
            );

            mRecyclerView.setHasFixedSize(true);

            // The back card only moves the dialog to its previous page and leaves every query as
            // it was.
            filter_back.setOnClickListener( v -> {
                mHistoryFilterDialog.setPrevPage();

            });
        }


        // Attached outside the inflate guard, and they read the adapter field at click time, so
        // they act on the adapter that loadData last created.
        all_button.setOnClickListener( v -> {
            adapter.setAllButton();
        });

        zero_button.setOnClickListener( v -> {
            adapter.setAZeroButton();
        });


        accsept_button.setOnClickListener( v -> {

            //決定ボタンが押されたときはクエリが変化する

            String query_contents = setFilterContents();
            Log.d(TAG, query_contents);

            //クエリが空ならクエリを変更せず、ページも戻さない
            if(query_contents == null | query_contents.equals("")){
                return;
            }else{

                // A non-empty contents_id means the dialog was opened for one content's history,
                // so the target fragment gets the query and rebuilds its filter at once.
                if(contents_id != null && !contents_id.equals("")) {
                    if(mMLHistoryFragment instanceof MLHistoryFragment){
                        if (is_write_history){
                            ((MLHistoryFragment) mMLHistoryFragment).change_write_query_contents = query_contents;
                        }else{
                            ((MLHistoryFragment) mMLHistoryFragment).change_read_query_contents = query_contents;
                        }
                        ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);

                    } else {
                        if (is_write_history){
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_contents = query_contents;
                        }else{
                            ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_read_query_contents = query_contents;
                        }
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(is_write_history);
                    }
                } else {//本棚から呼ばれた場合
                    MLSessionActivity.setHistoryFilter(is_write_history, query_contents);
                }
            }

            // Reached only after a non-empty query has been applied, because the empty case
            // returns before this point.
            mHistoryFilterDialog.setPrevPage();

        });

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reloading on every start rebuilds both the list and the adapter from Realm and Remote
        // Config.
        loadData();

    }

    /**
     * JSONArrayからJSONObjectを生成するメソッド
     * ここではすでにある文字列をクエリとして返すこと以外なにもしない
     * @return setText ArrayQuery
     */
    public String setFilterContents(){

        // With is_all set, the result is {"contents":["all"]}; otherwise each filterData entry is
        // appended in order. An empty filterData gives {"contents":[]}, which is not an empty
        // string, so it is still applied as a query. Null is returned only when a JSONException is
        // thrown.
        JSONObject text_array = new JSONObject();
        JSONArray contents_array = new JSONArray();

        // is_all takes precedence, so filterData is ignored whenever it is set.
        if(this.adapter.is_all){
            try {
                contents_array.put("all");
                text_array.put("contents", contents_array);
                return text_array.toString();
            }catch (JSONException E){
                E.printStackTrace();
                return null;
            }
        }

        try {
            for(int i = 0; i < this.adapter.filterData.size(); i++){
                contents_array.put(this.adapter.filterData.get(i));
            }
            text_array.put("contents", contents_array);

            return text_array.toString();

        }catch (JSONException E){
            E.printStackTrace();
            return null;
        }
    }

    /*
    本棚用カテゴリーベースの配列をRealmから生成する。
     */
    private ArrayList<BookShelfItem> makeArrayData(String category){

        // Each call opens its own default Realm instance, and the finally block closes it even if
        // the query throws.
        Realm realm = Realm.getDefaultInstance();
        try {

            ArrayList<BookShelfItem> mArrayData;
            // Both branches keep only items with possession equal to 1 in the given category,
            // sorted by id ascending; write history also drops items whose tag_prefix is "OL_".
            if(is_write_history){
                mArrayData = new ArrayList<>(
                        realm.where(BookShelfItem.class)
                                .notEqualTo("tag_prefix", "OL_")
                                .equalTo("category", category)
                                .equalTo("possession", 1)
                                .sort("id", Sort.ASCENDING).findAll()
                );
            }else{
                mArrayData = new ArrayList<>(
                        realm.where(BookShelfItem.class)
                                .equalTo("category", category)
                                .equalTo("possession", 1)
                                .sort("id", Sort.ASCENDING).findAll()
                );
            }

            return mArrayData;
        } finally {
            realm.close();
        }
    }

    /*
    Firebaseから取得したデータをもとに本棚エントリーのカテゴリーのリスト作成
     */
    private void loadData(){

        // The same list object is reused when it already exists, so a reload starts from empty
        // without allocating a new list.
        if(mArray != null){
            mArray.clear();
        }else{
            mArray = new ArrayList<>();
        }

        // If the Remote Config value is missing or is not valid JSON, this is null, and the
        // adapter below is built over an empty list.
        JSONArray sortArray = makeCategoryFromFirebase();

        if(sortArray != null){//firebaseから取得できた場合

            // Categories are handled in the array's order, so the list is grouped by that order
            // and sorted by id within each group. A category whose lookup throws is skipped, and
            // the remaining categories still load.
            for(int i = 0; i < sortArray.length(); i++){
                try{
                    ArrayList<BookShelfItem> mArrayData = makeArrayData(sortArray.getString(i));

                    if(mArrayData.size()>0){
                        mArray.addAll(mArrayData);
                    }

                }catch (Exception E){
                }
            }
        }

        // The adapter also gets the write flag, contents id and target fragment, the same values
        // this page uses on accept.
        adapter = new FilterTitleArrayAdapter(mArray,getContext(), getActivity(), mRecyclerView, is_write_history, contents_id, mMLHistoryFragment);
        mRecyclerView.setAdapter(adapter);

        dismissProgress();

    }

    private void handleUserExit(){
    }

    private void dismissProgress(){
    }

    /**
     * Firebase Remote Configからカテゴリーのリストを取得し、その配列をリターンする
     * @return category json array
     */
    private JSONArray makeCategoryFromFirebase(){
        // Expects an object such as {"sort_category":["x","y"]}, which yields ["x","y"]; a missing
        // key or any parse failure returns null.
        FirebaseRemoteConfig mRemoteConfig = FirebaseRemoteConfig.getInstance();

        String bookshelf_category_sort = mRemoteConfig.getString("bookshelf_category_sort");

        try {
            JSONObject archiveJsonObject = new JSONObject(bookshelf_category_sort);

            return archiveJsonObject.getJSONArray("sort_category");

        }catch (Exception E){
            return null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible sets the dialog's pager height to wrap content so the pager fits this
        // page. The list is reloaded only once the view exists, because before onCreateView runs,
        // mRecyclerView is null. mHistoryFilterDialog must already be set here, since it is used
        // before that check.
        if(isVisibleToUser){

            ViewGroup.LayoutParams params = mHistoryFilterDialog._viewPager.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mHistoryFilterDialog._viewPager.setLayoutParams(params);

            if(mRecyclerView != null){
                loadData();
            }
        }
    }

}
