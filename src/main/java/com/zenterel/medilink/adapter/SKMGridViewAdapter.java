/*
 * Supplies the two tab pages of a ViewPager, a bookshelf fragment at position 0 and a history
 * fragment at position 1, with titles taken from the array passed in. Whenever the pager sets its
 * primary page, the adapter records the shown bookshelf fragment and drives static state owned by
 * other classes: the history fragment's inner pager and the main activity's action button.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.fragment.MLHistoryFragment;

/**
 * Tab FragmentPagerAdapter class
 *
 */
public class SKMGridViewAdapter extends FragmentPagerAdapter
{

	/**
	 * Last MLBookshelfInnerFragment that became primary; it keeps that value while the history
	 * page is shown, because only bookshelf fragments overwrite it.
	 */
	public MLBookshelfInnerFragment mCurrentFragment;

	// タブタイトル
	private String _tabs_array[];

	private MLHistoryFragment mMLHistoryFragment;

	private Activity mActivity;


	public SKMGridViewAdapter(FragmentManager fm, String[] tabs_array, Activity activity)
	{
		super(fm);
		this._tabs_array = tabs_array;
		this.mActivity = activity;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Only positions 0 and 1 build a fragment; any other position returns null, although
		// getCount follows the titles array length.
		switch (position)
		{
			case 0:
				return MLBookshelfInnerFragment.newInstance(position);
			case 1:
				mMLHistoryFragment = MLHistoryFragment.newInstance("", mActivity);
				return mMLHistoryFragment;
		}
		return null;
	}

	@Override
	public int getCount()
	{
		return _tabs_array.length;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return _tabs_array[position];
	}


	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		if (mCurrentFragment != object)
		{
			// Keep track of the current fragment
			if (object instanceof MLBookshelfInnerFragment)
			{
				MLBookshelfInnerFragment in = (MLBookshelfInnerFragment) object;
				mCurrentFragment = in;
			}
		}

		// getItem(1) builds a history fragment here if none exists yet, so the field is set before
		// the checks below.
		if(mMLHistoryFragment == null) {
			mMLHistoryFragment = (MLHistoryFragment) getItem(1);
		}
		// 履歴アクション切り替え
		if(mMLHistoryFragment != null && MLHistoryFragment._viewPager != null) {
			// Switching to the bookshelf tab resets the history pager to page 0; on the history
			// tab the action button is shown with an animated transition only if that pager is
			// already on page 1.
			if (position == 0) {
				MLHistoryFragment._viewPager.setCurrentItem(0);		// 0番目タブ表示
			} else if (position == 1) {
				// アクションボタン表示
				if (MLHistoryFragment._viewPager.getCurrentItem() == 1) {
					TransitionManager.beginDelayedTransition(MLMainActivity._action_button);
					MLMainActivity._action_button.setVisibility(View.VISIBLE);
				}
			}
		}

		// Invoke the superclass to complete the process of bringing in the fragment
		super.setPrimaryItem(container, position, object);
	}

	public MLBookshelfInnerFragment getCurrentFragment()
	{
		return mCurrentFragment;
	}

}
