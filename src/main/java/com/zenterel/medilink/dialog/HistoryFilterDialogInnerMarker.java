/*
 * Shows the marker-color page of the history filter dialog. It holds a grid of the color codes in
 * MLConst.colorcode, with as many columns as fit the width, plus select-all, select-none and
 * accept buttons. Each time the page becomes visible, a new MarkerAdapter is created, seeded with
 * the dialog's moto_color_filter only when a contents id is set. On accept, setFilterColors turns
 * the adapter's state into {"colors":[...]}. That query sets the target history fragment's write
 * color query and rebuilds its filter, or it is passed to MLSessionActivity.setColorFilter when
 * there is no contents id; then the dialog goes back a page. The page must become visible before
 * the buttons are used, because their handlers use mAdapter.
 */
package com.zenterel.medilink.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MarkerAdapter;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;
import com.zenterel.medilink.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本棚のマーカーベースのフィルター用クラス
 */
public class HistoryFilterDialogInnerMarker extends Fragment {

    private HistoryFilterDialog mHistoryFilterDialog;
    private Fragment mMLHistoryFragment;
    private String contents_id;
    /**
     * Created in setUserVisibleHint rather than onCreateView, and replaced each time the page
     * becomes visible.
     */
    private MarkerAdapter mAdapter;

    private MaterialButton all_button;
    private MaterialButton zero_button;
    private CardView filter_back;

    private Button accsept_button;

    private View view;

    private static String TAG = "FilterDialogInnerMarker";

    /**
     * Cell width in dp; calculateSize divides the list width by this to get the column count.
     */
    private static int GRIDITEM_MARGIN = 56; //in dp

    private RecyclerView mRecyclerView;

    public static HistoryFilterDialogInnerMarker newInstance(HistoryFilterDialog historyFilterDialog, String contents_id, Fragment fragment) {
        HistoryFilterDialogInnerMarker f = new HistoryFilterDialogInnerMarker();

        Bundle args = new Bundle();
        args.putString("contents_id", contents_id);
        f.setArguments(args);

        f.mHistoryFilterDialog = historyFilterDialog;
        f.mMLHistoryFragment = fragment;

        return f;
    }


    /**
     * フラグメントが作成されたとき
     *
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * フラグメントの作成
     *
     * @param inflater           インフレーター
     * @param container          親画面
     * @param savedInstanceState 保存されたインスタンス
     * @return 　view 画面のView
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An arguments bundle is required, as newInstance sets it; without one this line throws a
        // NullPointerException.
        contents_id = getArguments().getString("contents_id");
        // A page the system recreated has lost both fields: it is a page of the dialog's pager, and
        // the dialog's parent fragment is the history screen.
        if (mHistoryFilterDialog == null) mHistoryFilterDialog = (HistoryFilterDialog) getParentFragment();
        if (mMLHistoryFragment == null && mHistoryFilterDialog != null) mMLHistoryFragment = mHistoryFilterDialog.getParentFragment();

        if (view == null) {

            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker, container, false);

            all_button = (MaterialButton) view.findViewById(R.id.button_all);
            zero_button = (MaterialButton) view.findViewById(R.id.button_zero);

            accsept_button = (Button) view.findViewById(R.id.accsept_button);

            mRecyclerView = (RecyclerView) view.findViewById(R.id.filter_marker_list);
            mRecyclerView.setHasFixedSize(true);

            final ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
            // Five columns is only a starting value, because calculateSize resets the count after
            // layout.
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 5);
            mRecyclerView.setLayoutManager(mLayoutManager);


            // The listener stays registered, so calculateSize runs on every global layout pass and
            // the column count follows width changes.
            observer.addOnGlobalLayoutListener(this::calculateSize);

            // The density is multiplied before the cast to int, so a density of 3.5 gives 350 px.
            mRecyclerView.setPadding(
                    0, 0, 0, (int)(ViewUtil.density(this.getContext())*100)
            );

            filter_back = (CardView) view.findViewById(R.id.filter_back);

            // The back card only moves the dialog to its previous page and leaves the color query
            // as it was.
            filter_back.setOnClickListener( v -> {
                mHistoryFilterDialog.setPrevPage();

            });

        }

        // These handlers read mAdapter at click time, so they act on the adapter created by the
        // latest visibility change.
        all_button.setOnClickListener(v -> {
            mAdapter.setAllButton();
        });

        zero_button.setOnClickListener(v -> {
            mAdapter.setAZeroButton();
        });


        accsept_button.setOnClickListener( v -> {

            //決定ボタンが押されたときはクエリが変化する
            String query_contents = setFilterColors();
            Log.d(TAG, query_contents);

            // An empty result changes no query; unlike the contents page, this path still falls
            // through and goes back a page.
            if (query_contents == null || query_contents.equals("")) {

            } else {
                //クエリが空でない時の処理

                if(contents_id != null && !contents_id.equals("")) {
                    // The color filter always sets the write color query and passes true, whatever
                    // history type opened the dialog.
                    if(mMLHistoryFragment instanceof MLHistoryFragment){
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_query_color = query_contents;
                        ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(true);
                    } else {
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_color = query_contents;
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(true);
                    }
                } else {//本棚から呼ばれた場合
                    MLSessionActivity.setColorFilter(true, query_contents);
                }
            }

            mHistoryFilterDialog.setPrevPage();

        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Copying into an ArrayList gives the adapter a resizable list, since the one from
            // Arrays.asList has a fixed size.
            List<String> mColorList = Arrays.asList(MLConst.colorcode);
            ArrayList<String> colorlist = new ArrayList<>(mColorList);

            // With a contents id, the adapter starts from the dialog's moto_color_filter; from the
            // bookshelf, it starts with null.
            if(contents_id != null && !contents_id.equals("")){
                mAdapter = new MarkerAdapter(
                        Objects.requireNonNull(this.getContext()),
                        colorlist,
                        mHistoryFilterDialog.moto_color_filter);

            } else {
                //下記のcolorfilterはnull
                mAdapter = new MarkerAdapter(
                        Objects.requireNonNull(this.getContext()),
                        colorlist,
                        null);
            }

            setFilterColors();

            // mRecyclerView must exist here, so the view has to be created before the page becomes
            // visible.
            mRecyclerView.setAdapter(mAdapter);

        }
    }

    /**
     * グリッドの要素のサイズをもとに、RecyclerViewに並べるオブジェクトの数を算出します
     */
    private void calculateSize() {
        try {

            // For example, 56 dp at density 3 is 168 px, so a list 1080 px wide gets floor(1080 /
            // 168) = 6 columns.
            final float gridItemWidth = ViewUtil.convertDp2Px(GRIDITEM_MARGIN, Objects.requireNonNull(this.getContext()));

            int spanCount = (int) Math.floor(mRecyclerView.getWidth() / gridItemWidth);
            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(spanCount);
        }catch (Exception E){

            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(6);
        }
    }

    /**
     * JSONArrayからJSONObjectを生成するメソッド
     * ここではすでにある文字列をクエリとして返すこと以外なにもしない
     *
     * @return setText ArrayQuery
     */
    public String setFilterColors(){

        // With is_all set, the result is {"colors":["all"]}; otherwise each colorfilterData entry
        // is appended in order. An empty list gives {"colors":[]}. Null is returned only when a
        // JSONException is thrown.
        JSONObject text_array = new JSONObject();
        JSONArray contents_array = new JSONArray();

        if(this.mAdapter.is_all){
            try {
                contents_array.put("all");
                text_array.put("colors", contents_array);
                return text_array.toString();
            }catch (JSONException E){
                E.printStackTrace();
                return null;
            }
        }

        try{

            for(int i = 0; i < this.mAdapter.colorfilterData.size(); i++){
                contents_array.put(this.mAdapter.colorfilterData.get(i));
            }

            text_array.put("colors",contents_array);

            return text_array.toString();
        }catch (JSONException E){

            E.printStackTrace();
            return null;
        }
    }

}
