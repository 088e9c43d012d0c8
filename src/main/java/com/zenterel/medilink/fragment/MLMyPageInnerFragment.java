/*
 * Shows the my-page list and a settings menu item with a badge. The list is two
 * MypageVerticalAdapter sections, type 0 and type 1, over a one-element list holding null, merged
 * in a MergeRecyclerAdapter. setup rebuilds them on view creation, each resume, each
 * pull-to-refresh and each granted permission request. The badge reads the "setting" IconItem from
 * the shared MLSessionActivity.realm. Picking the item opens the settings address through
 * MLMainApplication.invokeNativeMethod and tells the host, which must be an MLMainActivity, to
 * update that icon's notification.
 */
package com.zenterel.medilink.fragment;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MergeRecyclerAdapter;
import com.zenterel.medilink.adapter.MypageVerticalAdapter;
import com.zenterel.medilink.models.IconItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.util.CountDrawable;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MLMyPageInnerFragment extends Fragment {
    private static final String TAG = "MLNoteInnerFragment";
    /**
     * newInstance hands out this one instance until it is destroyed. Because it is retained, the
     * cached view survives configuration changes.
     */
    private static MLMyPageInnerFragment instance;
    private ActionBar actionBar;
    private View view;
    private RecyclerView gridView;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progress;
    private TextView txtNone1;
    private TextView txtNone2;

    private int tab_index;

    public static MLMyPageInnerFragment newInstance() {
        if (instance == null)
            instance = new MLMyPageInnerFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, the refresh listener, the hidden empty-state texts and the list settings run
        // only for the first view; later calls reuse it.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_mypage_inner_view, container, false);

            progress = (ProgressBar) view.findViewById(R.id.progress);
            MLMyPageInnerFragment fragment = this;
            swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            // A pull rebuilds the adapters, and setup stops the spinner.
            swipeContainer.setOnRefreshListener(() -> fragment.loadData());
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

            txtNone1 = view.findViewById(R.id.txtNoneTitle);
            txtNone2 = view.findViewById(R.id.txtNoneMsg);

            // Nothing in this class shows these texts again.
            txtNone1.setVisibility(View.GONE);
            txtNone2.setVisibility(View.GONE);
            gridView = view.findViewById(R.id.gridView);
            gridView.setHasFixedSize(true);
            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setClipToPadding(false);
            // The cast applies to the product: a density of 2.625
            // gives 262 px of bottom padding.
            gridView.setPadding(0, 2, 0, (int) (ViewUtil.density(getContext()) * 100));
            if (Build.VERSION.SDK_INT >= 21) {
                gridView.setNestedScrollingEnabled(true);
            }
        }
        // The action bar is looked up on every call, unlike the setup above, and is shown if
        // hidden.
        actionBar = ((AppCompatActivity) (Objects.requireNonNull(getActivity()))).getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing())
            actionBar.show();

        // Together with onResume, this builds the adapters twice when the fragment first appears.
        loadData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment is destroyed only with its screen: the next screen gets a new one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled. When its first result is granted the list is rebuilt,
        // and any exception from that is printed, not thrown.
        if (requestCode != 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                loadData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The options menu is turned on the first time the fragment is visible, and a false hint
        // does not turn it off.
        if (isVisibleToUser) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolber_menu_mypage, menu);
        // The setting icon must be a LayerDrawable; this cast is outside the try block below, so a
        // different drawable throws ClassCastException.
        LayerDrawable iconSetting = (LayerDrawable) menu.findItem(R.id.setting).getIcon();

        // The work runs on the UI thread with the shared Realm. A missing "setting" IconItem or a
        // date that does not parse as "yyyy/MM/dd HH:mm:ss" is caught and leaves the badge unchanged.
        final Realm realm = MLSessionActivity.realm;
                {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
                        Calendar calendar = Calendar.getInstance();
                        Calendar now = Calendar.getInstance();

                        IconItem settingItem = realm.where(IconItem.class).equalTo("name","setting").findFirst();
                        // calendar holds the setting item's date, which is compared with the
                        // current time below.
                        calendar.setTime(sdf.parse(settingItem.getDate()));
                        CountDrawable cdSetting;
                        // Reuses the CountDrawable already in the ic_group_count layer, or makes a
                        // new one when that layer holds something else or is missing.
                        Drawable drawable = iconSetting.findDrawableByLayerId(R.id.ic_group_count);
                        if (drawable != null && drawable instanceof CountDrawable) {
                            cdSetting = (CountDrawable) drawable;
                        } else {
                            cdSetting = new CountDrawable(getContext());
                        }
                        // Show the badge while the setting item has no display date or is dated in the future
                        if (settingItem.getDisp_date().equals("") || calendar.after(now)) {
                            cdSetting.setVisible(true,true);
                            cdSetting.setCount(" ");
                            // mutate() keeps the change from reaching other drawables that share
                            // this icon's state, before the badge layer is replaced.
                            iconSetting.mutate();
                            iconSetting.setDrawableByLayerId(R.id.ic_group_count, cdSetting);
                        }else {
                            // A newly made CountDrawable is hidden without being installed, so in
                            // that case the icon stays as inflated.
                            cdSetting.setVisible(false,false);
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.setting:
                // The settings address goes to invokeNativeMethod with no extra data, then the
                // host marks the setting notification; returning true consumes the selection.
                MLMainApplication.invokeNativeMethod(getActivity(), "http://app-client.example/settings", null);

                ((MLMainActivity)Objects.requireNonNull(getActivity())).updateIconNotification("setting");
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadData() {
        // The list has a single null element, and the same list object is passed to both sections.
        List mArray = new ArrayList<>();
        mArray.add(null);
        setup(mArray);
    }

    // Sorts notes by updated date, newest first
    private static ArrayList<NoteItem> SortNoteItemData(ArrayList<NoteItem> arr)
    {
        Collections.sort(arr, new Comparator<NoteItem>() {
            @Override
            public int compare(NoteItem obj1, NoteItem obj2) {
                if (obj1.getUpdated_date().toDate() != null && obj2.getUpdated_date().toDate() != null) {
                    return obj2.getUpdated_date().toDate().compareTo(obj1.getUpdated_date().toDate());
                }
                return 0;
            }
        });
        return arr;
    }

    private void setup(List mArray) {
        // A new merge adapter is made on each call, with section 0 added before section 1, and it
        // replaces the RecyclerView's adapter.
        MergeRecyclerAdapter<RecyclerView.Adapter> mMergeRecyclerAdapter = new MergeRecyclerAdapter<>(getContext());
        mMergeRecyclerAdapter.addAdapter(new MypageVerticalAdapter(Objects.requireNonNull(getActivity()), mArray, 0));
        mMergeRecyclerAdapter.addAdapter(new MypageVerticalAdapter(getActivity(), mArray, 1));

        gridView.setAdapter(mMergeRecyclerAdapter);
        // Hides the loading bar and ends any pull-to-refresh spinner, so every rebuild path
        // finishes here.
        progress.setVisibility(View.GONE);
        mMergeRecyclerAdapter.notifyDataSetChanged();
        if (swipeContainer != null)
            swipeContainer.setRefreshing(false);
    }
}
