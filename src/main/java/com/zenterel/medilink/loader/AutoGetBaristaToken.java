/*
 * Background WorkManager job that runs only while MLSessionActivity.enableNetwork is set and
 * trades the stored Barista refresh token for a new token pair through one blocking Volley POST.
 * If the reply has no "error" field, it is saved as a BaristaToken and the refresh time is written
 * to the "pref_login" preferences. The access token and authenticated-at value are then pushed
 * into the WebView CookieManager for the cookie domain. Network, parse and interruption failures
 * are only printed, and the job always reports success, so WorkManager never retries it.
 */
package com.zenterel.medilink.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenterel.medilink.BaristaToken;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.UserStorageKt;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class AutoGetBaristaToken extends Worker {
    /**
     * Reopened at the start of every doWork run; being public static, it also stays readable
     * outside the worker between runs.
     */
    public static SharedPreferences pref_login;
    private static final String TAG = AutoGetBaristaToken.class.getSimpleName();

    public static RequestQueue mQueue;

    public AutoGetBaristaToken(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d(TAG, "start worker");
        pref_login = getApplicationContext().getSharedPreferences("pref_login", 0);

        if (MLSessionActivity.enableNetwork) {
            Log.d(TAG, "ebnable network");
            // The future serves as both success and error listener, so the async request becomes a
            // blocking call; a Volley error comes back as ExecutionException from get().
            RequestFuture<String> future = RequestFuture.newFuture();
            // refresh the Barista token with the stored refresh token
            StringRequest sr = new StringRequest(Request.Method.POST, MLConst.baristaToken(), future, future) {

                // Volley form-encodes these params as the POST body, giving a standard
                // refresh_token grant.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    Log.d("BARISTA", "grant_type : refresh_token");
                    params.put("grant_type","refresh_token" );
                    params.put("refresh_token", MLSessionActivity.getBaristaRefreshToken());
                    Log.d(TAG, "params = " + params.keySet().toString());

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's default getHeaders returns an immutable empty map, so it is
                    // replaced with a HashMap before anything is put into it.
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    headers.put("Authorization", MLConst.getUser64());
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    Log.d(TAG, "headers = " + headers.keySet().toString());
                    return headers;
                }

            };
            // A fresh queue is made for every run and stopped in the finally block, so its
            // dispatcher threads do not outlive the job.
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            queue.add(sr);

            try {
                String serverResponse = future.get();
                Log.d(TAG, "response received");
                try {
                    JSONObject res = new JSONObject(serverResponse);
                    // A missing or JSON-null "error" counts as success; if access_token,
                    // refresh_token or expires_in is then absent, a JSONException is swallowed
                    // below and nothing is saved.
                    if (res.isNull("error")) {

                        String new_ba_access_token = res.getString("access_token");
                        String new_ba_refresh_token = res.getString("refresh_token");
                        int new_ba_expires_in = res.getInt("expires_in");
                        Calendar auth_token_expire_at = Calendar.getInstance();
                        int margin = MLConst.getAccessTokenMargin();
                        // Expiry is pulled forward by the margin so the token is treated as stale
                        // early; for instance, expires_in 3600 and margin 300 give now + 3300 s,
                        // stored as epoch milliseconds.
                        auth_token_expire_at.add(Calendar.SECOND, new_ba_expires_in - margin);
                        long seconds_token = auth_token_expire_at.getTimeInMillis();

                        Calendar auth_token_new_at = Calendar.getInstance();
                        // The renewal time is set 3*60 = 180 days ahead, also in epoch
                        // milliseconds.
                        auth_token_new_at.add(Calendar.DATE, 3*60);
                        long seconds_token_new = auth_token_new_at.getTimeInMillis();

                        BaristaToken token = new BaristaToken(
                                new_ba_access_token,
                                new_ba_refresh_token,
                                seconds_token,
                                seconds_token_new
                        );
                        UserStorageKt.saveBaristaToken(getApplicationContext(), token);

                        Calendar c = Calendar.getInstance();
                        SharedPreferences.Editor editor = pref_login.edit();
                        // Written only after the new token has been saved, so it marks the last
                        // successful refresh.
                        editor.putLong("auto_barista_token_update", c.getTimeInMillis());
                        editor.apply();

                        Log.d(TAG, " expires_in  = "+ new_ba_expires_in);

                        // Built after the save and reads the access token back through
                        // MLSessionActivity; a fixed, far-off Expires attribute keeps the cookie
                        // alive across sessions.
                        String baristaCookie = "Authorization=Bearer " + MLSessionActivity.getBaristaAccessToken() +
                                "; path=/; domain="+ MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
                        // max-age=3600 makes this cookie lapse one hour after it is set.
                        String authAtCookie = "authenticated_at=" + MLSessionActivity.getAuthAt() + "; path=/;  domain=" + MLConst.getCOOKIE_DOMAIN() + "; max-age=3600;";

                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), baristaCookie);
                        cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), authAtCookie);
                        // Persists the cookies to storage immediately instead of waiting for the
                        // WebView's own sync.
                        cookieManager.flush();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } finally {
                queue.stop();
            }
        }


        // Reached on every path, including failures and network disabled.
        return Result.success();
    }

}
