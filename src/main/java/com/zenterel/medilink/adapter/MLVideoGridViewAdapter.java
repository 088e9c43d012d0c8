/*
 * Supplies one pager page per title in the given array, each created by
 * MLVideoTopInnerFragment.newInstance with its page index. setPrimaryItem records the fragment the
 * pager is currently showing, so callers can reach it through getCurrentFragment, which returns
 * null until the first call.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenterel.medilink.fragment.MLVideoTopInnerFragment;

public class MLVideoGridViewAdapter extends FragmentPagerAdapter {
    private String[] tabs_array;
    public MLVideoTopInnerFragment mCurrentFragment;
    private Activity mActivity;
    public MLVideoGridViewAdapter(FragmentManager childFragmentManager, String[] topTabs, Activity activity) {
        super(childFragmentManager);
        tabs_array = topTabs;
        this.mActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment is already attached for that
        // position.
        return MLVideoTopInnerFragment.newInstance(position, "", 0);
    }

    @Override
    public int getCount() {
        return tabs_array.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs_array[position];
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, @NonNull Object object) {
        // The pager calls this repeatedly, so the reference changes only when a different inner
        // fragment becomes primary.
        if (mCurrentFragment != object && object instanceof MLVideoTopInnerFragment) {
            mCurrentFragment = ((MLVideoTopInnerFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }
    public MLVideoTopInnerFragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
