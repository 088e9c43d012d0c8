/*
 * Serves tutorial pages to a ViewPager through FragmentPagerAdapter, one MLTutorialInnerFragment
 * per TutorialItem in list order, each built from that item's url and message.
 */
package com.zenterel.medilink.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenterel.medilink.fragment.MLTutorialInnerFragment;
import com.zenterel.medilink.models.TutorialItem;

import java.util.ArrayList;

public class TutorialViewAdapter extends FragmentPagerAdapter {

    private ArrayList<TutorialItem> tabs_array;


    public TutorialViewAdapter(FragmentManager fragmentManager, ArrayList<TutorialItem> tabs_array) {
        super(fragmentManager);

        this.tabs_array = tabs_array;
    }

    @Override
    public Fragment getItem(int position) {
        TutorialItem tutorialItem = tabs_array.get(position);

        // FragmentPagerAdapter calls this only when it has no fragment stored for the position, so
        // a page is not rebuilt on every swipe.
        return MLTutorialInnerFragment.newInstance(tutorialItem.getUrl(), tutorialItem.getMessage());
    }

    @Override
    public int getCount() {
        return tabs_array.size();
    }
}
