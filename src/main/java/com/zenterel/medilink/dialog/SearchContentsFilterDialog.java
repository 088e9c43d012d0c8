/*
 * Shows a bottom sheet where the user picks which bookshelf content items a search covers, and on
 * accept hands the chosen set to the search result fragment and reruns its search. Each time the
 * fragment starts, the list is rebuilt: category order comes from a Remote Config JSON, and the
 * local Realm store supplies each category's items. The adapter holds the selection, and
 * setFilterContents turns it into {"contents":[...]}. Every close path sets the sheet's behavior
 * to hidden, and the callback installed in onCreateDialog then dismisses the fragment.
 */
package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FilterSearchTitleArrayAdapter;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContentsFilterDialog extends BottomSheetDialogFragment {

    private static final String TAG = SearchContentsFilterDialog.class.getSimpleName();
    /**
     * Set in onCreateDialog; the close paths cast it to BottomSheetDialog to reach the
     * design_bottom_sheet frame, so they need onCreateDialog to have run first.
     */
    public Dialog d;

    /**
     * Filter string given to newInstance, read back in onCreateView and passed to the adapter on
     * every loadData.
     */
    private String contents_filter;
    /**
     * Becomes true only when accept produces a non-empty selection; handleUserExit returns early
     * while it is false, so hiding the sheet any other way leaves the search untouched.
     */
    private boolean is_edited = false;

    private RecyclerView mRecyclerView;
    private ArrayList<BookShelfItem> mArray;

    /**
     * The filter goes into the fragment arguments under "contents_filter", the same key
     * onCreateView reads, so it survives fragment recreation.
     */
    public static SearchContentsFilterDialog newInstance(String filter){
        SearchContentsFilterDialog newInstance = new SearchContentsFilterDialog();
        Bundle args = new Bundle();
        args.putString("contents_filter", filter);
        newInstance.setArguments(args);
        return newInstance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaced on every loadData; the button listeners and setFilterContents read this field, so
     * they always act on the latest adapter and its selection.
     */
    private FilterSearchTitleArrayAdapter adapter;

    private View view;
    private CardView filter_back;
    private MaterialButton all_button, zero_button;
    private Button accsept_button;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        contents_filter = getArguments().getString("contents_filter");

        // The view is inflated and wired once and reused afterwards, but contents_filter above is
        // reread on every call.
        if( view == null ) {

            // bottom_sheet のxml
            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker, container, false);
            ((TextView)view.findViewById(R.id.textView5)).setText(getString(R.string.search_title));

            all_button = (MaterialButton) view.findViewById(R.id.button_all);
            zero_button = (MaterialButton) view.findViewById(R.id.button_zero);
            // Both buttons only delegate to the adapter; the selection state lives there and is
            // read back later through setFilterContents.
            all_button.setOnClickListener(view -> adapter.setAllButton() );
            zero_button.setOnClickListener(view -> adapter.setAZeroButton() );

            accsept_button = (Button) view.findViewById(R.id.accsept_button);
            accsept_button.setText(getString(R.string.search_button_do));
            accsept_button.setOnClickListener(view -> {
                // Three outcomes: a null or empty string does nothing; an empty contents array
                // shows a toast and keeps the sheet open; anything else marks the dialog edited
                // and closes it. Example: is_all false and no items chosen gives {"contents":[]},
                // so the toast appears.
                String filter = setFilterContents();
                Log.d(TAG, filter);
                if( filter == null || filter != null & filter.equals("")) {
                    // データなし

                } else if( filter.equals("{\"contents\":[]}")) {
                    Toast.makeText(getContext(),"コンテンツを一つは選択してください", Toast.LENGTH_SHORT).show();
                } else {
                    is_edited = true;
                    closedialog();
                }
            });

            mRecyclerView = (RecyclerView)view.findViewById(R.id.filter_marker_list);

            // BottomSheetDialogを閉じるためのイメージをクリックしたら
            filter_back = (CardView) view.findViewById(R.id.filter_back);
            // Hides the sheet without setting is_edited, so the hide callback dismisses the dialog
            // and handleUserExit is never reached.
            filter_back.setOnClickListener(view -> {

                // VIEW から BottomSheetBehaviorの塊を取得する
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet));
                // BottomSheetのstakeStateをかえて、閉じられるようにする（目に見えてはいるが）
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            });

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            // With clipping off, rows are drawn into the bottom padding while scrolling, and the
            // last row can still scroll up out of it.
            mRecyclerView.setClipToPadding(false);
            // The cast applies to the product. For example, 2.75 gives 275 px of bottom
            // padding and 3.0 gives 300 px.
            int h_pos = (int)(ViewUtil.density(getContext()) * 100);
            mRecyclerView.setPadding(0, 0, 0, h_pos);
        }

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, so the list and adapter are rebuilt from Remote Config and Realm
        // each time the sheet is shown again.
        loadData();
    }


    /**
     * Reuses the same mArray instance by clearing it, and every new adapter receives that
     * instance. If the categories are null, the list stays empty but an adapter is still attached.
     */
    private void loadData() {


        if ( mArray != null ) {
            mArray.clear();
        }else {
            mArray = new ArrayList<>();
        }

        try {

            JSONArray categories = makeCategoryFromFirebase();
            if( categories != null ) {

                for(int i = 0; i < categories.length(); i++) {
                    // The per-category try means one failing category is logged and skipped while
                    // the others still load.
                    try {
                        ArrayList<BookShelfItem> tmpArray;
                        tmpArray = makeArrayData(categories.getString(i));
                        // Categories are appended in config order, so the list is grouped by
                        // category in that order.
                        if( tmpArray.size() > 0 ) {mArray.addAll(tmpArray);}
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            adapter = new FilterSearchTitleArrayAdapter(mArray, getContext(), getActivity(), mRecyclerView, contents_filter);
            mRecyclerView.setAdapter(adapter);


        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects the Remote Config value "bookshelf_category_sort" to hold {"sort_category":[...]};
     * any parse failure or missing key returns null. Example: {"sort_category":["a","b"]} lists
     * every "a" item before any "b" item.
     */
    private JSONArray makeCategoryFromFirebase() {

        String jsonCategory = FirebaseRemoteConfig.getInstance().getString("bookshelf_category_sort");

        try {
            JSONObject sortCategory = new JSONObject(jsonCategory);
            JSONArray jsonData = sortCategory.getJSONArray("sort_category");

            return jsonData;

        } catch ( Exception e ) {
            return null;
        }
    }


    private ArrayList<BookShelfItem> makeArrayData(String category) {

        // A Realm instance is opened per category and closed in finally, even when the query
        // throws.
        Realm mRealm = Realm.getDefaultInstance();
        try {
            ArrayList<BookShelfItem> res;

            // Keeps items whose category matches and whose tag_prefix is not "OL_", ordered by
            // ascending id.
            RealmResults<BookShelfItem> results = mRealm.where(BookShelfItem.class).notEqualTo("tag_prefix","OL_").equalTo("category",category).sort("id", Sort.ASCENDING).findAll();
            // Copies the live results into a plain list before the Realm instance is closed.
            res = new ArrayList<>(results);

            return res;
        } finally {
            mRealm.close();
        }
    }


    /**
     * Reloads only once onCreateView has set mRecyclerView, because loadData attaches the adapter
     * to it.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // 表示処理
            if( mRecyclerView != null ) {
                loadData();
            }

        }
    }

    private void handleUserExit() {

        // フィルタの条件が変えられていない場合
        if( !is_edited ) {
            return;
        }

        // requireNonNull throws if the fragment is no longer attached to an activity.
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        if( fm.findFragmentByTag("SearchStack") != null ) {
            // Rebuilds the filter from the adapter's current state, pushes it into the
            // "SearchStack" fragment, then calls getSearchData(0, true) there.
            String tmpFilter = setFilterContents();

            MLSearchInnerResultFragment mSFragment = (MLSearchInnerResultFragment) fm.findFragmentByTag("SearchStack");
            if( mSFragment != null ) {
                mSFragment.setContentsFilter(tmpFilter);
                mSFragment.getSearchData(0, true);
            }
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

        // Runs after the hide request, while this fragment still holds the adapter that
        // handleUserExit reads.
        handleUserExit();
    }


    @Override
    public void onCancel(@NonNull @NotNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Stored in the field so that listeners outside this method can find the bottom sheet
        // frame.
        d = super.onCreateDialog(savedInstanceState);

        d.setOnShowListener(dialog -> {

            BottomSheetDialog d = (BottomSheetDialog) dialog;
            // VIEW から BottomSheetBehaviorの塊を取得する
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) d.findViewById(R.id.design_bottom_sheet));
            // The 1440 px peek is overridden right away by change, which sets 900 px and expands
            // the sheet.
            bottomSheetBehavior.setPeekHeight(1440);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull @NotNull View bottomSheet, int newState) {
                    // Every route to the hidden state, including a drag, ends in dismiss.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        SearchContentsFilterDialog.this.dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull @NotNull View bottomSheet, float slideOffset) {
                }

            });

            // Called only after the dialog is shown, once the design_bottom_sheet frame exists.
            change();
        });

        return d;
    }

    /**
     * Sets a 900 px collapsed height and opens the sheet fully.
     */
    void change() {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet));
        bottomSheetBehavior.setPeekHeight(900);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    /**
     * Example: when is_all is set the result is {"contents":["all"]} and filterData is ignored;
     * otherwise filterData ["x","y"] gives {"contents":["x","y"]}. A JSONException yields null,
     * which the accept handler ignores.
     */
    private String setFilterContents() {

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        if (adapter.is_all) {
            try {

                array.put("all");
                json.put("contents", array);

                return json.toString();

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {

            for( int i = 0; i < adapter.filterData.size(); i++ ) {
                array.put(adapter.filterData.get(i));
            }

            json.put("contents", array);

            return json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Every touch and nested-scroll callback returns false or does nothing, so a sheet using this
     * behavior ignores user drags and flings and moves only through setState.
     */
    public static class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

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
