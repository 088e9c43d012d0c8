/*
 * Bottom sheet that edits history filters in write-history or read-history mode, either for one
 * content item (non-empty contents_id) or for the session-wide filters held statically in
 * MLSessionActivity. metaloadData captures the current filter values into the moto_* strings,
 * taking them from the host fragment's write_query/read_query or from MLSessionActivity, and
 * onSaveInstanceState and setMotoSetting carry them across recreation. On cancel, or on hiding
 * while is_edited is false, those captured values are written back. When is_edited is true,
 * handleUserExit instead pushes the fragment's current query into the matching pager page and
 * reloads it.
 */
package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;

import java.util.Objects;

public class HistoryCommonFilterDialog extends BottomSheetDialogFragment {

    private static final String TAG = "HistoryCommonFilterDialog";

    /**
     * Filter values captured for write-history mode, all kept as strings so they fit a Bundle and
     * the "__"-joined write_query; bookmark and memo hold "true"/"false" text. A null field means
     * the value has not been captured yet, which metaloadData relies on.
     */
    String moto_write_contents_filter;
    String moto_color_filter;
    String moto_bookmark_filter;
    String moto_memo_filter;
    String moto_calender_start_filter;
    String moto_calender_end_filter;

    /**
     * Captured read-history filter: the whole read_query or the session read filter.
     */
    String moto_contents_filter;
    boolean is_write_history;
    String contents_id;
    Dialog dialog;
    /**
     * Set as a plain field rather than through the arguments, so it is null after the dialog is
     * recreated; handleUserExit and metaloadData then fall back to getParentFragment.
     */
    Fragment mMLHistoryFragment;
    /**
     * False means exit restores the captured values; true means exit applies the fragment's
     * current query and reloads the page.
     */
    boolean is_edited = false;

    /**
     * Only is_write_history and contents_id go into the arguments; the host fragment is assigned
     * directly on the new instance.
     */
    public static HistoryCommonFilterDialog newInstance(boolean is_write_history, String contents_id, Fragment mMLHistoryFragment) {
        HistoryCommonFilterDialog mDialog = new HistoryCommonFilterDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_write_history", is_write_history);
        args.putString("contents_id", contents_id);
        mDialog.setArguments(args);
        mDialog.mMLHistoryFragment = mMLHistoryFragment;
        return mDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads back the keys onSaveInstanceState writes, choosing the set by the current
     * is_write_history field rather than the saved one, so that field must already hold the saved
     * mode. A null bundle makes getString throw.
     */
    void setMotoSetting(Bundle savedInstanceState) {
        if (is_write_history) {
            this.moto_write_contents_filter = savedInstanceState.getString("moto_write_contents_filter");
            this.moto_color_filter = savedInstanceState.getString("moto_color_filter");
            this.moto_bookmark_filter = savedInstanceState.getString("moto_bookmark_filter");
            this.moto_memo_filter = savedInstanceState.getString("moto_memo_filter");
            this.moto_calender_start_filter = savedInstanceState.getString("moto_calender_start_filter");
            this.moto_calender_end_filter = savedInstanceState.getString("moto_calender_end_filter");
        } else {
            this.moto_contents_filter = savedInstanceState.getString("moto_contents_filter");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so change() and closedialog can reach the sheet; both need
        // onCreateDialog to have run first.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            // The behaviour is looked up on show, from the design_bottom_sheet container that the
            // material BottomSheetDialog wraps the content in.
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet));
            // This peek height does not last: change() below sets 900 and expands the sheet.
            bottomSheetBehavior.setPeekHeight(1440);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Reaching STATE_HIDDEN, however it happens, runs the exit logic before
                    // dismissing, so filters are restored or applied before the dialog goes away.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        handleUserExit();
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            change();
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel, by back press or by touching outside, restores the captured values whatever
        // is_edited holds.
        super.onCancel(dialog);

        // A non-empty contents_id routes the values to the host fragment, cast straight to
        // MLHistoryfromcontentsFragment; otherwise they go to the static session filters.
        if (contents_id != null && !contents_id.equals("")) {
            // Rebuilds write_query in the same six-part order that metaloadData splits. A null
            // field is concatenated as the text "null".
            if (is_write_history) {
                ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query = moto_write_contents_filter + "__" + moto_color_filter + "__" + moto_bookmark_filter + "__" + moto_memo_filter + "__" + moto_calender_start_filter + "__" + moto_calender_end_filter;
            } else {
                ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query = moto_contents_filter;
            }
        } else {
            if (is_write_history) {
                MLSessionActivity.setHistoryFilter(true, moto_write_contents_filter);
                MLSessionActivity.setColorFilter(is_write_history, moto_color_filter);
                // parseBoolean yields true only for "true" in any letter case; null or "null" give
                // false.
                MLSessionActivity.setBookMarkFilter(Boolean.parseBoolean(moto_bookmark_filter));
                MLSessionActivity.setMemoFilter(Boolean.parseBoolean(moto_memo_filter));
                MLSessionActivity.setCalendarStartFilter(moto_calender_start_filter);
                MLSessionActivity.setCalendarEndFilter(moto_calender_end_filter);
            } else {
                MLSessionActivity.setHistoryFilter(false, moto_contents_filter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the keys for the current mode are written, matching what setMotoSetting reads;
        // is_write_history is saved as well, though setMotoSetting picks its keys from the live
        // field.
        outState.putBoolean("is_write_history", is_write_history);
        if (is_write_history) {
            outState.putString("moto_write_contents_filter", moto_write_contents_filter);
            outState.putString("moto_color_filter", moto_color_filter);
            outState.putString("moto_bookmark_filter", moto_bookmark_filter);
            outState.putString("moto_memo_filter", moto_memo_filter);
            outState.putString("moto_calender_start_filter", moto_calender_start_filter);
            outState.putString("moto_calender_end_filter", moto_calender_end_filter);
        } else {
            outState.putString("moto_contents_filter", moto_contents_filter);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs when the sheet is hidden or when closedialog commits new search settings. When
     * unedited, it performs the same restore as onCancel. When edited, it updates the host
     * fragment's filter button, pushes the host's current query into the pager page for this mode,
     * and reloads that page.
     */
    final void handleUserExit() {
        if (!is_edited) {
            if (contents_id != null && !contents_id.equals("")) {
                if (is_write_history) {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query = moto_write_contents_filter + "__" + moto_color_filter + "__" + moto_bookmark_filter + "__" + moto_memo_filter + "__" + moto_calender_start_filter + "__" + moto_calender_end_filter;
                } else {
                    ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query = moto_contents_filter;
                }
            } else {
                if (is_write_history) {
                    MLSessionActivity.setHistoryFilter(true, moto_write_contents_filter);
                    MLSessionActivity.setColorFilter(is_write_history, moto_color_filter);
                    MLSessionActivity.setBookMarkFilter(Boolean.parseBoolean(moto_bookmark_filter));
                    MLSessionActivity.setMemoFilter(Boolean.parseBoolean(moto_memo_filter));
                    MLSessionActivity.setCalendarStartFilter(moto_calender_start_filter);
                    MLSessionActivity.setCalendarEndFilter(moto_calender_end_filter);
                } else {
                    MLSessionActivity.setHistoryFilter(false, moto_contents_filter);
                }
            }
        } else {
            // Recovers the host after recreation, when the field is null.
            if (mMLHistoryFragment == null) mMLHistoryFragment = getParentFragment();
            try {
                // Each host class gets its own branch with identical steps.
                if (this.mMLHistoryFragment instanceof MLHistoryFragment) {
                    //setQuery
                    ((MLHistoryFragment) this.mMLHistoryFragment).setFilterButton(is_write_history ? 1 : 0);

                    String write_query = ((MLHistoryFragment) this.mMLHistoryFragment).write_query;
                    String read_query = ((MLHistoryFragment) this.mMLHistoryFragment).read_query;

                    // Page index 1 is the write-history page and 0 the read-history one. setQuery
                    // comes before loadData so the load uses the new filter; initAdapter runs both
                    // before and after the load.
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).setQuery(is_write_history ? write_query : read_query);
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).loadData();
                    MLHistoryFragment._adapter.findFragmentByPosition(MLHistoryFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                } else {
                    // A missing host throws here. The catch below turns that, like any failure in
                    // the page lookups, into a printed stack trace, and nothing is reloaded.
                    Objects.requireNonNull(this.mMLHistoryFragment);
                    ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).setFilterButton(is_write_history ? 1 : 0);

                    String write_query = ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).write_query;
                    String read_query = ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).read_query;

                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).setQuery(is_write_history ? write_query : read_query);
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).loadData();
                    MLHistoryfromcontentsFragment._adapter.findFragmentByPosition(MLHistoryfromcontentsFragment._viewPager, is_write_history ? 1 : 0).initAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures the filter values now in force, filling only fields that are still null, so values
     * restored by setMotoSetting or by an earlier call survive. The first part handles the
     * contents filter for either mode, and the second the remaining write-history fields.
     */
    void metaloadData() {
        // write_query holds the write filters joined by "__":
        // contents, color, bookmark, memo, calendar start, calendar end
        if (contents_id != null && !contents_id.equals("")) {
            if (mMLHistoryFragment == null) mMLHistoryFragment = getParentFragment();

            if (is_write_history) {
                if (this.mMLHistoryFragment instanceof MLHistoryFragment) {
                    // With "kw__2__true__false__s__e", sp[0] is "kw" and sp[5] is "e".
                    // String.split drops trailing empty strings, so a query ending in empty fields
                    // yields fewer than six entries.
                    String[] sp = ((MLHistoryFragment) this.mMLHistoryFragment).write_query.split("__");
                    if (moto_write_contents_filter == null) {
                        moto_write_contents_filter = sp[0];
                    }
                } else {
                    Objects.requireNonNull(this.mMLHistoryFragment);
                    String[] sp = ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).write_query.split("__");
                    if (moto_write_contents_filter == null) {
                        moto_write_contents_filter = sp[0];
                    }
                }
            } else {
                // Read mode captures the whole read_query, not a part of it.
                if (this.mMLHistoryFragment instanceof MLHistoryFragment) {
                    if (moto_contents_filter == null)
                        moto_contents_filter = ((MLHistoryFragment) this.mMLHistoryFragment).read_query;
                } else {
                    if (moto_contents_filter == null) {
                        Objects.requireNonNull(this.mMLHistoryFragment);
                        moto_contents_filter = ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).read_query;
                    }
                }
            }

        } else {
            // Without a contents_id, the values come from the static session filters instead.
            if (is_write_history) {
                if (moto_write_contents_filter == null) {
                    moto_write_contents_filter = MLSessionActivity.getHistoryFilter(true);
                }
            } else {
                if (moto_contents_filter == null) {
                    moto_contents_filter = MLSessionActivity.getHistoryFilter(false);
                }
            }
        }

        // Only write-history mode has the color, bookmark, memo and calendar filters.
        if (is_write_history) {
            if (contents_id != null && !contents_id.equals("")) {
                if (mMLHistoryFragment == null) mMLHistoryFragment = getParentFragment();
                if (this.mMLHistoryFragment instanceof MLHistoryFragment) {
                    String[] sp = ((MLHistoryFragment) this.mMLHistoryFragment).write_query.split("__");
                    if (moto_color_filter == null) {
                        moto_color_filter = sp[1];
                    }
                } else {
                    Objects.requireNonNull(this.mMLHistoryFragment);
                    String[] sp = ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).write_query.split("__");
                    if (moto_color_filter == null) {
                        moto_color_filter = sp[1];
                    }
                }
            } else {
                if (moto_color_filter == null) {
                    moto_color_filter = MLSessionActivity.getColorFilter(is_write_history);
                }
            }
            // Relies on the parent-fragment fallback done at the start of this block.
            if (contents_id != null && !contents_id.equals("")) {
                if (this.mMLHistoryFragment instanceof MLHistoryFragment) {
                    String[] sp = ((MLHistoryFragment) this.mMLHistoryFragment).write_query.split("__");
                    if (moto_bookmark_filter == null) {
                        moto_bookmark_filter = sp[2];
                    }
                    if (moto_memo_filter == null) {
                        moto_memo_filter = sp[3];
                    }
                    if (moto_calender_start_filter == null) {
                        moto_calender_start_filter = sp[4];
                    }
                    if (moto_calender_end_filter == null) {
                        moto_calender_end_filter = sp[5];
                    }
                } else {
                    String[] sp = ((MLHistoryfromcontentsFragment) this.mMLHistoryFragment).write_query.split("__");
                    if (moto_bookmark_filter == null) {
                        moto_bookmark_filter = sp[2];
                    }
                    if (moto_memo_filter == null) {
                        moto_memo_filter = sp[3];
                    }
                    if (moto_calender_start_filter == null) {
                        moto_calender_start_filter = sp[4];
                    }
                    if (moto_calender_end_filter == null) {
                        moto_calender_end_filter = sp[5];
                    }
                }
            } else {
                if (moto_bookmark_filter == null) {
                    // Booleans are stored as "true"/"false" text so the restore paths can parse
                    // them back.
                    moto_bookmark_filter = Boolean.toString(MLSessionActivity.getBookMarkFilter());
                }
                if (moto_memo_filter == null) {
                    moto_memo_filter = Boolean.toString(MLSessionActivity.getMemoFilter());
                }
                if (moto_calender_start_filter == null) {
                    moto_calender_start_filter = MLSessionActivity.getCalendarStartFilter();
                }
                if (moto_calender_end_filter == null) {
                    moto_calender_end_filter = MLSessionActivity.getCalendarEndFilter();
                }
            }
        }
    }

    /**
     * Called from the show listener, so the final peek height is 900 and the sheet opens fully
     * expanded.
     */
    void change() {
        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));

        bottomSheetBehavior.setPeekHeight(900);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Hiding the sheet fires the STATE_HIDDEN callback set in onCreateDialog. The pending search
     * values in MLSessionActivity are then compared with the committed ones. Only if either
     * differs are they committed, after which handleUserExit runs.
     */
    void closedialog() {
        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        boolean tmp_purchase = MLSessionActivity.getTmpOnlineSearchPurchase();
        String tmp_filter = MLSessionActivity.getTmpSearchFilter();
        if (tmp_purchase != MLSessionActivity.getOnlineSearchPurchase() || !tmp_filter.equals(MLSessionActivity.getSearchFilter())) {
            MLSessionActivity.setSearchFilter(tmp_filter);
            MLSessionActivity.setOnlineSearchPurchase(tmp_purchase);
            handleUserExit();
        }
    }


    /**
     * A bottom-sheet behaviour that ignores the user: touches are neither intercepted nor handled,
     * nested scrolls never start, and pre-fling is declined. Its state therefore changes only
     * through setState calls.
     */
    public static class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
        @Override
        public boolean onInterceptTouchEvent(
                @NonNull CoordinatorLayout parent,
                @NonNull V child,
                @NonNull MotionEvent event
        ) {
            return false;
        }

        @Override
        public boolean onTouchEvent(
                @NonNull CoordinatorLayout parent,
                @NonNull V child,
                @NonNull MotionEvent event
        ) {
            return false;
        }

        @Override
        public boolean onStartNestedScroll(
                @NonNull CoordinatorLayout coordinatorLayout,
                @NonNull V child,
                @NonNull View directTargetChild,
                @NonNull View target,
                int axes
        ) {
            return false;
        }

        /**
         * Left empty, so consumed stays untouched and the scrolling child keeps all of dy.
         */
        @Override
        public void onNestedPreScroll(
                @NonNull CoordinatorLayout coordinatorLayout,
                @NonNull V child,
                @NonNull View target,
                int dx,
                int dy,
                @NonNull int[] consumed
        ) {
        }

        @Override
        public void onStopNestedScroll(
                CoordinatorLayout coordinatorLayout,
                @NonNull V child,
                @NonNull View target
        ) {
        }

        @Override
        public boolean onNestedPreFling(
                @NonNull CoordinatorLayout coordinatorLayout,
                @NonNull V child,
                @NonNull View target,
                float velocityX,
                float velocityY
        ) {
            return false;
        }
    }
}
