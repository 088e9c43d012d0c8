/*
 * Shows a bottom sheet listing the owned bookshelf items, grouped in the category order read from
 * Firebase Remote Config, so the user can pick which contents a history list is filtered by.
 * newInstance puts the write/read flag and a contents id into the arguments. onCreateView reads
 * them and builds the view once, and onStart, or setUserVisibleHint when the sheet becomes
 * visible, reloads the items from Realm into a fresh FilterTitleArrayAdapter. On accept, the
 * adapter's selection becomes a JSON string that goes to MLSessionActivity when there is no
 * contents id, or otherwise to the calling history fragment, and then the sheet closes.
 */
package com.zenterel.medilink.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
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
 * Extends the common history filter dialog, which declares the write flag, contents id, edited
 * flag, calling fragment and dialog fields that this class fills and reads.
 */
public class HistoryContentsFilterDialog extends HistoryCommonFilterDialog {

    private static final String TAG = "HistoryContentsFilterDialog";

    /**
     * Only the boolean and the id go into the arguments; the calling fragment is set straight on
     * the instance field.
     */
    public static HistoryContentsFilterDialog newInstance(boolean is_write_history, String contents_id, Fragment mMLHistoryFragment) {
        HistoryContentsFilterDialog historyContentsFilterDialog = new HistoryContentsFilterDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_write_history", is_write_history);
        args.putString("contents_id", contents_id);
        historyContentsFilterDialog.setArguments(args);
        historyContentsFilterDialog.mMLHistoryFragment = mMLHistoryFragment;
        return historyContentsFilterDialog;
    }

    /**
     * Holds the inflated layout so later onCreateView calls return the same view instead of
     * inflating a new one.
     */
    private View view;

    private Button accsept_button;
    private MaterialButton all_button;
    private MaterialButton zero_button;
    private RecyclerView mRecyclerView;
    private FilterTitleArrayAdapter adapter;
    /**
     * Kept between reloads: loadData clears and refills this same list before building a new
     * adapter over it.
     */
    private ArrayList<BookShelfItem> mArray;
    private CardView filter_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments are read again on every onCreateView, even when the cached view is reused,
        // and is_edited stays false until an accept succeeds.
        is_write_history = getArguments().getBoolean("is_write_history");
        contents_id = getArguments().getString("contents_id");
        is_edited = false;

        if(savedInstanceState != null){
            setMotoSetting(savedInstanceState);
        }

        if (view == null) {
            view = inflater.inflate(R.layout.bottomsheet_history_filter_marker, container, false);

            final TextView textView5 = (TextView)view.findViewById(R.id.textView5);
            textView5.setText(getString(R.string.filter_title_contents));

            all_button = view.findViewById(R.id.button_all);
            zero_button = view.findViewById(R.id.button_zero);
            all_button.setOnClickListener(v -> {
                adapter.setAllButton();
            });
            zero_button.setOnClickListener(v -> {
                adapter.setAZeroButton();
            });
            accsept_button = (Button)view.findViewById(R.id.accsept_button);
            accsept_button.setText(getString(R.string.filter_button_do));
            // An accept turns the adapter's current selection into a JSON string, then sends it to
            // one of two places depending on whether a contents id was given.
            accsept_button.setOnClickListener(v -> {
                final String contents_arg = setFilterContents();
                Log.d(TAG,contents_arg);
                if (contents_arg == null | contents_arg.equals("")) {
                    return;
                }else {
                    // An empty selection serialises to exactly this string, so the comparison
                    // catches it, shows a short toast and keeps the sheet open.
                    if ( contents_arg.equals("{\"contents\":[]}")){
                        Toast.makeText(getContext(),"コンテンツを一つは選択してください", Toast.LENGTH_SHORT).show();
                    }else {
                        // With no contents id the filter is stored through MLSessionActivity;
                        // otherwise the calling fragment gets it in its write or read field,
                        // chosen by is_write_history, and rebuilds its filter.
                        if (contents_id == null || contents_id.equals("")) {
                            MLSessionActivity.setHistoryFilter(is_write_history, contents_arg);
                        }else{

                            // Any fragment that is not an MLHistoryFragment is cast to
                            // MLHistoryfromcontentsFragment, so it must be one of these two types.
                            if(mMLHistoryFragment instanceof MLHistoryFragment){
                                if (is_write_history) {
                                    ((MLHistoryFragment)mMLHistoryFragment).change_write_query_contents = contents_arg;
                                } else {
                                    ((MLHistoryFragment)mMLHistoryFragment).change_read_query_contents = contents_arg;
                                }
                                ((MLHistoryFragment)mMLHistoryFragment). makeWriteContentsFilter(is_write_history);
                            }else{
                                if (is_write_history) {
                                    ((MLHistoryfromcontentsFragment)mMLHistoryFragment).change_write_query_contents = contents_arg;
                                } else {
                                    ((MLHistoryfromcontentsFragment)mMLHistoryFragment).change_read_query_contents = contents_arg;
                                }
                                ((MLHistoryfromcontentsFragment)mMLHistoryFragment). makeWriteContentsFilter(is_write_history);
                            }
                        }

                        // Marked as edited only after the filter has been sent, just before the
                        // sheet closes.
                        is_edited = true;
                        closedialog();

                    }
                }

            });
            mRecyclerView = view.findViewById(R.id.filter_marker_list);

            filter_back = (CardView) view.findViewById(R.id.filter_back);
            filter_back.setOnClickListener(v -> {
                // Hides the sheet by setting the state of the BottomSheetBehavior on the dialog's
                // design_bottom_sheet frame, so the inherited dialog must be a BottomSheetDialog.
                BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            });

            LinearLayoutManager mLayout = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayout);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
            // With clipping off, rows still draw inside the bottom padding, and the padding lets
            // the last row scroll up clear of the bottom edge.
            mRecyclerView.setClipToPadding(false);
            // The cast applies to the product. For example, density 2.625
            // gives 262 px of bottom padding.
            mRecyclerView.setPadding(0, 0, 0, (int) (ViewUtil.density(getContext()) * 100));

        }

        return view;


    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start runs metaloadData and then rebuilds the item list and adapter from scratch.
        metaloadData();
        loadData();
    }


    private void loadData() {

        // Reuses the existing list when there is one, so the old adapter's backing list is emptied
        // before the new adapter replaces it.
        if (mArray != null) {
            mArray.clear();
        } else {
            mArray = new ArrayList<>();
        }

        final JSONArray sort_category_array = makeCategoryFromFirebase();

        if (sort_category_array != null) {


            // Categories are queried in the Remote Config order, so items are grouped by category
            // and sorted by id within each group. An exception in one category is printed and
            // skipped, and the loop goes on to the next category.
            for (int i = 0; i < sort_category_array.length(); i++) {
                try {
                    ArrayList<BookShelfItem> tempArray = makeArrayData(sort_category_array.getString(i));
                    if (tempArray.size() > 0) {
                        mArray.addAll(tempArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // A new adapter is built on every reload and set on the RecyclerView, replacing the
        // previous one together with its selection fields.
        adapter = new FilterTitleArrayAdapter(mArray, getContext(), getActivity(), mRecyclerView, is_write_history, contents_id, mMLHistoryFragment);

        mRecyclerView.setAdapter(adapter);

        dismissProgress();
    }

    /**
     * Reads the "sort_category" array from the JSON in the "bookshelf_category_sort" key, for
     * example {"sort_category":["a","b"]} gives ["a","b"]. A value that does not parse, or lacks
     * the key, gives null, and loadData then shows an empty list.
     */
    private JSONArray makeCategoryFromFirebase() {


        FirebaseRemoteConfig mMediaRemote = FirebaseRemoteConfig.getInstance();
        String bookshelf_category_sort = mMediaRemote.getString("bookshelf_category_sort");

        try {
            JSONObject bookshelf_category_sort_json = new JSONObject(bookshelf_category_sort);
            return bookshelf_category_sort_json.getJSONArray("sort_category");

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the items in one category with possession equal to 1, copied into an ArrayList and
     * sorted by id ascending.
     */
    private ArrayList<BookShelfItem> makeArrayData(String category) {

        final Realm realm = Realm.getDefaultInstance();
        try {
            // For write history, items whose tag_prefix is "OL_" are excluded; read history keeps
            // them.
            if (is_write_history) {
                return new ArrayList<>(realm.where(BookShelfItem.class)

                        .notEqualTo("tag_prefix", "OL_")

                        .equalTo("category", category)
                        .equalTo("possession", 1)
                        .sort("id", Sort.ASCENDING)
                        .findAll());
            } else {
                return new ArrayList<>(realm.where(BookShelfItem.class)
                        .equalTo("category", category)
                        .equalTo("possession", 1)
                        .sort("id", Sort.ASCENDING)
                        .findAll());
            }
        } finally {
            // The Realm instance is closed on every path, including when the query throws.
            realm.close();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The reload runs only after onCreateView has set mRecyclerView, since loadData sets the
        // adapter on it.
        if (isVisibleToUser) {
            if (mRecyclerView != null) {

                metaloadData();
                loadData();
            }
        }
    }

    private void dismissProgress() {
    }

    /**
     * Produces {"contents":["all"]} when the adapter is in all mode. Otherwise it lists the
     * selected entries, for example two selections "x" and "y" give {"contents":["x","y"]}. It
     * returns null if a JSONException is thrown.
     */
    private String setFilterContents(){

        JSONObject return_json = new JSONObject();
        JSONArray contents_array = new JSONArray();

        if(adapter.is_all){
            try {
                contents_array.put("all");
                return_json.put("contents", contents_array);
                return return_json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }else{
            try {
                // The entries of filterData are copied in order, so the JSON array keeps the
                // adapter's selection order.
                for (int i = 0; i < adapter.filterData.size(); i++) {
                    contents_array.put(adapter.filterData.get(i));
                }
                return_json.put("contents", contents_array);
                return return_json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
