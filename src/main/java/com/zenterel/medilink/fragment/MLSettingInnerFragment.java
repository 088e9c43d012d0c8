/*
 * Builds the settings screen as one scrolling list. onCreateView configures the views once.
 * setup() then reads two categories of SettingItem rows from Realm and stacks section titles, a
 * logout row, both item lists and an app-version row into a single MergeRecyclerAdapter. setup()
 * runs each time the view is created, on swipe-to-refresh, after permission request 0 is granted
 * and whenever setUpdateList() is called.
 */
package com.zenterel.medilink.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.SettingAppVersionAdapter;
import com.zenterel.medilink.adapter.SettingArrayAdapter;
import com.zenterel.medilink.adapter.SettingLogoutAdapter;
import com.zenterel.medilink.adapter.SettingSingleViewAdapter;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.SettingItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class MLSettingInnerFragment extends Fragment {
    private static final String TAG = MLSettingInnerFragment.class.getSimpleName();
    /**
     * Category values queried in setup(): 0 fills the list under the second section title, 1 the
     * list under the third.
     */
    private static final int INDEX_0 = 0;
    private static final int INDEX_1 = 1;

    private View view;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView gridView;
    private ProgressBar progress;
    private ActionBar actionBar;
    private TextView txtNone1;
    private TextView txtNone2;

    /**
     * Replaced by a new instance on every setup() call; gridView drops the old one when it
     * receives the new adapter.
     */
    private MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter;
    public static MLSettingInnerFragment newInstance() {
        return new MLSettingInnerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field, so a later onCreateView returns the same view
        // without finding its children again. The action-bar check, setup() and the settings
        // request below still run every time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_setting_inner_view, container, false);

            // Throws if the fragment is not attached. The action bar may be null when the activity
            // has none, which is checked below.
            actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();

            progress = view.findViewById(R.id.progress);

            swipeContainer = view.findViewById(R.id.swiperefresh);

            swipeContainer.setOnRefreshListener(() -> setup());
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
            txtNone1 = view.findViewById(R.id.txtNoneTitle);
            txtNone2 = view.findViewById(R.id.txtNoneMsg);
            txtNone1.setVisibility(View.GONE);
            txtNone2.setVisibility(View.GONE);

            gridView = view.findViewById(R.id.gridView);

            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            // Bottom padding is 100 × density, truncated after the multiply, so 2.625
            // gives 262 px. With clipToPadding off, the last rows can scroll up out of that
            // padding.
            gridView.setPadding(0,2,0, (int) (ViewUtil.density(getContext()) * 100));
            if (Build.VERSION.SDK_INT >= 21) {
                gridView.setNestedScrollingEnabled(true);
            }
        }
        if (actionBar != null) {
            if (!actionBar.isShowing()) {
                actionBar.show();
            }
        }

        // The list is first built from what Realm already holds, and only then is the host asked
        // for settings with this fragment passed in. That cast throws ClassCastException under any
        // host other than MLSessionActivity.
        setup();

        ((MLSessionActivity) Objects.requireNonNull(getActivity())).getSettings(null, this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled, and only the first grant result is checked. On grant the
        // list is rebuilt, and any exception is printed rather than thrown.
        switch (requestCode) {
            case 0: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        setup();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 更新日の新しい順に並び替え
     */
    private static ArrayList<NoteItem> SortNoteItemData(ArrayList<NoteItem> list) {
        // Comparing b to a puts later dates first. If either date converts to null, the pair is
        // treated as equal. The list is sorted in place and the same instance is returned.
        Collections.sort(list, (a, b) -> {
            int ret = 0;
            if ((a.getUpdated_date().toDate() != null) && (b.getUpdated_date().toDate() != null)) {
                ret = b.getUpdated_date().toDate().compareTo(a.getUpdated_date().toDate());
            }
            return ret;
        });

        return list;
    }

    private ArrayList<SettingItem> makeArrayData(int category) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // copyFromRealm makes unmanaged copies, which stay readable after the finally block
            // closes the Realm. An empty category yields an empty list.
            ArrayList<SettingItem> notes = new ArrayList<>(realm.copyFromRealm(realm.where(SettingItem.class).equalTo("category", category).sort("sort").findAll()));

            return notes;
        } finally {
            realm.close();
        }
    }

    public void setUpdateList() {
        setup();
    }

    private void setup() {
        ArrayList<SettingItem> nlist = makeArrayData(INDEX_0);
        ArrayList<SettingItem> olist = makeArrayData(INDEX_1);

        //RecyclerViewに表示
        mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());

        // Rows appear in the order adapters are added: title 1, logout, title 2, category 0 items,
        // title 3, category 1 items, app version. The fixed rows are added even when both lists
        // are empty. requireNonNull throws if setup() runs while the fragment has no context.
        SettingSingleViewAdapter adapter = new SettingSingleViewAdapter(Objects.requireNonNull(getContext()), getString(R.string.setting_section_title1));
        mMergeRecyclerAdapter.addAdapter(adapter);


        SettingLogoutAdapter logoutAdapter = new SettingLogoutAdapter(getContext(), MLSessionActivity.getUserId_2(), getActivity());
        mMergeRecyclerAdapter.addAdapter(logoutAdapter);



        SettingSingleViewAdapter pastAdapter = new SettingSingleViewAdapter(getContext(), getString(R.string.setting_section_title2));
        mMergeRecyclerAdapter.addAdapter(pastAdapter);

        SettingArrayAdapter settingArrayAdapter1 = new SettingArrayAdapter(nlist, getContext(), getActivity());
        mMergeRecyclerAdapter.addAdapter(settingArrayAdapter1);


        SettingSingleViewAdapter future2Adapter = new SettingSingleViewAdapter(getContext(), getString(R.string.setting_section_title3));
        mMergeRecyclerAdapter.addAdapter(future2Adapter);

        SettingArrayAdapter settingArrayAdapter2 = new SettingArrayAdapter(olist, getContext(), getActivity());
        mMergeRecyclerAdapter.addAdapter(settingArrayAdapter2);


        SettingAppVersionAdapter appVersionAdapter = new SettingAppVersionAdapter(getContext());
        mMergeRecyclerAdapter.addAdapter(appVersionAdapter);

        gridView.setAdapter(mMergeRecyclerAdapter);

        // Hides the loading indicator and ends any swipe refresh once the new adapter is in place.
        progress.setVisibility(View.GONE);

        mMergeRecyclerAdapter.notifyDataSetChanged();

        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
        return;
    }

}
