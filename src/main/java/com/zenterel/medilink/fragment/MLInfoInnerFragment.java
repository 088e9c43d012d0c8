/*
 * Lists the InformationItem records stored in Realm, newest date first, in a RecyclerView wrapped
 * in a MergeRecyclerAdapter, with pull-to-refresh and a layout shown when the list is empty. On
 * each resume and each pull, it asks the host to fetch information through getInformations,
 * passing the swipe container, the current adapter and this fragment; the host must be an
 * MLSettingActivity. loadData then rebuilds the list and adapters from Realm at once.
 * setUpdateList refills the existing list in place and must only run after loadData has built it.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenterel.medilink.MLSettingActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.InfomationArrayAdapter;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.models.InformationItem;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Objects;

public class MLInfoInnerFragment extends Fragment {

    private ActionBar actionBar;
    private View view;
    private InfomationArrayAdapter adapter;
    private RecyclerView gridView;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progress;
    private ArrayList<InformationItem> mArray;
    private MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;
    private LinearLayout dataNoneLayout;

    public static MLInfoInnerFragment newInstance() {
        MLInfoInnerFragment instance = new MLInfoInnerFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained, so the fields and the cached view outlive the activity being recreated on a
        // configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are set up once, and the action bar is looked up only at that point.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bookshelf_inner_view, container, false);
            actionBar = ((AppCompatActivity) (Objects.requireNonNull(getActivity()))).getSupportActionBar();
            dataNoneLayout = (LinearLayout) view.findViewById(R.id.dataNoneLayout);
            progress = (ProgressBar) view.findViewById(R.id.progress);

            swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            // The adapter field is read when the pull happens, so the activity gets whichever
            // adapter loadData built last.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((MLSettingActivity) getActivity()).getInformations(swipeContainer, adapter, MLInfoInnerFragment.this);
                }
            });
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

            gridView = view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            // Two raw pixels of padding top and bottom, with clipping off so items scroll into the
            // padding.
            gridView.setPadding(0, 2, 0, 2);

            if (Build.VERSION.SDK_INT >= 21) {
                gridView.setNestedScrollingEnabled(true);
            }
        }

        if (actionBar != null && !actionBar.isShowing())
            actionBar.show();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume discards the old adapters and builds new ones over a fresh list.
        loadData();
    }

    public void setUpdateList() {
        ArrayList<InformationItem> makeData = makeArrayData();
        // The list object is cleared and refilled rather than replaced, and the merge adapter is
        // told the whole data set changed.
        mArray.clear();
        for (InformationItem aMakeData : makeData) {
            mArray.add(aMakeData);
        }
        mMergeRecyclerAdapter.notifyDataSetChanged();
        dismissProgress();
    }

    private ArrayList<InformationItem> makeArrayData() {
        Realm realm = Realm.getDefaultInstance();
        // Sorted on the "date" field, descending; the results are copied into an ArrayList.
        RealmResults<InformationItem> results = realm.where(InformationItem.class).sort("date", Sort.DESCENDING).findAll();
        return new ArrayList<>(results);
    }

    private void dismissProgress() {
        // The empty-state layout is shown when the adapter has no items and hidden otherwise.
        if (adapter.getItemCount() > 0 && dataNoneLayout != null) {
            dataNoneLayout.setVisibility(View.GONE);
        } else {
            dataNoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the first resume, adapter is still null when it is passed to getInformations, because the
     * new adapter is built after that call. The list is then read from Realm without waiting for
     * the fetch.
     */
    private void loadData() {
        ((MLSettingActivity) Objects.requireNonNull(getActivity())).getInformations(swipeContainer, adapter, MLInfoInnerFragment.this);
        mArray = makeArrayData();
        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());
        adapter = new InfomationArrayAdapter(mArray, getContext(), getActivity(), gridView);
        mMergeRecyclerAdapter.addAdapter(adapter);
        gridView.setAdapter(mMergeRecyclerAdapter);
        dismissProgress();
        Log.d("test", "atess");
    }
}
