package com.zenterel.medilink.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A pager over pages that are added and replaced while it is shown (review mode). Pages are kept
 * in the caller's map under their keys; this adapter keeps the keys in page order. Page fragments
 * live in the child FragmentManager of mFragment, the host fragment last shown, which is looked up
 * on each update, so a host whose child manager was rebuilt keeps working. While the host is not
 * added, no fragment transaction is committed.
 */
public class DynamicFragmentPagerAdapter extends PagerAdapter {

    /** The fragment hosting the pager; hosts set it again on resume and before updates. */
    public static Fragment mFragment;

    private final HashMap<CharSequence, Fragment> mPages;
    private final ArrayList<CharSequence> mKeys = new ArrayList<>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public DynamicFragmentPagerAdapter(Fragment host, HashMap<CharSequence, Fragment> pages) {
        mFragment = host;
        mPages = pages;
        mKeys.addAll(pages.keySet());
    }

    /**
     * Appends a page. A null fragment or a key already present is ignored, so the same note is not
     * shown twice. The caller calls notifyDataSetChanged afterwards.
     */
    public void add(CharSequence key, Fragment fragment) {
        if (key == null || fragment == null || mPages.containsKey(key)) {
            return;
        }
        mPages.put(key, fragment);
        mKeys.add(key);
    }

    public Fragment get(int index) {
        return mPages.get(mKeys.get(index));
    }

    /**
     * Puts a new page with a new key in place of the page at index. The old page is dropped from
     * the pager on the caller's notifyDataSetChanged.
     */
    public void replace(int index, CharSequence key, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        CharSequence oldKey = mKeys.get(index);
        Fragment old = mPages.remove(oldKey);
        mKeys.set(index, key);
        mPages.put(key, fragment);
        // A detached page is not held by the pager any more, so it is removed here.
        if (old != null && old != fragment && old.isDetached() && isHostAdded()) {
            old.getParentFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
    }

    private static boolean isHostAdded() {
        return mFragment != null && mFragment.isAdded();
    }

    @Override
    public int getCount() {
        return mKeys.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        for (int i = 0; i < mKeys.size(); i++) {
            if (mPages.get(mKeys.get(i)) == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    private FragmentTransaction transaction() {
        if (mCurTransaction == null) {
            FragmentManager manager = mFragment.getChildFragmentManager();
            mCurTransaction = manager.beginTransaction();
        }
        return mCurTransaction;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = get(position);
        if (isHostAdded()) {
            if (fragment.isDetached()) {
                transaction().attach(fragment);
            } else if (!fragment.isAdded()) {
                transaction().add(container.getId(), fragment);
            }
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    /**
     * Pages still in the list are detached (their instance is kept for when they come back into
     * range); pages that were replaced are removed.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (!isHostAdded() || !fragment.isAdded()) {
            return;
        }
        if (getItemPosition(fragment) == POSITION_NONE) {
            transaction().remove(fragment);
        } else {
            transaction().detach(fragment);
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (mCurTransaction != null) {
            if (isHostAdded()) {
                mCurTransaction.commitNowAllowingStateLoss();
            }
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }
}
