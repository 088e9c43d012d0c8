/*
 * Shows the terms-of-service page in a WebView inside a bottom sheet that cannot be cancelled and
 * stays expanded. When an AuthActivity reference is present, accept records acceptance and decline
 * records refusal and finishes that activity. Without one, the sheet is view-only: the accept
 * button is hidden and the other button just closes it. The instance and the activity reference
 * are static and shared like a singleton. onDestroy clears the reference unless the host is only
 * changing configuration. handleUserExit tells the activity the sheet has gone.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenterel.medilink.util.ViewUtil;

public class TermofServiceDialog extends BottomSheetDialogFragment {

    /**
     * Loaded into the WebView each time the sheet's view is created.
     */
    private static final String TEARM_URL = "https://terms.example/terms-of-service.html";

    /**
     * Its presence switches between accept/decline mode and view-only mode. It is static so that
     * it survives fragment recreation.
     */
    private static AuthActivity mAuthActivity;

    private View view;


    /**
     * Cached instance reused by newInstance until onDestroy clears it.
     */
    private static TermofServiceDialog instance1 = null;

    public TermofServiceDialog() {

    }

    /**
     * Passing null produces the view-only mode. The reference is replaced even when the cached
     * instance is returned.
     */
    public static TermofServiceDialog newInstance(AuthActivity authActivity) {

        if (instance1 ==null) {
                instance1 = new TermofServiceDialog();

                Bundle bundle = new Bundle();

                // set Fragmentclass Arguments
                instance1.setArguments(bundle);
        }
        mAuthActivity = authActivity;
        return instance1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        // Keeping the reference across a rotation lets the recreated view show accept/decline
        // again. A null activity also clears it.
        if (activity == null || !activity.isChangingConfigurations()) {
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
        view = inflater.inflate(R.layout.bottomsheet_lisence, container, false);

        WebView webView = (WebView) view.findViewById(R.id.tearm_service_text);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);  //Configure the web page favorably
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(false);  //Set whether to support zooming
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);  //설정 로컬 캐시 활성화
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached.
        webView.getSettings().setAppCachePath(this.getActivity().getCacheDir().toString());  //Set the directory for the application's cache
        webView.getSettings().setLoadsImagesAutomatically(true);  //Configure the page to load images
        webView.getSettings().setAllowFileAccess(true);  //Set whether files on the WebView can be accessed or not
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // No WebViewClient is set, so links tapped inside the page are handed to the system to
        // open elsewhere rather than loading in this view.
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(TEARM_URL);

        Button accspetButton = (Button) view.findViewById(R.id.accsept_button);
        accspetButton.setText(R.string.dialog_terms_of_service_ok);

        Button canselButton = (Button) view.findViewById(R.id.cansel_button);
        canselButton.setText(R.string.dialog_terms_of_service_ng);

        //button-1
        accspetButton.setOnClickListener((View v) -> {
            // Acceptance is stored whether or not an activity is set, but the button is hidden in
            // view-only mode anyway.
            MLSessionActivity.setTearmOfService(true);
            getDialog().dismiss();
            handleUserExit();
            Log.d("debug", "button1, Perform action on click");
        });

        //button-2
        canselButton.setOnClickListener((View v) -> {
            if(mAuthActivity!= null){
                // Refusal is recorded only in accept/decline mode, so closing the view-only sheet
                // keeps an earlier acceptance.
                MLSessionActivity.setTearmOfService(false);
            }
            getDialog().dismiss();
            // The exit hook notifies the activity before it is finished.
            handleUserExit();
            if(mAuthActivity != null) {
                mAuthActivity.finish();
            }
            Log.d("debug", "button1, Perform action on click");
        });

        // Checked once, when the view is built, so a later newInstance with an activity does not
        // update a view that is already shown.
        if(mAuthActivity == null) {
            canselButton.setText(R.string.dialog_terms_of_service_cansel);
            accspetButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        this.setCancelable(false);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            try {
                ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity)(this.getContext())).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Screen height minus what convertDp2Px returns for 50; if that is 150 on a
                // 2000-pixel-tall display, the sheet is 1850 pixels tall.
                int height =
                        metrics.heightPixels - (int) ViewUtil.convertDp2Px(50.0F, this.getContext());

                if (params != null) {
                    params.height =  height;
                };

                bottomSheet.setLayoutParams(params);
            }catch(Exception e){
            }

            // Expanded after resizing, so the sheet opens at the computed height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            // keep the sheet expanded; hiding it closes the dialog
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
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
     * No-op in view-only mode. It is called from both buttons and when the sheet is hidden, so the
     * activity may be notified from any of these paths.
     */
    final void handleUserExit() {
        if(mAuthActivity != null) {
            mAuthActivity.dissmissEventListener();
        }

    }

    /**
     * Same behavior as the one in SettingAutoTimeDialog: every touch and nested-scroll hook
     * refuses or ignores input, so a sheet using it cannot be moved by the user.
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
