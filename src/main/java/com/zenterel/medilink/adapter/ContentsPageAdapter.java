/*
 * Supplies one offline viewer fragment per page of a stored content item to a vertical pager. The
 * constructor opens the default Realm and loads the ReadItem whose content_id matches, and its
 * contents list sets the page count. Each page's fragment is built from the ReadItemContents row
 * with that content id and page index. The fragment last made primary is kept for
 * getCurrentFragment.
 */
package com.zenterel.medilink.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenterel.medilink.fragment.MLViewerOffline;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.util.VerticalViewPager;

import io.realm.Realm;

import java.util.Objects;

public class ContentsPageAdapter extends FragmentPagerAdapter {

    private ReadItem mcontents;
    private String contents_id;
    private Fragment mCurrentFragment;
    private VerticalViewPager viewPager;
    private Realm realm;

    /**
     * A ReadItem with this content_id must already exist, or getCount later throws on the null
     * result.
     */
    public ContentsPageAdapter(FragmentManager fragmentManager, String contents_id, VerticalViewPager viewPager) {
        super(fragmentManager);
        this.contents_id = contents_id;
        this.viewPager = viewPager;
        realm = Realm.getDefaultInstance();
        mcontents = realm.where(ReadItem.class)
                .equalTo("content_id", contents_id)
                .findFirst();
    }

    @Override
    public int getCount() {
        return mcontents.getContents().size();
    }

    @Override
    public Fragment getItem(int position) {
        ReadItemContents readItemContents = realm.where(ReadItemContents.class)
                .equalTo("contents_id", contents_id)
                .equalTo("index", position)
                .findFirst();
        Objects.requireNonNull(readItemContents);
        Fragment fragment = MLViewerOffline.newInstance("file://" + readItemContents.getPath() + readItemContents.getFilename(), contents_id, Integer.toString(position), "", false, "");

        viewPager.setChildId(fragment.getId());
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (mCurrentFragment != object) {
            mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

}
