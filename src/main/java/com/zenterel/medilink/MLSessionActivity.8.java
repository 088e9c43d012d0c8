package com.zenterel.medilink;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenterel.medilink.dialog.DeviceDialog;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.DeviceItem;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base activity that holds login, token and settings helpers. Its static fields are shared by
 * every subclass instance.
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer {
    protected BottomSheetDialog mBottomSheetDialog;

    protected LinearLayout progressBar_background;

    protected LinearLayout delete_do;
    protected LinearLayout delete_cansel;

    /**
     * Shared queue that every request method uses without a null check. It must be created before
     * any of them is called.
     */
    public static RequestQueue mQueue;

    /**
     * When false, the request methods return without sending anything.
     */
    public static boolean enableNetwork = false;

    /**
     * Shared by all instances. isRefreshTokenEnabled() assigns it from the application context.
     * The getBaristaUserInfo() handler writes through it without assigning it, so it must already
     * be set by then.
     */
    public static SharedPreferences pref_login;

    /**
     * type selects the setting: 0 online search, 1 resume, 2 Wi-Fi only. check_image marks "on"
     * and check_image2 marks "off". The do button stores true and the cancel button stores false.
     * Any other type shows the default layout, and both buttons only dismiss.
     */
    public void doChangeSetting(final int type) {
        mBottomSheetDialog = new MLCustomBottomSheetDialog(this);
        final View modal_setting = getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
        mBottomSheetDialog.setContentView(modal_setting);

        // The sheet's parent view exists only after setContentView, so this lookup must come after
        // it. The peek height is in pixels.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) modal_setting.getParent());
        behavior.setPeekHeight(1440);
        progressBar_background = modal_setting.findViewById(R.id.progressBar_background);
        // The progress overlay stays hidden until an action starts.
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

        // The listeners read these fields, not locals, so opening another sheet from this activity
        // makes them refer to the newer views.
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
            // 1000 × 60 × 3 = 180,000 ms. The event is logged only if the last activity time from
            // getActivefromUser() is more than three minutes old. Any exception is caught so that
            // super.onStop(), which Android requires, always runs.
            if(System.currentTimeMillis() - getActivefromUser() > 1000L * 60L * 3L) {
                Bundle analyticsParam = getAnalyticsParam();
                MLMainApplication.mFirebaseAnalytics.logEvent("daily_active_user", analyticsParam);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    public Bundle getAnalyticsParam(){
        Bundle params = new Bundle();
        params.putString("user_id", getUserId_2());
        params.putString("os", "Android");
        // For example, DEVICE "abc" and MODEL "X1" give "abc(X1)".
        params.putString("device", Build.DEVICE+"("+Build.MODEL+")");
        params.putString("app_ver", getVersionName(getApplicationContext()));
        params.putInt("os_ver", Build.VERSION.SDK_INT);
        return params;
    }

    public void barista_auth() {
        Uri uri = Uri.parse(MLConst.baristaAuthLogin());

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.background));
        builder.addDefaultShareMenuItem();

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        Intent actionIntent = customTabsIntent.intent;
        actionIntent.setData(uri);

        // Request code 100 with FLAG_UPDATE_CURRENT makes later calls update the same
        // PendingIntent instead of creating another. The action button reopens the same login URI.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,100,actionIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setActionButton(null, "Android", pendingIntent, true);
        builder.setShowTitle(true);

        CustomTabsIntent customTabsBrowser = builder.build();
        customTabsBrowser.launchUrl(this, uri);

    }

    /**
     * The expiry is in epoch milliseconds. A value equal to now still counts as valid. Zero or any
     * past value returns false.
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

    public boolean isAccessTokenEnabled() {
        String accsess_tolken = getBaristaAccessToken();
        // A null or empty token fails before its expiry is read.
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
        pref_login = this.getApplicationContext().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String refresh_tolken = getBaristaRefreshToken();
        // A null or empty refresh token fails before its expiry is read.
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

    public void getBaristaToken(final String code, final String handle_name) {
        if (!enableNetwork) {
            String.format(error_01, "MLSessionActivity");
        } else {
            // The order matters. A valid access token goes straight to startUp() with no request.
            // Without one, a valid refresh token is required, otherwise the method returns without
            // notifying anyone.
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
                                // A response that carries an "error" member is dropped without
                                // saving tokens or logging out. Only a Volley error (HTTP failure
                                // or timeout) reaches the logout in the error listener.
                                if (jsonObject.isNull("error")) {
                                    String accsess_tolken = jsonObject.getString("access_token");
                                    String refresh_tolken = jsonObject.getString("refresh_token");
                                    int access_token_expire = jsonObject.getInt("expires_in");

                                    Calendar access_token_expire_time = null;
                                    long access_token_expire_time_long = 0;
                                    // expires_in is in seconds and the stored expiry is in epoch
                                    // milliseconds. The margin is taken off so the token counts as
                                    // expired a little early. For example, with expires_in 3600
                                    // and a margin of 300, the expiry is now + 3300 s. A value of
                                    // 0 or less stores 0, so isAccessTokenEnabled() will return
                                    // false on the next check.
                                    if (access_token_expire > 0) {
                                        access_token_expire_time = Calendar.getInstance();
                                        access_token_expire_time.add(Calendar.SECOND, (access_token_expire - MLConst.getAccessTokenMargin()));
                                        access_token_expire_time_long = access_token_expire_time.getTimeInMillis();
                                    }

                                    // The refresh token expiry is always set locally to 180 days
                                    // from now. No value from the response is used for it.
                                    Calendar c_exp = Calendar.getInstance();
                                    c_exp.add(Calendar.DATE, 180);
                                    long c_exp_l = c_exp.getTimeInMillis();

                                    UserStorageKt.saveBaristaToken(getApplicationContext(), new BaristaToken(accsess_tolken, refresh_tolken, access_token_expire_time_long, c_exp_l));
                                    // The auth time is stored in epoch seconds, unlike the token
                                    // expiries, which are in milliseconds.
                                    setAuthAt(System.currentTimeMillis() / 1000L);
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
                    // Any failure of the refresh request, including a timeout, logs the user out.
                    setLogoutfromBarista();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    // Volley's base getHeaders() returns Collections.emptyMap(), which cannot be
                    // modified, so it is swapped for a HashMap before any header is put; putting
                    // into the empty map would throw UnsupportedOperationException.
                    if (params == null || params.equals(Collections.emptyMap())) {
                        params = new HashMap<String, String>();
                    }
                    params.put("Authorization", MLConst.getUser64());
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    Log.d("BARISTA", "grant_type : refresh_token");
                    params.put("grant_type", "refresh_token");
                    // The refresh token is read when Volley builds the body, not when the request
                    // is created.
                    params.put("refresh_token", getBaristaRefreshToken());
                    return params;
                }
            };
            mQueue.add(request);
            // Each attempt gets a 5000 ms timeout, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
        }
    }

    public void getBaristaUserInfo() {
        if (!isAccessTokenEnabled()) {
            Log.d("BARISTA", "AccsessToken\u7121\u52b9");
            return;
        }
        // The token is captured once, so the header carries the value checked above even if
        // storage changes before sending.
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

                                    // The "sub" value is written to "login" only when a user id is
                                    // already stored. It never creates a login entry where none
                                    // existed.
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
                    // This is an OpenID Connect claims request. Entries marked essential are
                    // required; nickname and picture are requested without that flag.
                    params.put("claims", "{\"userinfo\":{\"sub\": {\"essential\": true},\"given_name\": {\"essential\": true},\"nickname\": null,\"email\": {\"essential\": true},\"member_id\": {\"essential\": true},\"picture\": null}}");
                    return params;
                }
            };
            mQueue.add(request);
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
        }
    }

    /**
     * The url is only passed on to DeviceDialog. Failures are ignored, and nothing happens while
     * offline.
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
                                    // Tokens in the response are saved before the device list is
                                    // parsed, so they are kept even if the list is malformed.
                                    setTokens(jsonObject);

                                    ArrayList<DeviceItem> deviceItems = new ArrayList<>();

                                    try {
                                        // A missing "unique.devices" array skips the dialog and
                                        // the log entry. A single bad entry, for example one whose
                                        // date Date(String) cannot parse, is skipped on its own.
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

                                        // The dialog is looked up by tag so a second response does
                                        // not stack another copy. It is always non-cancelable, so
                                        // the user must pick from it.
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
                    List<Header> headers = response.allHeaders;
                    // Copies the response cookie into the WebView cookie store under the cookie
                    // domain, so web pages share this session.
                    String cookie = response.headers.get("Set-Cookie");
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), cookie);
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
                    // Must match the form encoding of getParams(), which Volley encodes as UTF-8.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            mQueue.add(request);
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
        }
    }

    /**
     * Shows the logout confirmation sheet, using the same layout as the settings sheet.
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

        final ArrayList<Long> delete_ids = new ArrayList<Long>();
        ArrayList<BookShelfItem> files_temp = getFileDeleteArray();
        for(BookShelfItem item : files_temp) delete_ids.add(item.getId());
        // This runs when the sheet opens, not on confirm, so every download is already removed
        // even if the user then cancels. The ids are also collected now, so files added later are
        // not deleted.
        VideoUtil.getDownloadTracker(getApplicationContext()).removeDownloadAll();

        delete_do = modal_logout.findViewById(R.id.fragment_bottom_logout_do);
        delete_cansel = modal_logout.findViewById(R.id.fragment_bottom_logout_cansel);

        delete_do.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is fixed, the sheet made non-cancelable and both buttons disabled so
                // the logout cannot be started twice or dismissed while the loader runs.
                setScreenFix();
                progressBar_background.setVisibility(View.VISIBLE);
                mBottomSheetDialog.setCancelable(false);
                delete_do.setEnabled(false);
                delete_cansel.setEnabled(false);

                Bundle bundle = new Bundle();
                bundle.putString("hoge", "hoge");

                // initLoader with id 0 reuses an existing loader with that id instead of creating
                // a new one. A second logout in the same activity gets the callbacks of the
                // earlier loader.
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

    public void clearCache(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, cookie removal is asynchronous with no callback, and flush() writes the
            // result to disk. Older versions need CookieSyncManager around the removal.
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
        // A failure clearing web storage is only logged, so the cookie removal above still counts.
        try {
            WebStorage.getInstance().deleteAllData();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
