/*
 * Abstract base activity that gates start-up. A Remote Config flag can block the app behind a
 * non-cancelable update dialog; otherwise the stored login and token state decide whether
 * BAuthActivity is launched for a result. Results with request code ACTIVITY_AUTH come back
 * through onActivityResult, where RESULT_OK launches BAuthActivity again and RESULT_CANCELED
 * recreates the activity, which reruns these checks. The theme is set before super.onCreate on
 * each path.
 */
package com.zenterel.medilink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenterel.medilink.util.ViewUtil

abstract class SplashedActivity : MLDownloadActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The value is read as text, and toBoolean() treats only "true" (in any case) as true, so
        // any other value lets start-up continue.
        val forcedCurrentAppVersion = remoteConfig.getString("forced_current_app_version")
        if (forcedCurrentAppVersion.toBoolean()) {
            setTheme(R.style.AppTheme_Base)
            super.onCreate(savedInstanceState)

            val appUpd = AppUpdataeDialog.newInstance(this)
            appUpd.isCancelable = false
            val aft = supportFragmentManager
            appUpd.show(aft, "modal") // this is my dailog tag
            return;
        }

        if (isAuthenticated()) {
            // ログイン済みの場合
            var preference = applicationContext.getSharedPreferences("pref_login", Context.MODE_PRIVATE)
            var login: String? = preference.getString("login", null)

            // A valid email stored under "login" is copied to "old_login" synchronously with
            // commit().
            if (null != login && "" != login && ViewUtil.isEmailValid(login)) {
                var eidtior = preference.edit()
                eidtior.putString("old_login", login)
                eidtior.commit()
                Log.d("SplashedActivity", "save old user = " + login)
            }

            // 認証されていない場合
            if (!isBAuthenticated() && !isRefreshTokenEnabled()) {
                // BAuthをトリガする
                val authIntent: Intent = Intent(this, BAuthActivity::class.java)
                // The launch happens before super.onCreate, and the result arrives later in
                // onActivityResult under ACTIVITY_AUTH.
                startActivityForResult(authIntent, ACTIVITY_AUTH)
            }
        } else {
            // 認証されていない場合
            if (!isBAuthenticated() && !isRefreshTokenEnabled()) {
                // BAuthをトリガする
                val authIntent: Intent = Intent(this, BAuthActivity::class.java)
                startActivityForResult(authIntent, ACTIVITY_AUTH)
            }
        }

        setTheme(R.style.AppTheme_Base)
        super.onCreate(savedInstanceState)
    }

    /**
     * True whenever getBaristaToken finds all four token values stored.
     */
    private fun isBAuthenticated(): Boolean {
        return null != getBaristaToken()
    }

    private fun isAuthenticated(): Boolean {
        return null != getUser()
    }

    private fun onAuthenticatedCallback(resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                val authIntent: Intent = Intent(this, BAuthActivity::class.java)
                startActivityForResult(authIntent, ACTIVITY_AUTH)
            }
            // Recreating reruns onCreate and its checks.
            Activity.RESULT_CANCELED -> recreate()
            else -> {

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ACTIVITY_AUTH -> {
                onAuthenticatedCallback(resultCode, data)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
