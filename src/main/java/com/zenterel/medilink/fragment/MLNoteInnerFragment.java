/*
 * Shows one notebook tab as a scrolling list: a header row for the tab followed by that tab's
 * notes, read from Firestore under the signed-in user's write history. The view is inflated once
 * and kept across activity recreation, and tags are fetched each time the view is created. Every
 * resume or pull-to-refresh calls loadData, which queries by tab and by the filter mode in
 * preferences, narrows by search text or colour, sorts by the sort mode, and hands the list to
 * setup to rebuild the adapters. Pages share the MLNoteFragment through a static field and report
 * the visible tab back to it; finished scroll gestures hide or show the action bar.
 */
package com.zenterel.medilink.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.NoteArrayAdapter;
import com.zenterel.medilink.adapter.NoteSingleViewAdapter;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NotePearentItem;
import com.zenterel.medilink.observablescrollview.ObservableScrollViewCallbacks;
import com.zenterel.medilink.observablescrollview.ScrollState;
import com.zenterel.medilink.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * History List Item Fragment
 */
public class MLNoteInnerFragment extends Fragment implements ObservableScrollViewCallbacks {
    private static final String TAG = "MLNoteInnerFragment";
    private String note_id;
    private String note_description;
    private int tab_index;
    private int viewpager_index;
    private  String search_query;
    private View view;
    private ProgressBar progress;
    private RecyclerView gridView;
    private TextView txtNone1;
    private TextView txtNone2;
    private ActionBar actionBar;

    private NoteArrayAdapter adapter;
    private   ArrayList<NoteItem> mArray = new ArrayList<>();
    private ArrayList<DocumentSnapshot> mNoteTagItemArray = new ArrayList<>();

    private SwipeRefreshLayout swipeContainer;

    private  MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;


    /**
     * Static, so one reference is shared by every page: each newInstance call overwrites it, and
     * setup falls back to the parent fragment only while it is null.
     */
    private static MLNoteFragment mMLNoteFragment;

    /**
     * Packs the parent item's id, description and index, the pager position and the search text
     * into the arguments, which onCreateView reads back on every call; the note fragment goes to
     * the static field, not the bundle.
     */
    public static MLNoteInnerFragment newInstance(NotePearentItem pearent_item, MLNoteFragment mMLNoteFragment, int viewpager_index, String serchQstring) {
        MLNoteInnerFragment inner_fragmnet = new MLNoteInnerFragment();
        MLNoteInnerFragment.mMLNoteFragment = mMLNoteFragment;
        Bundle args = new Bundle();
        args.putString("note_id", pearent_item.getNote_id());
        args.putString("note_description", pearent_item.getDescription());
        args.putInt("tab_index", pearent_item.getIndex());
        args.putInt("viewpager_index", viewpager_index);
        args.putString("search_query", serchQstring);
        inner_fragmnet.setArguments(args);
        return inner_fragmnet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as view and mArray when the activity is
        // recreated, which is what lets onCreateView reuse the inflated view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull makes a fragment built without newInstance fail here rather than later.
        note_id = Objects.requireNonNull(getArguments()).getString("note_id");
        note_description = getArguments().getString("note_description");
        tab_index = getArguments().getInt("tab_index");
        viewpager_index = getArguments().getInt("viewpager_index");
        search_query = getArguments().getString("search_query");
        // Inflation and wiring happen only the first time; on later calls the retained view and
        // its widgets are returned as they are.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_note_inner_view, container, false);
            FrameLayout fr = view.findViewById(R.id.note_background);
            fr.setBackgroundResource(R.color.background_toumei);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            swipeContainer = view.findViewById(R.id.swiperefresh);
            // Setup refresh listener which triggers new data loading
            swipeContainer.setOnRefreshListener(this::loadData);
            // Configure the refreshing colors
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            txtNone1 = (TextView) view.findViewById(R.id.txtNoneTitle);
            txtNone2 = (TextView) view.findViewById(R.id.txtNoneMsg);
            // Both empty-state texts start hidden; setup only ever shows txtNone1, so txtNone2
            // stays gone.
            txtNone1.setVisibility(View.GONE);
            txtNone2.setVisibility(View.GONE);

            gridView = (RecyclerView) view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            // The density is multiplied before the cast to int, so a density of 2.75 gives 275 px
            // of bottom padding.
            gridView.setPadding(0,2,0, (int)(ViewUtil.density(getContext())* 100));
            gridView.setNestedScrollingEnabled(true);
        }

        // Runs on every onCreateView, independently of loadData, so the two Firestore reads can
        // finish in either order.
        getTagDatas();
        this.actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }
        return view;

    }

    private void  getTagDatas(){

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // On Android File.separator is '/', so this names the user's tags collection; only
        // documents with delete_flg false are read.
        db.collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator  + "tags")
                .whereEqualTo("delete_flg", false)
                .get().addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                // The list is cleared and refilled in place rather than replaced, so the adapter
                // given this same object in setup holds the new tags; a failed read leaves the
                // previous tags untouched.
                mNoteTagItemArray.clear();
                for (DocumentSnapshot document : Objects.requireNonNull(task1.getResult())) {
                    mNoteTagItemArray.add(document);
                }
            }
        });
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Records which tab is visible in MLNoteFragment.current_index.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // current_index is static in MLNoteFragment, so the page that became visible last
            // wins.
            MLNoteFragment.current_index = tab_index;
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // Each resume runs a fresh Firestore query and ends in a full adapter rebuild in setup.
        loadData();
    }
    /**
     * note_sort_mode 1 sorts by title ascending; any other value sorts by updated date, newest
     * first, with undated notes last. A pair with a null title compares as equal. The list is
     * sorted in place, and the same list is returned.
     */
    private static ArrayList<NoteItem> SortNoteItemData (ArrayList<NoteItem> noteItemArray){
        // Read on each sort, so a change to the preference takes effect on the next load.
        int mode = MLSessionActivity.pref_login.getInt("note_sort_mode", 0);
        if(mode != 1){
            Collections.sort(noteItemArray, (o1, o2) -> {
                // Boolean.compare(false, true) is -1, so a dated note sorts before an undated one;
                // two undated notes compare as 0.
                if(o1.getUpdated_date() == null || o2.getUpdated_date() == null){
                    return Boolean.compare(o1.getUpdated_date() == null, o2.getUpdated_date() == null);
                }
                // The operands are swapped for newest first: for dates d1 earlier than d2,
                // compare(d2, d1) is positive, so d2 sorts ahead.
                return o2.getUpdated_date().toDate().compareTo(o1.getUpdated_date().toDate());
            });
        }else {
            Collections.sort(noteItemArray, (o1, o2) -> {
                if(o1.getTitle() == null || o2.getTitle() == null){
                    return 0;
                }
                // String.compareTo is case-sensitive, so a title "B" sorts before "a".
                return o1.getTitle().compareTo(o2.getTitle());
            });
        }

        return  noteItemArray;
    }
    /**
     * Returns a new list of items whose title, subtitle or text contains text as a case-sensitive
     * substring. With a null or empty text, filterMode 4 to 7 keep the markers of that menu colour
     * (red, blue, green, yellow); any other mode gives an empty list.
     */
    public  ArrayList<NoteItem> filter(String text, int filterMode) {
        //New array list that will hold the filtered data
        ArrayList<NoteItem> filterdNames = new ArrayList<NoteItem>();

        // Any non-empty text takes this branch whatever filterMode is, so a search string never
        // reaches the colour branch.
        if (text != null && text.length() != 0) {
            //looping through existing elements
            for (int i = 0; i < mArray.size(); i++) {
                NoteItem data = mArray.get(i);
                boolean is_find = false ;
                // Fields are tried in the order title, subtitle, text and the first hit stops the
                // search, so each item is added at most once; for text "ab", a title "xaby"
                // matches.
                if((data.getTitle() != null && !data.getTitle().equals("")) && data.getTitle().contains(text)){
                    is_find = true;
                }
                if(!is_find){
                    if((data.getSubtitle() != null && !data.getSubtitle().equals("")) && data.getSubtitle().contains(text)){
                        is_find = true;
                    }
                }
                if(!is_find){
                    if((data.getText() != null && !data.getText().equals("")) && data.getText().contains(text)){
                        is_find = true;
                    }
                }
                if(is_find){
                    filterdNames.add(data);
                }
            }
        } else if (filterMode >= 4 && filterMode <= 7) {
            // MLConst.colorcode holds yellow, green, red, blue
            String color = MLConst.colorcode[new int[]{2, 3, 1, 0}[filterMode - 4]];
            // For filterMode 5, {2,3,1,0}[5-4] is 3, so notes whose colour equals
            // MLConst.colorcode[3] are kept; a note with a null colour fails color.equals and is
            // skipped.
            for (NoteItem data : mArray) {
                if (color.equals(data.getColor())) {
                    filterdNames.add(data);
                }
            }
        }
        return  filterdNames;
    }

    public void loadData() {
        // The mode is read once and captured by the completion callback, so a change while the
        // query is out applies to the next load. Values outside 0 to 7 match no case: no query
        // runs and setup is not called, so the progress bar and refresh spinner stay as they were.
        int mode = MLSessionActivity.pref_login.getInt("note_filter_mode", 0);
        switch (mode) {
            case 0:
            case 1:
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                // Modes 0 and 1 fetch every live note of this tab with no condition on the stored
                // mode field.
                db.collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator  + "write_history_datas")
                        .whereEqualTo("delete_flg", false)
                        .whereEqualTo("tab_id", note_id)
                        .get().addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        mArray.clear();
                        for (DocumentSnapshot document : Objects.requireNonNull(task1.getResult())) {
                            Log.d(TAG, document.getId() + " => " + document.toObject(NoteItem.class));
                            mArray.add(document.toObject(NoteItem.class));
                        }
                        //第一段階をすべて受け取る。
                        if (mode == 1) {
                            // search_query comes from the arguments and is dereferenced here, so
                            // newInstance must have been given a non-null string; an empty one
                            // keeps the full list.
                            if(!search_query.equals("")){
                                // filter returns a new list, so mArray now refers to a different
                                // object than the one cleared above.
                                mArray = filter(search_query, mode);
                            }

                        }
                        mArray = SortNoteItemData(mArray);
                        // The argument is the same object as this.mArray, which is what setup
                        // actually builds the list adapter from.
                        setup(mArray);
                    } else {
                        // The cleared list is shown through setup, which also stops the progress
                        // bar and the refresh spinner.
                        mArray.clear();
                        setup(mArray);
                    }
                });
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Maps the filter mode to the stored mode field: 2 gives 0, 3 gives 1, and 4 to 7
                // all give 2, with the colour narrowing done afterwards on the client.
                int check =0;
                switch(mode) {
                    case 2: check = 0; break;
                    case 3: check = 1; break;
                    case 4: case 5: case 6: case 7: check = 2; break;
                }

                // db was declared in the first case group; all cases of a switch share one scope,
                // so it is assigned here rather than redeclared.
                db = FirebaseFirestore.getInstance();
                db.collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator  + "write_history_datas")
                        .whereEqualTo("mode", check)
                        .whereEqualTo("delete_flg", false)
                        .whereEqualTo("tab_id", note_id)
                        .get().addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        mArray.clear();
                        for (DocumentSnapshot document : task1.getResult()) {

                            Log.d(TAG, document.getId() + " => " + document.toObject(NoteItem.class));
                            mArray.add(document.toObject(NoteItem.class));
                        }
                        //第一段階をすべて受け取る。
                        if (mode == 4 || mode == 5 || mode == 6 || mode == 7) {
                            // keeps the markers of the menu's colour
                            mArray = filter(null, mode);
                        }
                        //クライアント側でソート
                        mArray = SortNoteItemData(mArray);

                        setup(mArray);
                    } else {
                        mArray.clear();
                        setup(mArray);
                    }
                });
                break;
        }

    }
    private void setup(ArrayList<NoteItem> mArray)
    {
        // A page the notebook has replaced (each load of MLNoteFragment builds new pages) while its own load was out
        if (!isAdded()) return;
        // A new merged adapter is built on every load rather than updating the old one; the header
        // is added before the notes so it takes the first row.
        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(this.getContext());
        if (mMLNoteFragment == null) mMLNoteFragment = (MLNoteFragment) getParentFragment();
        NoteSingleViewAdapter adapter_header =  new NoteSingleViewAdapter((Activity) Objects.requireNonNull(getActivity()), note_description, note_id, mMLNoteFragment, viewpager_index);
        mMergeRecyclerAdapter.addAdapter(adapter_header);
        // Built from the field this.mArray, not the parameter; at both call sites they are the
        // same list. The tag list is passed by reference and may still be refilled later by
        // getTagDatas.
        adapter = new NoteArrayAdapter(this.mArray, this, mNoteTagItemArray);
        mMergeRecyclerAdapter.addAdapter(adapter);
        gridView.setAdapter(mMergeRecyclerAdapter);
        progress.setVisibility(View.GONE);
        // Counts only the notes adapter, so the header row does not hide the empty-state title.
        if(adapter.getItemCount() > 0) {
            txtNone1.setVisibility(View.GONE);
        } else {
            txtNone1.setVisibility(View.VISIBLE);
        }
        mMergeRecyclerAdapter.notifyDataSetChanged();

        if (swipeContainer != null) {
            // Ends the pull-to-refresh spinner whether the load came from a swipe or from
            // onResume.
            swipeContainer.setRefreshing(false);
        }
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // requireNonNull makes a missing support action bar throw; UP hides a showing bar, DOWN
        // shows a hidden one, and any other state leaves it alone.
        ActionBar supportActionBar =((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (scrollState == ScrollState.UP) {
            if (Objects.requireNonNull(supportActionBar).isShowing()) {
                supportActionBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!Objects.requireNonNull(supportActionBar).isShowing()) {
                supportActionBar.show();
            }
        }
    }
}
