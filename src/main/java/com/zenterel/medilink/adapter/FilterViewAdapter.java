/*
 * Supplies the three pages of the history filter dialog's pager: main filter, marker and contents.
 * Each page is built with the dialog, contents id and history fragment passed in. setPrimaryItem
 * records the page being shown when it is an MLHistoryInnerFragment, and getCurrentFragment hands
 * that page back to callers.
 */
package com.zenterel.medilink.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenterel.medilink.dialog.HistoryFilterDialog;
import com.zenterel.medilink.dialog.HistoryFilterDialogInnerContents;
import com.zenterel.medilink.dialog.HistoryFilterDialogInnerMain;
import com.zenterel.medilink.dialog.HistoryFilterDialogInnerMarker;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;

public class FilterViewAdapter extends FragmentStatePagerAdapter {

    private String[] tabs_array;
    private HistoryFilterDialog mHistoryFilterDialog;
    private MLHistoryInnerFragment mCurrentFragment;
    private boolean is_write_history;
    private static int pager_position;
    private String contents_id;
    private Fragment mMLHistoryFragment;


    public FilterViewAdapter(FragmentManager fm, String[] tabs_array, HistoryFilterDialog mHistoryFilterDialog, boolean is_write_history, String contents_id,Fragment m) {
        super(fm);
        this.tabs_array = tabs_array;
        this.contents_id = contents_id;
        this.mHistoryFilterDialog = mHistoryFilterDialog;
        this.is_write_history = is_write_history;
        mMLHistoryFragment = m;
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 to 2 produce a page, and the marker page is built without the
        // is_write_history flag.
        switch (position) {
            case 0:
                return HistoryFilterDialogInnerMain.newInstance(mHistoryFilterDialog, is_write_history, contents_id,mMLHistoryFragment);
            case 1:
                return HistoryFilterDialogInnerMarker.newInstance(mHistoryFilterDialog, contents_id,mMLHistoryFragment);
            case 2:
                return HistoryFilterDialogInnerContents.newInstance(mHistoryFilterDialog, is_write_history, contents_id,mMLHistoryFragment);
        }
        return null;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getCount() {
        // The page count is the length of the tab titles array, one title per page.
        return tabs_array.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs_array[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The reference changes only when the page shown changes, and pages of other types leave
        // the last recorded one in place.
        if (mCurrentFragment != object && object instanceof MLHistoryInnerFragment) {
            mCurrentFragment = ((MLHistoryInnerFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public MLHistoryInnerFragment getCurrentFragment() {
        return mCurrentFragment;
    }

}
