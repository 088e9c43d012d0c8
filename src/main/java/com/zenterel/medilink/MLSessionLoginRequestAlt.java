/*
 * Mirrors MLSessionLoginRequest line for line. It posts the id, password, device information and
 * app version as a URL-encoded form, and saves the response cookies through MLSessionActivity
 * before the string reaches the listener. Because the cookie capture happens in
 * parseNetworkResponse on Volley's background thread, a caller that chains another request from
 * the listener sees the new cookies already stored.
 */
package com.zenterel.medilink;


import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class MLSessionLoginRequestAlt extends StringRequest {

    /**
     * Read only inside getParams, for the device information JSON and the application context.
     */
    final MLSessionActivity activity;

    final String id;
    final String password;

    MLSessionLoginRequestAlt(
            final MLSessionActivity activity,
            int method,
            String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            final String id,
            final String password) {
        super(method, url, listener, errorListener);

        this.activity = activity;

        this.id = id;
        this.password = password;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response){
        // Volley's headers map keeps one value per header name, so every Set-Cookie value is
        // stored from allHeaders when the server sent several.
        MLSessionActivity.storeCookies(response);
        // The string handed to the listener is decoded with the charset named in the response
        // headers, or with Volley's default.
        return super.parseNetworkResponse(response);
    }

    @NonNull
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        HashMap map = new HashMap<String, String>();
        map.put("id", this.id);
        map.put("password", this.password);

        // Evaluated when Volley asks for the body, which can be later than construction if the
        // queue is busy.
        map.put("device_information_json", this.activity.deviceInformationJson());
        map.put("app_version", MLSessionActivity.getVersionName(this.activity.getApplicationContext()));

        return map;
    }

    @Override
    public String getBodyContentType() {
        // Declares UTF-8 to match the encoding Volley uses by default when it escapes the
        // getParams values.
        return "application/x-www-form-urlencoded; charset=" + "UTF-8";
    }
}
