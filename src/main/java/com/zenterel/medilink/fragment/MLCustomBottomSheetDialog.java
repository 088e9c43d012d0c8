/*
 * A bottom sheet dialog whose window fills the screen height and takes the display's full pixel
 * width, capped at 1440 px.
 */
package com.zenterel.medilink.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

public class MLCustomBottomSheetDialog extends BottomSheetDialog {

    public MLCustomBottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = Objects.requireNonNull((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // For example, a display 1080 px wide gives a 1080 px dialog, and one 1600 px wide gives
        // 1440 px.
        int dialogWidth = metrics.widthPixels;

        // 横幅は最大 1440px に制限する
        if (metrics.widthPixels >= 1440)
            dialogWidth = 1440;

        Window window = Objects.requireNonNull(getWindow());
        // The size is applied after super.onCreate, once the dialog's window has been set up.
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
