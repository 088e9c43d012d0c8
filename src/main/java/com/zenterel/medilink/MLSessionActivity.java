package com.zenterel.medilink;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.android.volley.RequestQueue;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;

import io.realm.Realm;

/**
 * Base activity holding state shared by every subclass instance through static fields: the
 * preference stores, the Realm instance, the request queue and the network flag. As a
 * ConnectionReceiver.Observer it receives onConnect and onDisconnect.
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer {
    private static final String TAG = "MLSessionActivity";
    protected static final String COMMON_TAG = "ME000";
    /**
     * Every static getter and setter below dereferences pref_login, so it has to be assigned
     * before any of them is called. Setters use apply(), which writes to disk asynchronously; a
     * read through the same SharedPreferences object sees the new value at once.
     */
    public static SharedPreferences pref_login;
    public static SharedPreferences pref_note;
    public static Realm realm;
    public static RequestQueue mQueue;
    /**
     * Shared by all instances, so one activity's connect or disconnect handling suppresses the
     * same transition in the others.
     */
    public static boolean enableNetwork;
    private static String error_01 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_001\uff09";
    private static String error_02 = "\u30b5\u30fc\u30d0\u30fc\u5074\u3067\u8a8d\u8a3c\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\uff08%s_002\uff09";
    private static String error_03 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_003\uff09";
    private static String error_04 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_004\uff09";
    private static String error_05 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_005\uff09";
    /**
     * Takes three format arguments, while the other messages take one.
     */
    private static String error_99 = "\u672a\u77e5\u306e\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002%s\n%s\uff08%s_005\uff09";
    protected BottomSheetDialog mBottomSheetDialog;
    protected LinearLayout delete_cansel;
    protected LinearLayout delete_do;
    protected WebView mWv;
    protected LinearLayout progressBar_background;
    private static final int LOADER_ID = 0;
    private ActionBar ab;
    private View view;
    boolean do_update = false;
    String information_url = null;
    private static final String get_header_mime = "application/x-www-form-urlencoded; charset=UTF-8";

    /**
     * 0:Wifi
     * 1:モバイル
     * -1:ネットワーク接続なし
     */
    public int chkNetworkStatus() {
        // Wi-Fi is checked before mobile, so a device with both connected or connecting reports 0.
        // Each toast appears only when getDebugLogToast() returns true.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) MLSessionActivity.this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetwork.isConnectedOrConnecting()) {
            if (getDebugLogToast()) {
                Toast.makeText(this, "Wifi", Toast.LENGTH_LONG).show();
            }
            return 0;
        } else if (mobileNetwork.isConnectedOrConnecting()) {
            if (getDebugLogToast()) {
                Toast.makeText(this, "Mobile 3G ", Toast.LENGTH_LONG).show();
            }
            return 1;
        } else {
            if (getDebugLogToast()) {
                Toast.makeText(this, "No Network ", Toast.LENGTH_LONG).show();
            }
            return -1;
        }
    }

    protected static ConnectionReceiver receiver;

    /**
     * Sets enableNetwork from the active network and switches Firestore's network on or off to
     * match. With no active network the failure snackbar is shown every time. On the connected
     * path a snackbar is shown only if the flag was false beforehand.
     */
    public void initConnectCheck() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) MLSessionActivity.this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (enableNetwork == false) {
                dispSnackBar(enableNetwork);
            }
            enableNetwork = true;
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.enableNetwork();
        } else {
            enableNetwork = false;
            dispSnackBar(enableNetwork);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.disableNetwork();
        }
    }

    @Override
    public void onConnect() {
        if (enableNetwork == false) {
            enableNetwork = true;
            dispSnackBar(enableNetwork);
            getBaristaToken("", "");
            startHealthCheck();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.enableNetwork();
        }
    }

    @Override
    public void onDisconnect() {
        if (enableNetwork == true) {
            enableNetwork = false;
            dispSnackBar(enableNetwork);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.disableNetwork();
        }
    }

    /**
     * When MLConst.CONNECT_MODE is 2, no snackbar is shown at all. Any exception is printed and
     * swallowed. For example, Snackbar.make throws when findViewById finds no R.id.main_contents
     * in the current layout, so such screens simply get no snackbar.
     */
    private void dispSnackBar(boolean status) {
        if (MLConst.CONNECT_MODE == 2) {
            return;
        }
        try {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main_contents), "", Snackbar.LENGTH_LONG);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

            // The default snackbar text is hidden and kept 16 pixels high, so only the inflated
            // custom layout is visible.
            TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
            textView.setVisibility(View.INVISIBLE);
            textView.setHeight(16);

            View snackbarLayout2 = LayoutInflater.from(MLSessionActivity.this).inflate(R.layout.snackbar_connect, null);
            TextView textView2 = snackbarLayout2.findViewById(R.id.snack_text);

            LinearLayout linearLayout = snackbarLayout2.findViewById(R.id.snack_layout);
            if (status) {
                textView2.setText(getString(R.string.connection_success));
                linearLayout.setBackgroundColor(Color.GREEN);
                snackbar.setDuration(Snackbar.LENGTH_SHORT);
            } else {
                textView2.setText(getString(R.string.connection_failed));
                linearLayout.setBackgroundColor(Color.RED);
                // A disconnected snackbar stays until it is dismissed or replaced, while the
                // connected one disappears after the short duration.
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            }

            textView2.setTextColor(Color.WHITE);
            snackbarLayout.setPadding(0, 0, 0, 0);
            // Inserted at index 0 so the custom layout sits ahead of the snackbar's own children.
            snackbarLayout.addView(snackbarLayout2, 0);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getOnlineSearchSortIndex() {
        return pref_login.getString("online_search_sort_index", "");
    }

    public static void setOnlineSearchSortIndex(String onlineSearchSortIndex) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("online_search_sort_index", onlineSearchSortIndex);
        editor.apply();
    }

    public static boolean getOnlineSearchPurchase() {
        return pref_login.getBoolean("online_search_purchase", true);
    }

    public static void setOnlineSearchPurchase(boolean onlineSearchPurchase) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("online_search_purchase", onlineSearchPurchase);
        editor.apply();
    }

    public static boolean getSearchOptionFirstDisplay() {
        return pref_login.getBoolean("search_option_first_display", true);
    }

    public static void setSearchOptionFirstDisplay(boolean onlineSearchPurchase) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("search_option_first_display", onlineSearchPurchase);
        editor.apply();
    }

    public static boolean getOnlineSearch() {
        return pref_login.getBoolean("online_search", true);
    }

    public static void setOnlineSearch(boolean onlineSearch) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("online_search", onlineSearch);
        editor.apply();
    }

    /**
     * Defaults to 100 when unset.
     */
    public static int getWebViewFontSize() {
        return pref_login.getInt("webview_font_size", 100);
    }

    public static void setWebViewFontSize(int fontSize) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("webview_font_size", fontSize);
        editor.apply();
    }

    /**
     * Defaults to role 1 when no role has been stored.
     */
    public static int getUserRole() {
        return pref_login.getInt("login_user_role", 1);
    }

    public static void setUserRole(int userrole) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("login_user_role", userrole);
        editor.apply();
    }

    public static boolean getTutorialOfService() {
        return pref_login.getBoolean("tutorial", true);
    }

    public static void setTutorialOfService(boolean tutorial) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("tutorial", tutorial);
        editor.apply();
    }

    public static long getActivefromUser() {
        return pref_login.getLong("active_user", 0);
    }

    public static void setActivefromUser(long active_user) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("active_user", active_user);
        editor.apply();
    }

    public static boolean getTearmOfService() {
        return pref_login.getBoolean("term_of_service", false);
    }

    public static void setTearmOfService(boolean term_of_service) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("term_of_service", term_of_service);
        editor.apply();
    }

    public static boolean getDispTutorial() {
        return pref_login.getBoolean("disp_tutorial", false);
    }

    public static void setDispTutorial(boolean disp_tutorial) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("disp_tutorial", disp_tutorial);
        editor.apply();
    }

    public static boolean getMovieStar() {
        return pref_login.getBoolean("movie_star", false);
    }

    public static void setMovieStar(boolean starAnimeation) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("movie_star", starAnimeation);
        editor.apply();
    }

    public static int getMainTabIndex() {
        return pref_login.getInt("main_tab_index", 0);
    }

    public static void setMainTabIndex(int main_tab_index) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("main_tab_index", main_tab_index);
        editor.apply();
    }

    public static String getMedilinkId() {
        return pref_login.getString("medilink_id", "AND");
    }

    public static void setGetVideoSkipTime(int video_play_skip_time) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("video_play_skip_time", video_play_skip_time);
        editor.apply();
    }

    public static int getGetVideoSkipTime() {
        return pref_login.getInt("video_play_skip_time", 15000);
    }

    public static void setMedilinkId(String medilink_id) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("medilink_id", medilink_id);
        editor.apply();
    }

    public static String getSearchFilter() {
        return pref_login.getString("search_filter_and_or", "AND");
    }

    public static void setSearchFilter(String and_or) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("search_filter_and_or", and_or);
        editor.apply();
    }

    /**
     * Falls back to the first entry of MLConst.colorcode when no marker color has been saved.
     */
    public static String getMarkerColor() {
        return pref_login.getString("marker_color", MLConst.colorcode[0]);
    }

    public static void setMarkerColor(String color) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("marker_color", color);
        editor.apply();
    }

    /**
     * The temporary search filter and purchase flag are kept under separate "tmp" keys. Changing
     * them does not alter the persisted values read by getSearchFilter and
     * getOnlineSearchPurchase.
     */
    public static String getTmpSearchFilter() {
        return pref_login.getString("search_filter_tmp_change_and_or", "AND");
    }

    public static void setTmpSearchFilter(String and_or) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("search_filter_tmp_change_and_or", and_or);
        editor.apply();
    }

    public static boolean getMoviePlayListMode() {
        return pref_login.getBoolean("movie_play_playlist", false);
    }

    public static void setMoviePlayListMode(boolean playList) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("movie_play_playlist", playList);
        editor.apply();
    }

    /**
     * Defaults to 1f when no speed has been saved.
     */
    public static float getMoviePlaySpeed() {
        return pref_login.getFloat("movie_play_play_speed", 1f);
    }

    public static void setMoviePlaySpeed(float speed) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putFloat("movie_play_play_speed", speed);
        editor.apply();
    }

    public static void setDebugLogToast(boolean enable) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("debug_log_2_toast",enable);
        editor.apply();
    }

    public static boolean getTmpOnlineSearchPurchase() {
        return pref_login.getBoolean("tmp_change_online_search_purchase", true);
    }

    public static void setTmpOnlineSearchPurchase(boolean tmpOnlineSearchPurchase) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("tmp_change_online_search_purchase", tmpOnlineSearchPurchase);
        editor.apply();
    }

    /**
     * Tab indexes default to 0, the first tab.
     */
    public static int getHistoryTabIndex() {
        return pref_login.getInt("history_tab_index", 0);
    }

    public static void setHistoryTabIndex(int index) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("history_tab_index", index);
        editor.apply();
    }

    /**
     * Defaults to "first_note_tab" when unset.
     */
    public static String getNotePearentId() {
        return pref_login.getString("inner_note_default", "first_note_tab");
    }

    public static void setNotePearentId(String index) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("inner_note_default", index);
        editor.apply();
    }

    /**
     * The write flag selects between two independent keys. Both default to a JSON object whose
     * "contents" list holds "all".
     */
    public static String getHistoryFilter(boolean write) {
        if (write) {
            return pref_login.getString("write_history_filter", "{\"contents\":[\"all\"]}");
        } else {
            return pref_login.getString("read_history_filter", "{\"contents\":[\"all\"]}");
        }
    }

    public static void setHistoryFilter(boolean write, String filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        if (write) {
            editor.putString("write_history_filter", filter);
        } else {
            editor.putString("read_history_filter", filter);
        }

        editor.apply();
    }

    /**
     * Same key split as getHistoryFilter. The default JSON lists "all" under "colors".
     */
    public static String getColorFilter(boolean write) {
        if (write) {
            return pref_login.getString("write_history_color_filter", "{\"colors\":[\"all\"]}");
        } else {
            return pref_login.getString("read_history_color_filter", "{\"colors\":[\"all\"]}");
        }
    }

    public static void setColorFilter(boolean write, String filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        if (write) {
            editor.putString("write_history_color_filter", filter);
        } else {
            editor.putString("read_history_color_filter", filter);
        }

        editor.apply();
    }

    public static boolean enableVideoPlayBackground() {
        return pref_login.getBoolean("video_play_enable_background", false);
    }

    public static void setEnableVideoPlayBackground(boolean limit) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("video_play_enable_background", limit);
        editor.apply();
    }

    public static boolean getBookMarkFilter() {
        return pref_login.getBoolean("write_history_bookmark_filter", true);
    }

    public static void setBookMarkFilter(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("write_history_bookmark_filter", filter);
        editor.apply();
    }

    /**
     * getResumeToggle, getMovieResumeToggle, setResumeToggle and setMovieResumeToggle all use the
     * key "read_resume_toggle". They are one setting: writing through either setter changes what
     * both getters return.
     */
    public static boolean getResumeToggle() {
        return pref_login.getBoolean("read_resume_toggle", true);
    }

    public static void setMovieResumeToggle(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("read_resume_toggle", filter);
        editor.apply();
    }

    public static boolean getMovieResumeToggle() {
        return pref_login.getBoolean("read_resume_toggle", true);
    }

    public static void setResumeToggle(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("read_resume_toggle", filter);
        editor.apply();
    }

    public static boolean getMemoFilter() {
        return pref_login.getBoolean("write_history_memo_filter", true);
    }

    public static void setMemoFilter(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("write_history_memo_filter", filter);
        editor.apply();
    }

    /**
     * The default start and end strings use the "yyyy/MM/dd HH:mm:ss" layout and span a very wide
     * range. Values stored here are read back as-is, so callers should keep to the same layout.
     */
    public static String getCalendarStartFilter() {
        return pref_login.getString("write_history_calendar_start_filter", "1900/01/01 00:00:00");
    }

    public static void setCalendarStartFilter(String day) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("write_history_calendar_start_filter", day);
        editor.apply();
    }

    public static String getCalendarEndFilter() {
        return pref_login.getString("write_history_calendar_end_filter", "9999/01/01 00:00:00");
    }

    public static void setCalendarEndFilter(String day) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("write_history_calendar_end_filter", day);
        editor.apply();
    }

    public static int getReviewModeMenuLayou() {
        return pref_login.getInt("review_menu_layout", 0);
    }

    public static void setReviewModeMenuLayout(int filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("review_menu_layout", filter);
        editor.apply();
    }

    public static boolean getOnlyWifiToggle() {
        return pref_login.getBoolean("only_wifi_download", false);
    }

    public static void setOnlyWifiToggle(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("only_wifi_download", filter);
        editor.apply();
    }

    public static boolean getPullToRefreshToggle() {
        return pref_login.getBoolean("pull_to_refresh", true);
    }

    public static void setPullToRefreshoggle(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("pull_to_refresh", filter);
        editor.apply();
    }

    /**
     * These credential getters return null when nothing is stored. The token getters below return
     * an empty string instead.
     */
    public static String getUserId_2() {
        return pref_login.getString("login", null);
    }

    public static String getUserPass() {
        return pref_login.getString("password", null);
    }

    public static String getTmpUserId() {
        return pref_login.getString("tmp_login", null);
    }

    public static String getTmpUserPass() {
        return pref_login.getString("tmp_password", null);
    }

    public static void setBaristaAccessToken(String access_token) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("access_token", access_token);
        editor.apply();
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public static String getBaristaAccessToken() {
        return pref_login.getString("access_token", "");
    }

    public static void setBaristaAccessExpire(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("access_token_limit_date", limit_date);
        editor.apply();
    }

    /**
     * Each expiry and update timestamp getter returns 0 when nothing has been stored.
     */
    public static long getBaristaAccessExpire() {
        return pref_login.getLong("access_token_limit_date", 0);
    }

    public static void setBaristaRefreshToken(String reflesh_token) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("reflesh_token", reflesh_token);
        editor.apply();
    }

    public static String getBaristaRefreshToken() {
        return pref_login.getString("reflesh_token", "");
    }

    public static void setBaristaRefreshExpire(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("reflesh_token_limit_date", limit_date);
        editor.apply();
    }

    public static long getBaristaRefreshExpire() {
        return pref_login.getLong("reflesh_token_limit_date", 0);
    }

    public static void setStartUpExpire(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("startup_limit_date", limit_date);
        editor.apply();
    }

    public static long getStartUpExpire() {
        return pref_login.getLong("startup_limit_date", 0);
    }

    public static void setAutoBaristaGetTokn(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("auto_barista_token_update", limit_date);
        editor.apply();
    }

    public static long getAutoBaristaGetTokn() {
        return pref_login.getLong("auto_barista_token_update", 0);
    }

    public static void setAutoStartUp(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("auto_startup_update", limit_date);
        editor.apply();
    }

    public static long getAutoStartUp() {
        return pref_login.getLong("auto_startup_update", 0);
    }

    public static void setAuthAt(long authenticated_at) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("authenticated_at", authenticated_at);
        editor.apply();
    }

    /**
     * Returns the stored value unchanged when it has 10 digits or fewer, including the default 0.
     * When it has 11 or more digits, only the first 9 digits are kept. For example, 1700000000123
     * (13 digits) becomes 170000000. A stored 1700000000 (10 digits) comes back as 1700000000.
     */
    public static long getAuthAt() {
        long unixTime = pref_login.getLong("authenticated_at", 0);
        int unixTime_len = String.valueOf(unixTime).length();
        Log.d(TAG, "getAuthAt() = " + unixTime);
        if (unixTime_len >= 11) {
            return Long.parseLong(String.valueOf(unixTime).substring(0, 9));
        }
        // Reads the preference again instead of reusing unixTime. Both reads use the same key and
        // default, so the result matches the value that was logged.
        return pref_login.getLong("authenticated_at", 0);
    }

}
