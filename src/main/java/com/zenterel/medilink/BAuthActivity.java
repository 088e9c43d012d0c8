package com.zenterel.medilink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * BARISTA認証（認可コード）
 *
 * SplashedActivity starts this for ACTIVITY_AUTH when no Barista token is stored. It opens the
 * sign-in page in a Custom Tab (barista_auth). The page sends the browser to
 * MLConst.BaristaAuth.REDIRECT_URI with ?code=... (or ?error=...), which the manifest routes back
 * here (launchMode singleTask, so it arrives through onNewIntent). The code is exchanged at
 * MLConst.baristaToken() (grant_type authorization_code); the tokens are stored as
 * MLSessionActivity.getBaristaToken stores refreshed ones, the user id ("sub" from
 * MLConst.baristaUserInfo()) becomes "login" and its member_id the medilink id, and the sign-in
 * ends as AuthActivity's does: initFirebaseNoteTab sets up a new user's first note tab, tags and
 * user data, then gotoMainPage finishes with RESULT_OK.
 * A refused, failed or abandoned sign-in finishes with RESULT_CANCELED, and so does a start while a
 * token is already stored: SplashedActivity then recreates the screen that started it.
 */
public class BAuthActivity extends AuthActivity {

    private static final String TAG = "BAuthActivity";
    private static final String STATE_LOGIN_OPENED = "login_opened";

    /** The sign-in page has been opened and its answer is awaited. */
    private boolean is_login_opened = false;
    /** This screen has been covered by the sign-in page since it was opened. */
    private boolean is_login_left = false;
    /** A code is being exchanged. */
    private boolean is_requesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a progress indicator shows while the sign-in page opens and while the code is
        // exchanged.
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        if (savedInstanceState != null) {
            is_login_opened = savedInstanceState.getBoolean(STATE_LOGIN_OPENED, false);
            is_login_left = is_login_opened;
        }

        Uri data = getIntent().getData();
        if (isCallback(data)) {
            onCallback(data);
            return;
        }

        // The same test as SplashedActivity's gate: a stored token or a valid refresh token means
        // there is nothing to do here.
        if (UserStorageKt.getBaristaToken(this) != null || isRefreshTokenEnabled()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (!is_login_opened) {
            is_login_opened = true;
            try {
                barista_auth();
            } catch (Exception e) {
                // No browser can show the sign-in page.
                e.printStackTrace();
                onFailed(getString(R.string.bauth_refused));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Uri data = intent.getData();
        if (isCallback(data)) {
            onCallback(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the sign-in page without a callback: the user left it.
        if (is_login_left && !is_requesting && !isFinishing()) {
            Log.d(TAG, "sign-in cancelled");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onStop() {
        if (is_login_opened) {
            is_login_left = true;
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOGIN_OPENED, is_login_opened);
    }

    private boolean isCallback(Uri data) {
        return data != null && data.toString().startsWith(MLConst.BaristaAuth.REDIRECT_URI);
    }

    /**
     * The sign-in page's answer: ?code=... to exchange, or ?error=... when the sign-in was refused.
     * Only an answer with the state of the sign-in that barista_auth opened is taken.
     */
    private void onCallback(Uri data) {
        if (is_requesting) {
            return;
        }
        String code = data.getQueryParameter("code");
        String state = pref_login.getString("auth_state", null);
        if (data.getQueryParameter("error") != null || code == null || code.equals("")
                || state == null || !state.equals(data.getQueryParameter("state"))) {
            Log.d(TAG, "sign-in refused: " + data.getQueryParameter("error"));
            onFailed(getString(R.string.bauth_refused));
            return;
        }
        is_requesting = true;
        pref_login.edit().remove("auth_state").apply();
        getBaristaTokenFromCode(code);
    }

    /**
     * Exchanges the code at the token endpoint. The answer is read and stored as
     * MLSessionActivity.getBaristaToken reads and stores a refreshed one: the access token expires
     * expires_in minus MLConst.getAccessTokenMargin() seconds from now (0 when expires_in is not
     * positive), the refresh token 180 days from now, and the sign-in time is kept in seconds.
     */
    private void getBaristaTokenFromCode(final String code) {
        if (!enableNetwork) {
            onFailed(String.format(getString(R.string.volley_error_01), "AP001"));
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, MLConst.baristaToken(), response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.isNull("error")) {
                    String accsess_tolken = jsonObject.getString("access_token");
                    String refresh_tolken = jsonObject.getString("refresh_token");
                    int access_token_expire = jsonObject.getInt("expires_in");

                    long access_token_expire_time_long = 0;
                    if (access_token_expire > 0) {
                        Calendar access_token_expire_time = Calendar.getInstance();
                        access_token_expire_time.add(Calendar.SECOND, (access_token_expire - MLConst.getAccessTokenMargin()));
                        access_token_expire_time_long = access_token_expire_time.getTimeInMillis();
                    }
                    Calendar c_exp = Calendar.getInstance();
                    c_exp.add(Calendar.DATE, 180);
                    long c_exp_l = c_exp.getTimeInMillis();

                    UserStorageKt.saveBaristaToken(getApplicationContext(), new BaristaToken(accsess_tolken, refresh_tolken, access_token_expire_time_long, c_exp_l));
                    setAuthAt(System.currentTimeMillis() / 1000L);
                    postAppLog("info", "認証", "{\"event\":\"auth\"}");

                    getBaristaUserId(accsess_tolken);
                    return;
                }
                Log.d(TAG, "token error: " + jsonObject.get("error"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            onFailed(getString(R.string.bauth_refused));
        }, error -> {
            // An answer from the server (invalid_grant and the like) means the code was refused;
            // no answer is a connection problem.
            if (error.networkResponse != null) {
                onFailed(getString(R.string.bauth_refused));
            } else {
                onFailed(getVolleyErrorMessage(error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                // Volley's default is an immutable empty map.
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<String, String>();
                }
                params.put("Authorization", MLConst.getUser64());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.d("BARISTA", "grant_type : authorization_code");
                params.put("grant_type", "authorization_code");
                params.put("code", code);
                params.put("redirect_uri", MLConst.BaristaAuth.REDIRECT_URI);
                return params;
            }
        };
        // A code can be used once, so the request is not retried.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Stores the signed-in user's id ("sub") as "login", the id the rest of the app keys its data
     * and its startup check on (getUserId_2), and seeds that user's notebook. The sign-in counts as
     * done even when this fails: the tokens are stored.
     */
    private void getBaristaUserId(final String accsess_tolken) {
        StringRequest request = new StringRequest(Request.Method.POST, MLConst.baristaUserInfo(), response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.isNull("error")) {
                    pref_login.edit().putString("login", jsonObject.getString("sub")).commit();
                    setMedilinkId(jsonObject.getString("member_id"));
                    initFirebaseNoteTab(jsonObject.getString("sub"));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            gotoMainPage();
        }, error -> gotoMainPage()) {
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
                params.put("claims", "{\"userinfo\":{\"sub\": {\"essential\": true},\"given_name\": {\"essential\": true},\"nickname\": null,\"email\": {\"essential\": true},\"member_id\": {\"essential\": true},\"picture\": null}}");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    @Override
    public void gotoMainPage() {
        setResult(RESULT_OK);
        // A callback that arrived after the app's task was gone has no main screen to return to.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MLMainActivity.class));
        }
        finish();
    }

    private void onFailed(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The message for a request that got no answer from the server. */
    private String getVolleyErrorMessage(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            return String.format(getString(R.string.volley_error_01), "AP001");
        }
        return String.format(getString(R.string.volley_error_04), "AP001");
    }
}
