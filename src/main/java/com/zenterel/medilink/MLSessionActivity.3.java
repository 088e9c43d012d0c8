package com.zenterel.medilink;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.auth0.android.jwt.JWT;
import com.zenterel.medilink.adapter.TitleArrayAdapter;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;

import io.realm.Realm;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class MLSessionActivity extends AppCompatActivity implements
        ConnectionReceiver.Observer {

    /*
     * メッセージ
     *
     */

    // エラー
    private static String error_02 = "サーバー側で認証に失敗しました。（%s_002）";
    private static String error_99 = "未知のエラーが発生しました。%s\n%s（%s_005）";

    /*
     * クラス変数
     *
     */

    public static boolean enableNetwork = false;
    public static Realm realm;
    public static SharedPreferences pref_login;
    public static RequestQueue mQueue;

    //**********
    //  方法名 : startUp
    //  処理 : 起動時API（api/startup）の呼び出し
    //**********
    protected void startUp(final MLMainActivity activity, final String execute) {

        // No request is sent once the user has logged out.
        if (!isNotLogout()){
            return;
        }

        // With the network flag off nothing is queued and no callback runs.
        if (enableNetwork) {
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

                                // An error response never sets the startup expiry or calls
                                // getContents.
                                if (!json.isNull("error")){
                                    final String errorCode = json.getJSONObject("error").get("code").toString();

                                    // Login prefs are cleared before autoLogin runs, so it starts
                                    // from an empty login state.
                                    if(errorCode.equals("ME000_003") || errorCode.equals("ME002_003")) {
                                        deleteLoginPrefs();
                                        autoLogin();
                                    }
                                    if(errorCode.equals("ME002_007")) {
                                        getdeviceList(json.getJSONObject("error").get("message").toString());
                                    }

                                }
                                else {

                                    // A failure while setting icons or the badge is caught here,
                                    // so the version check and the expiry below still run.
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
                                        long elapsedTime = timeNow - pref_info.getLong("info_date", 0);

                                        // Records the time and posts the API log unless update_flg
                                        // is 0 and under 43,400,000 ms (about 12 hours 3 minutes)
                                        // have passed since info_date. A missing info_date counts
                                        // as 0, so the first check always records.
                                        if (!(update_flg == 0 && elapsedTime < 43400000)) {
                                            SharedPreferences.Editor pref_info_editor = pref_info.edit();
                                            pref_info_editor.putLong("info_date", timeNow);
                                            pref_info_editor.apply();
                                        } else {
                                            if (MLConst.CONNECT_MODE == 2) {
                                                Log.d("tama", Long.toString(elapsedTime));
                                                autoLogin();
                                                // Returning here skips both the 40-minute expiry and
                                                // the getContents call below.
                                                return;
                                            }
                                        }

                                        String detail = String.format ("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi() + "api/startup");
                                        postAppLog("info", "API連携", detail);
                                    }

                                    // 40分
                                    Calendar c = Calendar.getInstance();
                                    c.add(Calendar.MINUTE, 40);
                                    setStartUpExpire(c.getTimeInMillis());

                                    // Only "handle_get_contents" loads contents. Any other value
                                    // just refreshes the expiry.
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
                        public void onErrorResponse(final VolleyError error) {

                        }
                    }){

                // Volleyの詰め替え対応
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    List<Header> alls = response.allHeaders;

                    // The headers map holds one value per name, while allHeaders keeps every
                    // header. The cookie is stored before parsing so that getHeaders can send it
                    // back on the next request.
                    String cookie = response.headers.get("Set-Cookie");

                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), cookie);

                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's default getHeaders returns an immutable empty map, so it is
                    // replaced with a HashMap before any put.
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
                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Accept", "application/json");

                    String cookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                    headers.put("cookie", cookie);

                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("device_information_json", deviceInformationJson());
                    params.put("app_version", getVersionName(getApplicationContext()));
                    // The pref defaults to "", so the refresh token is sent only when one was
                    // stored.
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
            // Each attempt waits 5000 ms and one retry is allowed. With a backoff multiplier of 1,
            // Volley doubles the retry's timeout to 10000 ms.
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
        // Ids start at 1 for an empty table and otherwise follow the highest local_index, so a max
        // of 7 gives 8.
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

        getUserId_2();
        getUserPass();

        // This sends no login request and only reads the stored id and password.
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

                String cognito_token_id = json.getJSONObject("unique").get("cognito-token-id").toString();
                String cognito_token_refresh = json.getJSONObject("common").get("cognito-token-refresh").toString();
                String cognito_token_access = json.getJSONObject("common").get("cognito-token-access").toString();

                //AWS Cognitoから取得したtokenをdecodeして、tokenの中にあるsubを抜き出す
                JWT jwt = new JWT(cognito_token_id);
                String subject = jwt.getSubject();

                // All four values are written together, or none are when any of them is null, so
                // the stored tokens always come from the same response.
                if (subject != null && cognito_token_refresh != null && cognito_token_access != null && cognito_token_id != null) {
                    editor.putString("cognito-jwt-sub", subject);
                    editor.putString("cognito-token-id", cognito_token_id);
                    editor.putString("cognito-token-refresh", cognito_token_refresh);
                    editor.putString("cognito-token-access", cognito_token_access);

                    Calendar c = Calendar.getInstance();
                    // The refresh due time is set 25 days from now.
                    c.add(Calendar.DATE, 25);

                    editor.putLong("cognito-token-refresh-duetime", c.getTimeInMillis());
                    // apply updates the in-memory prefs at once and writes to disk in the
                    // background.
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

                // Contents are loaded after the icons and the role have been set.
                getContents(swipeLayout, null, fragment);

                String detail = "{" + "\"event\":\"auth\"}";
                postAppLog("info", "認証", detail);

            } else {

                String error_code = json.getJSONObject("error").get("code").toString();
                String errorCode = json.getJSONObject("error").get("code").toString();

                // For ME001_016 the refresh token is read from a top-level error_extra object. The
                // other codes read error_extra from inside "error".
                if (errorCode.equals("ME001_016")) {
                    String errorExtra = json.getJSONObject("error_extra").get("cognito-token-refresh").toString();
                    String errorMessage = json.getJSONObject("error").get("message").toString();
                    getdeviceList(errorExtra, errorMessage);
                }
                else if(errorCode.equals("ME002_007")) {
                    // ME002_007 logs the user out and logs the user id with the error code and
                    // message.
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

    //**********
    //  方法名 : onLoginError
    //  処理 : ログイン認証に失敗した場合のエラー
    //**********
    private static void onLoginError(final VolleyError error) {
        // NoConnectionError is a subclass of NetworkError, so this check must stay above the
        // NetworkError branch. Otherwise a lost connection would take the error_04 path.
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

}
