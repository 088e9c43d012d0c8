/*
 * Supplies two pages of MLHistoryInnerFragment, with indexes 0 and 1, both built with false, the
 * contents id and the parent fragment. setPrimaryItem keeps the page being shown so
 * getCurrentFragment can return it, and findFragmentByPosition fetches a page by index from the
 * pager.
 */
package com.zenterel.medilink.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenterel.medilink.fragment.MLHistoryInnerFragment;

public class HistoryViewAdapter extends FragmentPagerAdapter {
    private String[] tabs_array;
    private MLHistoryInnerFragment mCurrentFragment;
    private String contents_id;
    private Fragment mMLHistoryFragment;


    public HistoryViewAdapter(FragmentManager fm, String[] tabs_array, String contents_id, Fragment a) {
        super(fm);
        this.tabs_array = tabs_array;
        this.contents_id = contents_id;
        mMLHistoryFragment = a;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past 1 give no page; the tab titles array sets how many positions the pager
        // asks for.
        switch (position) {
            case 0:
                return MLHistoryInnerFragment.newInstance(0, false, contents_id, mMLHistoryFragment);
            case 1:
                return MLHistoryInnerFragment.newInstance(1, false, contents_id, mMLHistoryFragment);
        }
        return null;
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
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (mCurrentFragment != object && object instanceof MLHistoryInnerFragment) {
            mCurrentFragment = ((MLHistoryInnerFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public MLHistoryInnerFragment findFragmentByPosition(ViewPager vp, int i) {
        // instantiateItem returns the fragment already attached for this position when there is
        // one and builds a new one through getItem otherwise. The cast fits because both pages are
        // MLHistoryInnerFragment.
        return (MLHistoryInnerFragment) instantiateItem(vp, i);
    }

    public MLHistoryInnerFragment getCurrentFragment() {
        return mCurrentFragment;
    }

}
