/*
 * Runs the login screen: it fades in a login card, checks the two input fields, refreshes remote
 * config, and then either calls the auth endpoint or first shows a terms-of-service dialog. A good
 * auth response stores the returned tokens and a refresh due time in pref_login and saves the
 * user. It then seeds Firestore with a first note and default tags before gotoMainPage finishes
 * with RESULT_OK. Error code ME001_016 instead loads the device list and shows DeviceDialog.
 * postDeldevice deletes a device and then either logs in again with the parked credentials or
 * clears the session. Credentials are parked with saveTmpUser across these dialogs and read back
 * through the MLSessionActivity tmp getters.
 */
package com.zenterel.medilink

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.auth0.android.jwt.JWT
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenterel.medilink.dialog.DeviceDialog
import com.zenterel.medilink.models.DeviceItem
import com.zenterel.medilink.models.NotePearentItem
import com.zenterel.medilink.models.NoteTagItem
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Open so a subclass can override the Firestore seeding, navigation and dialog hooks. The
 * network-facing members loginApi, getdeviceList and postDeldevice override MLSessionActivity
 * members, which also supply pref_login, mQueue, enableNetwork and receiver.
 */
open class AuthActivity : MLSessionActivity() {

    /**
     * The forget-password link hands this URI to Intent.ACTION_VIEW, so whichever installed app
     * handles the URI opens it.
     */
    protected val FORGAT_URL = "https://accounts.service-portal.example/front/login/passwordForget"
    /**
     * Fade-in length in milliseconds for startDisplay; the fade-out in hideDisplay takes half of
     * it, 500 ms.
     */
    protected val ANIMATION_TIME: Long = 1000
    protected val ANIMATION_TIME_HALF: Long = 500

    /**
     * Each view is looked up on first use, so none of these may be touched before setContentView
     * in onCreate has inflated activity_auth.
     */
    private val authCardView by lazy { findViewById<CardView>(R.id.authCardView) }
    private val okButton by lazy { findViewById<Button>(R.id.okButton) }
    private val cancelButton by lazy { findViewById<Button>(R.id.cancelButton) }

    private val loginEditText by lazy { findViewById<EditText>(R.id.loginEditText) }
    private val passwordEditText by lazy { findViewById<EditText>(R.id.passwordEditText) }
    private val forgetPassword by lazy { findViewById<TextView>(R.id.forgetTextView) }


    /**
     * Wires the three controls. Only the OK path reaches the network, and only after
     * performInputChecksAndSaveUser accepts both fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        // Fetched once per onCreate and shared by every later OK click through the lambda below.
        val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        startDisplay()
        okButton.setOnClickListener {
            // The callback runs only when both fields are non-blank and the network flag is on.
            // hideDisplay then fades the card out while the fetch below is still pending.
            performInputChecksAndSaveUser { login, password ->
                mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(this) { task ->
                    if(task.isSuccessful) {
                        // A fetch interval of 0 skips the cached copy, and fetched values count
                        // only after activate. A failed fetch still falls through to the terms
                        // check below, which then sees whatever config is already active.
                        mFirebaseRemoteConfig.activate()
                    }
                    // Terms already accepted log in at once; otherwise the credentials are parked
                    // and the terms dialog takes over.
                    if(getTearmOfService()){
                        loginApi(login, password)
                    } else{
                        showBottomSheetDialogFragment(login,password)
                    }
                }
            }
        }

        // Leaves the app for the reset page; no state in this activity changes.
        forgetPassword.setOnClickListener {
            val uri = Uri.parse(FORGAT_URL)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        // Finishing without setResult hands the caller the default RESULT_CANCELED, unlike
        // gotoMainPage.
        cancelButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Registers the connectivity receiver when the activity becomes visible, paired with onStop.
     */
    override fun onStart() {
        super.onStart()
        // The null check keeps a second onStart from registering a second receiver while one is
        // still live.
        if (receiver == null) {
            initConnectCheck()
            val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            // The receiver keeps a reference to this activity, so it must be released in onStop to
            // avoid outliving the screen.
            receiver = ConnectionReceiver(this)
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Unregisters before super.onStop and clears the field, so the next onStart registers afresh.
     */
    override fun onStop() {
        if (receiver != null) {
            // unregisterReceiver throws for a receiver that is not registered. The exception is
            // printed, and the field then keeps its value.
            try {
                this.unregisterReceiver(receiver)
                receiver = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        super.onStop()
    }

    /**
     * Fades the card to full opacity over ANIMATION_TIME and makes the form controls visible at
     * the end. Error paths call it again to bring the form back after hideDisplay.
     */
    private fun startDisplay() {
        authCardView.animate()
                .setDuration(ANIMATION_TIME)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(1f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // Forces a start from fully transparent, so the card fades in even if it
                        // was left opaque or half-faded.
                        authCardView.alpha = 0f
                        authCardView.visibility = View.VISIBLE
                    }

                    // Controls hidden by hideDisplay come back only here, after the fade has
                    // finished.
                    override fun onAnimationEnd(animation: Animator) {
                        authCardView.visibility = View.VISIBLE
                        if (loginEditText != null) loginEditText.visibility = View.VISIBLE
                        if (passwordEditText != null) passwordEditText.visibility = View.VISIBLE
                        if (forgetPassword != null) forgetPassword.visibility = View.VISIBLE
                        okButton.visibility = View.VISIBLE
                        cancelButton.visibility = View.VISIBLE
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
    }

    /**
     * Fades the card out over ANIMATION_TIME_HALF while a request is in flight. Both this and
     * startDisplay set a listener on the same animator, so a later call replaces the earlier
     * listener.
     */
    private fun hideDisplay() {
        authCardView.animate()
                .setDuration(ANIMATION_TIME_HALF)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(0f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        authCardView.visibility = View.VISIBLE
                    }

                    // The card stays VISIBLE but transparent, and its controls go INVISIBLE rather
                    // than GONE, so the layout keeps its size for the next startDisplay.
                    override fun onAnimationEnd(animation: Animator) {
                        authCardView.alpha = 0f
                        authCardView.visibility = View.VISIBLE
                        loginEditText.visibility = View.INVISIBLE
                        passwordEditText.visibility = View.INVISIBLE
                        forgetPassword.visibility = View.INVISIBLE
                        okButton.visibility = View.INVISIBLE
                        cancelButton.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
    }



    /**
     * Seeds a new account once: it checks for the first-note document and creates it plus default
     * tags if absent. Every outcome of the lookup and the create ends in exactly one gotoMainPage
     * call.
     */
    open fun initFirebaseNoteTab(aId: String) {

        // 「最初のノート」が存在するかチェック
        FirebaseFirestore.getInstance().document("UsersWriteHistory" + File.separator +
                getUserId_2() + File.separator + "write_histories" + File.separator + "first_note_tab").get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { task1 ->
                    if (task1.isSuccessful) {
                        // With File.separator as "/" on Android, the path reads
                        // UsersWriteHistory/<userId>/write_histories/first_note_tab. That is four
                        // segments, an even count, so Firestore treats it as a document.
                        val document = task1.getResult()
                        // An existing document means the account was already seeded, so nothing is
                        // written.
                        if (document != null && document.exists()) {
                            gotoMainPage()
                        } else {
                            // The first note is built with id 0 and the current time; its id field
                            // is set separately below.
                            val initNoteItem =
                                    NotePearentItem(
                                            0,
                                            "最初のノート",
                                            "これは最初に設定しているノートです。本のメモ、マーカー、ブックマークがここに記録されます。",
                                            Date(),
                                            "", false
                                    )

                            // The id matches the document name used in the path, so the stored
                            // note and its location agree.
                            initNoteItem.setNote_id("first_note_tab")
                            // set writes to the same path that was just read, creating the
                            // document.
                            FirebaseFirestore.getInstance().document("UsersWriteHistory" + File.separator +
                                    getUserId_2() + File.separator + "write_histories" + File.separator + "first_note_tab")
                                    .set(initNoteItem)
                                    .addOnSuccessListener(OnSuccessListener<Void> {
                                        // Navigation starts before the user data and tags are
                                        // written. Those writes are issued here but do not hold up
                                        // finish().
                                        gotoMainPage()
                                        initUserData(aId)
                                        // A batch commits its sets all together or not at all. A
                                        // failed commit leaves no partial tag set, and the empty
                                        // completion listener ignores the outcome.
                                        val batch = FirebaseFirestore.getInstance().batch()
                                        // UsersWriteHistory/<userId>/tags is three segments, an
                                        // odd count, so it names a collection and document("memo")
                                        // adds the fourth.
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("memo"),
                                                NoteTagItem(
                                                        "メモ",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("bookmark"),
                                                NoteTagItem(
                                                        "ブックマーク",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("marker"),
                                                NoteTagItem(
                                                        "マーカー",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("marker_blue"),
                                                NoteTagItem(
                                                        "マーカー（青）",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("marker_green"),
                                                NoteTagItem(
                                                        "マーカー（緑）",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("marker_red"),
                                                NoteTagItem(
                                                        "マーカー（赤）",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("marker_yellow"),
                                                NoteTagItem(
                                                        "マーカー（黄）",
                                                        true,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        // The last of eight tag documents. It is the only one
                                        // whose second flag is false; the seven before it pass
                                        // true.
                                        batch.set(
                                                FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator +
                                                        getUserId_2() + File.separator + "tags").document("evernote"),
                                                NoteTagItem(
                                                        "Evernote",
                                                        false,
                                                        Date(),
                                                        false
                                                )
                                        )
                                        // The empty listener means a failed commit is neither
                                        // logged nor retried.
                                        batch.commit().addOnCompleteListener { }
                                    })
                                    .addOnFailureListener({ e -> Log.w("", "Error adding document", e); gotoMainPage() })
                                    .addOnCompleteListener { }

                        }
                    } else {
                        // A failed lookup, for example offline, skips seeding entirely and still
                        // finishes the screen.
                        gotoMainPage()
                    }
                })

    }

    /**
     * Gives the user document at UsersDatas/<userId> a default for the conversion flag when the
     * flag is absent. aId is accepted but not read here.
     */
    open fun initUserData(aId:String) {
        val user_data = mapOf(
                "is_convert_from_evernote" to false
        )
        // ユーザーデータにデフォルト項目を設定する。
        FirebaseFirestore.getInstance().document("UsersDatas" + File.separator +
                getUserId_2()).get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { task1 ->
                    if (task1.isSuccessful) {
                        // A successful get returns a snapshot even for a missing document, so the
                        // !! holds on this branch.
                        val document = task1.getResult()!!
                        // getBoolean yields null both when the document does not exist and when
                        // the field is missing. Either case leads to the write below.
                        val isConvert = document.getBoolean("is_convert_from_evernote")
                        if (isConvert == null) {
                            // set without merge options replaces the document's whole contents
                            // with user_data. It is reached only when the flag field was null.
                            FirebaseFirestore.getInstance().document("UsersDatas" + File.separator +
                                    getUserId_2())
                                    .set(user_data)
                                    .addOnSuccessListener(OnSuccessListener<Void> {
                                        Log.d("", "Success adding document")
                                    })
                                    .addOnFailureListener({ e -> Log.w("", "Error adding document", e) })
                                    .addOnCompleteListener { }
                        }
                    }
                })
    }

    /**
     * Ends the login flow for a caller that started this activity for a result. The global flag is
     * set before finishing, so it is already true when the caller resumes.
     */
    open fun gotoMainPage() {
        MLMainApplication.is_init_flg = true
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Posts the credentials to api/auth. The response either stores tokens and seeds Firestore, or
     * routes by error code. Every failure branch except ME001_016 calls startDisplay to bring the
     * form back.
     */
    override fun loginApi(aId: String, aPass:String) {
        // Clears any parked credentials first, so a stale pair cannot be reused by
        // dissmissEventListener or the device retry.
        var tmpUser = User("", "")
        saveTmpUser(tmpUser)
        // Volley calls the response and error listeners on the main thread, so they may touch
        // views directly.
        val loginRequest = object : StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/auth", Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                // Success is signalled by a missing or JSON-null error key, not by the HTTP
                // status.
                if (obj.isNull("error")) {
                    val editor = pref_login.edit()
                    val user_sub = ( obj.getJSONObject("unique").get("cognito-token-id")).toString()
                    val refresh_token = ( obj.getJSONObject("common").get("cognito-token-refresh")).toString()
                    val access_token = ( obj.getJSONObject("common").get("cognito-token-access")).toString()
                    // The unique.cognito-token-id value is decoded as a JWT to read its subject
                    // claim. A malformed token throws, which lands in the catch below.
                    val id_token = JWT(user_sub)
                    val jwtSubject = id_token.subject
                    // All four values are written together, so pref_login never holds a subject
                    // from one login and tokens from another.
                    if (jwtSubject != null && refresh_token != null && access_token != null && user_sub != null) {
                        editor.putString("cognito-jwt-sub", jwtSubject)
                        editor.putString("cognito-token-id", user_sub)
                        editor.putString("cognito-token-refresh", refresh_token)
                        editor.putString("cognito-token-access", access_token)
                        val cal = Calendar.getInstance()
                        // Due time is 25 days from now. A login at 10:00 on day D stores the epoch
                        // milliseconds of 10:00 on day D+25.
                        cal.add(Calendar.DATE, +25)
                        editor.putLong("cognito-token-refresh-duetime", cal.timeInMillis)
                        // commit writes synchronously, so the tokens are on disk before saveUser
                        // and the Firestore calls below.
                        editor.commit()
                    }

                    // The value is discarded, but getString throws when common.app_version is
                    // missing. The user is then not saved and the catch shows the parse error.
                    obj.getJSONObject("common").getString("app_version")
                    val mlUser = User(aId, aPass)
                    saveUser(mlUser)
                    // The credentials are persisted before seeding, which ends in gotoMainPage and
                    // finishes the activity.
                    initFirebaseNoteTab(aId)
                    postAppLog("info", "認証", "{\"event\":\"auth\"}")
                } else {
                    // The server's message is shown on the login field for every error code.
                    val error_msg = (obj.getJSONObject("error").get("message")).toString()
                    loginEditText.error = error_msg
                    val code = (obj.getJSONObject("error").get("code")).toString()
                    // ME001_016 parks the credentials for a later retry. It then asks for the
                    // device list with the refresh token taken from error_extra, and the form
                    // stays hidden while the device dialog is shown.
                    if(code == "ME001_016"){
                        saveTmpUser(User(aId,aPass))
                        val error_extra = obj.getJSONObject("error_extra").get("cognito-token-refresh").toString()
                        val message:String = ((obj.getJSONObject("error").get("message")).toString())
                        getdeviceList(error_extra,message)
                    } else{
                        // Any other error code brings the form back so the user can correct the
                        // input.
                        startDisplay()
                    }
                    postAppLog("info", "認証", String.format("{\"event\":\"auth\",\"error\":\"%s\",\"error message\":\"%s\"_\"%s\"}",aId,error_msg,(obj.getJSONObject("error").get("message")).toString()))
                }
            } catch (ex: Exception) {
                // Covers bad JSON, missing keys and JWT decode failures alike; each shows the
                // volley_error_05 text with code ME001.
                ex.printStackTrace()
                loginEditText.error = String.format(getString(R.string.volley_error_05),"ME001")
                startDisplay()
            }
        }, Response.ErrorListener { error ->
            var error_msg = ""
            // Transport failures map to string resources by type. A lost connection, for example,
            // raises NoConnectionError and shows volley_error_01 formatted with ME001.
            if(error is TimeoutError || error is NoConnectionError) {
                error_msg = String.format(getString(R.string.volley_error_01),"ME001")
            } else if(error is AuthFailureError) {
                error_msg = String.format(getString(R.string.volley_error_02),"ME001")
            } else if(error is ServerError) {
                error_msg = String.format(getString(R.string.volley_error_03),"ME001")
            } else if(error is NetworkError) {
                // In Volley, NoConnectionError extends NetworkError, so this branch must stay
                // after the first one. Otherwise a missing connection would show volley_error_04.
                error_msg = String.format(getString(R.string.volley_error_04),"ME001")
            } else if(error is ParseError) {
                error_msg = String.format(getString(R.string.volley_error_05),"ME001")
            } else {
                // volley_error_99 takes three arguments: the error message, its localized form and
                // the code AP001.
                error_msg = String.format(getString(R.string.volley_error_99),error.message,error.localizedMessage,"AP001")
            }
            loginEditText.error = error_msg
            startDisplay()
        }) {
            // Cookies from the auth response are stored before the body is parsed. A storing
            // failure is printed and does not stop the parse.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                val headers = response.allHeaders
                try {
                    MLSessionActivity.storeCookies(response)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                return super.parseNetworkResponse(response)
            }

            // Starts from the base headers, or from a fresh map when they are empty.
            override fun getHeaders(): Map<String, String> {
                var params: MutableMap<String, String>? = super.getHeaders()
                if (params == null || params == emptyMap<String, String>()) {
                    params = HashMap()
                }
                val cookieObj = pref_login.getString("cognito-jwt-sub", "")           // ログインユーザーID (private)
                val cookies = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN())   // API接続のcookie
                // The cookie header is sent only when the manager has cookies for the API domain
                // and a subject from an earlier login is stored.
                if (cookies != null && cookieObj !== "" && cookieObj!!.length > 0) {
                    params.put("cookie",cookies)
                }

                return params
            }

            // Sent as form fields: id, password, a device information JSON and the app's version
            // name.
            override fun getParams(): Map<String, String> {
                val param = HashMap<String, String>()
                param.put("id", aId)
                param.put("password", aPass)
                val device_information = deviceInformationJson()
                param.put("device_information_json", device_information)
                val currentVersion = getVersionName(applicationContext)
                param.put("app_version", currentVersion)
                return param
            }

            // Matches the form encoding Volley applies to getParams when it builds the body.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded; charset=UTF-8"
            }
        }
        // 5000 ms for the first attempt. With Volley's default retry count and backoff multiplier,
        // a timed-out first try is retried once with the timeout grown to 5000 + 5000 × 1 = 10000
        // ms.
        val socketTimeout = 5000
        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        loginRequest.retryPolicy = policy
        mQueue.add(loginRequest)
    }

    /**
     * Checks both fields and calls successCallback with the raw login and password text only when
     * both are filled and the network flag is on.
     */
    internal fun performInputChecksAndSaveUser(successCallback: (String, String) -> Unit) {
        // Both fields are checked separately, so two empty fields show two errors at once. isBlank
        // also treats whitespace-only input such as "   " as empty.
        if (loginEditText.text.isBlank()) {
            loginEditText.error = getText(R.string.errorEmptyLogin)
        }
        if (passwordEditText.text.isBlank()) {
            passwordEditText.error = getText(R.string.errorEmptyPassword)
        }
        if (!loginEditText.text.isBlank() && !passwordEditText.text.isBlank()) {
            // The offline check happens before any fetch or request, so no remote config call is
            // made without a connection.
            if (enableNetwork) {
                successCallback(loginEditText.text.toString(), passwordEditText.text.toString())
                // Runs after the callback, which only starts asynchronous work, so the fade-out
                // begins while that work is pending.
                hideDisplay()
            } else {
                // Offline errors use code AP001, unlike the ME001 used for server-side failures in
                // loginApi.
                val error_msg = String.format(getString(R.string.volley_error_01),"AP001")
                loginEditText.error = error_msg
                startDisplay()
            }
        }
    }

    /**
     * Parks the credentials so dissmissEventListener can log in with them once the terms are
     * accepted.
     */
    open fun showBottomSheetDialogFragment(login:String,password:String) {
        var tmpUser = User(login, password)
        saveTmpUser(tmpUser)
        val bottomSheetDialogFragment: TermofServiceDialog = TermofServiceDialog.newInstance(this)
        // The dialog cannot be dismissed by back or an outside tap, so the user has to answer it.
        bottomSheetDialogFragment.isCancelable = false
        bottomSheetDialogFragment?.show(supportFragmentManager, "modal")
    }

    /**
     * Logs in with the parked credentials only if the terms are now accepted. Otherwise nothing is
     * called and the form stays as it is.
     */
    open fun dissmissEventListener(){
        if(getTearmOfService()){
            val login = MLSessionActivity.getTmpUserId()
            val password = MLSessionActivity.getTmpUserPass()
            loginApi(login,password)
        }
    }

    /**
     * Fetches the account's devices using the refresh token from the ME001_016 error, then shows
     * or toggles DeviceDialog. When enableNetwork is false, nothing is sent.
     */
    override fun getdeviceList(error_extra: String,message:String){
        if (enableNetwork) {
            val deviceRequest = object : StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/devices", Response.Listener<String> { response ->
                try {
                    val obj = JSONObject(response)
                    if (obj.isNull("error")) {
                        // setTokens receives the whole response before the device list is read
                        // from unique.devices.
                        setTokens(obj)
                        var deviceItems: ArrayList<DeviceItem> = ArrayList()
                        try {
                            val jsonArray = obj.getJSONObject("unique").getJSONArray("devices")
                            for (i in 0 until jsonArray.length()) {
                                val s = jsonArray.getJSONObject(i)
                                // Each device is parsed in its own try, so an entry with a missing
                                // key or unparseable date is skipped and the rest still appear.
                                try {
                                    val deviceItem = DeviceItem(s.getString("name"), Date(s.getString("date")), s.getString("key"))
                                    deviceItems.add(deviceItem)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // The tag finds a dialog left over from an earlier call. A missing one
                            // is created non-cancelable with the list, the refresh token and the
                            // server message.
                            var dialog = supportFragmentManager.findFragmentByTag("device_fragment_dialog") as? DeviceDialog
                            if(dialog== null) {
                                // DeviceDialog
                                dialog = DeviceDialog.newInstance(deviceItems,error_extra,message)
                                dialog.isCancelable = false
                                dialog.show(supportFragmentManager, "device_fragment_dialog")
                            }else {
                                // An existing dialog is dismissed if it is shown as a dialog and
                                // shown again otherwise, so a repeat call toggles it rather than
                                // stacking a second one.
                                if(dialog.showsDialog) {
                                    dialog.dismiss()
                                } else {
                                    dialog?.show(supportFragmentManager, "device_fragment_dialog")
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // An error from api/devices brings the login form back; the code is read
                        // but not branched on.
                        val code = (obj.getJSONObject("error").get("code")).toString()
                        startDisplay()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { startDisplay() }) {
                // Unlike loginApi, the cookie header is set here whether or not a user subject is
                // stored.
                override fun getHeaders(): Map<String, String> {
                    var params: MutableMap<String, String>? = super.getHeaders()
                    if (params == null || params == emptyMap<String, String>()) {
                        params = HashMap()
                    }
                    val cookieObj = pref_login.getString("cognito-jwt-sub", "")           // ログインユーザーID (private)
                    val cookies = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN())   // API接続のcookie
                    params.put("cookie",cookies)
                    return params
                }

                // Cookies returned by api/devices are stored before parsing; a storing failure is
                // printed and ignored.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    val headers = response.allHeaders
                    try {
                        MLSessionActivity.storeCookies(response)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    return super.parseNetworkResponse(response)
                }

                override fun getParams(): Map<String, String> {
                    val param = HashMap<String, String>()
                    // The only form field is the refresh token from error_extra.
                    param.put("cognito-token-refresh", error_extra)
                    return param
                }

                override fun getBodyContentType(): String {
                    return "application/x-www-form-urlencoded; charset=UTF-8"
                }
            }
            val socketTimeout = 5000
            val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            deviceRequest.retryPolicy = policy
            mQueue.add(deviceRequest)
        }
    }

    /**
     * Asks api/deldevice to delete the given device. After any answer or failure, afterDeldevice
     * either clears the session when is_logout is true or retries the login with the parked
     * credentials. Offline, the session is cleared at once whatever is_logout says.
     */
    override fun postDeldevice(delete_device:String,refresh_token:String,is_logout:Boolean){
        if (enableNetwork) {
            // Answered or failed, a logout then clears the session and otherwise the login is retried.
            fun afterDeldevice() {
                // On logout the stored login and password become empty strings, and the cookies
                // and web storage are wiped before onTop.
                if(is_logout){
                    val editor = pref_login.edit()
                    editor.putString("login", "")
                    editor.putString("password", "")
                    editor.apply()

                    // api接続のcookie削除
                    if (Build.VERSION.SDK_INT >= 21) {
                        // API 21 and above clear cookies asynchronously with a null callback;
                        // flush then persists the empty cookie store.
                        CookieManager.getInstance().removeAllCookies(null)
                        CookieManager.getInstance().flush()
                    } else {
                        // Before API 21, cookie changes go through CookieSyncManager, so the
                        // removal is bracketed by startSync and stopSync and written out with
                        // sync.
                        val cookieSyncMngr = CookieSyncManager.createInstance(applicationContext)
                        cookieSyncMngr.startSync()
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.removeAllCookie()
                        cookieManager.removeSessionCookie()
                        cookieSyncMngr.stopSync()
                        cookieSyncMngr.sync()
                    }
                    try {
                        // Clears WebView storage for all origins. A failure is printed and the
                        // logout continues to onTop.
                        WebStorage.getInstance().deleteAllData()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    onTop()
                }else{
                    // The credentials parked by loginApi under ME001_016 are sent again after the
                    // device delete request returns or fails.
                    val login = MLSessionActivity.getTmpUserId()
                    val password = MLSessionActivity.getTmpUserPass()
                    loginApi(login,password)
                }
            }
            val deviceRequest = object : StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/deldevice", Response.Listener<String> { response ->
                try {
                    val obj = JSONObject(response)
                    // A success response needs no handling here because afterDeldevice runs in
                    // finally either way.
                    if (obj.isNull("error")) {
                    } else {
                        val code = (obj.getJSONObject("error").get("code")).toString()
                        // A server-side error only shows a short toast; the flow still continues
                        // through finally.
                        Toast.makeText(applicationContext, getString(R.string.volley_error_19), Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }finally {
                    // finally also runs after a JSON parse failure, so every response leads to
                    // exactly one afterDeldevice call.
                    afterDeldevice()
                }
            }, Response.ErrorListener {
                // Transport failures take the same follow-up as responses, so a failed delete
                // still retries or logs out.
                afterDeldevice()
            }) {
                override fun getHeaders(): Map<String, String> {
                    var params: MutableMap<String, String>? = super.getHeaders()
                    if (params == null || params == emptyMap<String, String>()) {
                        params = HashMap()
                    }
                    val cookieObj = pref_login.getString("cognito-jwt-sub", "")           // ログインユーザーID (private)
                    val cookies = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN())   // API接続のcookie
                    params.put("cookie",cookies)
                    return params
                }

                // Unlike the other two requests, cookies from this response are not stored.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return super.parseNetworkResponse(response)
                }

                override fun getParams(): Map<String, String> {
                    val param = HashMap<String, String>()
                    param.put("cognito-token-refresh", refresh_token)
                    // The device value goes through deviceDelete before it is sent, alongside the
                    // refresh token.
                    val delete_device_param =  deviceDelete(delete_device)
                    param.put("device",delete_device_param)
                    return param
                }

                override fun getBodyContentType(): String {
                    return "application/x-www-form-urlencoded; charset=UTF-8"
                }
            }
            // Same 5000 ms timeout and default retry policy as the login and device list requests.
            val socketTimeout = 5000
            val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            deviceRequest.retryPolicy = policy
            mQueue.add(deviceRequest)
        } else {
            // Offline branch: the same cleanup afterDeldevice does on logout, applied whatever
            // is_logout says, because the delete request cannot be sent.
            val editor = pref_login.edit()
            editor.putString("login", "")
            editor.putString("password", "")
            editor.apply()

            // api接続のcookie削除
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncMngr = CookieSyncManager.createInstance(applicationContext)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
            try {
                WebStorage.getInstance().deleteAllData()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            onTop()
        }
    }
}
