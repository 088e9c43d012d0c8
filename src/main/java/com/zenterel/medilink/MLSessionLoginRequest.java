/*
 * Sends a login form through Volley and captures the session cookies from the reply. Volley calls
 * getParams when the request is dispatched to build the body, and getBodyContentType declares how
 * that body is encoded. parseNetworkResponse runs on Volley's worker thread before the listener is
 * called on the main thread, so cookies are already stored when the success listener reads the
 * body. The activity is only read while the body is built.
 */
package com.zenterel.medilink;


import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class MLSessionLoginRequest extends StringRequest {

    /**
     * Supplies the device information JSON and the application context for the version name; it
     * stays referenced until the request is released.
     */
    final MLSessionActivity activity;

    final String id;
    final String password;

    MLSessionLoginRequest(
            final MLSessionActivity activity,
            int method,
            String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            final String id,
            final String password) {
        // Volley attaches the getParams body only for methods that carry one, such as POST.
        super(method, url, listener, errorListener);

        this.activity = activity;

        this.id = id;
        this.password = password;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response){
        // Volley's headers map keeps one value per name (case-insensitive), so every Set-Cookie
        // value is taken from allHeaders when several were sent.
        MLSessionActivity.storeCookies(response);
        // The body is decoded with the charset from the response headers, or Volley's default if
        // none is given.
        return super.parseNetworkResponse(response);
    }

    @NonNull
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        HashMap map = new HashMap<String, String>();
        map.put("id", this.id);
        map.put("password", this.password);

        // Read when the body is built at dispatch time, not when the request is constructed, so
        // the values reflect the activity's state at sending.
        map.put("device_information_json", this.activity.deviceInformationJson());
        map.put("app_version", MLSessionActivity.getVersionName(this.activity.getApplicationContext()));

        return map;
    }

    @Override
    public String getBodyContentType() {
        // UTF-8 matches Volley's default parameter encoding, so the declared charset agrees with
        // how the form values are escaped.
        return "application/x-www-form-urlencoded; charset=" + "UTF-8";
    }
}
