/*
 * Keeps the signed-in session for the activities built on it, and holds that session in static
 * fields shared by every instance and every static helper: the pref_login preferences, one Realm
 * instance, the Volley queue and the enableNetwork flag. All of these are set in onCreate, which
 * must run before any static accessor is used. The many small accessors each read or write one
 * preference key. The network methods post form bodies to the store API with a bearer token and
 * the cookie jar, pass every response through storeCookies, and write the results into Realm or
 * Firestore. A token refresh in getBaristaToken leads to startUp, startUp can lead to getContents,
 * and getContents ends by calling getMovieLisenceContents, so one refresh can set off a chain of
 * requests; connectivity callbacks flip enableNetwork, and the logout paths clear tokens, cookies
 * and web storage before restarting the main activity.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tapadoo.alerter.Alerter;
import com.zenterel.medilink.adapter.InfomationArrayAdapter;
import com.zenterel.medilink.adapter.TitleArrayAdapter;
import com.zenterel.medilink.dialog.DeviceDialog;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.fragment.MLInfoInnerFragment;
import com.zenterel.medilink.fragment.MLSettingInnerFragment;
import com.zenterel.medilink.loader.AutoGetBaristaToken;
import com.zenterel.medilink.loader.AutoStartup;
import com.zenterel.medilink.loader.DeleteFileLorder;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.DeviceItem;
import com.zenterel.medilink.models.IconItem;
import com.zenterel.medilink.models.InformationItem;
import com.zenterel.medilink.models.MovieCategoryItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.PurchaseItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.SettingItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.ViewUtil;
import com.zenterel.medilink.util.rate.AppRate;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * セッション管理を行うActivity
 *
 *   Volleyを使って通信する
 */
/**
 * <p>
 * アプリ内のセッション状態を保持させる
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer {
    /**
     * Log tag used by getAuthAt and by the ActivityNotFoundException warnings in onResume; other
     * methods here log under their own literal tags such as AP005, AP010 and BARISTA.
     */
    private static final String TAG = "MLSessionActivity";
    protected static final String COMMON_TAG = "ME000";
    /**
     * Every static getter and setter below reads this field, and nothing here gives it a default,
     * so it must hold a value before any of them is called. It is assigned in onCreate and again
     * in isRefreshTokenEnabled. A static accessor called before either of those throws a
     * NullPointerException.
     */
    public static SharedPreferences pref_login;
    public static SharedPreferences pref_note;
    /**
     * Opened once with Realm.getDefaultInstance by the first onCreate and then reused by every
     * later instance, because the field is static. A Realm instance belongs to the thread that
     * opened it. The synchronous transactions here run inside Volley listeners, which Volley
     * delivers on the main thread, so they use that same thread.
     */
    public static Realm realm;
    /**
     * Replaced by a new Volley queue in every onCreate. Requests therefore go through the queue
     * made by the most recently created activity, whichever instance calls add.
     */
    public static RequestQueue mQueue;
    //ネットワーク接続状態
    /*
     * クラス変数
     *
     */
    public static boolean enableNetwork;
    /*
     * メッセージ
     *
     */

    // エラー
    private static String error_01 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_001\uff09";
    /**
     * These error_ fields are message templates for String.format, together with error_01 above.
     * Each one ends in a %s that takes a caller code such as "AP001" or "MLSessionActivity".
     * error_99 first takes two more %s values, which onLoginError fills with the error's message
     * and its localized message.
     */
    private static String error_02 = "\u30b5\u30fc\u30d0\u30fc\u5074\u3067\u8a8d\u8a3c\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\uff08%s_002\uff09";
    private static String error_03 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_003\uff09";
    private static String error_04 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_004\uff09";
    private static String error_05 = "\u30b5\u30fc\u30d0\u30fc\u3068\u306e\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u898b\u76f4\u3057\u3066\u3044\u305f\u3060\u304f\u304b\u3001\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002\uff08%s_005\uff09";
    private static String error_99 = "\u672a\u77e5\u306e\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002%s\n%s\uff08%s_005\uff09";
    /**
     * doDeleteFiles, doChangeSetting and doLogout each reassign mBottomSheetDialog, delete_do,
     * delete_cansel and progressBar_background. StringResourceLoaderCallbacks reads these fields
     * at the moment the loader ends, so it acts on whichever sheet was opened last.
     */
    protected BottomSheetDialog mBottomSheetDialog;
    protected LinearLayout delete_cansel;
    protected LinearLayout delete_do;
    protected WebView mWv;
    protected LinearLayout progressBar_background;
    private static final int LOADER_ID = 0;
    private ActionBar ab;
    private View view;
    /**
     * Set to true by getContents when the server list adds, changes or removes a bookshelf item.
     * It is reset at the start of each contents response and again after the list fragment has
     * been told. Its job is to carry the result from the response into the success callback of the
     * asynchronous Realm write.
     */
    boolean do_update = false;
    /**
     * Set by showAlert only when it picks a news alert, and read by that alert's click listener
     * when the user taps it. A maintenance alert leaves the value unchanged.
     */
    String information_url = null;
    private static final String get_header_mime = "application/x-www-form-urlencoded; charset=UTF-8";

    /**
     * 0:Wifi
     * 1:モバイル
     * -1:ネットワーク接続なし
     */
    public int chkNetworkStatus() {
        // Wi-Fi is checked before mobile, so with both connected the result is 0.
        // isConnectedOrConnecting also counts a network that is still coming up, so a link in the
        // middle of connecting already returns 0 or 1 rather than -1.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) MLSessionActivity.this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
            if (getDebugLogToast()) {
                Toast.makeText(this, "Wifi", Toast.LENGTH_LONG).show();
            }
            return 0;
        } else if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()) {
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

    /**
     * Shared connectivity receiver. setLogout and setLogoutfromBarista unregister it when it is
     * set, and they catch the IllegalArgumentException that unregisterReceiver throws when this
     * activity never registered it.
     */
    protected static ConnectionReceiver receiver;

    /**
     * Reads the active network once and brings enableNetwork and Firestore in line with it. The
     * connected banner appears only when the flag changes from offline to online. The offline
     * banner is shown on every call that finds no connection. Unlike onConnect, this method
     * neither refreshes the token nor reschedules the background work.
     */
    public void initConnectCheck() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) MLSessionActivity.this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (enableNetwork == false) {
                dispSnackBar(true);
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

    /**
     * Does its work only on a change from offline to online, because on a repeated callback
     * enableNetwork is already true. The flag is set first, since getBaristaToken, startUp and
     * postAppLog all return early while enableNetwork is false. After that the background jobs are
     * rescheduled and Firestore is switched back online.
     */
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

    /**
     * Acts once per drop: a repeated disconnect callback finds enableNetwork already false and
     * does nothing. disableNetwork makes Firestore serve reads from its local cache and hold
     * writes until enableNetwork is called again.
     */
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
     * Builds a custom connection banner inside a Snackbar anchored to main_contents. The stock
     * text is hidden and the inflated snackbar_connect view is added in its place. Online shows
     * white text on green for the short duration. Offline shows white text on red and stays until
     * dismissed or replaced by another Snackbar. Any failure, such as a layout with no
     * main_contents view, is caught and printed.
     */
    private void dispSnackBar(boolean status) {
        // When MLConst.CONNECT_MODE is 2, the banner is turned off entirely and neither state is
        // shown.
        if (MLConst.CONNECT_MODE == 2) {
            return;
        }
        try {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main_contents), "", Snackbar.LENGTH_LONG);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

            TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
            // INVISIBLE keeps the stock text view in the layout, so its 16 pixel height still
            // counts. GONE would remove it from the layout altogether.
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
                // LENGTH_INDEFINITE keeps the offline banner up until something dismisses it. The
                // next dispSnackBar(true), for example, shows a new Snackbar that replaces it.
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            }

            textView2.setTextColor(Color.WHITE);
            snackbarLayout.setPadding(0, 0, 0, 0);
            // Index 0 puts the custom view before the Snackbar's own text and action children. The
            // padding is cleared just above so the coloured layout fills the bar.
            snackbarLayout.addView(snackbarLayout2, 0);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each accessor from here on reads or writes a single pref_login key. The setters use apply,
     * so a reader in this process sees the new value at once while the write to disk happens
     * later. The default passed to each getter is what an unset key returns.
     */
    public static String getOnlineSearchSortIndex() {
        return pref_login.getString("online_search_sort_index", "");
    }

    public static void setOnlineSearchSortIndex(String onlineSearchSortIndex) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("online_search_sort_index", onlineSearchSortIndex);
        editor.apply();
    }

    /**
     * Defaults to true, so until a value has been stored the purchase option of online search
     * counts as on.
     */
    public static boolean getOnlineSearchPurchase() {
        return pref_login.getBoolean("online_search_purchase", true);
    }

    public static void setOnlineSearchPurchase(boolean onlineSearchPurchase) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("online_search_purchase", onlineSearchPurchase);
        editor.apply();
    }

    /**
     * Starts as true on a fresh install and stays true until a caller stores false, which makes it
     * a show-once flag.
     */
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
     * Text zoom in percent. changeFontSize stores only 150, 100 or 50, and 100 is returned until
     * one of them has been chosen.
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
     * getContents and the sign-in handlers store the server's common.user_role here. The role is 1
     * until the first stored value.
     */
    public static int getUserRole() {
        return pref_login.getInt("login_user_role", 1);
    }

    public static void setUserRole(int userrole) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("login_user_role", userrole);
        editor.apply();
    }

    /**
     * Defaults to true. While it is true, getContents skips showAlert, and its Realm success
     * callback tells the list fragment to update even when do_update is false.
     */
    public static boolean getTutorialOfService() {
        return pref_login.getBoolean("tutorial", true);
    }

    public static void setTutorialOfService(boolean tutorial) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("tutorial", tutorial);
        editor.apply();
    }

    /**
     * Time of the last onResume, in milliseconds since the epoch. onStop compares against it, and
     * it reads 0 until the first resume has stored a value.
     */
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

    /**
     * false until set. dispTutorial shows the tutorial while this is false, or whenever it is
     * called with refresh true.
     */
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

    /**
     * Main tab position, 0 until another index is stored.
     */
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

    /**
     * Skip step in milliseconds. 15000, that is fifteen seconds, is returned until a value is
     * stored.
     */
    public static int getGetVideoSkipTime() {
        return pref_login.getInt("video_play_skip_time", 15000);
    }

    public static void setMedilinkId(String medilink_id) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("medilink_id", medilink_id);
        editor.apply();
    }

    /**
     * "AND" is the default. The Tmp variant further down uses its own key, so a temporary choice
     * can differ from the saved one until a caller copies it across.
     */
    public static String getSearchFilter() {
        return pref_login.getString("search_filter_and_or", "AND");
    }

    public static void setSearchFilter(String and_or) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("search_filter_and_or", and_or);
        editor.apply();
    }

    /**
     * Defaults to the first entry of MLConst.colorcode, so that array must have at least one
     * element.
     */
    public static String getMarkerColor() {
        return pref_login.getString("marker_color", MLConst.colorcode[0]);
    }

    public static void setMarkerColor(String color) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("marker_color", color);
        editor.apply();
    }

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
     * Playback rate as a float multiplier. 1f, normal speed, is returned until one is stored.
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

    public static int getHistoryTabIndex() {
        return pref_login.getInt("history_tab_index", 0);
    }

    public static void setHistoryTabIndex(int index) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("history_tab_index", index);
        editor.apply();
    }

    /**
     * Defaults to the string "first_note_tab" when no note parent has been chosen.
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
     * The write and read histories use separate keys. An unset filter returns JSON whose contents
     * array holds only "all", and callers must parse that JSON themselves.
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
     * Same split as getHistoryFilter, under the colors array. An unset filter returns JSON whose
     * colors array holds only "all".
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

    /**
     * Background playback is off until a value is stored.
     */
    public static boolean enableVideoPlayBackground() {
        return pref_login.getBoolean("video_play_enable_background", false);
    }

    public static void setEnableVideoPlayBackground(boolean limit) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("video_play_enable_background", limit);
        editor.apply();
    }

    /**
     * Defaults to true, so bookmark entries are included in the write history until the filter is
     * turned off.
     */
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
     * one key read_resume_toggle. The book setting and the movie setting are therefore a single
     * stored value, and it is true until set.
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

    /**
     * Defaults to true, so memo entries are included in the write history until the filter is
     * turned off.
     */
    public static boolean getMemoFilter() {
        return pref_login.getBoolean("write_history_memo_filter", true);
    }

    public static void setMemoFilter(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("write_history_memo_filter", filter);
        editor.apply();
    }

    /**
     * Values use the yyyy/MM/dd HH:mm:ss form. An unset range runs from a fixed early date to a
     * fixed far-future one, wide enough that a range filter which was never set leaves every entry
     * in.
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

    /**
     * Holds 0, 1 or 2 as stored by changeReviewMode, and 0 until one is chosen. Any other stored
     * value shows no check mark in that sheet.
     */
    public static int getReviewModeMenuLayou() {
        return pref_login.getInt("review_menu_layout", 0);
    }

    public static void setReviewModeMenuLayout(int filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putInt("review_menu_layout", filter);
        editor.apply();
    }

    /**
     * Wi-Fi-only download is off until set. doChangeSetting type 2 writes it.
     */
    public static boolean getOnlyWifiToggle() {
        return pref_login.getBoolean("only_wifi_download", false);
    }

    public static void setOnlyWifiToggle(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("only_wifi_download", filter);
        editor.apply();
    }

    /**
     * Defaults to true. setPullToRefreshoggle is the matching setter.
     */
    public static boolean getPullToRefreshToggle() {
        return pref_login.getBoolean("pull_to_refresh", true);
    }

    public static void setPullToRefreshoggle(boolean filter) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putBoolean("pull_to_refresh", filter);
        editor.apply();
    }

    /**
     * Returns null, not an empty string, when no login is stored. isNotLogout relies on this:
     * calling equals on null throws, and isNotLogout turns that into false.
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

    /**
     * access_token and reflesh_token form the token pair checked by isAccessTokenEnabled and
     * isRefreshTokenEnabled. The logout paths blank both, together with their two expiry keys.
     */
    public static void setBaristaAccessToken(String access_token) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("access_token", access_token);
        editor.apply();
    }

    public static String getBaristaAccessToken() {
        return pref_login.getString("access_token", "");
    }

    /**
     * Expiry in milliseconds since the epoch. The default 0 lies in the past, so
     * isAccessTokenEnabled treats an unset expiry as expired.
     */
    public static void setBaristaAccessExpire(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("access_token_limit_date", limit_date);
        editor.apply();
    }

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

    /**
     * Same rule for the refresh token: 0 lies in the past, so isRefreshTokenEnabled returns false
     * until getBaristaToken has handed over a new expiry.
     */
    public static void setBaristaRefreshExpire(long limit_date) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("reflesh_token_limit_date", limit_date);
        editor.apply();
    }

    public static long getBaristaRefreshExpire() {
        return pref_login.getLong("reflesh_token_limit_date", 0);
    }

    /**
     * startUp writes now plus 40 minutes here after a successful response, and isStartUPEnabled
     * compares this value with the current time.
     */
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

    /**
     * getBaristaToken stores whole seconds since the epoch here, computed as currentTimeMillis
     * divided by 1000.
     */
    public static void setAuthAt(long authenticated_at) {
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putLong("authenticated_at", authenticated_at);
        editor.apply();
    }

    /**
     * Stores every Set-Cookie of an answer for the store's domain. The headers map keeps one value
     * per name, so the cookies are read from allHeaders when Volley has them.
     */
    public static void storeCookies(NetworkResponse response) {
        // Every cookie goes to MLConst.getCOOKIE_DOMAIN(), the same domain the request classes
        // read in getHeaders. A cookie set by one response is therefore sent with the next request
        // to the store API.
        CookieManager cookieManager = CookieManager.getInstance();
        if (response.allHeaders == null) {
            cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), response.headers.get("Set-Cookie"));
            return;
        }
        // Names are compared case-insensitively, because HTTP header names are case-insensitive
        // and a server may send set-cookie in any case.
        for (Header header : response.allHeaders) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), header.getValue());
            }
        }
    }

    /**
     * Reads authenticated_at, which getBaristaToken writes in whole seconds, and logs the raw
     * value under TAG.
     */
    public static long getAuthAt() {
        long unixTime = pref_login.getLong("authenticated_at", 0);
        int unixTime_len = String.valueOf(unixTime).length();
        Log.d(TAG, "getAuthAt() = " + unixTime);
        if (unixTime_len >= 11) {
            return Long.parseLong(String.valueOf(unixTime).substring(0, 9));
        }
        return pref_login.getLong("authenticated_at", 0);
    }

    /*
     * 起動処理
     *
     * ・ネットワーク状況をチェックする
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
            Volley Init
         */
        pref_login = getApplicationContext().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        // The queue has to exist before the launch log below, since postAppLog adds to mQueue.
        // pref_login, assigned just above, has to exist before anything in this method reads a
        // preference.
        mQueue = Volley.newRequestQueue(this);

        // enableNetwork starts from the network state at creation time. onConnect, onDisconnect
        // and initConnectCheck update it afterwards.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            enableNetwork = true;
        } else {
            enableNetwork = false;
        }
        /**
         * Realmインスタンスの取得
         */
        if (realm == null) {
            // Opened only once per process because the field is static; every activity created
            // later reuses the same instance.
            realm = Realm.getDefaultInstance();
        }
        try {
            // MLMainApplication.is_not_launch limits the launch log to once per process rather
            // than once per activity. If the device is offline at that moment, postAppLog drops
            // the log while the flag stays set, so no later activity sends it either.
            if(!MLMainApplication.is_not_launch) {
                MLMainApplication.is_not_launch = true;
                postAppLog("info", "起動", "{\"event\":\"app_launch\"}");
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        /**
         * バックグラウンドタスク起動
         */

        startHealthCheck();


    }

    /**
     * Clears finished work records, then schedules AutoStartup and AutoGetBaristaToken as unique
     * periodic work. REPLACE cancels any pending work with the same name and starts a fresh
     * schedule. Calling this from both onCreate and onConnect therefore restarts the timers
     * instead of stacking copies.
     */
    public void startHealthCheck(){
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        workManager.pruneWork();
        // A 20-minute period with a 15-minute flex lets the job run anywhere in the last 15
        // minutes of each period, so between minute 5 and minute 20. The token job below has a
        // 10-minute flex, which gives minute 10 to 20.
        PeriodicWorkRequest TokenworkRequest =
                new PeriodicWorkRequest.Builder(AutoStartup.class, 20, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                        .build();

        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("get_start_up", ExistingPeriodicWorkPolicy.REPLACE, TokenworkRequest);
        if(MLSessionActivity.getDebugLogToast()) {
           Toast.makeText(getApplicationContext(), "get_start_up", Toast.LENGTH_SHORT).show();
        }

        PeriodicWorkRequest TokenworkRequest2 =
                new PeriodicWorkRequest.Builder(AutoGetBaristaToken.class, 20, TimeUnit.MINUTES, 10, TimeUnit.MINUTES)
                        .build();

        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("get_barista_token", ExistingPeriodicWorkPolicy.REPLACE, TokenworkRequest2);
        if(MLSessionActivity.getDebugLogToast()) {
            Toast.makeText(getApplicationContext(), "get_barista_token", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Blocks on the future with get(), so on the main thread it waits for WorkManager's database
     * read. With no work under the name the loop never runs and the result is false. The result is
     * also false when the wait fails with ExecutionException or InterruptedException.
     */
    public boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance(getApplicationContext());
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(tag);
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // 最後のWorkInfoの状態で判定する
                running = state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
            if(MLSessionActivity.getDebugLogToast()) {
                Toast.makeText(getApplicationContext(), "work manager " + tag + " is state = " + running, Toast.LENGTH_SHORT).show();
            }
            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return running;
    }


    /*
     * 再開処理
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
                // When ViewUtil.getAutoState returns false, a SettingAutoTimeDialog is shown that
                // back press and outside taps cannot close. It is added under the tag "modal2".
                if (!ViewUtil.getAutoState(this)) {
                    SettingAutoTimeDialog modal = SettingAutoTimeDialog.newInstance(this);
                    modal.setCancelable(false);
                    modal.show(getSupportFragmentManager(), "modal2");
                }
            // Stores the resume time that onStop compares with, so its three-minute rule counts
            // from the most recent resume. A failure in this block is printed and does not stop
            // the picture-in-picture handling below.
            setActivefromUser(System.currentTimeMillis());
            VideoUtil.checkVideo(this);
        } catch(Exception err){
            err.printStackTrace();
        }
        // From API 26 (O) onward, a URL left in MLMainApplication.goto_url_from_pip while in
        // picture-in-picture is opened once the activity resumes. URLs with the embedded viewer
        // prefix, and any URL containing ".pdf", go to another app through ACTION_VIEW. Every
        // other URL goes through invokeNativeMethod. An empty string means nothing is pending, and
        // then is_pip_mode stays as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (MLMainApplication.is_pip_mode) {
                if (!MLMainApplication.goto_url_from_pip.equals("")) {
                    if (MLMainApplication.goto_url_from_pip.contains("https://drive.google.com/viewerng/viewer?embedded=true&url=")){
                        Uri myUri = Uri.parse(MLMainApplication.goto_url_from_pip);
                        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                        try {
                            // A device with no app for the URL throws ActivityNotFoundException.
                            // It is logged, and the pending URL is still cleared below, so the app
                            // does not retry it on the next resume.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "No activity can open goto_url_from_pip", e);
                        }
                    }else if(MLMainApplication.goto_url_from_pip.contains(".pdf")){
                        Uri myUri = Uri.parse(MLMainApplication.goto_url_from_pip);
                        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "No activity can open goto_url_from_pip", e);
                        }
                    } else {
                        MLMainApplication.invokeNativeMethod(this, MLMainApplication.goto_url_from_pip, null);
                    }
                    // Clearing both values makes each pending URL open once. The next resume finds
                    // an empty string and skips the block.
                    MLMainApplication.goto_url_from_pip = "";
                    MLMainApplication.is_pip_mode = false;
                }
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the download id into the bookshelf row with this id inside a transaction; an id with
     * no row is ignored. The lambda captures a managed object, so the method must run on the
     * thread that opened realm.
     */
    public void setDownloadId(String id,Long download_id){
        BookShelfItem existShelfData =  realm.where(BookShelfItem.class).equalTo("id", id).findFirst();
        if(existShelfData != null){
            //document content has already exist
            realm.executeTransaction(r -> existShelfData.setDownload_id(download_id));
        }
    }

    /**
     * ログアウト処理
     */

    public void setLogout() {
        // 全削除
        realm.beginTransaction();
        // Every BookShelfItem row is deleted first, in a synchronous transaction on the shared
        // realm, before any network or preference step.
        realm.delete(BookShelfItem.class);
        realm.commitTransaction();
        if(MLSessionActivity.receiver!=null) {
            try {
                unregisterReceiver(MLSessionActivity.receiver);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // log out for barista

        String uuid = MLSessionActivity.pref_login.getString("uuid_device_key","");
        // Both values are read before the preference removals further down. uuid_device_key is the
        // key deviceInformationJson creates, so the deletion request names this device's own
        // entry.
        String refresh = MLSessionActivity.pref_login.getString("cognito-token-refresh", "");

        // postDeldevice with single true captures the bearer token immediately. When its request
        // finishes, fails, or is skipped because the device is offline, it clears the token pair,
        // cookies and web storage and calls onTop, which finishes this activity.
        postDeldevice(uuid, refresh, true);

        // Opens MLConst.BaristaAuth.BARISTA_LOGOUT with ACTION_VIEW in whichever app handles that
        // URI.
        Uri uri = Uri.parse(MLConst.BaristaAuth.BARISTA_LOGOUT);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        //ログインのPrefsを削除する
        SharedPreferences.Editor editor = pref_login.edit();
        editor.remove("access_token");
        editor.remove("reflesh_token");
        editor.remove("access_token_limit_date");
        editor.remove("reflesh_token_limit_date");
        editor.remove("login");
        editor.remove("password");

        // commit writes synchronously, unlike the apply used by the accessors. The removals are on
        // disk by the time this method returns. cognito-token-refresh is not one of the removed
        // keys.
        editor.commit();

    }

    // BARISTA用
    public void setLogoutfromBarista(){
        // In this class it is called from the error listeners of getBaristaToken and
        // getBaristaUserInfo. The token pair is blanked instead of removed, which reads the same
        // as unset, because the getters default to "" and 0.
        if(MLSessionActivity.receiver!=null) {
            try {
                unregisterReceiver(MLSessionActivity.receiver);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("access_token", "");
        editor.putString("reflesh_token", "");
        editor.putLong("access_token_limit_date", 0L);
        editor.putLong("reflesh_token_limit_date", 0L);
        editor.apply();
        // From API 21 (LOLLIPOP) onward, removeAllCookies with no callback clears the cookies and
        // flush persists that. Older versions go through CookieSyncManager, whose startSync,
        // stopSync and sync calls push the removal to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager2 = CookieManager.getInstance();
            cookieManager2.removeAllCookies(null);
            cookieManager2.flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager2 = CookieManager.getInstance();
            cookieManager2.removeAllCookie();
            cookieManager2.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        // deleteAllData clears the web storage that WebView pages keep, such as localStorage. A
        // failure here is printed and onTop still runs.
        try{
            WebStorage webStorage = WebStorage.getInstance();
            webStorage.deleteAllData();
        } catch(Exception err){
            err.printStackTrace();
        }
        // Restarts the main activity in a new task and finishes this one, so the signed-out state
        // starts from a clean back stack.
        onTop();
    }


    /**
     * Blanks the five cognito keys with apply. startUp, getContents, getMovieLisenceContents and
     * getSettings call this just before autoLogin when the server answers with one of their listed
     * error codes, such as ME000_003.
     */
    private void deleteLoginPrefs(){
        SharedPreferences.Editor editor = pref_login.edit();
        editor.putString("cognito-jwt-sub",  "");
        editor.putString("cognito-token-id", "");
        editor.putString("cognito-token-refresh", "");
        editor.putString("cognito-token-access", "");
        editor.putLong("cognito-token-refresh-duetime", 0L);
        editor.apply();
    }


    /*
     * ログイン（BARISTA認証では使用しない）
     */
    public void loginApi(String username, String password) {
        // Only writes a debug line; no request is sent.
        Log.d("AP001", "BARISTA_AUTH loginApiは呼ばない");
    }


    /*
         お知らせ・メンテナンス情報をアラート表示する
    */

    public synchronized void showAlert(JSONObject json_news,JSONObject json_mainte) {

        // Chooses at most one alert. A maintenance notice is chosen when the current time is past
        // the stored mainte_disp_lastdate. Otherwise news is chosen when its date is newer than
        // news_disp_lastdate. Otherwise nothing is shown, and the rate dialog may appear instead.
        // Any parse or JSON failure is caught by the outer handler and shows nothing.
        try{
            Calendar cal_news = Calendar.getInstance();
            Calendar cal_last_news = Calendar.getInstance();

            String title=null;
            String text=null;
            String title_mainte=null;
            String text_mainte=null;

            // Both stored keys and the news date must use this yyyy/MM/dd HH:mm:ss pattern. A
            // missing key falls back to a fixed early date, so the first comparison passes for any
            // real date.
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
            Date newsDate= myFormat.parse(json_news.getString("date"));
            cal_news.setTime(newsDate);
            newsDate= myFormat.parse(MLSessionActivity.pref_login.getString("news_disp_lastdate", "1900/04/04 01:37:28"));
            cal_last_news.setTime(newsDate);

            if(cal_news.compareTo(cal_last_news)>0) {
                title=json_news.getString("title");
                text=json_news.getString("message");
            }
            // The maintenance check compares the current time against the stored value. The
            // stored value is written as display time plus one day.
            Calendar cal_now = Calendar.getInstance();
            cal_now.add(Calendar.DATE, +1 );
            Calendar cal_last_mainte = Calendar.getInstance();
            newsDate= myFormat.parse(MLSessionActivity.pref_login.getString("mainte_disp_lastdate", "1900/04/04 01:37:28"));
            cal_last_mainte.setTime(newsDate);
            // Maintenance text is taken whenever the stored deadline has passed, even if the
            // server's maintenance object has not changed. A maintenance object without name or
            // text throws here, and the outer catch ends the method with no alert.
            if(Calendar.getInstance().compareTo(cal_last_mainte)>0) {
                title_mainte = json_mainte.getString("name");
                text_mainte = json_mainte.getString("text");
            }
            int color = 0;
            boolean rendNews=false;
            // When both are pending, maintenance wins over news. The news date is then not stored,
            // so the same news can still show on a later call.
            if(title_mainte!=null && !title_mainte.equals("")) {
                // Literal &nbsp; sequences are deleted outright, not replaced with spaces, so the
                // words on either side join up.
                title=title_mainte.replaceAll("&nbsp;","");
                text=text_mainte.replaceAll("&nbsp;","");
                color = R.color.background_login;
                // The stored value is the display time plus one day. Example: a notice shown at
                // 10:00 stores 10:00 of the next day, and the notice comes back only on a check
                // after that time.
                MLSessionActivity.pref_login.edit().putString("mainte_disp_lastdate", myFormat.format(cal_now.getTime())).apply();
            }else if(title!=null && !title.equals("")){
                title=title.replaceAll("&nbsp;","");
                text=text.replaceAll("&nbsp;","");
                color = R.color.background_login;
                rendNews=true;
                // The server's date string is stored exactly as sent, so it must keep the
                // yyyy/MM/dd HH:mm:ss form for the parse on the next call.
                MLSessionActivity.pref_login.edit().putString("news_disp_lastdate", json_news.getString("date")).apply();
                information_url=json_news.getString("url");
            }else{
                // Clearing text makes the title-and-text test below fail, which sends control to
                // the rate dialog branch.
                text=null;
            }

            // Copied into a final local so the click listener can use it.
            final boolean isNews=rendNews;
            if(title!=null && text!=null) {
                try {
                    // The alert stays up for 10000 ms, ten seconds, and "..." is appended to its
                    // text. A tap passes information_url to invokeNativeMethod, URL-encoded as a
                    // query value. It then stores the display date again, logs news_opened, and
                    // hides the alert in finally even if a step throws.
                    Alerter.create(this)
                        .setTitle(title)
                        .setText(text+"...")
                        .setDuration(10000)
                        .setBackgroundColorRes(color)//int color
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if(information_url!=null){
                                        MLMainApplication.invokeNativeMethod(MLSessionActivity.this, "http://app-client.study-portal.example/other_site?contents_url="+Uri.encode(information_url), null);
                                    }
                                    if (!isNews) {
                                         MLSessionActivity.pref_login.edit().putString("mainte_disp_lastdate", myFormat.format(cal_now.getTime())).apply();
                                    } else {
                                         MLSessionActivity.pref_login.edit().putString("news_disp_lastdate",  json_news.getString("date")).apply();
                                    }
                                    // Analytics parameters come from getAnalyticsParam, plus the
                                    // tapped URL, which is null when no news URL has been set.
                                    Bundle bundle = getAnalyticsParam();
                                    bundle.putString("url",information_url);
                                    MLMainApplication.mFirebaseAnalytics.logEvent("news_opened", bundle);
                                } catch (Exception err) {
                                    err.printStackTrace();
                                } finally {
                                    Alerter.hide();
                                }
                            }
                        })
                        .show();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }else{
                // レーティングダイアログを表示したい場所で呼び出すと以上の条件を満たすときにダイアログが出ます
                if(AppRate.with(this).getStoreType() == 5 &&
                   GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SERVICE_MISSING &&
                   !AppRate.with(this).isShowingRateDialog()) {
                    // Reached only when no alert was chosen. The rate dialog is offered only when
                    // AppRate's store type is 5, Play services are not missing and no rate dialog
                    // is already showing. AppRate then applies its own conditions before showing
                    // anything.
                    AppRate.showRateDialogIfMeetsConditions(this);
                }
            }
        } catch(Exception err2){
                err2.printStackTrace();
        }
    }



    /**
     * Returns true when serverVer is newer than the installed versionName, comparing the first
     * three dot-separated numbers. Example: installed 1.2.3 against server 1.3.0 fails the major
     * test, passes the minor test, and returns true in the loop at i = 1. Installed 2.0.0 against
     * 1.5.0 returns false from the major guard. Installed 1.3.1 against 1.2.5 returns false from
     * the minor guard. Fewer than three parts, or a non-numeric part, throws and is not caught
     * here.
     */
    public static boolean isUpdate(String serverVer,Context context) {
        String now_version=getVersionName(context);
        String[] now_str =now_version.split(Pattern.quote("."),0);
        String[] server_str =serverVer.split(Pattern.quote("."),0);

        if(Integer.parseInt(now_str[0]) < Integer.parseInt(server_str[0])){
            return true;
        }else if(Integer.parseInt(now_str[1]) < Integer.parseInt(server_str[1])){
            if(Integer.parseInt(now_str[0]) > Integer.parseInt(server_str[0]))return false;
            for(int i=0; i< server_str.length;i++){
                if(Integer.parseInt(now_str[i]) < Integer.parseInt(server_str[i])) return true;
            }
            return true;
        }else if(Integer.parseInt(now_str[2]) < Integer.parseInt(server_str[2])) {
            if(Integer.parseInt(now_str[0]) > Integer.parseInt(server_str[0])) return false;
            if(Integer.parseInt(now_str[1]) > Integer.parseInt(server_str[1])) return false;
            for (int i = 0; i < server_str.length; i++) {
                if (Integer.parseInt(now_str[i]) < Integer.parseInt(server_str[i])) return true;
            }
        }
        return false;
    }


    /**
     * Looks up the installed package's versionName. If the lookup throws NameNotFoundException,
     * the exception is printed and an empty string is returned.
     */
    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }


    /*
     * デバイス削除用のjsonを作成する
     */

    protected String deviceDelete(String id) {
        // Wraps the id as a one-field JSON object with key "id", which postDeldevice sends as its
        // device form field. If building the JSON throws, null is returned.
        try {
            JSONObject jsonObjectMain = new JSONObject();
            jsonObjectMain.accumulate("id", id);
            return jsonObjectMain.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the device description that startUp, getInformations, getSettings, postDeldevice and
     * the one-argument getdeviceList send. uuid_device_key is generated once with UUID.randomUUID
     * and stored, so every later call sends the same device_key until that key is cleared.
     */
    protected String deviceInformationJson() {

        JSONObject jsonObjectMain = new JSONObject();

        //デバイス情報を取得
        try{
            // UUID_KEYの取得
            String uuid_key=pref_login.getString("uuid_device_key", "");
            if(uuid_key==null || uuid_key.equals("")){
                uuid_key = UUID.randomUUID().toString();
                pref_login.edit().putString("uuid_device_key", uuid_key).apply();
            }
            Locale locale = Locale.getDefault();

            //SIM情報を取得
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // When there is no telephony service, this throws. Control then goes to the fallback
            // below, which sends blank carrier, system and language fields but keeps device_os and
            // the same device_key.
            Objects.requireNonNull(tm);
            jsonObjectMain.accumulate("carrier_name", tm.getNetworkOperatorName());
            jsonObjectMain.accumulate("mobile_country_code", tm.getSimCountryIso());
            // mobile_network_code and allows_voip are sent as empty strings on both the normal
            // path and the fallback.
            jsonObjectMain.accumulate("mobile_network_code", "");
            jsonObjectMain.accumulate("iso_country_code", tm.getNetworkCountryIso());
            jsonObjectMain.accumulate("allows_voip", "");

            //android関連
            jsonObjectMain.accumulate("system_version", Build.VERSION.RELEASE);
            jsonObjectMain.accumulate("device_model", Build.DEVICE + "(" + Build.MODEL + ")");
            jsonObjectMain.accumulate("device_os", "Android");
            jsonObjectMain.accumulate("language_setting", locale.getLanguage());

            //FirebaseソフトウェアトークンID
            if (FirebaseInstanceId.getInstance().getToken() != null) {
                // getToken returns null until Firebase has issued a token, and the field is then
                // sent as an empty string.
                jsonObjectMain.accumulate("fcm_token_id", FirebaseInstanceId.getInstance().getToken());
            } else {
                jsonObjectMain.accumulate("fcm_token_id", "");
            }
            //ユニークキー（アプリでの発番）
            jsonObjectMain.accumulate("device_key", uuid_key);

        } catch(Exception err) {
            err.printStackTrace();
            try{
                // UUID_KEYの取得
                String uuid_key=pref_login.getString("uuid_device_key", "");
                if(uuid_key==null || uuid_key.equals("")){
                    uuid_key = UUID.randomUUID().toString();
                    pref_login.edit().putString("uuid_device_key", uuid_key).apply();
                }
                // A fresh object replaces anything added before the failure, so the fallback's
                // fields are never mixed with partly filled real ones.
                jsonObjectMain = new JSONObject();
                jsonObjectMain.accumulate("carrier_name", "");
                jsonObjectMain.accumulate("mobile_country_code", "");
                jsonObjectMain.accumulate("mobile_network_code", "");
                jsonObjectMain.accumulate("iso_country_code", "");
                jsonObjectMain.accumulate("allows_voip", "");

                //android関連
                jsonObjectMain.accumulate("system_version", "");
                jsonObjectMain.accumulate("device_model", "");
                jsonObjectMain.accumulate("device_os", "Android");
                jsonObjectMain.accumulate("language_setting", "");

                //FirebaseソフトウェアトークンID
                jsonObjectMain.accumulate("fcm_token_id", "");
                //ユニークキー（アプリでの発番）
                jsonObjectMain.accumulate("device_key", uuid_key);
            }catch(Exception err2){
                err2.printStackTrace();
            }
        }
        return jsonObjectMain.toString();
    }


    /*
     * ログイン成功時の処理
     */

    private void onLoginResponse(final String username,final String password,String str) {
        final JSONObject jsnobject;
        String error_code="";

        String id_token="";
        String common_token = "";
        String access_token="";
        String error_message ="";
        try {

            jsnobject = new JSONObject(str);
            // A null or absent error field means success. The three cognito tokens are read, and
            // the id token's JWT subject is taken. All four are stored, together with a due time,
            // only when none of them is null. A malformed id token makes the JWT constructor
            // throw, and the outer catch ends the method before anything is stored.
            if(jsnobject.isNull("error")){
                String jwt_sub;
                SharedPreferences.Editor editor = pref_login.edit();
                id_token=jsnobject.getJSONObject("unique").get("cognito-token-id").toString();
                common_token=jsnobject.getJSONObject("common").get("cognito-token-refresh").toString();
                access_token=jsnobject.getJSONObject("common").get("cognito-token-access").toString();

                JWT jwt = new JWT(id_token);
                jwt_sub = jwt.getSubject();
                if(jwt_sub != null && access_token != null && common_token != null && id_token != null) {
                    editor.putString("cognito-jwt-sub",  jwt_sub);
                    editor.putString("cognito-token-id", id_token);
                    editor.putString("cognito-token-refresh", common_token);
                    editor.putString("cognito-token-access", access_token);
                    // The refresh due time is now plus 25 days, in milliseconds. Example: a
                    // response handled at noon stores noon of the day 25 days later.
                    Calendar cal_token = Calendar.getInstance();
                    cal_token.add(Calendar.DATE, +25 );
                    editor.putLong("cognito-token-refresh-duetime", cal_token.getTimeInMillis());
                    editor.apply();
                }
                String server_version = jsnobject.getJSONObject("common").getString("app_version");
                try {
                    // A response without menus or user_role is printed and skipped, so the
                    // contents refresh below still runs.
                    this.setIconNotification(jsnobject.getJSONObject("common").getJSONArray("menus"));
                    this.setUserRole(jsnobject.getJSONObject("common").getInt("user_role"));
                } catch (Exception err2) {
                    err2.printStackTrace();
                }

                // getContents returns at once unless a valid access token is stored, and
                // postAppLog returns at once while offline.
                this.getContents(null,null,null);
                postAppLog("info", "認証", "{\"event\":\"auth\"}");
            }else {
                error_code = jsnobject.getJSONObject("error").get("code").toString();
                // ME001_016 reads the refresh token from the top-level error_extra and opens the
                // device list with it. ME002_007 signs out. Any other code reads error.error_extra
                // and also opens the device list. In both device-list cases the error's message,
                // not its code, goes in as the dialog text.
                if (jsnobject.getJSONObject("error").get("code").toString().equals("ME001_016")) {
                    error_message = jsnobject.getJSONObject("error_extra").get("cognito-token-refresh").toString();
                    error_code = jsnobject.getJSONObject("error").get("message").toString();
                    getdeviceList(error_message, error_code);

                } else if (error_code.equals("ME002_007")) {

                    setLogout();

                    // パスワードはログに残さない
                    postAppLog("info","認証", String.format("{\"event\":\"auth\",\"error\":\"%s\",\"error message\":\"%s\"_\"%s\"}", username, "****", error_code,jsnobject.getJSONObject("error").get("message").toString()));

                } else {
                    error_message = jsnobject.getJSONObject("error").get("error_extra").toString();
                    error_code = jsnobject.getJSONObject("error").get("message").toString();
                    getdeviceList(error_message, error_code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ログインエラー時の処理
     */


    //**********
    //  方法名 : onLoginError
    //  処理 : ログイン認証に失敗した場合のエラー
    //**********
    private static void onLoginError(final VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            String.format (error_01, "AP001");

        } else if (error instanceof AuthFailureError) {
            String.format (error_02, "AP001");
        } else if (error instanceof ServerError) {
            String.format (error_03, "AP001");
        } else if (error instanceof NetworkError) {
            String.format (error_04, "AP001");
        } else if (error instanceof ParseError) {
            String.format (error_05, "AP001");
        } else {
            String.format (error_99, error.getMessage(), error.getLocalizedMessage(), "AP001");
        }

    }

    /**
     * Returns false when login, password and cognito-token-refresh are all empty strings. It also
     * returns false when login or password is null, because equals on null throws and the catch
     * returns false. With no stored login, which getUserId_2 reports as null, startUp therefore
     * sends nothing.
     */
    private boolean isNotLogout(){
        try {
            if (getUserId_2().equals("") && getUserPass().equals("")&&MLSessionActivity.pref_login.getString("cognito-token-refresh","").equals("")) {
                return false;
            }
        } catch(Exception err2){
            return false;
        }
        return  true;
    }


    //**********
    //  方法名 : startUp
    //  処理 : 起動時API（api/startup）の呼び出し
    //**********
    protected void startUp(final MLMainActivity activity, final String execute) {

        if (!isNotLogout()){
            return;
        }

        // Offline calls send nothing and queue no retry. The next call after reconnecting, such as
        // the one onConnect makes through getBaristaToken, has to run it again.
        if (enableNetwork) {
            // The refresh token is read once, when the request is built, and getParams sends it
            // only when it is non-empty.
            final String cognito_token_refresh = pref_login.getString("cognito-token-refresh", "");
            final String cognito_token_sub = pref_login.getString("cognito-jwt-sub", "");

            String api = MLConst.getStoreApi() + "api/startup";

            StringRequest stringRequest;
            stringRequest = new StringRequest
                    (Request.Method.POST, api, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                if (getDebugLogToast()){
                                    Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                                }

                                final SharedPreferences.Editor editor = pref_login.edit();
                                final JSONObject json = new JSONObject(response);

                                // Error codes ME000_003 and ME002_003 blank the cognito keys and
                                // call autoLogin. ME002_007 opens the device list with the error
                                // message. Other codes are ignored. No error path updates the
                                // startup expiry.
                                if (!json.isNull("error")){
                                    final String errorCode = json.getJSONObject("error").get("code").toString();

                                    if(errorCode.equals("ME000_003") || errorCode.equals("ME002_003")) {
                                        deleteLoginPrefs();
                                        autoLogin();
                                    }
                                    if(errorCode.equals("ME002_007")) {
                                        getdeviceList(json.getJSONObject("error").get("message").toString());
                                    }

                                }
                                else {

                                    // Menu badges are updated from common.menus, and the given
                                    // activity's badge is refreshed when one was passed. A failure
                                    // here is printed and does not stop the version check.
                                    try {
                                        setIconNotification(json.getJSONObject("common").getJSONArray("menus"));
                                        if (activity != null) {
                                            activity.setBadge();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    final String app_version = json.getJSONObject("common").getString("app_version");
                                    int update_flg = json.getJSONObject("common").getInt("update_flg");

                                    long timeNow = System.currentTimeMillis();
                                    if (isUpdate(app_version, getApplicationContext())) {

                                        final SharedPreferences pref_info = getApplicationContext().getSharedPreferences("info", 0);
                                        // elapsedTime is the time since info_date was last
                                        // stamped. When no stamp exists, 0 is used, so the whole
                                        // epoch counts as elapsed and the first check always
                                        // stamps it.
                                        long elapsedTime = timeNow - pref_info.getLong("info_date", 0);

                                        // With update_flg 0, the stamp is refreshed at most once
                                        // every 43,400,000 ms, about 12 hours 3 minutes; any other
                                        // update_flg stamps it on every call. Example: a check 5
                                        // hours after the last stamp with update_flg 0 keeps the
                                        // old stamp. In CONNECT_MODE 2 that check then calls
                                        // autoLogin and returns before the startup expiry is set.
                                        // In other modes it falls through to the log below.
                                        if (!(update_flg == 0 && elapsedTime < 43400000)) {
                                            SharedPreferences.Editor pref_info_editor = pref_info.edit();
                                            pref_info_editor.putLong("info_date", timeNow);
                                            pref_info_editor.apply();
                                        } else {
                                            if (MLConst.CONNECT_MODE == 2) {
                                                Log.d("tama", Long.toString(elapsedTime));
                                                autoLogin();
                                                return;
                                            }
                                        }

                                        String detail = String.format ("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi() + "api/startup");
                                        postAppLog("info", "API連携", detail);
                                    }

                                    // 40分
                                    Calendar c = Calendar.getInstance();
                                    // Marks startup as fresh for 40 minutes. isStartUPEnabled
                                    // returns false once that time has passed.
                                    c.add(Calendar.MINUTE, 40);
                                    setStartUpExpire(c.getTimeInMillis());

                                    // Only the execute value "handle_get_contents" goes on to
                                    // getContents. onConnect reaches here through getBaristaToken
                                    // with an empty string, so it stops at this point.
                                    if (execute.equals("handle_get_contents")){
                                        getContents(null, null, null);
                                    }
                                    else if (execute.equals("handle_get_contents")){

                                    }

                                }

                            } catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener(){
                        // A network or HTTP failure ends here once the retry policy is used up. No
                        // message is shown and nothing is retried.
                        public void onErrorResponse(final VolleyError error) {

                        }
                    }){

                // Volleyの詰め替え対応
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Copies every Set-Cookie into CookieManager before Volley parses the body, so
                    // the cookies are stored even when the body turns out to be an error.
                    storeCookies(response);

                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's base getHeaders returns an empty map that cannot be changed, so a
                    // new HashMap is created before any header is added.
                    Map<String, String> headers = super.getHeaders();

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }

                    String token = getBaristaAccessToken();

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    // The bearer token is read when Volley builds the request, not when startUp
                    // was called. A token saved in between is the one sent.
                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Accept", "application/json");

                    // Sends every cookie CookieManager holds for the cookie domain. That includes
                    // those stored by storeCookies from earlier responses and the cognito-jwt-sub
                    // cookie set by getMovieLisenceContents.
                    String cookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                    headers.put("cookie", cookie);

                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The device description and the installed versionName go with every startup
                    // call, whatever the value of execute.
                    params.put("device_information_json", deviceInformationJson());
                    params.put("app_version", getVersionName(getApplicationContext()));
                    if(cognito_token_refresh != null && cognito_token_refresh.length() > 0) {
                        params.put("cognito-token-refresh", cognito_token_refresh);
                    }
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

            };

            int PHONE_TIMEOUT = 5000;
            // Timeout 5000 ms, one retry, backoff multiplier 1. DefaultRetryPolicy adds timeout
            // times multiplier before each retry, so the first try waits 5000 ms and the only
            // retry 10000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(PHONE_TIMEOUT, 1, 1f));
            mQueue.add(stringRequest);

        }
    }

    //**********
    //  方法名 : getNextBookshelfId
    //  処理 : ブックシェルフアイテムの登録されるIDを取得
    //**********
    public Integer getNextBookshelfId() {
        // Get last id and increase by one
        Number num = realm.where(BookShelfItem.class).max("local_index");
        // Example: rows with local_index 1, 2 and 7 give 8. An empty table makes max return null,
        // which gives 1. Gaps are never filled.
        Integer nextId = 1;
        if ((num != null)) {
            nextId = num.intValue() + 1;
        }
        return nextId;
    }
    
    //**********
    //  方法名 : loginApi
    //  処理 : ログイン認証（BARISTA認証では未使用）
    //**********
    public void loginApi(final SwipeRefreshLayout swipeLayout, TitleArrayAdapter listAdapter, final MLBookshelfInnerFragment fragment) {

        // Only writes a debug line; no request is sent.
        getUserId_2();
        getUserPass();

        Log.d("AP001", "BARISTA_AUTH " + "loginApi" + "は呼ばない");
    }

    //**********
    //  方法名 : onLoginResponse
    //  処理 : ログイン認証
    //**********
    private void onLoginResponse(final SwipeRefreshLayout swipeLayout, final MLBookshelfInnerFragment fragment, final String userId, final String userPass, final String response) {

        try {

            final JSONObject json = new JSONObject(response);
            if(json.isNull("error")){

                final SharedPreferences.Editor editor = pref_login.edit();

                // Same parsing as the three-argument handler above: the cognito tokens and JWT
                // subject are stored only when all four are non-null. Here, however, the swipe
                // layout and fragment are passed on to getContents.
                String cognito_token_id = json.getJSONObject("unique").get("cognito-token-id").toString();
                String cognito_token_refresh = json.getJSONObject("common").get("cognito-token-refresh").toString();
                String cognito_token_access = json.getJSONObject("common").get("cognito-token-access").toString();

                //AWS Cognitoから取得したtokenをdecodeして、tokenの中にあるsubを抜き出す
                JWT jwt = new JWT(cognito_token_id);
                String subject = jwt.getSubject();

                // The stored due time is again 25 days ahead. A malformed id token throws in the
                // JWT constructor, and the outer catch then leaves the stored tokens unchanged.
                if (subject != null && cognito_token_refresh != null && cognito_token_access != null && cognito_token_id != null) {
                    editor.putString("cognito-jwt-sub", subject);
                    editor.putString("cognito-token-id", cognito_token_id);
                    editor.putString("cognito-token-refresh", cognito_token_refresh);
                    editor.putString("cognito-token-access", cognito_token_access);

                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, 25);

                    editor.putLong("cognito-token-refresh-duetime", c.getTimeInMillis());
                    editor.apply();

                }

                json.getJSONObject("common").getString("app_version");

                try{

                    //アイコンの設定
                    setIconNotification(json.getJSONObject("common").getJSONArray("menus"));
                    //ロールの設定
                    int userRole = json.getJSONObject("common").getInt("user_role");
                    setUserRole(userRole);

                } catch (Exception e){
                    e.printStackTrace();
                }

                getContents(swipeLayout, null, fragment);

                String detail = "{" + "\"event\":\"auth\"}";
                postAppLog("info", "認証", detail);

            } else {

                String error_code = json.getJSONObject("error").get("code").toString();
                String errorCode = json.getJSONObject("error").get("code").toString();

                // ME001_016 reads the refresh token from the top-level error_extra, ME002_007
                // signs out and logs the user id with the code, and any other code reads
                // error.error_extra. In both device-list cases the message goes in as the dialog
                // text.
                if (errorCode.equals("ME001_016")) {
                    String errorExtra = json.getJSONObject("error_extra").get("cognito-token-refresh").toString();
                    String errorMessage = json.getJSONObject("error").get("message").toString();
                    getdeviceList(errorExtra, errorMessage);
                }
                else if(errorCode.equals("ME002_007")) {
                    setLogout();
                    String detail = String.format("{\"event\":\"auth\",\"error\":\"%s\",\"error message\":\"%s\"_\"%s\"}", userId, error_code, json.getJSONObject("error").get("message").toString());
                    postAppLog("info", "認証", detail);
                }
                else{
                    String errorExtra = json.getJSONObject("error").get("error_extra").toString();
                    String errorMessage = json.getJSONObject("error").get("message").toString();
                    getdeviceList(errorExtra, errorMessage);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Syncs the bookshelf with POST api/contents. Items missing from the server list are removed
     * from Realm, Firestore and the tag and search tables. New or changed items are written in one
     * asynchronous Realm transaction. Items with possession 1 are mirrored to Firestore. The
     * course licences are then fetched. The list fragment is reached through the static
     * MLBookshelfInnerFragment.instance1 rather than the fragment argument.
     */
    public void getContents(SwipeRefreshLayout layout, TitleArrayAdapter adapter, MLBookshelfInnerFragment fragment) {
        if (enableNetwork) {
            // Without a stored access token whose expiry has not passed, the method returns before
            // any request is built.
            if (!isAccessTokenEnabled()) {
                Log.d("BARISTA", "Accsesstoken無効");
                return;
            }
            // Captured once. getHeaders reads the cookies from it when Volley sends the request.
            CookieManager mCookieManager = CookieManager.getInstance();
            mQueue.add(new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/contents", s -> {
                if (getDebugLogToast()) {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                }
                try {
                    // Reset for each response. The removal and change checks below set it, and the
                    // Realm success callback reads it.
                    do_update = false;
                    JSONObject object = new JSONObject(s);
                    if (getDebugLogToast()) {
                        Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG).show();
                    }
                    if (!object.isNull("error")) {
                        String code = object.getJSONObject("error").get("code").toString();
                        // ME000_003 and ME005_003 blank the cognito keys and call autoLogin.
                        // Because the return is inside try, finally still runs, so the spinner
                        // stops and the licence request is sent even for an error body.
                        if (code.equals("ME000_003") || code.equals("ME005_003")) {
                            deleteLoginPrefs();
                            autoLogin();
                        }
                        return;
                    }
                    try {
                        setIconNotification(object.getJSONObject("common").getJSONArray("menus"));
                        setUserRole(object.getJSONObject("common").getInt("user_role"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // News and maintenance alerts are shown only once the tutorial flag is
                        // false. A failure here is printed and does not stop the sync.
                        if (!getTutorialOfService()) {
                            showAlert(object.getJSONObject("common").getJSONObject("news"),
                                    object.getJSONObject("common").getJSONObject("maintenance"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new JSONArray();
                    new ArrayList<>();
                    // number is the largest local_index found before any change below, or null
                    // when the table was empty.
                    Number number = MLSessionActivity.realm.where(BookShelfItem.class).max("local_index");
                    FirebaseFirestore instance = FirebaseFirestore.getInstance();
                    WriteBatch batch = instance.batch();
                    // File.separator is "/" on Android, so this builds the Firestore collection
                    // path UserPurchase/<login>/contents/ from the stored login.
                    String purchasePath = "UserPurchase" + File.separator + getUserId_2()
                            + File.separator + "contents" + File.separator;
                    try {
                        // A response without unique.contents throws here. The catch below then
                        // skips the whole sync, including the Firestore and Realm writes, but
                        // finally still runs.
                        JSONArray jsonArray = object.getJSONObject("unique").getJSONArray("contents");

                        // Remove local items that no longer appear in the server list
                        RealmResults<BookShelfItem> results = MLSessionActivity.realm.where(BookShelfItem.class).findAll();
                        // For each stored item, the inner loop walks the server list until it
                        // meets the same id, and notFound is set only when the last index is
                        // reached with no match. Example: server ids [a, b] and stored c: j=0 and
                        // j=1 differ, j=1 is last, so c is removed. A stored b stops the loop at
                        // j=1 before the flag is set. An empty server list never runs the loop, so
                        // nothing is removed.
                        for (int index = 0; index < results.size(); index++) {
                            BookShelfItem item = results.get(index);
                            boolean notFound = false;
                            for (int j = 0; j < jsonArray.length()
                                    && !jsonArray.getJSONObject(j).getString("id").equals(item.getId()); j++) {
                                if (j == jsonArray.length() - 1) {
                                    notFound = true;
                                }
                            }
                            // A removed item queues a Firestore delete in batch and is deleted
                            // from Realm at once. Its TagItem and SearchIItem rows are then
                            // deleted in a background transaction. That transaction uses the id
                            // copied beforehand, because the managed item cannot be read after
                            // deleteFromRealm.
                            if (notFound) {
                                do_update = true;
                                String id = item.getId();
                                batch.delete(instance.collection(purchasePath).document(item.getId()));
                                MLSessionActivity.realm.executeTransaction(realm1 -> {
                                    item.deleteFromRealm();
                                    Log.d("AP005", " - delete db TocFirstItem");
                                });
                                MLSessionActivity.realm.executeTransactionAsync(realm1 -> {
                                    realm1.where(TagItem.class).equalTo("contents_id", id)
                                            .findAll().deleteAllFromRealm();
                                    Log.d("AP005", " - delete db TagItem");
                                    realm1.where(SearchIItem.class).equalTo("contents_id", id)
                                            .findAll().deleteAllFromRealm();
                                    Log.d("AP005", " - delete db SearchIItem");
                                });
                            }
                        }

                        // list collects the unmanaged rows to write to Realm. list1 collects the
                        // ids with possession 1 for the parent Firestore document.
                        List<BookShelfItem> list = new ArrayList<>();
                        List<String> list1 = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            try {
                                BookShelfItem item = MLSessionActivity.realm.where(BookShelfItem.class)
                                        .equalTo("id", jsonObject.getString("id"))
                                        .findFirst();
                                // Each server entry becomes a new unmanaged BookShelfItem. If any
                                // of these fields is missing, that entry alone is skipped by the
                                // catch below.
                                BookShelfItem item1 = new BookShelfItem(jsonObject.getString("id"),
                                        jsonObject.getString("version"),
                                        jsonObject.getString("title"),
                                        jsonObject.getString("thumbnail_url"),
                                        jsonObject.getString("file_size"),
                                        jsonObject.getString("store_url"),
                                        jsonObject.getString("option"),
                                        jsonObject.getInt("possession"),
                                        jsonObject.getInt("activate"),
                                        jsonObject.getString("path"),
                                        jsonObject.getString("open_date"),
                                        jsonObject.getString("close_date"),
                                        jsonObject.getString("resume"),
                                        jsonObject.getString("phonetic"),
                                        jsonObject.getString("category"),
                                        jsonObject.getString("tags"),
                                        getTagPrefix(jsonObject), "", "");

                                // Carry over local state from the stored item
                                if (item != null) {
                                    // The server does not send the download id, display flag,
                                    // directory path or list position. They are copied from the
                                    // stored row so the write keeps them.
                                    item1.setDownload_id(item.getDownload_id());
                                    item1.setIs_display(item.isIs_display());
                                    item1.setDir_path(item.getDir_path());
                                    // When number is null the table held no rows before this
                                    // response, so the stored position is not reused and
                                    // getNextBookshelfId supplies a new one.
                                    if (number != null) {
                                        item1.setLocal_index(item.getLocal_index());
                                    } else {
                                        item1.setLocal_index(getNextBookshelfId());
                                    }
                                    JSONObject option = new JSONObject(jsonObject.getString("option"));
                                    // Skipped for content whose option has is_online equal to 1.
                                    // Otherwise, if ViewUtil.isUpdate reports 1 for the server
                                    // version against the stored one and the downloaded folder
                                    // still exists, the stored path, version and status are kept.
                                    // The server's path and version are then recorded as a pending
                                    // minor update. In all other cases the pending fields are
                                    // cleared.
                                    if (!(option.has("is_online") && option.getInt("is_online") == 1)) {
                                        String version = item.getVersion();
                                        if (ViewUtil.isUpdate(jsonObject.getString("version"), version) == 1) {
                                            if (new File(item.getDir_path()).exists()) {
                                                item1.setStatus(item.getStatus());
                                                item1.setPath(item.getPath());
                                                item1.setVersion(item.getVersion());
                                                item1.setMinor_update_path(jsonObject.getString("path"));
                                                item1.setMinor_update_version(jsonObject.getString("version"));
                                            }
                                        } else {
                                            item1.setMinor_update_path("");
                                            item1.setMinor_update_version("");
                                        }
                                    }
                                }

                                // An unchanged row is not written again. A row that differs only
                                // in option is written, keeping its stored status, download id and
                                // pending update, and this does not set do_update.
                                if (item != null
                                        && item1.getPath().equals(item.getPath())
                                        && item1.getMinor_update_version().equals(item.getMinor_update_version())
                                        && item1.getVersion().equals(item.getVersion())
                                        && item1.getOpen_date().equals(item.getOpen_date())
                                        && item1.getPossession() == item.getPossession()
                                        && item1.getActivate() == item.getActivate()
                                        && item1.getGlobal_read_date().equals(item.getGlobal_read_date())) {
                                    Log.d("AP005", "データ更新しない");
                                    if (!item1.getOption().equals(item.getOption())) {
                                        item1.setStatus(item.getStatus());
                                        item1.setDownload_id(item.getDownload_id());
                                        item1.setMinor_update_path(item.getMinor_update_path());
                                        item1.setMinor_update_version(item.getMinor_update_version());
                                        list.add(item1);
                                    }
                                } else {
                                    // Any other difference, or an id not stored before, writes the
                                    // row and sets do_update so the list fragment is told to
                                    // update.
                                    list.add(item1);
                                    do_update = true;
                                }

                                // For an item with possession 1, a PurchaseItem holding its
                                // version, id and the current time is queued in batch, and its id
                                // goes into list1.
                                if (item1.getPossession() == 1) {
                                    Date time = Calendar.getInstance().getTime();
                                    batch.set(instance.collection(purchasePath).document(item1.getId()),
                                            new PurchaseItem(item1.getVersion(), item1.getId(), new Timestamp(time)));
                                    list1.add(item1.getId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("id", getUserId_2());
                        map.put("contents", list1);
                        // Reads every existing purchase document and deletes all of them in a
                        // separate batch. It then writes the parent document with the login and id
                        // list, and only after that write succeeds commits batch with this
                        // response's deletes and sets. The delete batch is not awaited before the
                        // parent write starts. A failed read skips all three writes.
                        FirebaseFirestore.getInstance()
                                .collection("UserPurchase" + File.separator + getUserId_2()
                                        + File.separator + "contents").get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        List<DocumentSnapshot> documents = task.getResult().getDocuments();
                                        WriteBatch deleteBatch = FirebaseFirestore.getInstance().batch();
                                        for (int k = 0; k < documents.size(); k++) {
                                            deleteBatch.delete(documents.get(k).getReference());
                                        }
                                        deleteBatch.commit().addOnCompleteListener(task1 -> {});
                                        instance.collection("UserPurchase").document(getUserId_2()).set(map)
                                                .addOnSuccessListener(unused -> batch.commit())
                                                .addOnFailureListener(e -> e.printStackTrace());
                                    }
                                });
                        // The write runs on a Realm background thread, and the success callback
                        // runs back on the calling thread. It tells the list fragment to update
                        // when something changed or the tutorial flag is set, then resets
                        // do_update.
                        MLSessionActivity.realm.executeTransactionAsync(realm1 -> {
                            for (int k = 0; k < list.size(); k++) {
                                realm1.copyToRealmOrUpdate(list.get(k));
                            }
                        }, () -> {
                            if ((do_update || getTutorialOfService())
                                    && MLBookshelfInnerFragment.instance1 != null) {
                                MLBookshelfInnerFragment.instance1.setUpdateList(do_update, getTutorialOfService());
                                do_update = false;
                            }
                        });
                        // Logs the contents call even when the Firestore and Realm writes above
                        // are still pending.
                        postAppLog("info", "API連携",
                                String.format("{\"event\":\"api\",\"url\":\"%s\"}",
                                        MLConst.getStoreApi() + "api/contents"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    object.getJSONObject("common").getString("app_version");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Every response that reaches this listener stops the spinner and fetches
                    // licences, whether it succeeded or not. A network failure goes to the empty
                    // error listener and does neither.
                    if (MLBookshelfInnerFragment.instance1 != null
                            && MLBookshelfInnerFragment.instance1.swipeContainer != null) {
                        MLBookshelfInnerFragment.instance1.swipeContainer.setRefreshing(false);
                    }
                    getMovieLisenceContents(null);
                }
            }, e -> {}) {
                // Same header set as startUp: the bearer token read at send time, a JSON Accept
                // header, and every cookie held for the cookie domain.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>();
                    }
                    String baristaAccessToken = MLSessionActivity.getBaristaAccessToken();
                    if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>();
                    }
                    headers.put("Authorization", "Bearer " + baristaAccessToken);
                    headers.put("Accept", "application/json");
                    headers.put("cookie", mCookieManager.getCookie(MLConst.getCOOKIE_DOMAIN()));
                    return headers;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // The headers map holds one value per name, so every Set-Cookie value is
                    // taken from allHeaders.
                    storeCookies(response);
                    return super.parseNetworkResponse(response);
                }

                // Sends cognito-token-refresh even when it is empty; startUp leaves it out in that
                // case.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cognito-token-refresh",
                            MLSessionActivity.pref_login.getString("cognito-token-refresh", ""));
                    return map;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            }.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F)));
        } else if (MLBookshelfInnerFragment.instance1 != null) {
            // Offline, no request is made, and the list fragment is asked to update from what
            // Realm already holds.
            MLBookshelfInnerFragment.instance1.setUpdateList(true, getTutorialOfService());
        }
    }


    /**
     * Syncs MovieLisenceItem rows with POST api/courses. Stored rows whose course_id is missing
     * from the server list are deleted. Rows that are present get their available flag and limit
     * date updated in place. Courses not stored yet are inserted in background transactions.
     */
    public void getMovieLisenceContents(final Activity activity){
        if(enableNetwork==false){
            return;
        }
        if(!isAccessTokenEnabled()){
            Log.d("BARISTA","Accsesstoken無効");
            return;
        }
        String mCOOKIE_DOMAIN = MLConst.getCOOKIE_DOMAIN();

        // A cognito-jwt-sub cookie holding the stored subject is set for the cookie domain with a
        // far-future Expires attribute. It is therefore in CookieManager when getHeaders collects
        // the cookies for this request.
        String mCOOKIE = "cognito-jwt-sub=" + pref_login.getString(
                "cognito-jwt-sub", "") + "; path=/; domain=" + mCOOKIE_DOMAIN + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
        final CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setCookie(mCOOKIE_DOMAIN,mCOOKIE);
        // Limit dates are parsed as yyyy/MM/dd in the device's default time zone.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/courses",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Log.d("AP010",response);
                        if(getDebugLogToast()){
                            Toast.makeText(getBaseContext(),response,Toast.LENGTH_LONG).show(); //テスト
                        }

                        if (json.isNull("error") == false) {
                            String ret = json.getJSONObject("error").get("code").toString();
                            // ME000_003 and ME010_003 blank the cognito keys and call autoLogin.
                            // Any error body then returns, and finally stops the spinner.
                            if (ret.equals("ME000_003") || ret.equals("ME010_003")) {
                                deleteLoginPrefs();
                                autoLogin();
                            }
                            return;
                        }
                        try {
                            JSONObject uniqueItem = json.getJSONObject("unique");
                            JSONArray courses = uniqueItem.getJSONArray("courses");
                            // array_cursors is queried once and used for both passes below, so the
                            // second pass looks only at rows that existed before this response.
                            RealmResults<MovieLisenceItem> array_cursors = realm.where(MovieLisenceItem.class).findAll();
                            try {
                                // First pass: each stored licence that no server course matches is
                                // deleted in its own synchronous transaction.
                                for (MovieLisenceItem item : array_cursors) {
                                    boolean exit = true;
                                    for(int i=0;i<courses.length();i++){
                                        JSONObject course = (JSONObject) courses.get(i);
                                        String course_id = course.getString("id");
                                        if(course_id.equals(item.getCourse_id()) == true) {
                                            exit = false;
                                            break;
                                        }
                                    }
                                    if(exit == true){
                                        realm.beginTransaction();
                                        item.deleteFromRealm();
                                        realm.commitTransaction();
                                    }
                                }

                                // Second pass: a matching stored row is updated in its own
                                // synchronous transaction and the search stops at the first match.
                                // A course with no match becomes a new row.
                                for(int i=0;i<courses.length();i++){
                                    JSONObject course = (JSONObject) courses.get(i);
                                    String course_id = course.getString("id");

                                    boolean update = false;
                                    for (MovieLisenceItem item : array_cursors) {
                                        if (course_id.equals(item.getCourse_id())) {

                                            realm.beginTransaction();
                                            item.setAvailable(course.getBoolean("available"));
                                            // A period that is JSON null, the string "null" or
                                            // empty is stored as a fixed far-future date, which
                                            // stays ahead of any current time. A period that
                                            // cannot be parsed stores null.
                                            if(course.getString("period")!= null &&
                                                    course.getString("period").equals("null") == false && course.getString("period").equals("") == false) {
                                                Date rdate;
                                                try {
                                                    rdate = df.parse(course.getString("period"));
                                                    Log.d("AP010"," course_id " + course_id);
                                                    Log.d("AP010","    period " + df.format(rdate));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    rdate = null;
                                                }
                                                item.setUser_limit_to(rdate);
                                            }else {
                                                Date rdate;
                                                try {
                                                    rdate = df.parse("2200/1/1");
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    rdate = null;
                                                }
                                                item.setUser_limit_to(rdate);
                                            }
                                            realm.commitTransaction();
                                            // たんにアップデートして終わり
                                            update = true;
                                            break;
                                        }
                                    }
                                    if (update==false) {
                                        // New rows are built unmanaged, with null as the second
                                        // constructor argument, and copied in a background
                                        // transaction. The empty success callback means nothing is
                                        // refreshed when the write lands.
                                        MovieLisenceItem mli = new MovieLisenceItem(course_id,null,course.getBoolean("available"));
                                        if(course.getString("period")!= null &&
                                                course.getString("period").equals("null") == false && course.getString("period").equals("") == false) {
                                            Date rdate;
                                            try {
                                                rdate = df.parse(course.getString("period"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                rdate = null;
                                            }
                                            mli.setUser_limit_to(rdate);
                                        }else{
                                            Date rdate;
                                            try {
                                                rdate = df.parse("2200/1/1");
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                rdate = null;
                                            }
                                            mli.setUser_limit_to(rdate);
                                        }
                                        realm.executeTransactionAsync(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm bgRealm) {
                                                bgRealm.copyToRealmOrUpdate(mli);
                                            }
                                        }, new Realm.Transaction.OnSuccess() {
                                            @Override
                                            public void onSuccess() {

                                            }
                                        });
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Stops the bookshelf spinner after every response that reaches the
                        // listener, including error bodies and parse failures.
                        if(MLBookshelfInnerFragment.instance1 != null) {
                            if(MLBookshelfInnerFragment.instance1.swipeContainer!=null){
                                MLBookshelfInnerFragment.instance1.swipeContainer.setRefreshing(false);
                            }
                        }
                    }

                },
                error -> {
                }) {
            // Sends the bearer token read at send time, a JSON Accept header and every cookie of
            // the cookie domain, including the cognito-jwt-sub cookie set above.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }
                //Barista API AccessToken
                String mAccessToken = MLSessionActivity.getBaristaAccessToken();

                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }
                params.put( "Authorization", "Bearer " + mAccessToken);
                params.put("Accept","application/json");
                params.put("cookie",mCookieManager.getCookie(MLConst.getCOOKIE_DOMAIN()));
                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // headers keeps one value per name, so if the server sends several Set-Cookie
                // lines each is stored from the full list in allHeaders.
                storeCookies(response);
                return super.parseNetworkResponse(response);
            }

            // The refresh token is sent as stored, even when it is an empty string.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();

                String cognito = pref_login.getString(
                        "cognito-token-refresh", "");
                params2.put("cognito-token-refresh", cognito);

                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        // Queued with a 5000 ms timeout and one retry; under a multiplier of 1 the retry waits
        // 10000 ms.
        mQueue.add(postRequest);
    }

    /**
     * Reads option.tag_prefix from a server content entry. If option is absent, is not a JSON
     * object (a string that holds JSON does not count as one) or has no tag_prefix, the exception
     * is printed and "" is returned.
     */
    protected String getTagPrefix(JSONObject json){
        String tag_prefix;
        try {
            tag_prefix = json.getJSONObject("option").getString("tag_prefix");
        }catch (Exception e) {
            e.printStackTrace();
            tag_prefix = "";
        }
        return tag_prefix;
    }

    /**
     * Copies the rows with possession 1, sorted by local_index, into a plain ArrayList. Its
     * elements are still managed Realm objects tied to realm's thread.
     */
    public static ArrayList<BookShelfItem> makeEditArrayData() {
        return new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class).equalTo("possession",1).sort("local_index").findAll());
    }

    /**
     * Rows with possession 1 and status 8, sorted by local_index. doDeleteFiles and doLogout turn
     * these into the id list for the delete loader.
     */
    public static ArrayList<BookShelfItem> getFileDeleteArray(){
        return new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class).equalTo("possession",1).equalTo("status",8).sort("local_index").findAll());
    }

    /**
     * Rows with possession 1 and status 0 whose option JSON has no is_online key at all; the value
     * of is_online is not checked. A row whose option does not parse is printed and left out.
     */
    public static ArrayList<BookShelfItem> getAllDownloadArray(){
        ArrayList<BookShelfItem> items = new ArrayList<>();
        ArrayList<BookShelfItem> all = new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class).equalTo("possession",1).equalTo("status",0).sort("local_index").findAll());
        for(int i=0;i<all.size();i++){
            try {
                BookShelfItem bsi = all.get(i);
                JSONObject json = new JSONObject(bsi.getOption());
                if (json.has("is_online") == false) {
                    items.add(bsi);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fetches POST api/news and stores news items that Realm does not hold yet. Offline, it only
     * stops the swipe spinner. An existing InformationItem is matched by its exact date, so a
     * server entry whose date is already stored is skipped even if its title or message has
     * changed.
     */
    public void getInformations(final SwipeRefreshLayout swipeContainer, final InfomationArrayAdapter adapter, final MLInfoInnerFragment infoInnerFragment){
        if(enableNetwork==false){
            if(swipeContainer!=null) {
                swipeContainer.setRefreshing(false);
            }
            return;
        }

        // Sets the cognito-jwt-sub cookie with a far-future expiry, as getMovieLisenceContents
        // does, before the request is queued.
        String mCOOKIE = "cognito-jwt-sub=" + pref_login.getString(
                "cognito-jwt-sub", "") + "; path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
        CookieManager.getInstance().setCookie(MLConst.getCOOKIE_DOMAIN(),mCOOKIE);

        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/news",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);


                        // Any error body ends the handler without further action, and finally
                        // still stops the spinner.
                        if (json.isNull("error") == false) {
                            json.getJSONObject("error").get("code").toString();
                            return;
                        }

                        try {
                            JSONArray icons = json.getJSONObject("common").getJSONArray("menus");
                            setIconNotification(icons);
                            setUserRole(json.getJSONObject("common").getInt("user_role"));
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        setTokens(json);

                        List<InformationItem> items = new ArrayList<InformationItem>();

                        try {
                            JSONObject uniqueItem = json.getJSONObject("unique");
                            JSONArray news = uniqueItem.getJSONArray("news");
                            for(int i=0;i<news.length();i++){
                                JSONObject item = news.getJSONObject(i);
                                try {
                                    // new Date(String) uses the deprecated Date.parse rules. A
                                    // date string it cannot read throws IllegalArgumentException,
                                    // and only that entry is skipped.
                                    InformationItem item2 = realm.where(InformationItem.class).equalTo("date",new Date(item.getString("date"))).findFirst();

                                    if(item2 == null) {
                                        InformationItem ii = new InformationItem(
                                                item.getString("title"),
                                                new Date(item.getString("date")),
                                                item.getString("option"),
                                                item.getString("message"),
                                                item.getString("url"),
                                                "",
                                                false);
                                        items.add(ii);
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // All new items go into one synchronous transaction. An empty list
                            // still opens and commits one, so the fragment update below runs
                            // either way.
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(items);
                            realm.commitTransaction();

                            // The info fragment is told to update only when one was passed, and
                            // only after the commit.
                            if(infoInnerFragment !=null){
                                infoInnerFragment.setUpdateList();
                            }
                            String message = String.format("{\"event\":\"api\",\"url\":\"%s\"}" ,  MLConst.getStoreApi() + "api/news");
                            postAppLog("info","API連携",message);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        if(swipeContainer!=null) {
                            swipeContainer.setRefreshing(false);
                        }


                    }
                },
                error -> {
                }) {

            // The cookie header is added only when a subject is stored. This request sends no
            // Authorization header.
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }

                String cognito = pref_login.getString(
                        "cognito-jwt-sub", "");

                String myCookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                if(cognito != "" && cognito.length() > 0 ){
                    String cookie = MLConst.getCOOKIE_DOMAIN();
                    params.put("cookie",myCookie);
                }

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                storeCookies(response);
                return super.parseNetworkResponse(response);
            }

            // The refresh token is sent only when non-empty, together with the device description
            // and the installed versionName.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();

                String cognito = pref_login.getString(
                        "cognito-token-refresh", "");
                if(!cognito.equals("")) {
                    params2.put("cognito-token-refresh", cognito);
                }
                params2.put("device_information_json", deviceInformationJson());
                params2.put("app_version", getVersionName(getApplicationContext()));

                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        mQueue.add(postRequest);


    }



    /**
     * Sends one log line to POST api/log and ignores both the answer and any failure. Offline
     * calls are dropped rather than queued. The three values go as logLevel, operation and
     * logDetail, and callers in this class pass a small JSON string as logDetail.
     */
    public void postAppLog(String errorLev, String operator, String message){
        if(enableNetwork==false){
            return;
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/log",
                response -> {

                },
                error -> {
                }) {

            // Only the cookie header is sent; log requests carry no bearer token.
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }

                String cognito = pref_login.getString(
                        "cognito-jwt-sub", "");
                String myCookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                String cookie = MLConst.getCOOKIE_DOMAIN();
                params.put("cookie", myCookie);

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                storeCookies(response);

                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();

                params2.put("logLevel", errorLev);
                params2.put("operation", operator);
                params2.put("logDetail", message);
                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        mQueue.add(postRequest);

    }

    /**
     * Fetches the device list from POST api/devices, sending accessToken as cognito-token-refresh.
     * It then shows DeviceDialog with the devices, that token and message. The sign-in error paths
     * and LoginUpdateReceiver call it with a refresh token taken from the error.
     */
    public void getdeviceList(String accessToken, String message){
        if(enableNetwork==false){
            return;
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/devices",
                response -> {

                    try {
                        JSONObject json = new JSONObject(response);


                        // An error body ends the handler without showing anything.
                        if (json.isNull("error") == false) {
                            json.getJSONObject("error").get("code").toString();
                            return;
                        }

                        setTokens(json);

                        ArrayList<DeviceItem> items = new ArrayList<>();

                        try {
                            JSONObject uniqueItem = json.getJSONObject("unique");
                            JSONArray news = uniqueItem.getJSONArray("devices");
                            for(int i=0;i<news.length();i++){
                                JSONObject item = news.getJSONObject(i);
                                try {
                                    // Each device needs name, date and key. The date is parsed
                                    // with new Date(String), and an entry that fails is skipped.
                                    DeviceItem item2 = new DeviceItem(item.getString("name"),new Date(item.getString("date")),item.getString("key"));
                                    items.add(item2);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // When a dialog with this tag is already attached, it is reused and
                            // made non-cancellable, and show is called only if getShowsDialog is
                            // false. A new dialog is created only when none exists, so a reused
                            // one keeps the device list it was built with.
                            DeviceDialog deviceDialog = (DeviceDialog) getSupportFragmentManager().findFragmentByTag("device_fragment_dialog");
                            if (deviceDialog == null) {
                                deviceDialog = DeviceDialog.newInstance(items,accessToken,message);
                                deviceDialog.setCancelable(false);
                                deviceDialog.show(getSupportFragmentManager(), "device_fragment_dialog");
                            } else {
                                deviceDialog.setCancelable(false);
                                if (!deviceDialog.getShowsDialog()) {
                                    deviceDialog.show(getSupportFragmentManager(),"device_fragment_dialog");
                                }
                            }
                            String logMessage = String.format("{\"event\":\"api\",\"url\":\"%s\"}" ,  MLConst.getStoreApi() + "api/devices");
                            postAppLog("info","API連携",logMessage);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                }) {

            // Sends only the cookie header; this request carries no bearer token.
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }

                String cognito = pref_login.getString(
                        "cognito-jwt-sub", "");

                String myCookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                String cookie = MLConst.getCOOKIE_DOMAIN();
                params.put("cookie",myCookie);


                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                storeCookies(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("cognito-token-refresh", accessToken);
                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        mQueue.add(postRequest);
    }



    /**
     * Rebuilds every SettingItem row. Online, the server's settings from api/settings come first,
     * followed by the built-in entries. Offline, only the built-in entries are written. Each path
     * deletes all SettingItem rows and inserts the new list in one synchronous transaction, then
     * tells obj, when given, to update.
     */
    public void getSettings(final SwipeRefreshLayout swipe_Refresh, MLSettingInnerFragment obj) {
        if (enableNetwork) {

            // Sets the cognito-jwt-sub cookie with a far-future expiry before the request, so
            // getHeaders picks it up with the other cookies.
            String sub = pref_login.getString("cognito-jwt-sub", "");
            String cookieValue = "cognito-jwt-sub" + "=" + sub + "; " + "path=" + "/" + "; " + "domain=" + MLConst.getCOOKIE_DOMAIN() + "; " + "Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), cookieValue);

            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                    MLConst.getStoreApi() + "api/settings",
                    response -> {
                        try {
                            JSONObject jObject = new JSONObject(response);

                            boolean isErrorNotNull = jObject.isNull("error");
                            if (!isErrorNotNull) {

                                JSONObject error = jObject.getJSONObject("error");
                                String code = error.get("code").toString();
                                // ME000_003 and ME005_003 blank the cognito keys and call
                                // autoLogin. Any error body returns before the table is touched,
                                // so the stored settings stay as they were.
                                if (code.equals("ME000_003") || code.equals("ME005_003")) {
                                    deleteLoginPrefs();
                                    autoLogin();
                                }
                                return;
                            }

                            try {
                                JSONObject common = jObject.getJSONObject("common");
                                JSONArray menus = common.getJSONArray("menus");

                                setIconNotification(menus);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            setTokens(jObject);


                            List<SettingItem> settings = new ArrayList<SettingItem>();

                            JSONObject unique = jObject.getJSONObject("unique");

                            JSONArray settingsArray = unique.getJSONArray("settings");

                            for (int i = 0; i < settingsArray.length(); i++) {
                                JSONObject data = settingsArray.getJSONObject(i);

                                try {
                                    // A server entry with no option, or an empty one, gets sort
                                    // 9999 and category 0, which is above every built-in sort
                                    // value (0 to 15). An option that lacks sort or category
                                    // throws, and that entry is dropped.
                                    int sort = 9999;
                                    int category = 0;
                                    JSONObject option = null;
                                    if (data.has("option") && !data.getString("option").equals("")) {
                                        option = new JSONObject(data.getString("option"));
                                        sort = option.getInt("sort");
                                        category = option.getInt("category");
                                    }

                                    JSONArray labels = null;
                                    // labels stays null unless the entry has a non-empty labels
                                    // array.
                                    if (data.has("labels") && (data.getJSONArray("labels").length() > 0)) {
                                        labels = data.getJSONArray("labels");
                                    }

                                    // Every row gets a new random UUID as its id, so no row ever
                                    // matches an earlier one. That is why the table is emptied
                                    // before each insert.
                                    SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                            data.getString("name"),
                                            data.getString("key"),
                                            data.getInt("type"),
                                            data.getString("description"),
                                            option,
                                            labels,
                                            sort,
                                            category);

                                    settings.add(setting);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Built-in entries share one shape: name, key, type 1, an option
                            // holding url, sort and category, a description and labels. Their sort
                            // and category values are read from option when each SettingItem is
                            // built.
                            JSONArray settingsDefaultArray = new JSONArray("[" +
                                    "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":6,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                                    "]");

                            // When MLConst.IS_DEBUG_MODE is 1, the list is replaced, not extended,
                            // by a larger one. It repeats all eight normal keys and adds the
                            // debug_ entries and dark_mode_toggle.
                            if (MLConst.IS_DEBUG_MODE == 1) {
                                settingsDefaultArray = new JSONArray("[" +
                                        "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG チュートリアル有効\",\"key\":\"debug_tutorial_enable\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG 自動ログイン処理\",\"key\":\"debug_dologin_job\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG ローカルDBアップロード処理\",\"key\":\"debug_local_db_sync\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG 強制終了\",\"key\":\"debug_crash\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG FastScrollList\",\"key\":\"debug_fast_scroll_list\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG dark mode\",\"key\":\"dark_mode_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA GET ACCESS_TOKEN\",\"key\":\"debug_barista_accesstoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":13,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA GET REFRESH_TOKEN\",\"key\":\"debug_barista_refreshtoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":14,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA GET TOKEN\",\"key\":\"debug_barista_token_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG ログをトーストで表示\",\"key\":\"debug_log_2_toast\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG 動画\",\"key\":\"debug_movie_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG barista 移行\",\"key\":\"debug_movie_download_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA MOVIE\",\"key\":\"debug_barista_access_movie_site\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                                        "]");
                            }

                            for (int i = 0; i < settingsDefaultArray.length(); i++) {
                                JSONObject data = settingsDefaultArray.getJSONObject(i);

                                try {
                                    SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                            data.getString("name"),
                                            data.getString("key"),
                                            data.getInt("type"),
                                            data.getString("description"),
                                            data.getJSONObject("option"),
                                            data.getJSONArray("labels"),
                                            data.getJSONObject("option").getInt("sort"),
                                            data.getJSONObject("option").getInt("category"));

                                    settings.add(setting);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            JSONArray settingsExtraArray = new JSONArray("[]");

                            for (int i = 0; i < settingsExtraArray.length(); i++) {
                                JSONObject data = settingsExtraArray.getJSONObject(i);

                                try {
                                    SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                            data.getString("name"),
                                            data.getString("key"),
                                            data.getInt("type"),
                                            data.getString("description"),
                                            data.getJSONObject("option"),
                                            data.getJSONArray("labels"),
                                            data.getJSONObject("option").getInt("sort"),
                                            data.getJSONObject("option").getInt("category"));

                                    settings.add(setting);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Delete and insert share one transaction, so Realm observers are
                            // notified once, after the commit, and never see an empty settings
                            // table in between.
                            realm.beginTransaction();
                            realm.delete(SettingItem.class);
                            realm.copyToRealmOrUpdate(settings);
                            realm.commitTransaction();

                            if (obj != null) obj.setUpdateList();


                            String logDetail = String.format("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi()+"api/settings");
                            postAppLog("info", "API連携", logDetail);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }, error -> {
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>(0);
                    }

                    String sub = pref_login.getString("cognito-jwt-sub", "");
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(MLConst.getCOOKIE_DOMAIN());

                    // The cookie header is added only when a subject is stored, as in
                    // getInformations; no bearer token is sent.
                    if (sub != "" && sub.length() > 0) {
                        MLConst.getCOOKIE_DOMAIN();
                        headers.put("cookie", cookie);
                    }

                    return headers;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // The headers map holds one value per header name, so every Set-Cookie
                    // value is copied into CookieManager from allHeaders, which holds every
                    // one.
                    // The server's cookie is stored for the same domain that getHeaders reads
                    // from, so it is sent again with the next request.
                    storeCookies(response);
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    // The refresh token is sent only when non-empty, together with the device
                    // description and versionName.
                    String refreshToken = pref_login.getString("cognito-token-refresh", "");
                    if (!refreshToken.equals("")) {
                        params.put("cognito-token-refresh", refreshToken);
                    }
                    params.put("device_information_json", deviceInformationJson());
                    params.put("app_version", MLSessionActivity.getVersionName(getApplicationContext()));
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };


            // 5000 ms timeout and one retry; with multiplier 1 the retry waits 10000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    // //タイムアウト ミリ秒で指定 5 sec
                    1,
                    // 最大リトライ回数
                    1.0f // 再送タイムアウト時間係数
            ));
            mQueue.add(stringRequest);
        } else {
            // Offline path: the same built-in lists as the online path, without any server
            // entries. The empty catch below hides any failure, including one inside the
            // transaction.
            try {
                List<SettingItem> settings = new ArrayList<SettingItem>();

                JSONArray settingsDefaultArray = new JSONArray("[" +
                        "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":6,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                        "]");


                if (MLConst.IS_DEBUG_MODE == 1) {
                    settingsDefaultArray = new JSONArray("[" +
                            "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG チュートリアル有効\",\"key\":\"debug_tutorial_enable\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG 自動ログイン処理\",\"key\":\"debug_dologin_job\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG ローカルDBアップロード処理\",\"key\":\"debug_local_db_sync\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG 強制終了\",\"key\":\"debug_crash\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG FastScrollList\",\"key\":\"debug_fast_scroll_list\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG dark mode\",\"key\":\"dark_mode_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA GET ACCESS_TOKEN\",\"key\":\"debug_barista_accesstoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":13,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA GET REFRESH_TOKEN\",\"key\":\"debug_barista_refreshtoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":14,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA GET TOKEN\",\"key\":\"debug_barista_token_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG ログをトーストで表示\",\"key\":\"debug_log_2_toast\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG 動画\",\"key\":\"debug_movie_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG barista 移行\",\"key\":\"debug_movie_download_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA MOVIE\",\"key\":\"debug_barista_access_movie_site\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                            "]");
                }

                for (int i = 0; i < settingsDefaultArray.length(); i++) {
                    JSONObject data = settingsDefaultArray.getJSONObject(i);

                    try {
                        SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                data.getString("name"),
                                data.getString("key"),
                                data.getInt("type"),
                                data.getString("description"),
                                data.getJSONObject("option"),
                                data.getJSONArray("labels"),
                                data.getJSONObject("option").getInt("sort"),
                                data.getJSONObject("option").getInt("category"));

                        settings.add(setting);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                JSONArray settingsExtraArray = new JSONArray("[]");

                for (int i = 0; i < settingsExtraArray.length(); i++) {
                    JSONObject data = settingsExtraArray.getJSONObject(i);

                    try {
                        SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                data.getString("name"),
                                data.getString("key"),
                                data.getInt("type"),
                                data.getString("description"),
                                data.getJSONObject("option"),
                                data.getJSONArray("labels"),
                                data.getJSONObject("option").getInt("sort"),
                                data.getJSONObject("option").getInt("category"));

                        settings.add(setting);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                realm.beginTransaction();
                realm.delete(SettingItem.class);
                realm.copyToRealmOrUpdate(settings);
                realm.commitTransaction();

                if (obj != null) obj.setUpdateList();
            } catch (Exception e) {
            }
        }
    }



    /**
     * Asks POST api/deldevice to delete the device named by delete_device. Afterwards it either
     * signs the user out, when single is true, or, when single is false, runs startUp with
     * "handle_get_contents". In the sign-out case, the token pair, the expiry keys, cookies and
     * web storage are cleared and onTop runs, whether the request succeeds, fails, or is never
     * sent because the device is offline.
     */
    public void postDeldevice(String delete_device, String refresh_token, boolean single){

        if (enableNetwork) {
            String loginURL = MLConst.getStoreApi() + "api/deldevice";
            // read now: setLogout removes the token right after calling this
            final String access_token = MLSessionActivity.getBaristaAccessToken();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, loginURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                // A success body posts an API log and an error body shows the
                                // volley_error_19 toast. In both cases finally then continues as
                                // single decides.
                                if (jsonObj.isNull("error")) {
                                    postAppLog("info", "API連携",
                                            String.format("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi() + "api/deldevice"));

                                } else {

                                    JSONObject errorObj = jsonObj.getJSONObject("error");
                                    String error_code = errorObj.get("code").toString();

                                    Toast.makeText(getApplicationContext(), getString(R.string.volley_error_19), Toast.LENGTH_SHORT).show();

                                }

                            }catch (Exception e){
                                e.printStackTrace();

                            }finally {

                                if (single) {
                                    SharedPreferences.Editor edit = pref_login.edit();
                                    edit.putString("access_token", "");
                                    edit.putString("reflesh_token", "");
                                    edit.putLong("access_token_limit_date", 0);
                                    edit.putLong("reflesh_token_limit_date", 0);
                                    edit.apply();

                                    //ウエブビューのクッキー削除
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        //Android5.0以上
                                        CookieManager.getInstance().removeAllCookies(null);
                                        CookieManager.getInstance().flush();
                                    } else {
                                        //Android4.4以下
                                        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                                        cookieSyncMngr.startSync();
                                        CookieManager cookieManager = CookieManager.getInstance();
                                        cookieManager.removeAllCookie();
                                        cookieManager.removeSessionCookie();
                                        cookieSyncMngr.stopSync();
                                        cookieSyncMngr.sync();
                                    }

                                    //WebStorageのデータ削除
                                    try {
                                        WebStorage.getInstance().deleteAllData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    onTop();
                                }else{
                                    // With single false, startUp checks isNotLogout and
                                    // enableNetwork again before it sends anything.
                                    startUp(null,"handle_get_contents");
                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure is logged under AP005. With single true it clears
                            // the session just as finally does on success.
                            Log.d("AP005", "error = " + error.toString());

                            if (getDebugLogToast()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.volley_error_19), Toast.LENGTH_SHORT).show();
                            }
                            if (single){
                                SharedPreferences.Editor edit = pref_login.edit();
                                edit.putString("access_token","");
                                edit.putString("reflesh_token","");
                                edit.putLong("access_token_limit_date",0);
                                edit.putLong("reflesh_token_limit_date",0);
                                edit.apply();

                                //ウエブビューのクッキー削除
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    //Android5.0以上
                                    CookieManager.getInstance().removeAllCookies(null);
                                    CookieManager.getInstance().flush();
                                } else {
                                    //Android4.4以下
                                    CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                                    cookieSyncMngr.startSync();
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookie();
                                    cookieManager.removeSessionCookie();
                                    cookieSyncMngr.stopSync();
                                    cookieSyncMngr.sync();
                                }

                                //WebStorageのデータ削除
                                try {
                                    WebStorage.getInstance().deleteAllData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onTop();
                            }else{
                                // On a network failure with single false, loginApi runs, and it
                                // only writes a debug line.
                                loginApi(getUserId_2(),getUserPass());
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    CookieManager cookieManager = CookieManager.getInstance();
                    String token = access_token;
                    String cookie = cookieManager.getCookie(MLConst.getCOOKIE_DOMAIN());

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    // Uses the token captured when the request was built, not one read at send
                    // time.
                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Accept", "application/json");
                    headers.put("cookie", cookie);

                    return headers;
                }

                // Unlike the other requests in this class, this one does not pass the response to
                // storeCookies, so no cookie from it is stored.
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("device_information_json", deviceInformationJson());
                    params.put("device", deviceDelete(delete_device));
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    // headerにcharset=UTF-8の設定を追加するため、content-typeを指定
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            // DEFAULT_MAX_RETRIES is 1 and DEFAULT_BACKOFF_MULT is 1, so this is the same 5000 ms,
            // one-retry policy used elsewhere.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mQueue.add(stringRequest);

        }else{
            // Offline with any value of single: the session is cleared locally and onTop runs,
            // without startUp, even when single is false.
            SharedPreferences.Editor edit = pref_login.edit();
            edit.putString("access_token","");
            edit.putString("reflesh_token","");
            edit.putLong("access_token_limit_date",0);
            edit.putLong("reflesh_token_limit_date",0);
            edit.apply();

            //ウエブビューのクッキー削除
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Android5.0以上
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                //Android4.4以下
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }

            //WebStorageのデータ削除
            try {
                WebStorage.getInstance().deleteAllData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onTop();
        }

    }


    public void onTop(){

        Intent intent = new Intent(getApplication(), MLMainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the old task before MLMainActivity
        // starts. finish then ends this instance as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Stamps the named menu icon's disp_date with the current time as yyyy/MM/dd HH:mm:ss in a
     * background transaction. An unknown name changes nothing. The time is formatted before the
     * transaction starts, so it is the moment of the call rather than the moment of the write.
     */
    public void updateIconNotification(String name){
        String nowDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(Calendar.getInstance().getTime());
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                IconItem item = realm.where(IconItem.class).equalTo("name",name).findFirst();
                if (item != null){
                    item.setDisp_date(nowDate);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Upserts one IconItem per server menu entry, keyed by name, each in its own background
     * transaction. An existing item gets only the new date; its label and disp_date are kept, so a
     * disp_date stamped by updateIconNotification survives. An entry missing name, date or label
     * is printed and skipped.
     */
    public void setIconNotification(JSONArray iconArr){
        for (int i = 0; i < iconArr.length(); i++){
            try {
                JSONObject object = iconArr.getJSONObject(i);
                final String name = object.getString("name");
                final String date = object.getString("date");
                final String label = object.getString("label");

                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        IconItem item = realm.where(IconItem.class).equalTo("name",name).findFirst();
                        if (item != null){
                            item.setDate(date);
                        }else{
                            // createObject takes name as the primary key. A new item starts with
                            // an empty disp_date, so no display time has been recorded for it.
                            IconItem newItem = realm.createObject(IconItem.class,name);
                            newItem.setLabel(label);
                            newItem.setDate(date);
                            newItem.setDisp_date("");
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {

                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * setCancelable(false) stops back press and outside taps from closing the terms dialog. It is
     * added under the tag "modal".
     */
    public void showBottomSheetDialogFragment() {
        TermofServiceDialog dialog = TermofServiceDialog.newInstance(null);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "modal");
    }

    /**
     * Shows the tutorial while disp_tutorial is still false, or whenever refresh is true, and back
     * press cannot close it.
     */
    public void dispTutorial(boolean refresh){
        if (!getDispTutorial() || refresh){
            TutorialsDialog dialog = TutorialsDialog.newInstance(MLSessionActivity.this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "tutorial");
        }

    }

    /**
     * Reuses the font-size sheet for the review menu layout: the three preview web views are
     * hidden and the labels replaced. The check mark follows getReviewModeMenuLayou, with 0, 1 and
     * 2 for the top, middle and bottom rows. A tap stores that number and closes the sheet, and a
     * stored value outside 0 to 2 shows no check.
     */
    public  void changeReviewMode(){
        BottomSheetDialog mBottomSheetDialog = new MLCustomBottomSheetDialog(MLSessionActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_fontsize, null);
        mBottomSheetDialog.setContentView(dialogView);
        BottomSheetBehavior<View> mBottomSheetBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        // setPeekHeight takes pixels, so 1440 is a fixed pixel height whatever the screen density.
        mBottomSheetBehavior.setPeekHeight(1440);

        LinearLayout max_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_max);
        LinearLayout def_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_default);
        LinearLayout min_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_min);

        View max = dialogView.findViewById(R.id.fragment_webview_fontsize_max);
        View def = dialogView.findViewById(R.id.fragment_webview_fontsize_default);
        View min = dialogView.findViewById(R.id.fragment_webview_fontsize_min);
        max.setVisibility(View.GONE);
        def.setVisibility(View.GONE);
        min.setVisibility(View.GONE);

        TextView message1 = ((TextView) dialogView.findViewById(R.id.fragment_bottom_message));
        message1.setText(getString(R.string.dialog_review_mode_message));

        TextView message2 = ((TextView) dialogView.findViewById(R.id.fragment_text_max));
        message2.setText(getString(R.string.dialog_review_mode_l));

        TextView message3 = ((TextView) dialogView.findViewById(R.id.fragment_text_default));
        message3.setText(getString(R.string.dialog_review_mode_m));

        TextView message4 = ((TextView) dialogView.findViewById(R.id.fragment_text_min));
        message4.setText(getString(R.string.dialog_review_mode_r));


        ImageView chack_n = (ImageView) dialogView.findViewById(R.id.check_image1);
        ImageView chack_i = (ImageView) dialogView.findViewById(R.id.check_image2);
        ImageView chack_l = (ImageView) dialogView.findViewById(R.id.check_image3);
        chack_n.setVisibility(View.GONE);
        chack_i.setVisibility(View.GONE);
        chack_l.setVisibility(View.GONE);

        int size = getReviewModeMenuLayou();
        switch (size) {
            case 0: chack_n.setVisibility(View.VISIBLE);
                break;
            case 1: chack_i.setVisibility(View.VISIBLE);
                break;
            case 2: chack_l.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        max_bt.setOnClickListener(view -> {
            setReviewModeMenuLayout(0);
            mBottomSheetDialog.dismiss();
        });
        def_bt.setOnClickListener(view -> {
            setReviewModeMenuLayout(1);
            mBottomSheetDialog.dismiss();
        });
        min_bt.setOnClickListener(view -> {
            setReviewModeMenuLayout(2);
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();

    }

    /**
     * Shows the same sample text at 150, 100 and 50 percent text zoom and stores the tapped zoom
     * through setWebViewFontSize. The check mark matches the stored value exactly, so any other
     * stored value shows no check.
     */
    public  void changeFontSize(){
        BottomSheetDialog mBottomSheetDialog = new MLCustomBottomSheetDialog(MLSessionActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_fontsize, null);
        mBottomSheetDialog.setContentView(dialogView);
        BottomSheetBehavior<View> mBottomSheetBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mBottomSheetBehavior.setPeekHeight(1440);

        LinearLayout max_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_max);
        LinearLayout def_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_default);
        LinearLayout min_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_min);

        TextView message1 = ((TextView) dialogView.findViewById(R.id.fragment_bottom_message));
        message1.setText(getString(R.string.dialog_fontsize_message));

        WebView max = (WebView) dialogView.findViewById(R.id.fragment_webview_fontsize_max);
        // Each preview web view gets its own zoom and loads the sample text from a string, with no
        // base URL.
        max.getSettings().setTextZoom(150);
        max.loadDataWithBaseURL("","あAa","text/html","utf-8","");

        WebView def = (WebView) dialogView.findViewById(R.id.fragment_webview_fontsize_default);
        def.getSettings().setTextZoom(100);
        def.loadDataWithBaseURL("","あAa","text/html","utf-8","");

        WebView min = (WebView) dialogView.findViewById(R.id.fragment_webview_fontsize_min);
        min.getSettings().setTextZoom(50);
        min.loadDataWithBaseURL("","あAa","text/html","utf-8","");


        ImageView chack_n = (ImageView) dialogView.findViewById(R.id.check_image1);
        ImageView chack_i = (ImageView) dialogView.findViewById(R.id.check_image2);
        ImageView chack_l = (ImageView) dialogView.findViewById(R.id.check_image3);
        chack_n.setVisibility(View.GONE);
        chack_i.setVisibility(View.GONE);
        chack_l.setVisibility(View.GONE);

        int size = getWebViewFontSize();
        switch (size) {
            case 150: chack_n.setVisibility(View.VISIBLE);
                break;
            case 100: chack_i.setVisibility(View.VISIBLE);
                break;
            case 50: chack_l.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        max_bt.setOnClickListener(view -> {
            setWebViewFontSize(150);
            mBottomSheetDialog.dismiss();
        });
        def_bt.setOnClickListener(view -> {
            setWebViewFontSize(100);
            mBottomSheetDialog.dismiss();
        });
        min_bt.setOnClickListener(view -> {
            setWebViewFontSize(50);
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();

    }
    /**
     * Releases the orientation lock set by setScreenFix, so the screen can rotate again after the
     * deletion.
     */
    private void setScreenUnFix() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Locks the current orientation so the screen does not rotate while the delete loader runs. An
     * orientation that is neither landscape nor portrait leaves the request unchanged.
     */
    private void setScreenFix(){
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Confirmation sheet for deleting downloaded files of status-8 items, whose ids are collected
     * when the sheet opens. Confirming locks the orientation, shows the progress overlay, and
     * blocks both closing and the two buttons. It then starts DeleteFileLorder through loader id
     * 0, and StringResourceLoaderCallbacks undoes all of this when the loader ends, without
     * signing out.
     */
    public  void doDeleteFiles(){
        ArrayList<BookShelfItem> deleteArr = getFileDeleteArray();
        final ArrayList<String> id_list = new ArrayList<String>();
        for (BookShelfItem item : deleteArr){
            id_list.add(item.getId());
        }

        mBottomSheetDialog = new MLCustomBottomSheetDialog(MLSessionActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
        mBottomSheetDialog.setContentView(dialogView);
        BottomSheetBehavior<View> mBottomSheetBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mBottomSheetBehavior.setPeekHeight(1440);

        TextView message1 = ((TextView) dialogView.findViewById(R.id.dialog_message));
        message1.setText(getString(R.string.dialog_delete_file_message));

        TextView message2 = ((TextView) dialogView.findViewById(R.id.dialog_do_message));
        message2.setText(getString(R.string.dialog_delete_file_do_message));

        TextView message3 = ((TextView) dialogView.findViewById(R.id.dialog_cansel_message));
        message3.setText(getString(R.string.dialog_delete_file_cansel_message));

        ImageView do_icon = ((ImageView) dialogView.findViewById(R.id.dialog_do_image));
        do_icon.setVisibility(View.GONE);

        ImageView cansel_icon = ((ImageView) dialogView.findViewById(R.id.dialog_cansel_image));
        cansel_icon.setVisibility(View.GONE);


        progressBar_background = (LinearLayout) dialogView.findViewById(R.id.progressBar_background);
        progressBar_background.setVisibility(View.GONE);

        delete_do = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_logout_do);
        delete_cansel = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_logout_cansel);
        delete_do.setOnClickListener(view -> {

            setScreenFix();
            progressBar_background.setVisibility(View.VISIBLE);
            mBottomSheetDialog.setCancelable(false);
            delete_do.setEnabled(false);
            delete_cansel.setEnabled(false);

            Bundle params = new Bundle();
            params.putString("hoge", "hoge");
            // While a loader with id 0 is still registered, initLoader returns it instead of
            // starting a new one. onLoadFinished destroys the loader so the next confirmation
            // starts a fresh load.
            getSupportLoaderManager().initLoader(0, null,
                    new StringResourceLoaderCallbacks(id_list,false));

        });
        // Cancel only closes the sheet; nothing has been deleted at this point.
        delete_cansel.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();

    }


    /**
     * Reuses the logout sheet as a yes/no choice for one setting. A check mark shows the current
     * value. The do button stores true and the cancel button stores false, and both close the
     * sheet. Any other type leaves the texts and checks as inflated, and both buttons then only
     * close the sheet.
     */
    public void doChangeSetting(final int type) {
        mBottomSheetDialog = new MLCustomBottomSheetDialog(this);
        final View modal_setting = getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
        mBottomSheetDialog.setContentView(modal_setting);

        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) modal_setting.getParent());
        behavior.setPeekHeight(1440);
        progressBar_background = modal_setting.findViewById(R.id.progressBar_background);
        progressBar_background.setVisibility(View.GONE);

        ((ImageView)modal_setting.findViewById(R.id.dialog_do_image)).setVisibility(View.GONE);
        ((ImageView)modal_setting.findViewById(R.id.dialog_cansel_image)).setVisibility(View.GONE);

        ImageView check_image = modal_setting.findViewById(R.id.check_image);
        ImageView check_image2 = modal_setting.findViewById(R.id.check_image2);
        TextView dialog_message = modal_setting.findViewById(R.id.dialog_message);
        TextView dialog_do_message = modal_setting.findViewById(R.id.dialog_do_message);
        TextView dialog_cansel_message = modal_setting.findViewById(R.id.dialog_cansel_message);

        // 0: online search, 1: resume, 2: Wi-Fi only
        switch (type) {
            case 0:
                dialog_message.setText(getString(R.string.dialog_search_message));
                dialog_do_message.setText(getString(R.string.dialog_do_search));
                dialog_cansel_message.setText(getString(R.string.dialog_cansel_search));
                if (getOnlineSearch()) {
                    check_image.setVisibility(View.VISIBLE);
                    check_image2.setVisibility(View.GONE);
                } else {
                    check_image.setVisibility(View.GONE);
                    check_image2.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                dialog_message.setText(getString(R.string.dialog_resume_message));
                dialog_do_message.setText(getString(R.string.dialog_do_resume));
                dialog_cansel_message.setText(getString(R.string.dialog_cansel_resume));
                // setResumeToggle writes the key that the movie resume getter also reads, so type
                // 1 changes both settings.
                if (getResumeToggle()) {
                    check_image.setVisibility(View.VISIBLE);
                    check_image2.setVisibility(View.GONE);
                } else {
                    check_image.setVisibility(View.GONE);
                    check_image2.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                dialog_message.setText(getString(R.string.dialog_only_wifi_message));
                dialog_do_message.setText(getString(R.string.dialog_do_only_wifi));
                dialog_cansel_message.setText(getString(R.string.dialog_cansel_only_wifi));
                if (getOnlyWifiToggle()) {
                    check_image.setVisibility(View.VISIBLE);
                    check_image2.setVisibility(View.GONE);
                } else {
                    check_image.setVisibility(View.GONE);
                    check_image2.setVisibility(View.VISIBLE);
                }
                break;
        }

        delete_do = modal_setting.findViewById(R.id.fragment_bottom_logout_do);
        delete_cansel = modal_setting.findViewById(R.id.fragment_bottom_logout_cansel);

        delete_do.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case 0:
                        setOnlineSearch(true);
                        break;
                    case 1:
                        setResumeToggle(true);
                        break;
                    case 2:
                        setOnlyWifiToggle(true);
                        break;
                }
                mBottomSheetDialog.dismiss();
            }
        });

        delete_cansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case 0:
                        setOnlineSearch(false);
                        break;
                    case 1:
                        setResumeToggle(false);
                        break;
                    case 2:
                        setOnlyWifiToggle(false);
                        break;
                }
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog.show();
    }

    @Override
    public void onStop() {
        try {
            // Logs daily_active_user when more than 180,000 ms, three minutes, have passed since
            // the last onResume. Example: resumed at t and stopped at t + 200 s logs the event;
            // stopped at t + 60 s does not. A failure is printed, and super.onStop still runs.
            if(System.currentTimeMillis() - getActivefromUser() > 1000L * 60L * 3L) {
                Bundle analyticsParam = getAnalyticsParam();
                MLMainApplication.mFirebaseAnalytics.logEvent("daily_active_user", analyticsParam);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * user_id is the stored login and can be null. os_ver is the SDK level number, and device
     * joins Build.DEVICE with Build.MODEL in parentheses.
     */
    public Bundle getAnalyticsParam(){
        Bundle params = new Bundle();
        params.putString("user_id", getUserId_2());
        params.putString("os", "Android");
        params.putString("device", Build.DEVICE+"("+Build.MODEL+")");
        params.putString("app_ver", getVersionName(getApplicationContext()));
        params.putInt("os_ver", Build.VERSION.SDK_INT);
        return params;
    }

    public void barista_auth() {
        // Each sign-in carries a new state, and BAuthActivity takes back only a code that returns it.
        String state = UUID.randomUUID().toString();
        // Stored with apply before the URI is built, so the state is already in memory when the
        // browser returns to the app.
        pref_login.edit().putString("auth_state", state).apply();
        Uri uri = Uri.parse(MLConst.baristaAuthLogin()).buildUpon().appendQueryParameter("state", state).build();

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.background));
        builder.addDefaultShareMenuItem();

        // Toolbar colour, share item and title are set on builder. A second, default
        // CustomTabsIntent is built only to obtain an ACTION_VIEW intent for the same URI, which
        // the PendingIntent wraps for the toolbar action button.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        Intent actionIntent = customTabsIntent.intent;
        actionIntent.setData(uri);

        // With request code 100 and FLAG_UPDATE_CURRENT, a matching PendingIntent that already
        // exists is updated rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,100,actionIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setActionButton(null, "Android", pendingIntent, true);
        builder.setShowTitle(true);

        CustomTabsIntent customTabsBrowser = builder.build();
        // Launches the configured tab. Without a browser that supports custom tabs, the URI opens
        // as a plain ACTION_VIEW in the default browser.
        customTabsBrowser.launchUrl(this, uri);

    }

    /**
     * True while the expiry written by startUp is still ahead. Unset means 0, and so false. An
     * expiry equal to the current time still counts as valid, because only a strictly earlier
     * expiry returns false.
     */
    public boolean isStartUPEnabled() {
        long startup_expire = getStartUpExpire();

        Calendar now = Calendar.getInstance();
        long now_time = now.getTimeInMillis();

        Log.d("BARISTA", "now_time             = " + now_time);
        Log.d("BARISTA", "startup_expire       = "+startup_expire);
        if (startup_expire < now_time) {
            Log.d("BARISTA", "startup_expire\u3000\u6709\u52b9\u671f\u9650\u5207\u308c");
            return false;
        }
        return true;
    }

    /**
     * A token counts only when it is non-empty and its expiry is not before now. An expiry of 0,
     * which getBaristaToken produces for a non-positive expires_in, fails at once.
     */
    public boolean isAccessTokenEnabled() {
        String accsess_tolken = getBaristaAccessToken();
        if (accsess_tolken == null || accsess_tolken.equals("")) {
            Log.d("BARISTA", "access_token\u3000\u304c\u306a\u3044");
            return false;
        }
        long access_token_expire = getBaristaAccessExpire();

        Calendar now = Calendar.getInstance();
        long now_time = now.getTimeInMillis();

        Log.d("BARISTA", "now_time             = " + now_time);
        Log.d("BARISTA", "access_token\u3000expire = "+access_token_expire);
        if (access_token_expire < now_time) {
            Log.d("BARISTA", "access_token\u3000\u6709\u52b9\u671f\u9650\u5207\u308c");
            return false;
        }
        return true;
    }

    public boolean isRefreshTokenEnabled(){
        // Reloads pref_login from the application context first, so this works even in a process
        // where no onCreate has run yet.
        pref_login = this.getApplicationContext().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String refresh_tolken = getBaristaRefreshToken();
        if(refresh_tolken == null || refresh_tolken.equals("")){
            Log.d("BARISTA", "refresh_tolken\u3000\u304c\u306a\u3044");
            return false;
        }
        long refresh_tolken_expire = getBaristaRefreshExpire();
        Calendar now = Calendar.getInstance();
        long now_time = now.getTimeInMillis();

        Log.d("BARISTA", "now_time             = " + now_time);
        Log.d("BARISTA", "refresh_tolken_expire = "+refresh_tolken_expire);
        if(refresh_tolken_expire < now_time){
            Log.d("BARISTA", "refresh_tolken\u3000\u6709\u52b9\u671f\u9650\u5207\u308c");
            return false;
        }
        return true;
    }

    /**
     * Makes sure a usable access token exists, then runs startUp with handle_name. A valid access
     * token goes straight to startUp. Without a valid refresh token nothing happens. Otherwise a
     * refresh_token grant is posted to MLConst.baristaToken().
     */
    public void getBaristaToken(final String code, final String handle_name) {
        if (!enableNetwork) {
            String.format(error_01, "MLSessionActivity");
        } else {
            if (isAccessTokenEnabled()) {
                startUp(null, handle_name);
                return;
            }
            if (!isRefreshTokenEnabled()) {
                return;
            }
            StringRequest request = new StringRequest(Request.Method.POST, MLConst.baristaToken(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if(getDebugLogToast()) {
                                    Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                                }

                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.isNull("error")) {
                                    String accsess_tolken = jsonObject.getString("access_token");
                                    String refresh_tolken = jsonObject.getString("refresh_token");
                                    int access_token_expire = jsonObject.getInt("expires_in");

                                    Calendar access_token_expire_time = null;
                                    long access_token_expire_time_long = 0;
                                    // expires_in is in seconds, and the stored expiry is brought
                                    // forward by MLConst.getAccessTokenMargin() seconds. Example:
                                    // expires_in 3600 with a margin of 300 stores now plus 3300
                                    // seconds. A non-positive expires_in stores 0, which
                                    // isAccessTokenEnabled treats as expired.
                                    if (access_token_expire > 0) {
                                        access_token_expire_time = Calendar.getInstance();
                                        access_token_expire_time.add(Calendar.SECOND, (access_token_expire - MLConst.getAccessTokenMargin()));
                                        access_token_expire_time_long = access_token_expire_time.getTimeInMillis();
                                    }

                                    // The refresh token's expiry is set locally to 180 days from
                                    // now; it is not read from the response.
                                    Calendar c_exp = Calendar.getInstance();
                                    c_exp.add(Calendar.DATE, 180);
                                    long c_exp_l = c_exp.getTimeInMillis();

                                    // Hands the new pair and both expiries to
                                    // UserStorageKt.saveBaristaToken as one BaristaToken.
                                    UserStorageKt.saveBaristaToken(getApplicationContext(), new BaristaToken(accsess_tolken, refresh_tolken, access_token_expire_time_long, c_exp_l));
                                    // Whole seconds since the epoch: a currentTimeMillis of
                                    // 1234567890123 is stored as 1234567890.
                                    setAuthAt(System.currentTimeMillis() / 1000L);
                                    // startUp comes after the hand-over because its getHeaders
                                    // reads the access token when the request is sent.
                                    startUp(null, handle_name);

                                    if(getDebugLogToast()) {
                                        Toast.makeText(getApplicationContext(), accsess_tolken, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getDebugLogToast()) {
                        Toast.makeText(getApplicationContext(), "ERROR getBaristaToken(String code, String handle_name) " + "", Toast.LENGTH_SHORT).show();
                    }
                    // Any failure of the refresh request, a timeout included, signs the user out
                    // through setLogoutfromBarista.
                    setLogoutfromBarista();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    if (params == null || params.equals(Collections.emptyMap())) {
                        params = new HashMap<String, String>();
                    }
                    // The Authorization value comes straight from MLConst.getUser64 and is not a
                    // bearer token.
                    params.put("Authorization", MLConst.getUser64());
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    Log.d("BARISTA", "grant_type : refresh_token");
                    // These are the OAuth 2.0 refresh grant parameters. The refresh token is read
                    // here, at send time.
                    params.put("grant_type", "refresh_token");
                    params.put("refresh_token", getBaristaRefreshToken());
                    return params;
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
            mQueue.add(request);
        }
    }

    /**
     * Posts to MLConst.baristaUserInfo() with the access token captured at call time and a claims
     * request. Any request failure signs the user out through setLogoutfromBarista.
     */
    public void getBaristaUserInfo() {
        if (!isAccessTokenEnabled()) {
            Log.d("BARISTA", "AccsessToken\u7121\u52b9");
            return;
        }
        final String accsess_tolken = getBaristaAccessToken();

        if (!MLSessionActivity.enableNetwork) {
            String.format(error_01, "MLSessionActivity");
        } else {
            StringRequest request = new StringRequest(Request.Method.POST, MLConst.baristaUserInfo(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("BARISTA", response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.isNull("error")) {
                                    String user_id = jsonObject.getString("sub");

                                    // The sub claim is written to the login key with commit, but
                                    // only when a non-empty login is already stored, so this
                                    // replaces a login and never creates one.
                                    if(getUserId_2() != null && !getUserId_2().equals("")) {
                                        pref_login.edit().putString("login", user_id).commit();
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getDebugLogToast()) {
                        Toast.makeText(getApplicationContext(), "ERROR getBaristaUserInfo() " + "", Toast.LENGTH_SHORT).show();
                    }
                    setLogoutfromBarista();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    if (params == null || params.equals(Collections.emptyMap())) {
                        params = new HashMap<String, String>();
                    }
                    params.put("Authorization", "Bearer " + accsess_tolken);
                    params.put("Accept", "application/json");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // In the OpenID Connect claims format: sub, given_name, email and member_id
                    // are asked for as essential, and nickname and picture with null.
                    params.put("claims", "{\"userinfo\":{\"sub\": {\"essential\": true},\"given_name\": {\"essential\": true},\"nickname\": null,\"email\": {\"essential\": true},\"member_id\": {\"essential\": true},\"picture\": null}}");
                    return params;
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
            mQueue.add(request);
        }
    }

    /**
     * Variant that sends the device description instead of a refresh token, with the bearer token
     * read at send time. The dialog gets an empty token and url as its message. Offline, nothing
     * happens.
     */
    public void getdeviceList(final String url){
        if (!MLSessionActivity.enableNetwork) {
            ;
        } else {
            StringRequest request = new StringRequest(Request.Method.POST, MLConst.getStoreApi()+"api/devices",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if(MLSessionActivity.getDebugLogToast()) {
                                    Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                                }

                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.isNull("error")) {
                                    setTokens(jsonObject);

                                    ArrayList<DeviceItem> deviceItems = new ArrayList<>();

                                    try {
                                        JSONArray array = jsonObject.getJSONObject("unique").getJSONArray("devices");
                                        for(int j=0;j<array.length();j++){
                                            JSONObject json_obj = array.getJSONObject(j);
                                            try {
                                                deviceItems.add(new DeviceItem(
                                                                json_obj.getString("name"),
                                                                new Date(json_obj.getString("date")),
                                                                json_obj.getString("key")
                                                        )
                                                );
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }

                                        // The same reuse rule as the two-argument version: an
                                        // attached dialog is shown again only when getShowsDialog
                                        // is false.
                                        DeviceDialog df = (DeviceDialog) getSupportFragmentManager().findFragmentByTag("device_fragment_dialog");
                                        if(df == null) {
                                            DeviceDialog deviceDialog = DeviceDialog.newInstance(deviceItems, "", url);
                                            deviceDialog.setCancelable(false);
                                            deviceDialog.show(getSupportFragmentManager(), "device_fragment_dialog");
                                        }else {
                                            df.setCancelable(false);
                                            if (!df.getShowsDialog()) {
                                                df.show(getSupportFragmentManager(), "device_fragment_dialog");
                                            }
                                        }

                                        postAppLog("info", "API\u9023\u643a", String.format("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi()+"api/devices"));
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }else{
                                    jsonObject.getJSONObject("error").get("code").toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    if (params == null || params.equals(Collections.emptyMap())) {
                        params = new HashMap<String, String>();
                    }
                    params.put("Authorization", "Bearer " + MLSessionActivity.getBaristaAccessToken());
                    params.put("Accept", "application/json");
                    return params;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    storeCookies(response);
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("device_information_json", MLSessionActivity.this.deviceInformationJson());
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
            mQueue.add(request);
        }
    }

    /**
     * Confirmation sheet for signing out. Confirming removes every video download through
     * VideoUtil's tracker and then deletes the files of the status-8 items.
     * StringResourceLoaderCallbacks calls setLogout once the deletion ends.
     */
    public void doLogout() {
        mBottomSheetDialog = new MLCustomBottomSheetDialog(this);
        final View modal_logout = getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
        mBottomSheetDialog.setContentView(modal_logout);

        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) modal_logout.getParent());
        behavior.setPeekHeight(1440);
        progressBar_background = modal_logout.findViewById(R.id.progressBar_background);
        progressBar_background.setVisibility(View.GONE);

        ((ImageView)modal_logout.findViewById(R.id.dialog_do_image)).setVisibility(View.GONE);
        ((ImageView)modal_logout.findViewById(R.id.dialog_cansel_image)).setVisibility(View.GONE);

        final ArrayList<String> delete_ids = new ArrayList<String>();
        ArrayList<BookShelfItem> files_temp = getFileDeleteArray();
        for(BookShelfItem item : files_temp) delete_ids.add(item.getId());
        // The ids are collected when the sheet opens, so files added later are not deleted.

        delete_do = modal_logout.findViewById(R.id.fragment_bottom_logout_do);
        delete_cansel = modal_logout.findViewById(R.id.fragment_bottom_logout_cansel);

        delete_do.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenFix();
                progressBar_background.setVisibility(View.VISIBLE);
                mBottomSheetDialog.setCancelable(false);
                delete_do.setEnabled(false);
                delete_cansel.setEnabled(false);

                // Video downloads are removed before the loader starts, so the loader handles only
                // bookshelf files.
                VideoUtil.getDownloadTracker(getApplicationContext()).removeDownloadAll();

                Bundle bundle = new Bundle();
                bundle.putString("hoge", "hoge");

                getSupportLoaderManager().initLoader(0, null, new StringResourceLoaderCallbacks(delete_ids, true));
            }
        });

        delete_cansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog.show();
    }

    /**
     * Clears every WebView cookie and all web storage, with the same API split as the logout
     * paths. It does not touch preferences or Realm.
     */
    public void clearCache(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        try {
            WebStorage.getInstance().deleteAllData();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Returns a constant false, so every toast in this class that is guarded by this check is
     * skipped.
     */
    public static boolean getDebugLogToast() {
        return false;
    }

    protected void setTokens(JSONObject jsonObject) {
    }

    public void autoLogin() {

    }

    /**
     * Fetches a course's JSON from MLConst.getMovieUrl() and rebuilds its MovieTopItem with
     * chapters, categories and videos. It writes the result to Realm and then opens a video
     * through invokeNativeMethod: video_id when one is given, otherwise the course's first stored
     * video by display_order.
     */
    public void getCourseContents(String course_id, String video_id) {
        if (enableNetwork) {
            // The Z in the pattern is matched as a literal letter and no time zone is set, so
            // times are read in the device's default zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
                    MLConst.getMovieUrl() + "videos_course/" + course_id + ".json",
                    response -> {
                        try {
                            if (getDebugLogToast())
                                Toast.makeText(MLMainActivity.mMLMainActivity.getApplicationContext(), response, Toast.LENGTH_SHORT).show();

                            RealmList<MovieChapterItem> mList_chapter = new RealmList<>();

                            JSONObject jsonObject = new JSONObject(response);
                            Date limit_from = null;
                            // The string "null" for time_limit_to or time_limit_from leaves that
                            // date null. A missing key throws and ends the handler before anything
                            // is written.
                            if (!jsonObject.getString("time_limit_to").equals("null"))
                                limit_from = formatter.parse(jsonObject.getString("time_limit_to"));
                            Date published = null;
                            if (!jsonObject.getString("time_limit_from").equals("null"))
                                published = formatter.parse(jsonObject.getString("time_limit_from"));
                            // Optional numbers: a missing or non-numeric play_time or videog_id
                            // stays 0 without any log.
                            int play_time_sec = 0;
                            try {
                                play_time_sec = jsonObject.getInt("play_time");
                            } catch (Exception e) {
                            }
                            int videog_id = 0;
                            try {
                                videog_id = jsonObject.getInt("videog_id");
                            } catch (Exception e) {
                            }

                            JSONArray mJson_chapter = jsonObject.getJSONArray("chapters");
                            for (int s = 0; s < mJson_chapter.length(); s++) {
                                JSONObject jsonChapter = (JSONObject) mJson_chapter.get(s);

                                int video_time_sec = 0;
                                try {
                                    video_time_sec = jsonChapter.getInt("video_time_sec");
                                } catch (Exception e) {
                                }
                                int video_number = 0;
                                try {
                                    video_number = jsonChapter.getInt("video_number");
                                } catch (Exception e) {
                                }

                                MovieChapterItem cTitem = realm.where(MovieChapterItem.class).equalTo("chapter_id", jsonChapter.getString("chapter_id")).findFirst();
                                // A stored chapter whose id, course, title, display order, video
                                // time and video count all match is reused. Otherwise a new item
                                // is built from the JSON. Either way, setSubCategory rebuilds the
                                // categories and videos.
                                if (cTitem != null &&
                                        cTitem.getChapter_id().equals(jsonChapter.getString("chapter_id")) &&
                                        cTitem.getCourse_id().equals(jsonChapter.getString("course_id")) &&
                                        cTitem.getChapter_title().equals(jsonChapter.getString("chapters_title")) &&
                                        cTitem.getDisplay_order() == jsonChapter.getInt("display_order") &&
                                        cTitem.getVideo_time_sec() == video_time_sec &&
                                        cTitem.getVideo_number() == video_number) {
                                    mList_chapter.add(setSubCategory(cTitem, jsonChapter));
                                } else {
                                    MovieChapterItem cItem = new MovieChapterItem(
                                            jsonChapter.getString("chapter_id"),
                                            jsonChapter.getString("course_id"),
                                            jsonChapter.getString("chapters_title"),
                                            jsonChapter.getInt("display_order"),
                                            jsonChapter.getBoolean("has_category"),
                                            video_time_sec,
                                            video_number,
                                            ""
                                    );
                                    mList_chapter.add(setSubCategory(cItem, jsonChapter));
                                }
                            }


                            MovieTopItem mti = new MovieTopItem(
                                    jsonObject.getString("course_id"),
                                    jsonObject.getString("course_title"),
                                    jsonObject.getInt("course_type"),
                                    jsonObject.getString("detail"),
                                    jsonObject.getString("thumb"),
                                    videog_id,
                                    jsonObject.getString("video_hash"),
                                    jsonObject.getString("thumbnail_xl"),
                                    jsonObject.getInt("video_number"),
                                    play_time_sec,
                                    limit_from,
                                    jsonObject.getInt("display_order"),
                                    jsonObject.getString("view_condition_id"),
                                    published
                            );
                            // The rebuilt chapter list replaces the stored one when mti is
                            // written.
                            mti.setList_tab(mList_chapter);
                            // The purchase state the course list set (licence, free course) stays.
                            MovieTopItem stored = realm.where(MovieTopItem.class).equalTo("course_id", course_id).findFirst();
                            if (stored != null) mti.setPurchase_status(stored.getPurchase_status());
                            // A separate Realm instance is opened for this write and closed in
                            // finally, so it is released even if copyToRealmOrUpdate throws.
                            Realm courseRealm = Realm.getDefaultInstance();
                            try {
                                courseRealm.beginTransaction();
                                courseRealm.copyToRealmOrUpdate(mti);
                                courseRealm.commitTransaction();
                            } finally {
                                courseRealm.close();
                            }

                            if (video_id != null) {
                                MLMainApplication.invokeNativeMethod(this, ViewUtil.getVideoHash(video_id), null);
                            } else {
                                // When the course has no stored video, item is null and the next
                                // call throws. The catch prints it and nothing opens.
                                MovieVideoItem item = realm.where(MovieVideoItem.class).equalTo("course_id", course_id).sort("display_order").findFirst();
                                MLMainApplication.invokeNativeMethod(this, ViewUtil.getVideoHash(item.getVideo_hash()), null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mQueue.add(stringRequest);
        }
    }

    /**
     * Turns one chapter's JSON into an unmanaged MovieChapterItem that carries pdf_files, and
     * writes the chapter's videos to Realm in a synchronous transaction. With has_category true,
     * each category becomes a MovieCategoryItem and its video_ids go through setVideos. Otherwise
     * the chapter's own video_ids do. Any exception is printed and null is returned.
     */
    private MovieChapterItem setSubCategory(MovieChapterItem cItem, JSONObject jsonChapter) {
        try {
            ArrayList<MovieVideoItem> miList = new ArrayList<MovieVideoItem>();
            ArrayList<SearchIItem> siiList = new ArrayList<SearchIItem>();
            if (jsonChapter.getBoolean("has_category")) {
                RealmList<MovieCategoryItem> mclist = new RealmList<MovieCategoryItem>();
                JSONArray mJson_chapter = jsonChapter.getJSONArray("category");
                for (int c = 0; c < mJson_chapter.length(); c++) {
                    JSONObject jsonCategory = (JSONObject) mJson_chapter.getJSONObject(c);
                    MovieCategoryItem mi = new MovieCategoryItem(
                            jsonCategory.getString("chapter_id"),
                            jsonCategory.getString("category_id"),
                            jsonCategory.getString("subcategory_name"),
                            jsonCategory.getInt("display_order"),
                            jsonCategory.getInt("category_video_time"),
                            jsonCategory.getInt("category_video_count")
                    );
                    mclist.add(mi);
                    JSONArray video_id_list = null;
                    video_id_list = jsonCategory.getJSONArray("video_ids");
                    setVideos(video_id_list, miList, siiList, cItem.getChapter_title());

                }
                // Only this branch attaches a category list. The branch without categories returns
                // a chapter with none.
                MovieChapterItem retu = new MovieChapterItem(
                        cItem.getChapter_id(),
                        cItem.getCourse_id(),
                        cItem.getChapter_title(),
                        cItem.getDisplay_order(),
                        cItem.isHas_category(),
                        cItem.getVideo_time_sec(),
                        cItem.getVideo_number(),
                        jsonChapter.getString("pdf_files")
                );
                retu.setList_tab(mclist);
                // Videos are written before the chapter itself, which getCourseContents writes
                // later as part of the MovieTopItem.
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(miList);
                realm.commitTransaction();
                return retu;
            } else {
                JSONArray video_id_list = null;
                video_id_list = jsonChapter.getJSONArray("video_ids");
                setVideos(video_id_list, miList, siiList, cItem.getChapter_title());
                MovieChapterItem retu = new MovieChapterItem(
                        cItem.getChapter_id(),
                        cItem.getCourse_id(),
                        cItem.getChapter_title(),
                        cItem.getDisplay_order(),
                        cItem.isHas_category(),
                        cItem.getVideo_time_sec(),
                        cItem.getVideo_number(),
                        jsonChapter.getString("pdf_files")
                );
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(miList);
                realm.commitTransaction();
                return retu;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one MovieVideoItem per entry to miList. frequent_order defaults to 0, and
     * play_time_min and play_time_sec to -1, when they are missing or not numbers. Every other
     * field is required: a missing one throws out of the method, and the entries added so far stay
     * in miList.
     */
    private void setVideos(JSONArray video_id_list, ArrayList<MovieVideoItem> miList, ArrayList<SearchIItem> siiList, String chapter_title) throws Exception {
        for (int v = 0; v < video_id_list.length(); v++) {
            JSONObject jsonVideo = (JSONObject) video_id_list.getJSONObject(v);
            int frequent_order = 0;
            try {
                frequent_order = jsonVideo.getInt("frequent_order");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int play_time_min = -1;
            try {
                play_time_min = jsonVideo.getInt("play_time_min");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int play_time_sec = -1;
            try {
                play_time_sec = jsonVideo.getInt("play_time_sec");
            } catch (Exception e) {
                e.printStackTrace();
            }

            MovieVideoItem mi = new MovieVideoItem(
                    jsonVideo.getString("video_id"),
                    jsonVideo.getString("course_id"),
                    jsonVideo.getString("chapter_id"),
                    jsonVideo.getString("subcategory_id"),
                    jsonVideo.getInt("display_order"),
                    jsonVideo.getString("video_title"),
                    jsonVideo.getString("detail"),
                    jsonVideo.getString("link_code1"),
                    jsonVideo.getString("link_code2"),
                    jsonVideo.getString("link_code3"),
                    jsonVideo.getString("link_url1"),
                    jsonVideo.getString("link_url2"),
                    jsonVideo.getString("link_url3"),
                    jsonVideo.getString("video_code"),
                    jsonVideo.getString("lecturer"),
                    play_time_min,
                    play_time_sec,
                    jsonVideo.getInt("is_cbt") == 1,
                    frequent_order,
                    jsonVideo.getString("videog_id"),
                    jsonVideo.getString("title"),
                    jsonVideo.getString("thumbnail_xl"),
                    jsonVideo.getString("video_hash"),
                    jsonVideo.getString("course_video_id")
            );
            miList.add(mi);
        }
    }

    /**
     * Handles a broadcast carrying message and error_extra, and opens the device list with
     * error_extra as the refresh token and message as the dialog text. The intent must carry
     * extras: without them getExtras returns null and onReceive throws.
     */
    protected class LoginUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = null;
            String error_extra = null;
            Bundle bundle = intent.getExtras();
            msg = bundle.getString("message");
            error_extra = bundle.getString("error_extra");
            Log.d("MLSessionActivity", "        msg = " + msg);
            Log.d("MLSessionActivity", "error_extra = " + error_extra);
            getdeviceList(error_extra, msg);
        }
    }

    /**
     * Connects the delete loader back to the open sheet. It passes the id list to
     * DeleteFileLorder. When the load ends, it unlocks the orientation, hides the overlay,
     * re-enables and closes the sheet, and calls setLogout when is_logout is true.
     */
    private class StringResourceLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {

        private ArrayList<String> mBookshelfDelete;
        private boolean is_logout;

        public StringResourceLoaderCallbacks(ArrayList<String> aray, boolean logout) {
            mBookshelfDelete = aray;
            is_logout = logout;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // The loader is built with the application context, so it does not hold this activity.
            return new DeleteFileLorder(getApplicationContext(), mBookshelfDelete);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // Clearing the list here is what lets onLoaderReset tell a finished load from an
            // unfinished one.
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(LinearLayout.GONE);
                mBookshelfDelete.clear();
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                // setLogout runs only after the files are gone. It ends in postDeldevice, which
                // finishes this activity through onTop.
                if(is_logout) {
                    setLogout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loader is destroyed even when the cleanup throws. A later initLoader with id 0
            // then creates a new loader instead of delivering this result again.
            getSupportLoaderManager().destroyLoader(loader.getId());

        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            // Does the same cleanup as onLoadFinished, so the UI is unlocked even when the loader
            // is reset without finishing. After a finished load the list is already cleared.
            if (mBookshelfDelete.isEmpty()) return;
            try {
                setScreenUnFix();
                progressBar_background.setVisibility(LinearLayout.GONE);
                mBookshelfDelete.clear();
                mBottomSheetDialog.setCancelable(true);
                delete_do.setEnabled(true);
                delete_cansel.setEnabled(true);
                mBottomSheetDialog.dismiss();
                if(is_logout) {
                    setLogout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
