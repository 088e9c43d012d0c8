package com.zenterel.medilink.util.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * The prompt that asks the user to rate the app in the store. It is offered when the app has
 * been in use for INSTALL_DAYS days and the prompt's place (the startup notices) has been reached
 * LAUNCH_TIMES times, and not again within REMIND_DAYS of "あとで". "評価する" opens the app's store
 * page; it and "今後表示しない" stop the prompt for good. The counters live in SharedPreferences.
 */
public final class AppRate {

    /** Store type of the Google Play store, the only store the app is published in. */
    public static final int STORE_TYPE_GOOGLE_PLAY = 5;

    private static final int INSTALL_DAYS = 10;
    private static final int LAUNCH_TIMES = 10;
    private static final int REMIND_DAYS = 1;

    private static final String PREF_NAME = "app_rate_pref";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_REMIND_DATE = "remind_date";
    private static final String KEY_AGREE_SHOW_DIALOG = "agree_show_dialog";

    private static AppRate singleton;

    private final SharedPreferences preferences;
    private WeakReference<AlertDialog> dialogRef = new WeakReference<>(null);

    private AppRate(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!preferences.contains(KEY_INSTALL_DATE)) {
            preferences.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).apply();
        }
    }

    /**
     * The shared instance; the first call records the day the app began to be used.
     */
    public static synchronized AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate(context);
        }
        return singleton;
    }

    public int getStoreType() {
        return STORE_TYPE_GOOGLE_PLAY;
    }

    public boolean isShowingRateDialog() {
        AlertDialog dialog = dialogRef.get();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Counts this visit and shows the prompt over the activity when every condition holds.
     * Returns whether it was shown.
     */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        appRate.countLaunch();
        if (activity.isFinishing() || appRate.isShowingRateDialog() || !appRate.meetsConditions()) {
            return false;
        }
        appRate.showRateDialog(activity);
        return true;
    }

    private void countLaunch() {
        preferences.edit().putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    private boolean meetsConditions() {
        long now = System.currentTimeMillis();
        return preferences.getBoolean(KEY_AGREE_SHOW_DIALOG, true)
                && preferences.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES
                && now - preferences.getLong(KEY_INSTALL_DATE, now) >= TimeUnit.DAYS.toMillis(INSTALL_DAYS)
                && now - preferences.getLong(KEY_REMIND_DATE, 0) >= TimeUnit.DAYS.toMillis(REMIND_DAYS);
    }

    private void showRateDialog(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("アプリの評価")
                .setMessage("いつもご利用いただきありがとうございます。よろしければストアでの評価にご協力ください。")
                .setPositiveButton("評価する", (d, which) -> {
                    stopShowing();
                    openStore(activity);
                })
                .setNeutralButton("あとで", (d, which) -> remindLater())
                .setNegativeButton("今後表示しない", (d, which) -> stopShowing())
                .setOnCancelListener(d -> remindLater())
                .create();
        dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }

    private void remindLater() {
        preferences.edit().putLong(KEY_REMIND_DATE, System.currentTimeMillis()).apply();
    }

    private void stopShowing() {
        preferences.edit().putBoolean(KEY_AGREE_SHOW_DIALOG, false).apply();
    }

    /**
     * Opens the app's page in the Play Store app, or in a browser when the store app is missing.
     */
    private static void openStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                // Neither a store app nor a browser: nothing can show the page.
            }
        }
    }
}
