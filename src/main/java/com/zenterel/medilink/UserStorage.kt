/*
 * Context extension functions that read and write login credentials and tokens in the private
 * "pref_login" preferences file. Readers return null unless every needed value is present and
 * non-blank. Writers use apply(), so each write reaches disk in the background while in-memory
 * reads see it at once. User credentials go to one of three key sets: current, old or tmp.
 */
package com.zenterel.medilink

import android.content.Context

fun Context.getBaristaToken(): BaristaToken? {
    val preferences = this.getSharedPreferences("pref_login", Context.MODE_PRIVATE)
    val accessToken = preferences.getString("access_token", null)
    val refleshToken = preferences.getString("reflesh_token", null)
    val accessTokenDate = preferences.getLong("access_token_limit_date", 0L)
    val refleshTokenDate = preferences.getLong("reflesh_token_limit_date", 0L)
    // A zero date counts as missing, since 0L is the default when a key is absent.
    if (accessToken.isNullOrBlank() || refleshToken.isNullOrBlank() || accessTokenDate == 0L || refleshTokenDate == 0L) {
        return null
    }
    return BaristaToken(accessToken, refleshToken, accessTokenDate, refleshTokenDate)
}

fun Context.saveBaristaToken(baristaToken: BaristaToken) {
    val preferences = this.getSharedPreferences("pref_login", Context.MODE_PRIVATE)
    val editor = preferences.edit()
    editor.putString("access_token", baristaToken.accessToken)
    editor.putString("reflesh_token", baristaToken.refleshToken)
    editor.putLong("access_token_limit_date", baristaToken.accessTokenDate)
    editor.putLong("reflesh_token_limit_date", baristaToken.refleshTokenDate)
    editor.apply()
}

fun Context.getUser(): User? {
    val preferences = this.getSharedPreferences("pref_login", Context.MODE_PRIVATE)
    val login = preferences.getString("login", null)
    val password = preferences.getString("password", null)
    // Both fields must be non-blank; blank strings are treated like absent ones.
    if (login.isNullOrBlank() || password.isNullOrBlank()) {
        return null
    }
    return User(login, password)
}

/**
 * Unlike SplashedActivity, which copies only the login, this also stores the password.
 */
fun Context.saveOldUser(user: User) {
    var eidtior = this.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
    eidtior.putString("old_login", user.login)
    eidtior.putString("old_password", user.password)
    eidtior.apply()
}

fun Context.saveUser(user: User) {
    var eidtior = this.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
    eidtior.putString("login", user.login)
    eidtior.putString("password", user.password)
    eidtior.apply()
}

fun Context.saveTmpUser(user: User) {
    var eidtior = this.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
    eidtior.putString("tmp_login", user.login)
    eidtior.putString("tmp_password", user.password)
    eidtior.apply()
}
