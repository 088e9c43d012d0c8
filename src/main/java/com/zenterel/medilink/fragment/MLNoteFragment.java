/*
 * Hosts the notes pager. It loads the signed-in user's notes whose delete_flg is false from
 * Firestore, appends a blank item, sorts the list, and hands it with the current search text to
 * NoteViewAdapter, then binds the main activity's tab layout to the pager. loadData is the shared
 * entry point, called on view creation, after some filter choices, on each change of the search
 * text, and by the add-note page after a save. A separate search toolbar in the activity is shown
 * and hidden with a circular reveal, and its open state and query are saved and restored across
 * re-creation.
 */
package com.zenterel.medilink.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.NoteViewAdapter;
import com.zenterel.medilink.models.NotePearentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class MLNoteFragment extends Fragment {
    private static final String TAG = "MLNoteFragment";

    /**
     * Static, so the last typed query is shared by every instance and outlives the view; each
     * setup passes it to the adapter.
     */
    private static String search_query;
    private ViewPager _viewPager;
    /**
     * Static toolbar reference, set in setSearchNotetollbar and checked by the back-key handler
     * and setUserVisibleHint before hiding it.
     */
    private static Toolbar searchnotetollbar;
    private SearchView searchnoteView;
    private MenuItem item_note_search;
    static int current_index;
    /**
     * Starts a load before the fragment is attached; setup drops that answer while no pager
     * exists, and onCreateView loads again once it does.
     */
    public static MLNoteFragment newInstance() {
        MLNoteFragment noteFrag = new MLNoteFragment();
        noteFrag.loadData();
        return noteFrag;
    }

    /**
     * Invoked by the Fragment Manager once this fragment is attached
     * to the Activity. Called After onAttach.
     * This is called once the fragment is associated with its activity
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The instance is retained across configuration changes, so mArray and the other fields
        // survive; the view is made anew for each activity.
        this.setRetainInstance(true);
    }

    private View view;
    /**
     * Refilled in place by each successful load; this same list is sorted and handed to the
     * adapter.
     */
    private ArrayList<NotePearentItem> mArray = new ArrayList<NotePearentItem>();

    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        if (this.view == null) {
            this.view = paramLayoutInflater.inflate(R.layout.fragment_note_view, paramViewGroup, false);
            // Needed so the root view can take focus and receive the back key in the listener
            // below.
            this.view.setFocusableInTouchMode(true);
            this.view.setOnKeyListener((view, keyCode, event) -> {
                // Only the key-up of Back is handled, and only while the search toolbar is shown:
                // it starts the hide animation and consumes the event; in every other case false
                // lets Back go on to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (searchnotetollbar != null && searchnotetollbar.isShown()) {
                            circleReveal(R.id.search_note_toolbar, 1, true, false, false);
                            return true;
                        }
                    }
                }
                return false;
            });

            this._viewPager = (ViewPager) this.view.findViewById(R.id.view_pager);
            // Expands the activity's app bar so the tabs are in view when the notes screen opens;
            // requireNonNull throws if the fragment has no activity.
            AppBarLayout mAppBarLayout = ((AppBarLayout) Objects.requireNonNull(getActivity()).findViewById(R.id.appbar));
            mAppBarLayout.setExpanded(true, true);
        }

        // Runs even when the cached view is reused, so each view creation fetches fresh data.
        this.loadData();
        return this.view;
    }
    /**
     * Sorts in place, oldest updated date first, and returns the same list. Items with a null date
     * come last in their order, so the appended add item stays the last tab.
     */
    private static ArrayList<NotePearentItem> SortNoteItemData( ArrayList<NotePearentItem> noteItems){
        // Example: dates A before B give A first; a dated item against an undated one gives
        // Boolean.compare(false, true) = -1, so the dated one goes first; two undated items
        // compare as 0 and keep their order because Collections.sort is stable.
        Collections.sort(noteItems, (m1, m2) -> {
            if (m1.getUpdated_date() != null && m2.getUpdated_date() != null) {
                return m1.getUpdated_date().compareTo(m2.getUpdated_date());
            } else {
                return Boolean.compare(m1.getUpdated_date() == null, m2.getUpdated_date() == null);
            }
        });
        return noteItems;
    }
    public void loadData(){
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            String request_url = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_histories";

            // Only documents whose delete_flg equals false come back; Firestore equality filters
            // do not match documents that lack the field.
            db.collection(request_url).whereEqualTo("delete_flg",false)
                    .get().addOnCompleteListener((task) -> {
                if (task.isSuccessful()) {
                    // The list is cleared only on success, so a failed query leaves the previous
                    // notes in place and only logs the error.
                    mArray.clear();
                    for (DocumentSnapshot document : Objects.requireNonNull(task.getResult())) {
                        Log.d(TAG, document.getId() + " => " + document.toObject(NotePearentItem.class));
                        NotePearentItem note = document.toObject(NotePearentItem.class);
                        // The document id overrides any stored note_id, so each item carries the
                        // id of the document it came from.
                        note.setNote_id(document.getId());
                        mArray.add(note);
                    }
                    // Appended after the real notes, so the pager always has one page more than
                    // the number of documents, and still one page when there are none.
                    NotePearentItem note = new NotePearentItem();
                    mArray.add(note);
                    setup(SortNoteItemData(mArray));
                }else {
                    Log.d(TAG, Objects.requireNonNull(task.getException()).toString());
                }


            });
        } catch (Exception e) {
            // Exceptions thrown while starting the query are printed and the load is skipped;
            // failures of the query itself arrive in the listener above instead.
            e.printStackTrace();
        }
    }
    private void setup(ArrayList<NotePearentItem> data) {
        // A new adapter is built on every load with the current search_query, and the activity's
        // tab layout is rebound to it. An answer that comes after the screen has gone is dropped.
        if (!isAdded() || this._viewPager == null) return;
        NoteViewAdapter localSlidingTabLayout = new NoteViewAdapter(getChildFragmentManager(), data, this, search_query);
        this._viewPager.setAdapter(localSlidingTabLayout);
        // setupWithViewPager rebuilds the tabs from the new adapter's pages, replacing those of
        // the previous adapter.
        MLMainActivity._tabLayout.setupWithViewPager(this._viewPager);
        this._viewPager.invalidate();
        MLMainActivity._tabLayout.invalidate();
        localSlidingTabLayout.notifyDataSetChanged();

    }

    /**
     * When shown, the fragment joins the options menu; when hidden, an open search toolbar is
     * animated away so it does not stay over another page, and any exception from that is printed
     * and ignored.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            setHasOptionsMenu(true);
        } else {
            try {
                if (searchnotetollbar != null && searchnotetollbar.isShown()) {
                    circleReveal(R.id.search_note_toolbar, 1, true, false, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // 絞り込み機能
    /*
     *
     * フィルター有効切り替え
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each filter item stores its own number under note_filter_mode in the login preferences,
        // reloads the list and asks the activity to rebuild the options menu.
        switch (item.getItemId()) {
            case R.id.filter_all:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 0).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.filter_marker_red:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 4).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.filter_marker_yellow:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 7).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.filter_marker_green:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 6).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.filter_marker_blue:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 5).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.filter_bookmark:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 3).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.filter_memo:
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 2).apply();
                loadData();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.filter_search:
                // Search stores its mode and opens the search toolbar and its search item instead
                // of reloading; reloads then follow each change of the query text.
                MLSessionActivity.pref_login.edit().putInt("note_filter_mode", 1).apply();
                circleReveal(R.id.search_note_toolbar, 1, true, true, true);
                item_note_search.expandActionView();
                getActivity().invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this fragment's items to the activity's menu after whatever super adds.
        inflater.inflate(R.menu.toolber_menu_note, menu);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tab pages belong to the child fragment manager, which a retained fragment gets anew
        // with the next activity, so the next activity gets a new view and pager for them.
        this.view = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 0:
                int grant = grantResults[0];

                break;
        }
    }

    private Menu search_note_menu;

    // Search Setup
    private void setSearchNotetollbar() {
        // Looked up in the activity, not in this fragment's view, so the search setup happens only
        // when the activity layout has this toolbar; otherwise just a log line is written.
        searchnotetollbar = (Toolbar) Objects.requireNonNull(getActivity()).findViewById(R.id.search_note_toolbar);
        if (searchnotetollbar != null) {

            searchnotetollbar.inflateMenu(R.menu.menu_note_search);
            search_note_menu = searchnotetollbar.getMenu();
            searchnotetollbar.setNavigationOnClickListener(v -> {
                // Circular reveal needs API 21, so newer versions animate the toolbar away from
                // three buttons in, and older ones hide it at once.
                if (Build.VERSION.SDK_INT >= 21) {
                    circleReveal(R.id.search_note_toolbar, 3, true, false, false);
                } else {
                    searchnotetollbar.setVisibility(View.GONE);
                }
            });
            // The search item is looked up in this toolbar's menu, which a new activity inflates anew.
            item_note_search = search_note_menu.findItem(R.id.action_note_filter_search);
            // Collapsing the search item hides the toolbar; expanding needs no extra work. Both
            // return true so the expand or collapse goes ahead.
            MenuItemCompat.setOnActionExpandListener(item_note_search,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(
                                MenuItem item) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                circleReveal(R.id.search_note_toolbar, 1, true, false, false);
                            } else {
                                searchnotetollbar.setVisibility(View.GONE);
                            }
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(
                                MenuItem item) {
                            return true;
                        }
                    }
            );

            // Runs only when the toolbar was found, because it reads search_note_menu, which is
            // set just above.
            initSearchNoteView();
        } else {
            Log.d("toolbar", "setSearchtollbar: NULL");
        }
    }

    // Create SearchView
    public void initSearchNoteView() {

        MenuItem searchItem = search_note_menu.findItem(R.id.action_note_filter_search);
        searchnoteView = (SearchView) searchItem.getActionView();
        // An unbounded max width lets the field fill the toolbar instead of stopping at
        // SearchView's default width.
        searchnoteView.setMaxWidth(Integer.MAX_VALUE);

        searchnoteView.setSubmitButtonEnabled(false);
        // Every keystroke stores the text and reloads from Firestore; submit does the same and
        // also takes focus off the field.
        searchnoteView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callSearch(query);
                searchnoteView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callSearch(newText);
                return true;
            }

            void callSearch(String query) {
                //Do searching
                search_query = query;
                Log.i("query", "" + query);
                loadData();
            }

        });
        // The close icon and the hint and text colours are changed through SearchView's inner
        // views, found by their appcompat ids.
        ImageView closeIcon = (ImageView) searchnoteView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_baseline_highlight_off_24px);
        EditText mQueryEditText = searchnoteView.findViewById(R.id.search_src_text);
        mQueryEditText.setHint(getString(R.string.note_menu_search_hint));
        mQueryEditText.setHintTextColor(Color.DKGRAY);
        mQueryEditText.setTextColor(getResources().getColor(R.color.accent_text_color));
    }

    /**
     * Centres the circle on the vertical middle of the view, moved in from the right edge. With
     * button width W, posFromRight p shifts it left by p*W - W/2, and containsOverflow shifts it
     * further by the overflow width. Example: view 1000 px, W 96, overflow 72, p 1 gives 1000 - 48
     * - 72 = 880, so cx = 880 and the radius runs 0 to 880 on show, 880 to 0 on hide; p 3 gives
     * 1000 - 240 - 72 = 688.
     */
    private void circleReveal(int viewID, int posFromRight, boolean containsOverflow, boolean isShow, final boolean skip) {
        final View myView = getActivity().findViewById(viewID);

        int width = myView.getWidth();

        if (posFromRight > 0)
            width -= (posFromRight * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2);
        if (containsOverflow)
            width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);

        int cx = width;
        int cy = myView.getHeight() / 2;

        Animator anim;
        if (isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, (float) 0, (float) width);
        else
            anim = android.view.ViewAnimationUtils.createCircularReveal(myView, cx, cy, (float) width, (float) 0);

        anim.setDuration((long) 220);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a hide ends as INVISIBLE; a show was made VISIBLE before the start so the
                // growing circle can be seen.
                if (!isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // make the view visible and start the animation
        if (isShow)
            myView.setVisibility(View.VISIBLE);

        // start the animation
        anim.start();


    }

    /**
     * Records whether the search toolbar is shown and its query, or an empty string when it is
     * hidden; if the toolbar or SearchView was never found, the NullPointerException is caught and
     * the remaining keys are not written.
     */
    public void onSaveInstanceState(final Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        try {
            paramBundle.putBoolean("searchViewIsDisplay", searchnotetollbar.isShown());
            if (searchnotetollbar.isShown() && searchnoteView.getQuery() != null)
                paramBundle.putString("searchViewText", searchnoteView.getQuery().toString());
            else
                paramBundle.putString("searchViewText", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        // The search toolbar is set up once. If search was open, its query is restored without
        // submitting it and the toolbar and item are reopened.
        setSearchNotetollbar();
        if (paramBundle != null && paramBundle.getBoolean("searchViewIsDisplay")) {
            searchnoteView.setQuery(paramBundle.getString("searchViewText"), false);
            searchnotetollbar.setVisibility(View.VISIBLE);
            item_note_search.expandActionView();
        }
    }

}
