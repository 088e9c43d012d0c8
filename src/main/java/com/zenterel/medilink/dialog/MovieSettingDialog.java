/*
 * Shows the movie settings sheet: a list built by MovieSettingAdapter from the video arguments,
 * and a cancel button that dismisses it. It extends PdfSelectionDialog and overrides only
 * onCreateView. The width cap from onResume, the 1440 px peek height and the dismiss-on-hidden
 * callback are therefore inherited unchanged.
 */
package com.zenterel.medilink.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.MovieSettingAdapter;

public class MovieSettingDialog extends PdfSelectionDialog {
    /**
     * Hides the superclass field of the same name; the inherited onCreateDialog assigns
     * PdfSelectionDialog's d, not this one.
     */
    public Dialog d;

    public static MovieSettingDialog newInstance(String message,String course_id,String chapter_id, String video_id, String contents_code,String video_hash,boolean enableDeleteFunction) {
        final MovieSettingDialog dialog = new MovieSettingDialog();
        //引数を利用するばあはBundleを生成
        Bundle bundle = new Bundle();
        bundle.putString("message",message);
        bundle.putString("contents_code",contents_code);
        bundle.putString("course_id",course_id);
        bundle.putString("chapter_id",chapter_id);
        bundle.putString("video_id",video_id);
        bundle.putString("video_hash",video_hash);
        bundle.putBoolean("enable_delete",enableDeleteFunction);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        View v = inflater.inflate(R.layout.bottomsheet_device, container, false);
        TextView main_message = v.findViewById(R.id.device_message);
        main_message.setText(getContext().getString(R.string.movie_setting_title));
        RecyclerView mRecyclerView = v.findViewById(R.id.devicelist);
        // The adapter receives this fragment and the host activity together with the contents
        // code, video id, video hash and enable_delete flag from the arguments.
        MovieSettingAdapter mAdapter = new MovieSettingAdapter(
                getArguments().getString("contents_code"),
                 getArguments().getString("video_id"),
                getContext(),
                getActivity(),
                getArguments().getString("video_hash")
                ,this,
                getArguments().getBoolean("enable_delete"));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setPadding(0, 2, 0, 10);
        MaterialButton cansel_button = v.findViewById(R.id.cansel_button);
        cansel_button.setText(getContext().getString(R.string.search_prediction_cansel));
        cansel_button.setOnClickListener(v1 -> {
            dismiss();
        });
        // setNestedScrollingEnabled exists on View only from API 21, hence the check; enabling it
        // lets the list scroll inside the sheet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRecyclerView.setNestedScrollingEnabled(true);
        }

        return v;
    }
}
