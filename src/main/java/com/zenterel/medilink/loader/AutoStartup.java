/*
 * Background WorkManager job that runs only while MLSessionActivity.enableNetwork is set and
 * reports the device to the store API's api/startup endpoint with one blocking Volley POST. The
 * form body carries device details from deviceInformationJson, the app version and, when one is
 * stored, the Cognito refresh token. The headers carry the Barista bearer token and the WebView
 * cookies for the cookie domain. Reply cookies go to MLSessionActivity.storeCookies, and a
 * delivered response stamps "auto_startup_update"; failures are only printed and the job always
 * reports success.
 */
package com.zenterel.medilink.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class AutoStartup extends Worker {
    /**
     * Assigned only inside the network-enabled branch; deviceInformationJson relies on it being
     * set, which holds because it is called only from this request's getParams.
     */
    public static SharedPreferences pref_login;
    private static final String TAG = AutoStartup.class.getSimpleName();

    public AutoStartup(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "start worker");

        if (MLSessionActivity.enableNetwork) {
            Log.d(TAG, "ebnable network");

            pref_login = getApplicationContext().getSharedPreferences("pref_login", 0);

            // A missing key yields an empty string, which getParams treats as no token.
            final String refresh_token = pref_login.getString("cognito-token-refresh", "");
            final String sub = pref_login.getString("cognito-jwt-sub", "");




            Log.d(TAG, "adding parameters to the request");
            // The future acts as both listeners, turning the request into a blocking call whose
            // Volley errors surface as ExecutionException.
            RequestFuture<String> future = RequestFuture.newFuture();
            // post the device information to the startup endpoint
            StringRequest sr = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/startup", future, future) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Runs on Volley's network thread before delivery, so the cookie is stored
                    // before future.get() returns.
                    // keep the server cookie for app browsing
                    MLSessionActivity.storeCookies(response);

                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The default can be an immutable empty map, so a HashMap replaces it before
                    // the puts below.
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    String ba_token = MLSessionActivity.getBaristaAccessToken();

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    headers.put("Authorization", ("Bearer " + ba_token));
                    headers.put("Accept", "application/json");

                    CookieManager cookieManager = CookieManager.getInstance();
                    // Forwards the WebView's cookies for the cookie domain, so the server sees the
                    // same session that the embedded browser holds.
                    String cookie = cookieManager.getCookie(MLConst.getCOOKIE_DOMAIN());
                    headers.put("cookie", cookie);

                    Log.d(TAG, " headers = " + headers.keySet().toString());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    // Built when Volley encodes the body on its own thread, not when the request
                    // is created.
                    String collected = deviceInformationJson();

                    params.put("device_information_json", collected);
                    params.put("app_version", MLSessionActivity.getVersionName(getApplicationContext()));
                    // The key is sent only when a non-empty token was stored.
                    if (refresh_token != null && refresh_token.length() > 0) {
                        params.put("cognito-token-refresh", refresh_token);
                    }
                    Log.d(TAG, "params = " + params.keySet().toString());

                    return params;
                }

                // Declares a form-encoded body in UTF-8, matching the encoding Volley uses for
                // getParams by default.
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

            };
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            queue.add(sr);

            try {
                // Blocks until delivery; on an ExecutionException control skips the timestamp
                // below.
                String serverResponse = future.get();

                Calendar c = Calendar.getInstance();
                SharedPreferences.Editor editor = pref_login.edit();
                // Stamped only after a response arrives, so it records the last successful startup
                // report.
                editor.putLong("auto_startup_update", c.getTimeInMillis());
                editor.apply();

                Log.d(TAG, serverResponse);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } finally {
                queue.stop();
            }
        }

        return Result.success();
    }

    /**
     * Returns the device details as a JSON string; any exception switches to a fallback object
     * with blank fields, which still carries device_os and the persistent device_key.
     */
    protected String deviceInformationJson() {
        JSONObject obj = new JSONObject();
        try {

            String uuid_device_key = pref_login.getString("uuid_device_key", "");
            // Generated once and persisted through apply(), so later runs and the fallback path
            // send the same key.
            if(uuid_device_key == null || uuid_device_key.equals("")){
                uuid_device_key = UUID.randomUUID().toString();
                pref_login.edit().putString("uuid_device_key", uuid_device_key).apply();
            }


            Locale defaultLocale = Locale.getDefault();
            String defaultLocaleIso = defaultLocale.getLanguage();

            String fcmToken = "";
            TelephonyManager mTelephonyManager = (TelephonyManager)
                    getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // requireNonNull makes a missing telephony service throw, which sends control into the
            // fallback branch.
            obj.accumulate("carrier_name", Objects.requireNonNull(mTelephonyManager).getNetworkOperatorName());
            obj.accumulate("mobile_country_code", mTelephonyManager.getSimCountryIso());
            // mobile_network_code and allows_voip are always sent as empty strings.
            obj.accumulate("mobile_network_code", "");
            obj.accumulate("iso_country_code", mTelephonyManager.getNetworkCountryIso());
            obj.accumulate("allows_voip", "");
            obj.accumulate("system_version", android.os.Build.VERSION.RELEASE);
            // Joins the device name with the model in parentheses, e.g. DEVICE "abc" and MODEL
            // "X1" give "abc(X1)".
            obj.accumulate("device_model", (android.os.Build.DEVICE + "(" + Build.MODEL + ")"));
            obj.accumulate("device_os", "Android");
            obj.accumulate("language_setting", defaultLocaleIso);//ISO language code (two letters).
            // When no FCM token is available, fcm_token_id is sent as an empty string.
            if (FirebaseInstanceId.getInstance().getToken() != null) {
                fcmToken = FirebaseInstanceId.getInstance().getToken();
                obj.accumulate("fcm_token_id", fcmToken);
            } else {
                obj.accumulate("fcm_token_id", fcmToken);
            }
            obj.accumulate("device_key", uuid_device_key);
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            try {


                String uuid_device_key = pref_login.getString("uuid_device_key", "");
                if(uuid_device_key == null || uuid_device_key.equals("")){
                    uuid_device_key = UUID.randomUUID().toString();
                    pref_login.edit().putString("uuid_device_key", uuid_device_key).apply();
                }

                // A new object replaces the partly filled one, so no half-collected fields are
                // sent.
                obj = new JSONObject();
                obj.accumulate("carrier_name", "");
                obj.accumulate("mobile_country_code", "");
                obj.accumulate("mobile_network_code", "");
                obj.accumulate("iso_country_code", "");
                obj.accumulate("allows_voip", "");
                obj.accumulate("system_version", "");
                obj.accumulate("device_model", "");
                obj.accumulate("device_os", "Android");
                obj.accumulate("language_setting", "");//ISO language code (two letters).
                obj.accumulate("fcm_token_id", "");
                obj.accumulate("device_key", uuid_device_key);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // If the fallback itself throws, whatever obj holds at that point is returned.
            return obj.toString();
        }
    }
}
