/*
 * Shows a bottom sheet grid of marker colours and turns the user's picks into a JSON filter
 * string. onCreateView inflates the view once and caches it. onStart then builds a fresh
 * MarkerAdapter from MLConst.colorcode, and the all, zero and accept buttons act on that adapter.
 * On accept, setFilterColors serialises the adapter's selection. The result goes to
 * MLSessionActivity when no contents_id was given, and otherwise to the hosting history fragment.
 * contents_id, is_write_history, moto_color_filter, is_edited, closedialog and metaloadData are
 * not declared here and are inherited through HistoryCommonFilterDialog.
 */
package com.zenterel.medilink.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MarkerAdapter;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;
import com.zenterel.medilink.util.AutoColumnGridLayoutManager;
import com.zenterel.medilink.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMarkerFilterDialog extends HistoryCommonFilterDialog{
    private static String TAG = "HistoryMarkerFilterDialog";
    private View view;
    private CardView filter_back;
    private MaterialButton all_button;
    private MaterialButton zero_button;
    private Button accsept_button;

    private Fragment mMLHistoryFragment;

    private MarkerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Width in dp that calculateSize gives each grid column; see the worked example there.
     */
    private static int GRIDITEM_MARGIN = 56;// dp

    /**
     * The fragment reference is kept in a plain field, not in the Bundle, so it is lost if the
     * system recreates the dialog; the accept handler then falls back to getParentFragment().
     */
    public static HistoryMarkerFilterDialog newInstance(boolean isWriteContents,String contents_id,Fragment mMLHistoryFragment) {
        final HistoryMarkerFilterDialog dialog = new HistoryMarkerFilterDialog();
        Bundle bundle = new Bundle();
        bundle.putString("contents_id",contents_id);
        bundle.putBoolean("is_write_history",isWriteContents);
        dialog.setArguments(bundle);
        dialog.mMLHistoryFragment = mMLHistoryFragment;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contents_id = getArguments().getString("contents_id");
        is_write_history = getArguments().getBoolean("is_write_history");

        // The inflated view is cached in a field, so a later onCreateView call reuses it and only
        // the click listeners below are set again.
        if (view == null) {
            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker, container, false);

            all_button = view.findViewById(R.id.button_all);
            zero_button = view.findViewById(R.id.button_zero);
            accsept_button = view.findViewById(R.id.accsept_button);

            mRecyclerView = view.findViewById(R.id.filter_marker_list);
            mRecyclerView.setHasFixedSize(true);
            ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
            GridLayoutManager layoutManager = new AutoColumnGridLayoutManager(Objects.requireNonNull(getContext()), 120);
            mRecyclerView.setLayoutManager(layoutManager);
            // The listener stays registered and calls calculateSize after every layout pass, so
            // the column count follows width changes such as rotation.
            vto.addOnGlobalLayoutListener(() -> calculateSize());
            // The cast applies to the product, so 2.625 gives 262 px.
            mRecyclerView.setPadding(0, 0, 0, (int) (ViewUtil.density(getContext()) * 100));

            filter_back = view.findViewById(R.id.filter_back);
            // Closes the sheet by moving its BottomSheetBehavior to STATE_HIDDEN, found through
            // the design_bottom_sheet view of the inherited dialog field.
            filter_back.setOnClickListener( dialogInterface -> {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(com.zenterel.medilink.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            });
        }

        // mAdapter is only assigned in onStart, so these handlers rely on onStart having run
        // before the first click.
        all_button.setOnClickListener(v -> {
            mAdapter.setAllButton();
        });
        zero_button.setOnClickListener(v -> {
            mAdapter.setAZeroButton();
        });

        // A null or empty contents_id sends the filter to MLSessionActivity. Any other value sends
        // it to the host fragment, which receives the string in change_write_query_color before
        // makeWriteContentsFilter(true) runs. After either route, is_edited is set and the dialog
        // closes.
        accsept_button.setOnClickListener(v -> {
            String filter_value = setFilterColors();
            Log.d(TAG,filter_value);
            if(!filter_value.equals("")){
                if(contents_id == null || contents_id.equals("")){
                    MLSessionActivity.setColorFilter(true, filter_value);
                }else{
                    // The filter is handed only to an MLHistoryFragment or an
                    // MLHistoryfromcontentsFragment host.
                    if(mMLHistoryFragment == null) mMLHistoryFragment = getParentFragment();
                    if(mMLHistoryFragment instanceof MLHistoryFragment){
                        ((MLHistoryFragment) mMLHistoryFragment).change_write_query_color = filter_value;
                        ((MLHistoryFragment) mMLHistoryFragment).makeWriteContentsFilter(true);
                    }else if(mMLHistoryFragment instanceof MLHistoryfromcontentsFragment){
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).change_write_query_color = filter_value;
                        ((MLHistoryfromcontentsFragment) mMLHistoryFragment).makeWriteContentsFilter(true);
                    }
                }
            }
            is_edited = true;
            closedialog();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // metaloadData is called before loadData, which reads moto_color_filter for the adapter
        // when a contents_id is set.
        metaloadData();
        loadData();
    }

    private void loadData() {
        // Arrays.asList gives a fixed-size view over the array, so copying it into a new ArrayList
        // gives the adapter a resizable list that does not write through to MLConst.colorcode.
        List<String> arrayList = Arrays.asList(MLConst.colorcode);
        ArrayList<String> colorlist = new ArrayList<>(arrayList);

        // With a contents_id the adapter starts from the inherited moto_color_filter; without one
        // it is given null.
        if (contents_id != null && !contents_id.equals("")) {
            mAdapter = new MarkerAdapter(Objects.requireNonNull(getContext()),colorlist,moto_color_filter);
        }else{
            mAdapter = new MarkerAdapter(Objects.requireNonNull(getContext()),colorlist,null);
        }
        setFilterColors();//update filtercolors;
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Columns = floor(list width / 56 dp in px). Example: 1080 px wide at density 3 gives 1080 /
     * 168 = 6.43, so 6 columns. Before the first layout the width is 0, and a span of 0 makes
     * setSpanCount throw IllegalArgumentException. The catch then falls back to 6 columns, and a
     * null context takes the same path.
     */
    private void calculateSize() {
        try {
            int spacetSize =
                    (int) Math.floor(
                            mRecyclerView.getWidth()
                                    / ViewUtil.convertDp2Px(GRIDITEM_MARGIN, Objects.requireNonNull(getContext())));
            ((GridLayoutManager) Objects.requireNonNull(mRecyclerView.getLayoutManager())).setSpanCount(spacetSize);
        } catch (Exception ignored) {
            ((GridLayoutManager) Objects.requireNonNull(mRecyclerView.getLayoutManager())).setSpanCount(6);
        }
    }

    /**
     * Serialises the selection as {"colors":[...]}. When the adapter's is_all flag is set the
     * result is {"colors":["all"]}. Otherwise it holds one entry per item of colorfilterData in
     * order, so an empty selection gives {"colors":[]}. Returns null only on JSONException.
     */
    private String setFilterColors(){
        JSONObject places = new JSONObject();
        JSONArray colors = new JSONArray();
        if(mAdapter.is_all){
            try {
                colors.put("all");
                places.put("colors", colors);
                return places.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }else{
            try {
                for (int i = 0; i < mAdapter.colorfilterData.size(); i++) {
                    colors.put(mAdapter.colorfilterData.get(i));

                }
                places.put("colors", colors);
                return places.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
