// Stand-in for the Alerter library, written from this app's calls (MLSessionActivity's news and
// maintenance banner). Shows a title and text banner over the top of the activity's decor view,
// removed after the set duration or by hide(). One banner is shown at a time.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public final class Alerter {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static WeakReference<Alerter> current;

    private final Activity activity;
    private final LinearLayout banner;
    private final TextView titleView;
    private final TextView textView;
    private long duration = 3000;
    private final Runnable timeout = this::remove;

    private Alerter(Activity activity) {
        this.activity = activity;
        int pad = dp(16);
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        int statusBar = 0;
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id != 0) {
            statusBar = activity.getResources().getDimensionPixelSize(id);
        }
        banner.setPadding(pad, pad + statusBar, pad, pad);
        titleView = new TextView(activity);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        textView = new TextView(activity);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        banner.addView(titleView);
        banner.addView(textView);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    /** Removes the banner on screen, if any. */
    public static void hide() {
        Runnable r = () -> {
            Alerter a = current == null ? null : current.get();
            if (a != null) {
                a.remove();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            HANDLER.post(r);
        }
    }

    public Alerter setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public Alerter setText(CharSequence text) {
        textView.setText(text);
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorResId) {
        banner.setBackgroundColor(ContextCompat.getColor(activity, colorResId));
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        banner.setOnClickListener(listener);
        return this;
    }

    public void show() {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            hide();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // The banner is added here and taken away in remove all at once, without the slide-in
            // and slide-out animation that the Alerter library plays.
            decor.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            banner.bringToFront();
            current = new WeakReference<>(this);
            HANDLER.postDelayed(timeout, duration);
        });
    }

    private void remove() {
        HANDLER.removeCallbacks(timeout);
        ViewGroup parent = (ViewGroup) banner.getParent();
        if (parent != null) {
            parent.removeView(banner);
        }
        if (current != null && current.get() == this) {
            current = null;
        }
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
