/*
 * Feeds a ViewPager one page per NotePearentItem tab. The last position gets an
 * MLNoteAddInnerFragment, and every earlier position gets an MLNoteInnerFragment that also
 * receives the search query. The tab list must therefore end with an entry for the add page, and
 * an empty list shows no pages.
 */
package com.zenterel.medilink.adapter;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenterel.medilink.fragment.MLNoteAddInnerFragment;
import com.zenterel.medilink.fragment.MLNoteFragment;
import com.zenterel.medilink.fragment.MLNoteInnerFragment;
import com.zenterel.medilink.models.NotePearentItem;

import java.util.ArrayList;

/**
 * Pager adapter for the note tabs; the last tab is the "add" page.
 */
public class NoteViewAdapter extends FragmentStatePagerAdapter {
    private ArrayList<NotePearentItem> tabs_array;
    /**
     * Static, so every instance shares the fragment and query passed to the latest constructor
     * call.
     */
    private static MLNoteFragment mMLNoteFragment = null;
    private static String search_query = "";

    public NoteViewAdapter(@NonNull FragmentManager fm, ArrayList<NotePearentItem> tabs_array, MLNoteFragment mMLNoteFragment, String search_query) {
        super(fm);
        this.tabs_array = tabs_array;
        this.mMLNoteFragment = mMLNoteFragment;
        if(search_query != null){
            this.search_query = search_query;
        }else{
            this.search_query = "";
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position){
        // getItem is called only for positions below getCount, so the list has an entry for the
        // add page too, which receives it.
        if(position == getCount() -1)
            return MLNoteAddInnerFragment.newInstance(tabs_array.get(position) , mMLNoteFragment, position);
        else
            return MLNoteInnerFragment.newInstance(tabs_array.get(position) , mMLNoteFragment, position, search_query);

    }

    @Override
    public int getCount(){
        return tabs_array.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String tabName = "";

        try {
            if (position == getCount() - 1) {
                // Fixed label for the add tab, whatever name its list entry holds.
                tabName = "追加する";
            } else {
                tabName = tabs_array.get(position).getName();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tabName;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Any existing page reports POSITION_UNCHANGED, so notifyDataSetChanged keeps the current
        // fragments instead of rebuilding them.
        if (object == null) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Pager state is not saved.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

}
