/*
 * Shows the bookshelf as a two-page ViewPager and keeps it in step with a bottom navigation bar
 * passed in from outside. newInstance keeps one shared instance and stores the bar statically, so
 * it must be called before onCreateView, which installs the bar's tab listener. Tapping a tab
 * moves the pager. Swiping the pager moves the bar, refreshes the activity's notification icon and
 * saves the page in MLSessionActivity, and that saved index is restored whenever a pager adapter
 * is installed. On API 23 and later the storage permissions are requested, and refusing the first
 * of them closes the activity.
 */
package com.zenterel.medilink.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.SKMGridViewAdapter;

import java.util.Objects;

public class MLBookshelfFragment extends Fragment {
    /**
     * Static, so the bar given to the latest newInstance call is the one both listeners below
     * drive.
     */
    private static AHBottomNavigation bottomNavigation;
    private Activity parentActivity;
    /**
     * Public and static, and replaced each time a pager adapter is built, including after a
     * permission grant.
     */
    public static SKMGridViewAdapter adapter;
    public ViewPager _viewPager;
    private static MLBookshelfFragment instance;
    private BottomNavigationView navigation;
    private View view;
    private Toolbar mToolbar;

    /**
     * The fragment is created only on the first call, and the same object is returned afterwards,
     * while the bar is replaced on every call.
     */
    public static MLBookshelfFragment newInstance(AHBottomNavigation botom) {
        if (null == instance) {
            instance = new MLBookshelfFragment();
            Bundle args = new Bundle();
            instance.setArguments(args);
        }

        bottomNavigation = botom;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentActivity = getActivity();
        view = inflater.inflate(R.layout.fragment_bookshelf_view, container, false);
        _viewPager = view.findViewById(R.id.view_pager);
        // This listener and the tab listener below link the two controls both ways: each one moves
        // the other.
        _viewPager.addOnPageChangeListener(new SKMBookShelfPageChangeListener());
        AppBarLayout appBarLayout = Objects.requireNonNull(getActivity()).findViewById(R.id.appbar);
        appBarLayout.setExpanded(true, true);
        mToolbar = getActivity().findViewById(R.id.toolbar);

        bottomNavigation.setOnTabSelectedListener((position, wasSelected) -> {
            _viewPager.setCurrentItem(position);
            return true; });


        // From API 23 storage access is granted at run time. When either permission is missing,
        // both are requested with code 0, but the pager is still filled at once, and
        // onRequestPermissionsResult builds it again on a grant.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                adapter = new SKMGridViewAdapter(getChildFragmentManager(), getContext().getResources().getStringArray(R.array.bookshelf_inner_menu), parentActivity);
                _viewPager.setAdapter(adapter);
                // Restores the page last saved by the page change listener, so coming back to this
                // screen shows the same tab.
                _viewPager.setCurrentItem(MLSessionActivity.getMainTabIndex());
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE} ,0);
                adapter = new SKMGridViewAdapter(getChildFragmentManager(), getContext().getResources().getStringArray(R.array.bookshelf_inner_menu), parentActivity);
                _viewPager.setAdapter(adapter);
                _viewPager.setCurrentItem(MLSessionActivity.getMainTabIndex());
            }
        } else {
            adapter = new SKMGridViewAdapter(getChildFragmentManager(), Objects.requireNonNull(getContext()).getResources().getStringArray(R.array.bookshelf_inner_menu), parentActivity);
            _viewPager.setAdapter(adapter);
            _viewPager.setCurrentItem(MLSessionActivity.getMainTabIndex());
        }

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and so the static instance, across configuration changes instead of
        // recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private class SKMBookShelfPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Mirrors the page on the bar first, then records it so the next adapter setup reopens
            // this page.
            setViewpagerToNav(position);
            MLSessionActivity.setMainTabIndex(position);
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * Only positions 0 and 1 are handled, and any other page changes neither the bar nor the icon.
     * The host activity must be an MLMainActivity or the cast throws.
     */
    private void setViewpagerToNav(int pos){
        switch (pos){
            case 0:
                bottomNavigation.setCurrentItem(0);
                ((MLMainActivity) parentActivity).updateIconNotification("bookshelf");
                break;
            case 1:
                bottomNavigation.setCurrentItem(1);
                ((MLMainActivity) parentActivity).updateIconNotification("note");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // リクエストコードが一致し、最初の権限が許可されていれば本棚を表示、拒否されたら終了する
        if (requestCode == 0) {
           if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               adapter = new SKMGridViewAdapter(getChildFragmentManager(), Objects.requireNonNull(getContext()).getResources().getStringArray(R.array.bookshelf_inner_menu), parentActivity);
               _viewPager.setAdapter(adapter);
               _viewPager.setCurrentItem(MLSessionActivity.getMainTabIndex());
            } else {
                Objects.requireNonNull(getActivity()).finish();
            }
        }
    }


}
