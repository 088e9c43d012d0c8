package com.zenterel.medilink;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenterel.medilink.loader.AutoGetBaristaToken;
import com.zenterel.medilink.loader.AutoStartup;
import com.zenterel.medilink.loader.VideoUtil;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.ViewUtil;
import com.zenterel.medilink.util.rate.AppRate;
import com.tapadoo.alerter.Alerter;

import io.realm.Realm;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.json.JSONObject;

/*
 * セッション管理を行うActivity
 *
 *   Volleyを使って通信する
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer {

    //ネットワーク接続状態
    public static boolean enableNetwork;
    public static SharedPreferences pref_login;
    public static RequestQueue mQueue;
    public static Realm realm;
    String information_url=null;
    private View view;

    /*
     * 起動処理
     *
     * ・ネットワーク状況をチェックする
     */

    protected static ConnectionReceiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
            Volley Init
         */
        pref_login = getApplicationContext().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        mQueue = Volley.newRequestQueue(this);

        // enableNetwork reflects connectivity only at creation time. A missing active network
        // counts as offline.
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
            realm = Realm.getDefaultInstance();
        }
        try {
            // The flag lives in the application object, so app_launch is logged once per process
            // and not once per activity.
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

    public void startHealthCheck(){
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // pruneWork clears records of finished work before the periodic requests below are
        // enqueued again.
        workManager.pruneWork();
        // With a 20-minute period and a 15-minute flex, each run falls in the last 15 minutes of
        // its period. The interval stays above the WorkManager minimum of 15 minutes.
        PeriodicWorkRequest TokenworkRequest =
                new PeriodicWorkRequest.Builder(AutoStartup.class, 20, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                        .build();

        // REPLACE cancels any existing "get_start_up" work, so each onCreate restarts the period.
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("get_start_up", ExistingPeriodicWorkPolicy.REPLACE, TokenworkRequest);
        if(MLSessionActivity.getDebugLogToast()) {
           Toast.makeText(getApplicationContext(), "get_start_up", Toast.LENGTH_SHORT).show();
        }

        // Same 20-minute period, but with a 10-minute flex window.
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
     * Blocks the calling thread on statuses.get() until WorkManager answers. An empty list, or a
     * failed or interrupted lookup, yields false.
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
                if (!ViewUtil.getAutoState(this)) {
                    // This dialog cannot be dismissed, so the user must pass through it whenever
                    // automatic time is off.
                    SettingAutoTimeDialog modal = SettingAutoTimeDialog.newInstance(this);
                    modal.setCancelable(false);
                    modal.show(getSupportFragmentManager(), "modal2");
                }
            setActivefromUser(System.currentTimeMillis());
            VideoUtil.checkVideo(this);
        } catch(Exception err){
            err.printStackTrace();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (MLMainApplication.is_pip_mode) {
                // A URL handed over from picture-in-picture is acted on once. Both fields are
                // reset afterwards, and an empty URL leaves the PiP flag set.
                if (!MLMainApplication.goto_url_from_pip.equals("")) {
                    // Viewer links and PDF links open in an external app. Any other URL goes
                    // through invokeNativeMethod.
                    if (MLMainApplication.goto_url_from_pip.contains("https://drive.google.com/viewerng/viewer?embedded=true&url=")){
                        Uri myUri = Uri.parse(MLMainApplication.goto_url_from_pip);
                        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                        startActivity(intent);
                    }else if(MLMainApplication.goto_url_from_pip.contains(".pdf")){
                        Uri myUri = Uri.parse(MLMainApplication.goto_url_from_pip);
                        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                        startActivity(intent);
                    } else {
                        MLMainApplication.invokeNativeMethod(this, MLMainApplication.goto_url_from_pip, null);
                    }
                    MLMainApplication.goto_url_from_pip = "";
                    MLMainApplication.is_pip_mode = false;
                }
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void setDownloadId(String id,Long download_id){
        // Does nothing when no item has this id.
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
        // Deletes every shelf item, not only the current user's items.
        realm.delete(BookShelfItem.class);
        realm.commitTransaction();
        if(MLSessionActivity.receiver!=null) {
            try {
                // Unregistering a receiver that is not registered throws, so the failure is caught
                // and logout continues.
                unregisterReceiver(MLSessionActivity.receiver);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // log out for barista

        String uuid = MLSessionActivity.pref_login.getString("uuid_device_key","");
        String refresh = MLSessionActivity.pref_login.getString("cognito-token-refresh", "");

        postDeldevice(uuid, refresh, true);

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

        // commit writes synchronously, so the removals are on disk before this method returns.
        editor.commit();

    }

    // BARISTA用
    public void setLogoutfromBarista(){
        if(MLSessionActivity.receiver!=null) {
            try {
                unregisterReceiver(MLSessionActivity.receiver);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = pref_login.edit();
        // Unlike setLogout, this path keeps the keys with empty and zero values instead of
        // removing them.
        editor.putString("access_token", "");
        editor.putString("reflesh_token", "");
        editor.putLong("access_token_limit_date", 0L);
        editor.putLong("reflesh_token_limit_date", 0L);
        editor.apply();
        // On API 21 and above, removeAllCookies runs asynchronously, and flush persists the
        // result. Older versions need CookieSyncManager around the removal.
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
        try{
            WebStorage webStorage = WebStorage.getInstance();
            webStorage.deleteAllData();
        } catch(Exception err){
            err.printStackTrace();
        }
        // onTop runs only after cookies and web storage have been cleared.
        onTop();
    }


    private void deleteLoginPrefs(){
        SharedPreferences.Editor editor = pref_login.edit();
        // Cognito values are overwritten with empty and zero values rather than removed, so reads
        // with a default still get an empty value.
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
        Log.d("AP001", "BARISTA_AUTH loginApiは呼ばない");
    }


    /*
         お知らせ・メンテナンス情報をアラート表示する
    */

    public synchronized void showAlert(JSONObject json_news,JSONObject json_mainte) {

        try{
            Calendar cal_news = Calendar.getInstance();
            Calendar cal_last_news = Calendar.getInstance();

            String title=null;
            String text=null;
            String title_mainte=null;
            String text_mainte=null;

            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
            Date newsDate= myFormat.parse(json_news.getString("date"));
            cal_news.setTime(newsDate);
            newsDate= myFormat.parse(MLSessionActivity.pref_login.getString("news_disp_lastdate", "1900/04/04 01:37:28"));
            cal_last_news.setTime(newsDate);

            // News is shown only when its date is strictly later than the last news date stored.
            // With no stored date, the fallback lies far in the past, so the first news always
            // passes.
            if(cal_news.compareTo(cal_last_news)>0) {
                title=json_news.getString("title");
                text=json_news.getString("message");
            }
            // The maintenance check compares the current time plus one day against the stored
            // value. The stored value is also written as display time plus one day.
            Calendar cal_now = Calendar.getInstance();
            cal_now.add(Calendar.DATE, +1 );
            Calendar cal_last_mainte = Calendar.getInstance();
            newsDate= myFormat.parse(MLSessionActivity.pref_login.getString("mainte_disp_lastdate", "1900/04/04 01:37:28"));
            cal_last_mainte.setTime(newsDate);
            if(cal_now.compareTo(cal_last_mainte)>0) {
                title_mainte = json_mainte.getString("name");
                text_mainte = json_mainte.getString("text");
            }
            int color = 0;
            boolean rendNews=false;
            // Maintenance takes precedence. When both are present, only the maintenance title and
            // text are shown and the news date is not stored.
            if(title_mainte!=null && !title_mainte.equals("")) {
                title=title_mainte.replaceAll("&nbsp;","");
                text=text_mainte.replaceAll("&nbsp;","");
                color = R.color.background_login;
                MLSessionActivity.pref_login.edit().putString("mainte_disp_lastdate", myFormat.format(cal_now.getTime())).apply();
            }else if(title!=null && !title.equals("")){
                title=title.replaceAll("&nbsp;","");
                text=text.replaceAll("&nbsp;","");
                color = R.color.background_login;
                rendNews=true;
                MLSessionActivity.pref_login.edit().putString("news_disp_lastdate", json_news.getString("date")).apply();
                // Only the news branch sets information_url. The field is an instance field, so a
                // value from an earlier call stays set.
                information_url=json_news.getString("url");
            }else{
                text=null;
            }

            final boolean isNews=rendNews;
            if(title!=null && text!=null) {
                try {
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
                                        MLMainApplication.invokeNativeMethod(MLSessionActivity.this, "http://app-client.study-portal.example/other_site?contents_url="+information_url, null);
                                    }
                                    // Clicking stores the same date as the display step did, so
                                    // the item is not shown again.
                                    if (!isNews) {
                                         MLSessionActivity.pref_login.edit().putString("mainte_disp_lastdate", myFormat.format(cal_now.getTime())).apply();
                                    } else {
                                         MLSessionActivity.pref_login.edit().putString("news_disp_lastdate",  json_news.getString("date")).apply();
                                    }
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
                    AppRate.showRateDialogIfMeetsConditions(this);
                }
            }
        } catch(Exception err2){
                err2.printStackTrace();
        }
    }



    /**
     * Compares dot-separated version strings numerically, field by field, over the first three
     * fields. "1.4.2" against "1.5.0" gives true, "2.0.0" against "1.5.0" gives false, and "1.5.3"
     * against "1.5.10" gives true because 3 < 10 as integers. Both strings need at least three
     * numeric fields, or parseInt or the array access throws.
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


    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        // Returns an empty string when the package cannot be found. isUpdate then throws on
        // parsing.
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
        try {
            JSONObject jsonObjectMain = new JSONObject();
            jsonObjectMain.accumulate("id", id);
            return jsonObjectMain.toString();
        } catch (Exception e) {
            // Returns null when the JSON cannot be built, so callers must handle null.
            return null;
        }
    }

    protected String deviceInformationJson() {

        JSONObject jsonObjectMain = new JSONObject();

        //デバイス情報を取得
        try{
            // UUID_KEYの取得
            String uuid_key=pref_login.getString("uuid_device_key", "");
            // The device key is generated once and persisted, so later calls and the fallback
            // below reuse the same key.
            if(uuid_key==null || uuid_key.equals("")){
                uuid_key = UUID.randomUUID().toString();
                pref_login.edit().putString("uuid_device_key", uuid_key).apply();
            }
            Locale locale = Locale.getDefault();

            //SIM情報を取得
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            Objects.requireNonNull(tm);
            jsonObjectMain.accumulate("carrier_name", tm.getNetworkOperatorName());
            jsonObjectMain.accumulate("mobile_country_code", tm.getSimCountryIso());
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
                jsonObjectMain.accumulate("fcm_token_id", FirebaseInstanceId.getInstance().getToken());
            } else {
                jsonObjectMain.accumulate("fcm_token_id", "");
            }
            //ユニークキー（アプリでの発番）
            jsonObjectMain.accumulate("device_key", uuid_key);

        } catch(Exception err) {
            // The fallback keeps the same field names, with empty values, so the receiving side
            // always gets the full key set.
            err.printStackTrace();
            try{
                // UUID_KEYの取得
                String uuid_key=pref_login.getString("uuid_device_key", "");
                if(uuid_key==null || uuid_key.equals("")){
                    uuid_key = UUID.randomUUID().toString();
                    pref_login.edit().putString("uuid_device_key", uuid_key).apply();
                }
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

            // A null or missing "error" means success. Any other value goes to the error branches.
            jsnobject = new JSONObject(str);
            if(jsnobject.isNull("error")){
                String jwt_sub;
                SharedPreferences.Editor editor = pref_login.edit();
                id_token=jsnobject.getJSONObject("unique").get("cognito-token-id").toString();
                common_token=jsnobject.getJSONObject("common").get("cognito-token-refresh").toString();
                access_token=jsnobject.getJSONObject("common").get("cognito-token-access").toString();

                // The tokens are stored only when the ID token carries a subject. Otherwise the
                // previous values stay in preferences.
                JWT jwt = new JWT(id_token);
                jwt_sub = jwt.getSubject();
                if(jwt_sub != null && access_token != null && common_token != null && id_token != null) {
                    editor.putString("cognito-jwt-sub",  jwt_sub);
                    editor.putString("cognito-token-id", id_token);
                    editor.putString("cognito-token-refresh", common_token);
                    editor.putString("cognito-token-access", access_token);
                    Calendar cal_token = Calendar.getInstance();
                    // The refresh due time is set 25 days ahead of the moment the response is
                    // handled.
                    cal_token.add(Calendar.DATE, +25 );
                    editor.putLong("cognito-token-refresh-duetime", cal_token.getTimeInMillis());
                    editor.apply();
                }
                String server_version = jsnobject.getJSONObject("common").getString("app_version");
                try {
                    this.setIconNotification(jsnobject.getJSONObject("common").getJSONArray("menus"));
                    this.setUserRole(jsnobject.getJSONObject("common").getInt("user_role"));
                } catch (Exception err2) {
                    err2.printStackTrace();
                }

                this.getContents(null,null,null);
                postAppLog("info", "認証", "{\"event\":\"auth\"}");
            }else {
                error_code = jsnobject.getJSONObject("error").get("code").toString();
                // For this code the refresh token comes from the top-level "error_extra". In the
                // last branch, "error_extra" is read from inside "error". In both cases error_code
                // is overwritten with the message text.
                if (jsnobject.getJSONObject("error").get("code").toString().equals("ME001_016")) {
                    error_message = jsnobject.getJSONObject("error_extra").get("cognito-token-refresh").toString();
                    error_code = jsnobject.getJSONObject("error").get("message").toString();
                    getdeviceList(error_message, error_code);

                } else if (error_code.equals("ME002_007")) {

                    // This code ends the session through setLogout before the event is logged.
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

    private static String error_02= "サーバー側で認証に失敗しました。（%s_002）";
    private static String error_99= "未知のエラーが発生しました。%s\n%s（%s_005）";

    private static void onLoginError(VolleyError error) {

        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            String.format(error_01,"AP001");
        } else if (error instanceof AuthFailureError) {
            String.format(error_02,"AP001");
        } else if (error instanceof ServerError) {
            String.format(error_03,"AP001");
        } else if (error instanceof NetworkError) {
            String.format(error_04,"AP001");
        } else if (error instanceof ParseError) {
            String.format(error_05,"AP001");
        } else{
            String.format(error_99,error.getMessage(),error.getLocalizedMessage(),"AP001");
        }

    }

    private boolean isNotLogout(){
        try {
            // Returns false when the user id, password and refresh token are all empty, or when
            // reading any of them throws.
            if (getUserId_2().equals("") && getUserPass().equals("")&&MLSessionActivity.pref_login.getString("cognito-token-refresh","").equals("")) {
                return false;
            }
        } catch(Exception err2){
            return false;
        }
        return  true;
    }
}
