package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.PredictionArrayAdapter;
import com.zenterel.medilink.fragment.MLSearchInnerResultFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bottom sheet offering the search API's similar words when a search found nothing. The
 * "message" argument is the similarWords JSON array text. Picking a word searches for it again in
 * the MLSearchInnerResultFragment that shows this sheet as a child; the close button only
 * dismisses.
 */
public class SearchPredictionDialog extends BottomSheetDialogFragment {

    public Dialog d;

    public static SearchPredictionDialog newInstance(String message) {
        final SearchPredictionDialog dialog = new SearchPredictionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        View v = inflater.inflate(R.layout.bottomsheet_device, container, false);
        TextView main_message = v.findViewById(R.id.device_message);
        main_message.setText(getString(R.string.search_prediction_title));
        // An unreadable argument leaves the list empty; the sheet can still be closed.
        JSONArray similarWords = new JSONArray();
        try {
            similarWords = new JSONArray(message);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        RecyclerView mRecyclerView = v.findViewById(R.id.devicelist);
        mRecyclerView.setAdapter(new PredictionArrayAdapter(similarWords, getContext(), getActivity(), this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setPadding(0, 2, 0, 10);
        mRecyclerView.setNestedScrollingEnabled(true);
        MaterialButton cansel_button = v.findViewById(R.id.cansel_button);
        cansel_button.setText(getString(R.string.search_prediction_cansel));
        cansel_button.setOnClickListener(v1 -> dismiss());
        return v;
    }

    /**
     * Caps the sheet width at 1440 px, as the other list sheets do.
     */
    @Override
    public void onResume() {
        super.onResume();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = Math.min(metrics.widthPixels, 1440);
        this.getDialog().getWindow().setLayout(width, -1);
    }

    /**
     * Called with the word the user picked: the hosting result fragment searches for it from the
     * first page, clearing the earlier results, and the sheet closes.
     */
    public void handleUserExit(String text) {
        Fragment parent = getParentFragment();
        if (parent instanceof MLSearchInnerResultFragment && text != null && !text.equals("")) {
            ((MLSearchInnerResultFragment) parent).getSearchDataReset(text, 0, true);
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A swipe down that hides the sheet dismisses the fragment too.
        d = super.onCreateDialog(savedInstanceState);
        d.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(1440);
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int i) {
                    if (i == BottomSheetBehavior.STATE_HIDDEN) {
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
