/*
 * Shows a tutorial pager in a bottom sheet whose pages come from the remote config value
 * "tutorial_page". That value is a JSON object whose "array" holds url, index and message per
 * page. Arrow images step the ViewPager and show or hide depending on the current page. Unless
 * loading fails, back press and outside touches cannot close the sheet, and the accept button sets
 * the terms flag on MLSessionActivity and dismisses it. newInstance, the view and the instance are
 * kept in static fields that each call or view creation overwrites.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenterel.medilink.adapter.TutorialViewAdapter;
import com.zenterel.medilink.models.TutorialItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TutorialsDialog extends BottomSheetDialogFragment {

    /**
     * Static, so each newInstance call replaces the activity stored by the previous one.
     */
    private static Activity mActivity;
    /**
     * Static holder of the current inflated view, replaced in onCreateView and cleared in
     * onDestroyView.
     */
    private static View view;
    private static TutorialsDialog instance1;
    private static final String TAG = TutorialsDialog.class.getSimpleName();
    private static final String remote_tag = "tutorial_page";

    /**
     * Arguments bundle is empty; the only input is the activity kept statically.
     */
    public static TutorialsDialog newInstance(Activity activity) {

        instance1 = new TutorialsDialog();
        Bundle args = new Bundle();
        instance1.setArguments(args);
        mActivity = activity;
        return instance1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance across configuration changes; the view is still rebuilt
        // each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.bottomsheet_tutorial, container, false);

        // Any failure here returns a view with no adapter, listeners or accept action, the sheet
        // is made cancelable, and setDispTutorial is not called.
        try{

            // Any missing key or malformed JSON jumps to the catch block described above.
            String remote_config = FirebaseRemoteConfig.getInstance().getString(remote_tag);
            JSONObject root = new JSONObject(remote_config);
            JSONArray stampJson = root.getJSONArray("array");

            ArrayList<TutorialItem> tabs_array = new ArrayList<>();
            // Pages follow the array order; the "index" field is only stored in each TutorialItem.
            for (int i = 0; i < stampJson.length(); i++) {

                JSONObject jsonObject = stampJson.getJSONObject(i);
                TutorialItem tutorialItem = new TutorialItem(jsonObject.getString("url"), jsonObject.getInt("index"), jsonObject.getString("message"));
                tabs_array.add(tutorialItem);
            }

            ViewPager mViewPager;

            mViewPager = view.findViewById(R.id.tutorial_viewpager);

            ImageView right_arrow = view.findViewById(R.id.imageView_tutorial_right);
            right_arrow.setOnClickListener(view -> {
                // Advances with animation unless already on the last page.
                if (mViewPager.getCurrentItem() != (tabs_array.size() - 1)) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
            });

            ImageView left_arrow = view.findViewById(R.id.imageView_tutorial_left);
            left_arrow.setOnClickListener(view -> {
                if (mViewPager.getCurrentItem() != 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                }
            });
            // Starts hidden because the pager opens on page 0.
            left_arrow.setVisibility(View.GONE);

            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    // With 3 pages: position 0 shows only the right arrow, 1 shows both, 2 shows
                    // only the left. With a single page the first case wins, so the right arrow
                    // stays visible but its click does nothing.
                    if (position == 0) {
                        right_arrow.setVisibility(View.VISIBLE);
                        left_arrow.setVisibility(View.GONE);
                    } else if (position == tabs_array.size() - 1) {
                        right_arrow.setVisibility(View.GONE);
                        left_arrow.setVisibility(View.VISIBLE);
                    } else {
                        right_arrow.setVisibility(View.VISIBLE);
                        left_arrow.setVisibility(View.VISIBLE);
                    }
                }
            });
            mViewPager.setAdapter(new TutorialViewAdapter(getChildFragmentManager(), tabs_array));

            Button button1 = view.findViewById(R.id.accsept_button);
            // Sets the terms flag, dismisses, then calls handleUserExit; the sheet cannot be
            // closed by cancel, so this is the normal way out.
            button1.setOnClickListener(view -> {
                MLSessionActivity.setTearmOfService(true);
                getDialog().dismiss();
                handleUserExit();
                Log.d(TAG, "button1, Perform action on click");
            });
            // Reached only after every page parsed and every view was wired.
            MLSessionActivity.setDispTutorial(true);
        } catch (Exception e) {
            e.printStackTrace();
            setCancelable(true);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static reference once the fragment's view is torn down.
        view = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Unless the pages fail to load, the back press and outside touches do not close the
        // sheet; only the accept button or hiding it does.
        setCancelable(false);
        // On show, forces the sheet expanded and watches its state changes.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
            behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            behaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Hiding is treated as an exit: handleUserExit runs before the dismissal.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        handleUserExit();
                        dismiss();
                    }

                    // Fully expand the BottomSheetDialog
                    if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_COLLAPSED)
                        behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        });

        return dialog;
    }

    /**
     * Bottom sheet behavior that ignores touch and fling events and refuses nested scrolls, so the
     * sheet cannot be dragged. It is an inner class, so each instance needs an enclosing
     * TutorialsDialog.
     */
    public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        @Override
        public boolean onInterceptTouchEvent(@NonNull final CoordinatorLayout parent,
                                             @NonNull final V child,
                                             @NonNull final MotionEvent event) {

            // prevent user interaction with bottom sheet
            return false;
        }

        /**
         * Not handling touches leaves drags to reach no sheet movement.
         */
        @Override
        public boolean onTouchEvent(@NonNull final CoordinatorLayout parent,
                                    @NonNull final V child,
                                    @NonNull final MotionEvent event) {
            return false;
        }

        /**
         * Returning false lets the nested child keep the fling.
         */
        @Override
        public boolean onNestedPreFling(@NonNull final CoordinatorLayout coordinatorLayout,
                                        @NonNull final V child,
                                        @NonNull final View target,
                                        final float velocityX,
                                        final float velocityY) {

            return false;
        }

        /**
         * Leaves consumed untouched, so the nested child receives the full scroll distance.
         */
        @Override
        public void onNestedPreScroll(@NonNull final CoordinatorLayout coordinatorLayout,
                                      @NonNull final V child,
                                      @NonNull final View target,
                                      final int dx,
                                      final int dy,
                                      @NonNull final int[] consumed) {
        }

        /**
         * Nothing to settle because no nested scroll is ever started.
         */
        @Override
        public void onStopNestedScroll(@NonNull final CoordinatorLayout coordinatorLayout,
                                       @NonNull final V child,
                                       @NonNull final View target) {
        }

        @Override
        public boolean onStartNestedScroll(@NonNull final CoordinatorLayout coordinatorLayout,
                                           @NonNull final V child,
                                           @NonNull final View directTargetChild,
                                           @NonNull final View target,
                                           final int nestedScrollAxes) {
            // return false to prevent user interaction with dialog (swipe to dismiss must be disabled)
            return false;
        }
    }

    /**
     * Called on both exit paths, after dismiss from the accept button and before dismiss when
     * hidden; its body is empty.
     */
    final void handleUserExit() {
    }
}
