/*
 * Shows a bottom sheet listing PDFs, built by PdfArrayAdapter from a JSON array passed as the
 * message argument, plus a cancel button. onCreateView parses the message and binds the list.
 * onResume sizes the dialog window, and onCreateDialog sets the peek height and dismisses the
 * fragment once the sheet is hidden. MovieSettingDialog subclasses it and keeps these window and
 * sheet settings.
 */
package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.PdfArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class PdfSelectionDialog extends BottomSheetDialogFragment {
    /**
     * Static, so one value is shared by every instance and outlives the dialog; each onCreateView
     * overwrites it when the message parses.
     */
    private static JSONArray similarWords;
    public Dialog d;

    public static PdfSelectionDialog newInstance(String message) {
        final PdfSelectionDialog dialog = new PdfSelectionDialog();
        //引数を利用するばあはBundleを生成
        Bundle bundle = new Bundle();
        bundle.putString("message",message);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        View v = inflater.inflate(R.layout.bottomsheet_device, container, false);
        TextView main_message = v.findViewById(R.id.device_message);
        main_message.setText(getContext().getString(R.string.movie_pdf_list_title));
        // If message is not a valid JSON array, the exception is only logged. similarWords then
        // keeps the array from an earlier instance, or null on first use, and that value goes to
        // the adapter.
        try {
            similarWords = new JSONArray(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RecyclerView mRecyclerView = v.findViewById(R.id.devicelist);
        PdfArrayAdapter mAdapter = new PdfArrayAdapter(similarWords,getContext(),getActivity(),this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setClipToPadding(false);
        // Small top and bottom padding in px; with clipToPadding off, items can scroll through it.
        mRecyclerView.setPadding(0, 2, 0, 10);
        MaterialButton cansel_button = v.findViewById(R.id.cansel_button);
        cansel_button.setText(getContext().getString(R.string.search_prediction_cansel));
        cansel_button.setOnClickListener(v1 -> {
            dismiss();
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRecyclerView.setNestedScrollingEnabled(true);
        }

        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Caps the window width at 1440 px and sets the height to -1, which is MATCH_PARENT.
        // Example: a 1600 px wide display gives 1440, and a 1080 px one keeps 1080. Running in
        // onResume applies the size again each time the fragment resumes.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        if(width > 1440){
            width = 1440;
        }
        this.getDialog().getWindow().setLayout(width, -1);
    }


    /**
     * Returns false from every touch and nested-scroll hook it overrides and consumes no
     * pre-scroll, so a sheet using this behavior does not react to drags or flings.
     */
    public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
            return false;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {

        }

        @Override
        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {

        }

        @Override
        public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Ignores id and only dismisses the fragment.
     */
    public void handleUserExit(String id) {
        dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        d = super.onCreateDialog(savedInstanceState);
        d.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(com.zenterel.medilink.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // Peek height is in raw pixels, so it stays 1440 px whatever the screen density.
            behavior.setPeekHeight(1440);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int i) {
                    // Whether the sheet is dragged down or hidden in code, reaching STATE_HIDDEN
                    // dismisses the fragment, so no invisible sheet stays attached.
                    if(i == BottomSheetBehavior.STATE_HIDDEN){
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                }
            });
        });
        return d;
    }
}
