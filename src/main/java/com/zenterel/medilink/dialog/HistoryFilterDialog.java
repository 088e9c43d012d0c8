/*
 * Shows the history filter as a bottom sheet whose ViewPager pages come from a FilterViewAdapter,
 * and keeps a copy of the filter values that were in effect when it opened. onCreateView reads the
 * mode and content id from the arguments and restores any saved copy. metaloadData then fills the
 * rest, either from the parent history fragment's query strings when a content id is set, or from
 * MLSessionActivity's static filters. Cancelling the sheet, or hiding it while is_edited is false,
 * writes those copies back so the filters return to their earlier values. Hiding it with is_edited
 * true instead requeries and reloads the matching history page.
 */
package com.zenterel.medilink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.FilterViewAdapter;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;

public class HistoryFilterDialog extends BottomSheetDialogFragment {
    /**
     * Dialog built in onCreateDialog; change and changedismiss look the sheet up through it, so
     * they need onCreateDialog to have run first.
     */
    public Dialog d;
    public Activity mActivity;
    /**
     * Static, so one adapter is shared by every instance of this dialog. onResume replaces it each
     * time the dialog resumes, and onDestroy clears it.
     */
    private static FilterViewAdapter _adapter;
    /**
     * Pager holding the filter pages; looked up in onCreateView and again in onResume from the
     * cached view.
     */
    public ViewPager _viewPager;
    private boolean is_write_history;
    private MLHistoryInnerFragment mMLHistoryInnerFragment;
    /**
     * History fragment whose query strings are read and restored; it is either an
     * MLHistoryFragment or an MLHistoryfromcontentsFragment, and may fall back to
     * getParentFragment when null.
     */
    private Fragment mMLHistoryFragment;
    private String contents_id;
    private boolean is_history_fragment;
    /**
     * The moto_ fields hold, as strings, the filter values captured when the dialog opened. Write
     * mode uses the six write-related ones and read mode only moto_contents_filter; each is filled
     * only while still null.
     */
    public String moto_write_contents_filter;
    public String moto_contents_filter;
    public String moto_color_filter;
    public String moto_bookmark_filter;
    public String moto_memo_filter;
    public String moto_calender_start_filter;
    public String moto_calender_end_filter;
    private View view;

    /**
     * Reset to false in onCreateView; handleUserExit restores the captured filters when it is
     * false and refreshes the history list when it is true.
     */
    boolean is_edited;

    /**
     * Only the mode and content id go into the arguments bundle, which the framework keeps across
     * recreation. The activity and fragment references are plain fields, so a dialog recreated
     * through the no-argument constructor has them null, which is why later code falls back to
     * getParentFragment.
     */
    public static HistoryFilterDialog newInstance(Activity mActivity, boolean is_write_history, MLHistoryInnerFragment mMLHistoryInnerFragment, Fragment _mMLHistoryFragment, String contents_id) {
        HistoryFilterDialog history_filter = new HistoryFilterDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_write_history", is_write_history);
        args.putString("contents_id", contents_id);
        history_filter.setArguments(args);
        history_filter.mActivity = mActivity;
        history_filter.mMLHistoryInnerFragment = mMLHistoryInnerFragment;
        history_filter.mMLHistoryFragment = _mMLHistoryFragment;
        return history_filter;
    }

    /**
     * Public no-argument constructor, which the fragment framework uses when it recreates the
     * dialog.
     */
    public HistoryFilterDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Mode and content id are reread from the arguments each time the view is created, so they
        // survive recreation.
        this.is_write_history = getArguments().getBoolean("is_write_history");
        this.contents_id = getArguments().getString("contents_id");
        is_edited = false;
        // Only the group of fields matching the current mode was saved in onSaveInstanceState.
        // Because metaloadData fills only null fields, values restored here win over the current
        // filters.
        if(savedInstanceState != null) {
            if(is_write_history) {
                moto_write_contents_filter = savedInstanceState.getString("moto_write_contents_filter");
                moto_color_filter = savedInstanceState.getString("moto_color_filter");
                moto_bookmark_filter = savedInstanceState.getString("moto_bookmark_filter");
                moto_memo_filter = savedInstanceState.getString("moto_memo_filter");
                moto_calender_start_filter = savedInstanceState.getString("moto_calender_start_filter");
                moto_calender_end_filter = savedInstanceState.getString("moto_calender_end_filter");
            }
            else{
                moto_contents_filter = savedInstanceState.getString("moto_contents_filter");
            }
        }

        //フラグメントからレイアウトを作成
        if(view == null) {

            view = inflater.inflate(R.layout.bottomsheet_history_filter_viewpager, container, false);
            _viewPager = view.findViewById(R.id.view_pager);
        }
        // The static adapter is built only if none exists yet; onResume replaces it regardless.
        if(_adapter == null) {
            _adapter = new FilterViewAdapter(getChildFragmentManager(), getContext().getResources().getStringArray(R.array.history_filter_inner_menu), this, is_write_history, this.contents_id, mMLHistoryFragment);
        }
        _viewPager.setAdapter(_adapter);
        // Must run after the saved-state restore above so restored values are kept.
        metaloadData();
        return view;
    }
    /**
     * Moves one page forward without animation; setNextPage2 moves two forward and setPrevPage
     * moves two back, so page order in FilterViewAdapter decides which page each lands on.
     */
    void setNextPage() {
        _viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1, false);
    }

    void setNextPage2() {
        _viewPager.setCurrentItem(_viewPager.getCurrentItem() + 2, false);
    }
    void setPrevPage() {
        _viewPager.setCurrentItem(_viewPager.getCurrentItem() - 2, false);
    }

    /**
     * Bottom sheet behavior that consumes no touches and joins no nested scrolling, so the user
     * cannot drag the sheet with it.
     */
    public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            // Do not drag this BottomSheet
            return false;
        }

        @Override
        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            // Do not drag this BottomSheet
            return false;
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                           View directTargetChild, View target, int nestedScrollAxes) {
            // Do not support nested scroll
            return false;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
            // Do not intercept scroll
        }

        @Override
        public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
            // Do not interfere with flings
            return false;
        }

        @Override
        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
            // Ignore this event
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        // Width is the screen width capped at 1440 px, for example 1080 on a 1080-px-wide screen
        // and 1440 on a 1600-px one; height fills the parent.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) (getActivity().getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(dm);

        int dialogWidth = Math.min(dm.widthPixels, 1440);

        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        // A fresh adapter is built on every resume with this instance's child fragment manager and
        // fragment references, replacing the one from onCreateView.
        _viewPager = view.findViewById(R.id.view_pager);
        //ViewPagerにAdapterをセット
        _adapter = new FilterViewAdapter(getChildFragmentManager(), getContext().getResources().getStringArray(R.array.history_filter_inner_menu), this, is_write_history, this.contents_id, mMLHistoryFragment);
        _viewPager.setAdapter(_adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static adapter makes the next dialog's onCreateView build its own instead
        // of reusing one tied to this instance.
        _adapter = null;
    }

    /**
     * Sets a 900 px peek height and expands the sheet.
     */
    public void change(){
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) (d).findViewById(R.id.design_bottom_sheet));
        behavior.setPeekHeight(900);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    /**
     * Hiding the sheet makes the callback set in onCreateDialog run handleUserExit and then
     * dismiss.
     */
    void changedismiss(){
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) (d).findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The listener runs once the dialog is shown, when the design_bottom_sheet frame can be
        // found, and sets a 1440 px peek height.
        d = super.onCreateDialog(savedInstanceState);
        d.setOnShowListener(dialog1 -> {
            BottomSheetDialog dialog1_creator=(BottomSheetDialog) dialog1;
            final BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) dialog1_creator.findViewById(R.id.design_bottom_sheet));

            behavior.setPeekHeight(1440);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // dismiss does not call onCancel, so leaving by hiding the sheet is handled
                    // here through handleUserExit before dismissing.
                    if(newState==BottomSheetBehavior.STATE_HIDDEN){
                        handleUserExit();
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        });

        return d;
    }

    /**
     * Decides what leaving the sheet means: undo changes when nothing was applied, or refresh the
     * list when is_edited is true.
     */
    final void handleUserExit() {
        if(!is_edited){
            // With a content id, the values go back into the fragment's query strings. The six
            // write values are joined with "__" in the order metaloadData splits them, so "a",
            // "b", "true", "false", "c", "d" becomes "a__b__true__false__c__d".
            if(contents_id != null && !contents_id.equals("")) {
                if (is_write_history) {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query = moto_write_contents_filter + "__"
                            + moto_color_filter + "__"
                            + moto_bookmark_filter + "__"
                            + moto_memo_filter + "__"
                            + moto_calender_start_filter + "__"
                            + moto_calender_end_filter;
                } else {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query = moto_contents_filter;
                }
            }
            else{
                // Without a content id, the values go back to MLSessionActivity's static filters.
                if (is_write_history) {
                    MLSessionActivity.setHistoryFilter(is_write_history, moto_write_contents_filter);
                    MLSessionActivity.setColorFilter(is_write_history, moto_color_filter);
                    // Bookmark and memo were captured through Boolean.toString; parseBoolean turns
                    // them back, giving false for null or anything other than "true" in any case.
                    MLSessionActivity.setBookMarkFilter(Boolean.parseBoolean(moto_bookmark_filter));
                    MLSessionActivity.setMemoFilter(Boolean.parseBoolean(moto_memo_filter));
                    MLSessionActivity.setCalendarStartFilter(moto_calender_start_filter);
                    MLSessionActivity.setCalendarEndFilter(moto_calender_end_filter);
                } else {
                    MLSessionActivity.setHistoryFilter(is_write_history, moto_contents_filter);
                }
            }
        }
        else{
            // The reference is null after recreation, so the parent fragment is used instead.
            if(mMLHistoryFragment == null){
                mMLHistoryFragment = getParentFragment();
            }
            try {
                // Page 1 of the history fragment's pager holds the write history and page 0 the
                // read history. The page's query is set from the fragment's current query string,
                // then the page rebuilds its adapter and reloads its data.
                if (mMLHistoryFragment instanceof MLHistoryFragment) {
                    ((MLHistoryFragment) mMLHistoryFragment).setFilterButton(is_write_history ? 1 : 0);
                    String write_query = ((MLHistoryFragment) mMLHistoryFragment).write_query;
                    String read_query = ((MLHistoryFragment) mMLHistoryFragment).read_query;

                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).setQuery(is_write_history ? write_query : read_query);
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).loadData();
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                } else {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).setFilterButton(is_write_history ? 1 : 0);
                    String write_query = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query;
                    String read_query = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query;

                    // Same refresh through MLHistoryfromcontentsFragment's static adapter and
                    // pager.
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).setQuery(is_write_history ? write_query : read_query);
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).loadData();
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                }
            }catch (Exception e){
                // Any exception in the refresh, including from the casts or a missing page, is
                // printed and swallowed, so the list is simply left as it was.
                e.printStackTrace();
            }
        }
    }


    /**
     * Cancelling, by back press or a tap outside, always restores the captured filters, whatever
     * is_edited says, using the same two targets as handleUserExit.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if(contents_id != null && !contents_id.equals("")) {
            if (is_write_history) {
                ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query = moto_write_contents_filter + "__"
                        + moto_color_filter + "__"
                        + moto_bookmark_filter + "__"
                        + moto_memo_filter + "__"
                        + moto_calender_start_filter + "__"
                        + moto_calender_end_filter;
            } else {
                ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query = moto_contents_filter;
            }
        }
        else{
            if (is_write_history) {
                MLSessionActivity.setHistoryFilter(is_write_history, moto_write_contents_filter);
                MLSessionActivity.setColorFilter(is_write_history, moto_color_filter);
                MLSessionActivity.setBookMarkFilter(Boolean.parseBoolean(moto_bookmark_filter));
                MLSessionActivity.setMemoFilter(Boolean.parseBoolean(moto_memo_filter));
                MLSessionActivity.setCalendarStartFilter(moto_calender_start_filter);
                MLSessionActivity.setCalendarEndFilter(moto_calender_end_filter);
            } else {
                MLSessionActivity.setHistoryFilter(is_write_history, moto_contents_filter);
            }
        }
    }

    /**
     * Saves only the fields for the current mode; onCreateView reads back the same group.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("is_write_history", is_write_history);
        if(is_write_history) {
            outState.putString("moto_write_contents_filter", moto_write_contents_filter);
            outState.putString("moto_color_filter", moto_color_filter);
            outState.putString("moto_bookmark_filter", moto_bookmark_filter);
            outState.putString("moto_memo_filter", moto_memo_filter);
            outState.putString("moto_calender_start_filter", moto_calender_start_filter);
            outState.putString("moto_calender_end_filter", moto_calender_end_filter);
        }
        else{
            outState.putString("moto_contents_filter", moto_contents_filter);

        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills each still-null captured value, so values restored from saved state are kept. With a
     * content id they come from the history fragment's query strings; without one they come from
     * MLSessionActivity.
     */
    private void metaloadData() {
        if (contents_id != null && !contents_id.equals("")) {
            if (mMLHistoryFragment == null) {
                mMLHistoryFragment = getParentFragment();
            }
            if (is_write_history) {
                if (mMLHistoryFragment instanceof MLHistoryFragment) {
                    // write_query holds six "__"-separated fields: contents, color, bookmark,
                    // memo, calendar start and calendar end. For example,
                    // "x__blue__true__false__s__e" gives temp[0] "x". String.split drops trailing
                    // empty fields, so the query needs a non-empty last field for all six indexes
                    // to exist.
                    String[] temp = ((MLHistoryFragment) mMLHistoryFragment).write_query.split("__");
                    if(moto_write_contents_filter == null) {
                        moto_write_contents_filter = temp[0];
                    }
                } else {
                    String[] temp = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query.split("__");
                    if (moto_write_contents_filter == null) {
                        moto_write_contents_filter = temp[0];
                    }
                }
            } else {
                //ステートが保持されていた場合
                if (mMLHistoryFragment instanceof MLHistoryFragment) {
                    if (moto_contents_filter == null) {
                        moto_contents_filter = ((MLHistoryFragment) mMLHistoryFragment).read_query;
                    }
                } else {
                    if (moto_contents_filter == null) {
                        moto_contents_filter = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query;
                    }
                }
            }
        }else {
            if (is_write_history) {
                if(moto_write_contents_filter == null) {
                    moto_write_contents_filter = MLSessionActivity.getHistoryFilter(true);
                }
            } else {
                if(moto_contents_filter == null) {
                    moto_contents_filter = MLSessionActivity.getHistoryFilter(false);
                }
            }
        }
        // A second pass fills the remaining five write-mode values, indexes 1 to 5 of the same
        // split query, or the session getters when there is no content id.
        if (is_write_history) {
            if (contents_id != null && !contents_id.equals("")) {
                if (mMLHistoryFragment == null) {
                    mMLHistoryFragment = getParentFragment();
                }
                if(mMLHistoryFragment instanceof MLHistoryFragment) {
                    String[] temp = ((MLHistoryFragment) mMLHistoryFragment).write_query.split("__");
                    if (moto_color_filter== null) {
                        moto_color_filter = temp[1];
                    }

                    if (moto_bookmark_filter== null) {
                        moto_bookmark_filter = temp[2];
                    }
                    if (moto_memo_filter== null) {
                        moto_memo_filter = temp[3];
                    }
                    if (moto_calender_start_filter== null) {
                        moto_calender_start_filter = temp[4];
                    }
                    if (moto_calender_end_filter== null) {
                        moto_calender_end_filter = temp[5];
                    }
                }
                else{
                    String[] temp = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query.split("__");
                    if (moto_color_filter== null) {
                        moto_color_filter = temp[1];
                    }

                    if (moto_bookmark_filter== null) {
                        moto_bookmark_filter = temp[2];
                    }
                    if (moto_memo_filter== null) {
                        moto_memo_filter = temp[3];
                    }
                    if (moto_calender_start_filter== null) {
                        moto_calender_start_filter = temp[4];
                    }
                    if (moto_calender_end_filter== null) {
                        moto_calender_end_filter = temp[5];
                    }
                }
            } else {
                if (moto_color_filter== null) {
                    moto_color_filter = MLSessionActivity.getColorFilter(is_write_history);
                }
                if (moto_bookmark_filter== null) {
                    // Session bookmark and memo flags are booleans and are stored as "true" or
                    // "false" so they round-trip through parseBoolean when restored.
                    moto_bookmark_filter = Boolean.toString(MLSessionActivity.getBookMarkFilter());
                }
                if (moto_memo_filter== null) {
                    moto_memo_filter = Boolean.toString(MLSessionActivity.getMemoFilter());
                }
                if (moto_calender_start_filter== null) {
                    moto_calender_start_filter = MLSessionActivity.getCalendarStartFilter();
                }
                if (moto_calender_end_filter== null) {
                    moto_calender_end_filter = MLSessionActivity.getCalendarEndFilter();
                }
            }
        }
    }
}
