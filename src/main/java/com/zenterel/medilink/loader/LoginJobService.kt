/*
 * Runs a scheduled background login. When saved credentials exist, it posts them with device
 * details to the store API's "api/auth" endpoint through Volley, saves the returned tokens back
 * into the same "pref_login" preferences, and broadcasts the result inside this app. onStartJob
 * hands the work to a new thread and returns true, so the job stays open until the response or
 * error callback clears the progress notification, stops the request queue and calls jobFinished.
 * The request's header, parameter and response hooks all read those shared preferences, and
 * parseNetworkResponse saves cookies before the listener sees the body.
 */
package com.zenterel.medilink.loader

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.CookieManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.auth0.android.jwt.JWT
import com.google.firebase.iid.FirebaseInstanceId
import com.zenterel.medilink.MLConst
import com.zenterel.medilink.MLSessionActivity
import com.zenterel.medilink.R
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class LoginJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(javaClass.name, "onStartJob")
        val preferences = applicationContext.getSharedPreferences("pref_login", Context.MODE_PRIVATE)
        val login = preferences.getString("login", null)
        val password = preferences.getString("password", null)
        // Missing or empty credentials end the job at once; returning false tells the scheduler no
        // work is still running, so jobFinished must not be called on this path.
        if (login == null || login == ""|| password == null || password == "") {
            Log.d(javaClass.name, "login cancel")
            return false
        }
        Log.d(javaClass.name, "login $login")

        // The thread only builds and enqueues the request; Volley performs the network call, and
        // the job is finished later from the listener callbacks, not when this thread ends.
        val thread = Thread(object : Runnable {
            override fun run() {
                val loginNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                var builder = Notification.Builder(applicationContext)
                builder.setSmallIcon(R.mipmap.ic_stat_notification_medilink)
                    .setContentTitle("自動ログイン")
                    .setContentText("自動ログインをしています。")
                    .setPriority(Notification.PRIORITY_MIN)
                val loginNotification = builder.build()
                // The same id is passed to cancel in both callbacks, so this notification is
                // removed whether the request succeeds, fails to parse or fails on the network.
                loginNotificationManager.notify(100000, loginNotification)

                Log.d(this@LoginJobService.javaClass.name, "login  start")
                // A fresh queue is made for each run and stopped in both callbacks, so its worker
                // threads do not outlive the job.
                val requestQueue = Volley.newRequestQueue(applicationContext)
                val getTabRequest: StringRequest =
                    object : StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/auth",
                        Response.Listener { response ->
                            try {
                                val getTabResponse = JSONObject(response)
                                Log.d(this@LoginJobService.javaClass.name, "login  success")
                                // isNull is true both when "error" is absent and when it holds
                                // JSON null, so either case is handled as a successful login.
                                if (getTabResponse.isNull("error")) {
                                    val uniqueData =
                                        getTabResponse.getJSONObject("unique")
                                    val commonData =
                                        getTabResponse.getJSONObject("common")
                                    // The id token comes from "unique", while the refresh and
                                    // access tokens come from "common"; a missing key throws,
                                    // which lands in the catch below and broadcasts "error".
                                    val cognitoTokenId = uniqueData["cognito-token-id"].toString()
                                    val cognitoTokenRefresh = commonData["cognito-token-refresh"].toString()
                                    val cognitoTokenAccess = commonData["cognito-token-access"].toString()
                                    // The subject claim of the decoded id token is stored as
                                    // "cognito-jwt-sub", and getHeaders uses that value to decide
                                    // whether to send cookies on later runs.
                                    val jwt = JWT(cognitoTokenId)
                                    val cognitoJwtSub = jwt.subject
                                    if (cognitoJwtSub != null && cognitoTokenRefresh != null && cognitoTokenAccess != null && cognitoTokenId != null) {
                                        val editor = preferences.edit()
                                        editor.putString("cognito-jwt-sub", cognitoJwtSub)
                                        editor.putString("cognito-token-id", cognitoTokenId)
                                        editor.putString("cognito-token-refresh", cognitoTokenRefresh)
                                        editor.putString("cognito-token-access", cognitoTokenAccess)
                                        val now: Calendar = Calendar.getInstance()
                                        // The due time is 25 days after this response. For
                                        // example, a login on the 1st stores a refresh due time on
                                        // the 26th at the same clock time, in milliseconds.
                                        now.add(Calendar.DATE, 25)
                                        editor.putLong("cognito-token-refresh-duetime", now.timeInMillis)
                                        editor.apply()
                                    }
                                    commonData.getString("app_version")
                                    sendMessage("login success","")
                                } else {
                                    val error_message = getTabResponse.getJSONObject("error").get("message").toString()
                                    Log.d(this@LoginJobService.javaClass.name, "login error" + error_message)
                                    // Only error code "ME001_016" produces a broadcast, carrying
                                    // the server message and the refresh token from "error_extra";
                                    // any other error code is only logged.
                                    if (getTabResponse.getJSONObject("error").get("code").toString() == "ME001_016") {
                                        val error_token = getTabResponse.getJSONObject("error_extra").get("cognito-token-refresh").toString()
                                        sendMessage(getTabResponse.getJSONObject("error").get("message").toString(), error_token)
                                    }
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                sendMessage("error","")
                            } finally {
                                // The finally block runs after success, a server error or a parse
                                // exception, so cleanup and jobFinished happen exactly once on
                                // each of these paths; passing false asks for no reschedule.
                                loginNotificationManager.cancel(100000)
                                requestQueue.stop()
                                jobFinished(params, false)
                            }
                        },
                        Response.ErrorListener {
                            // A network failure or timeout reaches this listener instead of the
                            // response listener. It performs the same cleanup but sends no
                            // broadcast.
                            error ->  Log.d(this@LoginJobService.javaClass.name, "login error" + error)
                            loginNotificationManager.cancel(100000)
                            requestQueue.stop()
                            jobFinished(params, false)
                        }
                    )
                    {
                        // This runs on a Volley network thread before the body is delivered.
                        // Cookie-saving failures are swallowed so that a bad cookie never blocks
                        // parsing the login response.
                        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                            try {
                                MLSessionActivity.storeCookies(response)
                            } catch (e: Exception) {
                            }
                            return super.parseNetworkResponse(response)
                        }

                        override fun getHeaders(): MutableMap<String, String>? {
                            var params = super.getHeaders()
                            // Volley's default getHeaders returns an empty, unmodifiable map, so
                            // any empty result is replaced with a HashMap before a header is
                            // added.
                            if (params == null || params == emptyMap<String, String>()) {
                                params = HashMap()
                            }
                            val cognitoTokenRefresh = preferences.getString("cognito-jwt-sub","")
                            val cn = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN())
                            // A cookie header is sent only when the cookie manager holds cookies
                            // for the configured domain and a JWT subject was saved by an earlier
                            // successful login.
                            if (cn != null && cognitoTokenRefresh != ""  && cognitoTokenRefresh!!.length > 0)
                            {
                                params.put("cookie", cn)
                            }
                            return params
                        }

                        override fun getParams(): HashMap<String, String> {
                            var version = ""
                            // accumulate behaves like put here because each key is added once; a
                            // repeated key would instead turn its value into a JSON array.
                            var device_information_obj = JSONObject()
                            try {
                                // The device key is generated once and persisted, so later logins
                                // from this install report the same "device_key".
                                var uuid = preferences.getString("uuid_device_key","")
                                if(uuid == null || uuid == "") {
                                    uuid = UUID.randomUUID().toString()
                                    preferences.edit().putString("uuid_device_key",uuid).apply()
                                }
                                val locale = Locale.getDefault()
                                val tm = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                                //carrier_name 電話事業者名
                                device_information_obj.accumulate("carrier_name", tm.networkOperatorName)
                                device_information_obj.accumulate("mobile_country_code", tm.simCountryIso)
                                device_information_obj.accumulate("mobile_network_code", "")
                                device_information_obj.accumulate("iso_country_code", tm.networkCountryIso)
                                device_information_obj.accumulate("allows_voip","")
                                device_information_obj.accumulate("system_version", Build.VERSION.RELEASE)
                                // モデル
                                device_information_obj.accumulate("device_model", Build.DEVICE + "("+Build.MODEL+")")
                                // デバイスOS
                                device_information_obj.accumulate("device_os", "Android")
                                device_information_obj.accumulate("language_setting", locale.language)
                                // When no FCM token is available yet, an empty string is sent, so
                                // the key is always present in the device JSON.
                                if (FirebaseInstanceId.getInstance().token != null) {
                                    device_information_obj.accumulate("fcm_token_id", FirebaseInstanceId.getInstance().token)
                                } else {
                                    device_information_obj.accumulate("fcm_token_id", "")
                                }
                                device_information_obj.accumulate("device_key", uuid)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // If reading telephony or build data throws, the object is rebuilt
                                // with empty fields. Only "device_os" and the persisted
                                // "device_key" keep real values, so the server still receives
                                // every key.
                                try {
                                    var uuid = preferences.getString("uuid_device_key","")
                                    if(uuid == null || uuid == "") {
                                        uuid = UUID.randomUUID().toString()
                                        preferences.edit().putString("uuid_device_key",uuid).apply()
                                    }
                                    device_information_obj = JSONObject()
                                    device_information_obj.accumulate("carrier_name", "")
                                    device_information_obj.accumulate("mobile_country_code","")
                                    device_information_obj.accumulate("mobile_network_code","")
                                    device_information_obj.accumulate("iso_country_code","")
                                    device_information_obj.accumulate("allows_voip","")
                                    device_information_obj.accumulate("system_version","")
                                    device_information_obj.accumulate("device_model","")
                                    device_information_obj.accumulate("device_os","Android")
                                    device_information_obj.accumulate("language_setting","")
                                    device_information_obj.accumulate("fcm_token_id","")
                                    device_information_obj.accumulate("device_key",uuid)
                                } catch (e2: Exception) { }
                            }
                            Log.d(this@LoginJobService.javaClass.name, "device_information" + device_information_obj)

                            val packageManager = applicationContext.packageManager
                            try {
                                val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
                                // If the package lookup fails, version stays as an empty string
                                // and is still sent as "app_version".
                                version = packageInfo.versionName;
                            } catch (e: PackageManager.NameNotFoundException) {
                                e.printStackTrace()
                            }
                            // The form fields are the stored login and password, the device JSON
                            // as a string, and the app version; Volley encodes them with the
                            // content type below.
                            val params: MutableMap<String, String> = HashMap()
                            params["id"] = login
                            params["password"] = password
                            params["device_information_json"] = device_information_obj.toString()
                            params["app_version"] = version
                            return params as HashMap<String, String>
                        }

                        override fun getBodyContentType(): String {
                            return "application/x-www-form-urlencoded; charset=UTF-8"
                        }
                    }
                // Each attempt waits up to 5000 ms, with Volley's default retry count and backoff
                // multiplier.
                getTabRequest.retryPolicy = DefaultRetryPolicy(
                    5 * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                requestQueue.add(getTabRequest)
                Log.i(this@LoginJobService.javaClass.name, "スケジュールしたジョブで呼び出された処理2")
            }
        })
        thread.start()
        // Returning true keeps the job running until jobFinished is called from one of the request
        // callbacks.
        return true
    }
    /**
     * The broadcast is limited to this app's package by setPackage. Receivers read "message" for
     * the outcome text and "error_extra" for the refresh token, which is empty except for the
     * "ME001_016" error case.
     */
    protected fun sendMessage(msg: String, error_msg: String) {
        val intent = Intent()
        intent.putExtra("error_extra", error_msg)
        intent.putExtra("message", msg)
        intent.action = "AUTO_LOGIN_ACTION"
        intent.setPackage(packageName)
        baseContext.sendBroadcast(intent)
    }
    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false means the scheduler will not retry this job if it is stopped before a
        // request callback runs.
        return false;
    }
}
