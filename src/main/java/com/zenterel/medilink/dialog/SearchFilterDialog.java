/*
 * Shows a bottom sheet listing two fixed search options, built from an inline JSON list and
 * rendered by SearchFilterArrayAdapter. On accept the sheet is hidden, and the pending purchase
 * flag and filter string held in MLSessionActivity are compared with the committed values. Only
 * when either differs are they copied over and the search in the "SearchStack" fragment rerun. The
 * back card only hides the sheet, so the committed values stay as they were. Hiding leads to
 * dismiss through the callback installed in onCreateDialog, which also sets the field d that the
 * close paths rely on.
 */
package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.SearchFilterArrayAdapter;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;
import com.zenterel.medilink.models.SearchFilterItem;
import com.zenterel.medilink.util.ViewUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilterDialog extends BottomSheetDialogFragment {

    private static final String TAG = SearchFilterDialog.class.getSimpleName();
    /**
     * Set in onCreateDialog; the close paths cast it to BottomSheetDialog to reach the sheet
     * frame.
     */
    public Dialog d;

    private RecyclerView mRecyclerView;
    private ArrayList<SearchFilterItem> mArray;

    public static SearchFilterDialog newInstance(){
        SearchFilterDialog newInstance = new SearchFilterDialog();
        Bundle args = new Bundle();
        // The Bundle is empty; setting it still gives the fragment non-null arguments.
        newInstance.setArguments(args);
        return newInstance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private SearchFilterArrayAdapter adapter;

    private View view;
    private CardView filter_back;
    private MaterialButton all_button, zero_button;
    private Button accsept_button;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if( view == null ) {

            // bottom_sheet のxml
            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker, container, false);
            // The layout is the same one the contents dialog inflates, so the bulk-selection row
            // and its all/zero buttons are hidden here.
            view.findViewById(R.id.button_layout).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.textView5)).setText(getString(R.string.search_title));

            all_button = (MaterialButton) view.findViewById(R.id.button_all);
            all_button.setVisibility(View.GONE);
            zero_button = (MaterialButton) view.findViewById(R.id.button_zero);
            zero_button.setVisibility(View.GONE);

            accsept_button = (Button) view.findViewById(R.id.accsept_button);
            accsept_button.setText(getString(R.string.search_button_do));
            accsept_button.setOnClickListener(view -> {

                // Accept does no validation; any commit happens inside closedialog.
                closedialog();

            });

            mRecyclerView = (RecyclerView)view.findViewById(R.id.filter_marker_list);

            // BottomSheetDialogを閉じるためのイメージをクリックしたら
            filter_back = (CardView) view.findViewById(R.id.filter_back);
            // Hides without committing anything; the hide callback then dismisses the dialog.
            filter_back.setOnClickListener(view -> {

                // VIEW から BottomSheetBehaviorの塊を取得する
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet));
                // BottomSheetのstakeStateをかえて、閉じられるようにする（目に見えてはいるが）
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            });

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            mRecyclerView.setClipToPadding(false);
            // Example: at density 1.5 the bottom padding is 150 px.
            int h_pos = (int)(ViewUtil.density(getContext()) * 100);
            mRecyclerView.setPadding(0, 0, 0, h_pos);
        }

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, rebuilding the two fixed items and a fresh adapter.
        loadData();
    }


    private void loadData() {


        // The same mArray instance is cleared and reused across reloads.
        if ( mArray != null ) {
            mArray.clear();
        }else {
            mArray = new ArrayList<>();
        }

        try {

            // Two entries, both type 1, each with two labels and two displabels in matching order;
            // the key values are unquoted, and org.json reads such bare words as strings.
            JSONArray jsonData = new JSONArray(
                    "[" +
                                "{" +
                                    "\"name\":\"未購入コンテンツを表示する\"," +
                                    "\"key\":search_filter_contain_purchase," +
                                    "\"type\":1," +
                                    "\"labels\":[\"含む\",\"除く\"]," +
                                    "\"displabels\":[\"未購入コンテンツを含む\",\"未購入コンテンツを除く\"]" +
                                "},{" +
                                    "\"name\":\"AND/OR検索の切り替え\"," +
                                    "\"key\":search_filter_and_or," +
                                    "\"type\":1," +
                                    "\"labels\":[\"AND検索\",\"OR検索\"]," +
                                    "\"displabels\":[\"AND検索\",\"OR検索\"]" +
                                "}" +
                    "]"

            );

            // A missing field throws out of the loop, keeping only the items added before it.
            for(int i = 0; i < jsonData.length(); i++) {
                JSONObject json = jsonData.getJSONObject(i);
                mArray.add(
                        new SearchFilterItem(
                                json.getString("name"),
                                json.getInt("type"),
                                json.getString("key"),
                                json.getJSONArray("labels"),
                                json.getJSONArray("displabels")
                        )
                );
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        // Sits outside the try, so an adapter is attached even after a parse error, holding
        // whatever items were added.
        adapter = new SearchFilterArrayAdapter(mArray);
        mRecyclerView.setAdapter(adapter);
    }


    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // 表示処理
            if( mRecyclerView != null ) {
                loadData();
            }

        }
    }

    /**
     * Not gated here; closedialog calls it only after a detected change.
     */
    private void handleUserExit() {

        FragmentManager fm = getActivity().getSupportFragmentManager();

        if( fm.findFragmentByTag("SearchStack") != null ) {
            MLSearchInnerResultFragment mSFragment = (MLSearchInnerResultFragment) fm.findFragmentByTag("SearchStack");
            // The search runs with the session values that closedialog has just committed.
            mSFragment.getSearchData(0, true);
        }
    }

    /**
     *   ダイアログをクローズ
     */
    private void closedialog() {

        // VIEW から BottomSheetBehaviorの塊を取得する
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet));
        // BottomSheetのstakeStateをかえて、閉じられるようにする（目に見えてはいるが）
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Pending values are read after the hide request but before anything is committed.
        boolean checkFreeCont = MLSessionActivity.getTmpOnlineSearchPurchase();
        String checkFilter = MLSessionActivity.getTmpSearchFilter();

        // Commits only on a difference. Example: a pending purchase flag of true against a
        // committed false commits both values and reruns the search; if both values are equal,
        // nothing is written and no search runs.
        if( checkFreeCont != MLSessionActivity.getOnlineSearchPurchase() || !checkFilter.equals(MLSessionActivity.getSearchFilter())) {
            // 設定値変更があった場合
            MLSessionActivity.setSearchFilter(checkFilter);
            MLSessionActivity.setOnlineSearchPurchase(checkFreeCont);

            handleUserExit();
        }
    }


    @Override
    public void onCancel(@NonNull @NotNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Kept in the field so the accept and back listeners can reach the sheet frame.
        d = super.onCreateDialog(savedInstanceState);

        d.setOnShowListener(dialog -> {

            BottomSheetDialog d = (BottomSheetDialog) dialog;
            // VIEW から BottomSheetBehaviorの塊を取得する
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) d.findViewById(R.id.design_bottom_sheet));
            // Unlike the contents dialog, nothing overrides this 1440 px peek height after the
            // sheet is shown.
            bottomSheetBehavior.setPeekHeight(1440);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull @NotNull View bottomSheet, int newState) {
                    // Every route to the hidden state, including a drag, ends in dismiss.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        SearchFilterDialog.this.dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull @NotNull View bottomSheet, float slideOffset) {
                }

            });
        });

        return d;
    }





    /**
     * This is a non-static inner class, so an instance needs an enclosing SearchFilterDialog.
     * Every touch and nested-scroll callback returns false or does nothing, so a sheet using it
     * ignores user drags.
     */
    public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        @Override
        public boolean onInterceptTouchEvent(@NonNull @NotNull CoordinatorLayout parent, @NonNull @NotNull V child, @NonNull @NotNull MotionEvent event) {
            return false;
        }

        @Override
        public boolean onNestedPreFling(@NonNull @NotNull CoordinatorLayout coordinatorLayout, @NonNull @NotNull V child, @NonNull @NotNull View target, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onNestedPreScroll(@NonNull @NotNull CoordinatorLayout coordinatorLayout, @NonNull @NotNull V child, @NonNull @NotNull View target, int dx, int dy, @NonNull @NotNull int[] consumed) {
        }

        @Override
        public boolean onStartNestedScroll(@NonNull @NotNull CoordinatorLayout coordinatorLayout, @NonNull @NotNull V child, @NonNull @NotNull View directTargetChild, @NonNull @NotNull View target, int axes) {
            return false;
        }

        @Override
        public void onStopNestedScroll(@NonNull @NotNull CoordinatorLayout coordinatorLayout, @NonNull @NotNull V child, @NonNull @NotNull View target) {
        }

        @Override
        public boolean onTouchEvent(@NonNull @NotNull CoordinatorLayout parent, @NonNull @NotNull V child, @NonNull @NotNull MotionEvent event) {
            return false;
        }



    }

}
