/*
 * Shows a bottom sheet asking the user to switch the device clock to automatic, with a single
 * button that closes the sheet and finishes the remembered activity. One shared instance and one
 * activity reference are kept in static fields: newInstance creates the instance once and replaces
 * the activity on every call, and onDestroy clears each field only if it still belongs to this
 * fragment. onCreateDialog makes the sheet non-cancelable and forces it back to expanded whenever
 * it is dragged or collapsed, so the button or a hide is the only way out.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SettingAutoTimeDialog extends BottomSheetDialogFragment {

    /**
     * Static, so it outlives a fragment instance; it is set by newInstance or, failing that, by
     * onAttach.
     */
    private static Activity mAuthActivity;

    private View view;

    /**
     * Cached instance returned by newInstance until onDestroy clears it.
     */
    private static SettingAutoTimeDialog instance1 = null;

    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public SettingAutoTimeDialog() {

    }

    public static SettingAutoTimeDialog newInstance(Activity authActivity) {

        if (instance1 ==null) {
                instance1 = new SettingAutoTimeDialog();

                Bundle bundle = new Bundle();

                // set Fragmentclass Arguments
                instance1.setArguments(bundle);
        }

        // Overwritten even when an existing instance is returned, so the latest caller's activity
        // is the one finished later.
        mAuthActivity = authActivity;

        return instance1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fills the reference only when nothing was set, for example when the system recreated the
        // fragment without calling newInstance.
        if (mAuthActivity == null && context instanceof Activity) {
            mAuthActivity = (Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Compared by identity, so a different activity stored by a later newInstance call is
        // kept.
        if (mAuthActivity == getActivity()) {
            mAuthActivity = null;
        }
        if (instance1 == this) {
            instance1 = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reuses the terms-sheet layout; the WebView and accept button are hidden, leaving the
        // message and one button.
        view = inflater.inflate(R.layout.bottomsheet_lisence, container, false);

        WebView webView = (WebView) view.findViewById(R.id.tearm_service_text);
        webView.setVisibility(View.GONE);

        TextView messageText = (TextView)view.findViewById(R.id.textView4);
        // The message and button label are fixed strings here, not string resources, so they are
        // not localized.
        messageText.setText("時刻設定を自動にしてください");
        Button accspetButton = (Button) view.findViewById(R.id.accsept_button);
        accspetButton.setVisibility(View.GONE);
        Button canselButton = (Button) view.findViewById(R.id.cansel_button);
        canselButton.setText("終了する");

        //button-1
        canselButton.setOnClickListener((View v) -> {
            // Dismisses first, then runs the exit hook, then finishes the remembered activity if
            // one is set.
            getDialog().dismiss();
            handleUserExit();
            if(mAuthActivity != null) {
                mAuthActivity.finish();
            }
            Log.d("debug", "button1, Perform action on click");
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // DialogFragment applies its own cancelable flag to the dialog, so it is set on the
        // fragment to block back presses and outside taps.
        this.setCancelable(false);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // The sheet container exists only once the dialog is shown, which is why this lookup
            // runs in the show listener.
            FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            // keep the sheet expanded; hiding it closes the dialog
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // The exit hook runs before dismiss while the fragment is still attached.
                        handleUserExit();
                        dismiss();
                    }
                    if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                }
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        });
        return dialog;
    }

    /**
     * Shared exit hook for both the button and a hidden sheet, so anything added here runs on both
     * paths.
     */
    final void handleUserExit() {
        // 終了アクションが必要ならここに

    }

    /**
     * A behavior whose touch and nested-scroll hooks all refuse or ignore input, so a sheet using
     * it cannot be dragged by the user. As a non-static inner class, it needs an enclosing dialog
     * instance to be created.
     */
    public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        @Override
        public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
            return false;
        }

        @Override
        public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
            return false;
        }

        @Override
        public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
            return false;
        }

        @Override
        public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target) {
        }
    }
}
