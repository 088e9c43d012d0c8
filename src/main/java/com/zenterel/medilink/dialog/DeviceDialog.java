/*
 * Shows a bottom sheet that lists devices under a title built from a message, with a button that
 * finishes the host activity. newInstance puts the message and error extra into the fragment
 * arguments but keeps the list in a static field. onCreateView reads both to fill the RecyclerView
 * and its adapter, and onResume sizes the window each time the sheet resumes.
 */
package com.zenterel.medilink.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.zenterel.medilink.R;
import com.zenterel.medilink.adapter.DeviceArrayAdapter;
import com.zenterel.medilink.models.DeviceItem;
import com.zenterel.medilink.util.ViewUtil;

import java.util.ArrayList;

public class DeviceDialog extends BottomSheetDialogFragment {

    /**
     * Static, so every instance shares the list passed by the most recent newInstance call;
     * onCreateView hands whatever it holds at that moment to the adapter.
     */
    private static ArrayList<DeviceItem> data;

    public static DeviceDialog newInstance(ArrayList<DeviceItem> list, String error_extra, String msg) {
        DeviceDialog mDialog = new DeviceDialog();
        Bundle args = new Bundle();
        args.putString("message", msg);
        args.putString("error_extra", error_extra);
        data = list;
        mDialog.setArguments(args);
        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String er_extra = getArguments().getString("error_extra");
        String msg = getArguments().getString("message");
        // Keeps the text from the first "ME" up to, but not including, the last character, so
        // "xME42." becomes "ME42". If the message has no "ME", indexOf gives -1 and substring
        // throws.
        msg = msg.substring(msg.indexOf("ME"), msg.length() - 1);
        msg = String.format(getString(R.string.dialog_device_title), msg);

        View v = inflater.inflate(R.layout.bottomsheet_device, container, false);
        ((TextView) v.findViewById(R.id.device_message)).setText(msg);
        RecyclerView rv = v.findViewById(R.id.devicelist);
        rv.setAdapter(new DeviceArrayAdapter(data, getContext(), getActivity(), er_extra, this));
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setClipToPadding(false);
        // The cast applies to the product, so density 2.625 gives 262 px of bottom
        // padding.
        rv.setPadding(0, 2, 0, (int) (ViewUtil.density(getContext()) * 100));

        ((MaterialButton) v.findViewById(R.id.cansel_button)).setOnClickListener(v1 -> getActivity().finish());

        // Nested scrolling is only switched on from API 21 (Lollipop) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rv.setNestedScrollingEnabled(true);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);
        float dpWidth = outMetrics.widthPixels;

        // cap the sheet width at 1440 px
        int window_width = (int) dpWidth;
        // A 1080 px screen keeps 1080 and a 2560 px screen gets 1440; the height always fills the
        // parent.
        if ((int) dpWidth < 1440) {
            window_width = (int) dpWidth;
        } else {
            window_width = 1440;
        }
        getDialog().getWindow().setLayout(window_width, ViewGroup.LayoutParams.MATCH_PARENT);
    }

}
