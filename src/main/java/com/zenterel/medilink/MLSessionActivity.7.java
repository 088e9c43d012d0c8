package com.zenterel.medilink;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.IconItem;

import io.realm.Realm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base activity that shares one request queue, Realm instance and login preferences across
 * subclasses through static fields, so all instances see the same values.
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer{
    public static RequestQueue mQueue;
    public static Realm realm;


    /**
     * When false, postDeldevice skips the server call and logs out locally.
     */
    public static boolean enableNetwork = false;

    protected BottomSheetDialog mBottomSheetDialog;
    protected LinearLayout progressBar_background;
    protected LinearLayout delete_do;
    protected LinearLayout delete_cansel;


    public static SharedPreferences pref_login;


    /**
     * Deletes a device on the server. With single true, any outcome (success, error body, parse
     * failure or network error) ends by clearing tokens, cookies and web storage and returning to
     * MLMainActivity. With single false, success goes to startUp and a network error goes to
     * loginApi. When enableNetwork is false, no request is sent and the local logout runs at once.
     */
    public void postDeldevice(String delete_device, String refresh_token, boolean single){

        if (enableNetwork) {
            String loginURL = MLConst.getStoreApi() + "api/deldevice";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, loginURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                if (jsonObj.isNull("error")) {
                                    postAppLog("info", "API連携",
                                            String.format("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi() + "api/deldevice"));

                                } else {

                                    JSONObject errorObj = jsonObj.getJSONObject("error");
                                    String error_code = errorObj.get("code").toString();

                                    Toast.makeText(getApplicationContext(), getString(R.string.volley_error_19), Toast.LENGTH_SHORT).show();

                                }

                            }catch (Exception e){
                                e.printStackTrace();

                            }finally {

                                // This runs in finally, so the logout or continue step happens
                                // even when the body is not JSON or has no "error" object. A parse
                                // failure still clears the local session when single is true.
                                if (single) {
                                    SharedPreferences.Editor edit = pref_login.edit();
                                    edit.putString("access_token", "");
                                    edit.putString("reflesh_token", "");
                                    edit.putLong("access_token_limit_date", 0);
                                    edit.putLong("reflesh_token_limit_date", 0);
                                    edit.apply();

                                    //ウエブビューのクッキー削除
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        //Android5.0以上
                                        CookieManager.getInstance().removeAllCookies(null);
                                        // flush writes the cookie removal to persistent storage
                                        // right away, so a quick restart cannot bring the old
                                        // session back.
                                        CookieManager.getInstance().flush();
                                    } else {
                                        //Android4.4以下
                                        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                                        cookieSyncMngr.startSync();
                                        CookieManager cookieManager = CookieManager.getInstance();
                                        cookieManager.removeAllCookie();
                                        cookieManager.removeSessionCookie();
                                        cookieSyncMngr.stopSync();
                                        cookieSyncMngr.sync();
                                    }

                                    //WebStorageのデータ削除
                                    try {
                                        // This is wrapped in try so a failure here still lets
                                        // onTop run.
                                        WebStorage.getInstance().deleteAllData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    onTop();
                                }else{
                                    startUp(null,"handle_get_contents");
                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("AP005", "error = " + error.toString());

                            // This toast shows only when the debug toast setting is on. The
                            // error-body toast in onResponse always shows.
                            if (getDebugLogToast()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.volley_error_19), Toast.LENGTH_SHORT).show();
                            }
                            if (single){
                                SharedPreferences.Editor edit = pref_login.edit();
                                edit.putString("access_token","");
                                edit.putString("reflesh_token","");
                                edit.putLong("access_token_limit_date",0);
                                edit.putLong("reflesh_token_limit_date",0);
                                edit.apply();

                                //ウエブビューのクッキー削除
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    //Android5.0以上
                                    CookieManager.getInstance().removeAllCookies(null);
                                    CookieManager.getInstance().flush();
                                } else {
                                    //Android4.4以下
                                    CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                                    cookieSyncMngr.startSync();
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookie();
                                    cookieManager.removeSessionCookie();
                                    cookieSyncMngr.stopSync();
                                    cookieSyncMngr.sync();
                                }

                                //WebStorageのデータ削除
                                try {
                                    WebStorage.getInstance().deleteAllData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onTop();
                            }else{
                                // With single false, a network error falls back to logging in
                                // again with the stored credentials rather than clearing the
                                // session.
                                loginApi(getUserId_2(),getUserPass());
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's base getHeaders returns an immutable empty map, so it is replaced
                    // with a HashMap before any put.
                    Map<String, String> headers = super.getHeaders();

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    CookieManager cookieManager = CookieManager.getInstance();
                    String token = MLSessionActivity.getBaristaAccessToken();
                    String cookie = cookieManager.getCookie(MLConst.getCOOKIE_DOMAIN());

                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Accept", "application/json");
                    headers.put("cookie", cookie);

                    return headers;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    // Both values are sent as form fields in the UTF-8 urlencoded body declared
                    // below.
                    params.put("device_information_json", deviceInformationJson());
                    params.put("device", deviceDelete(delete_device));
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    // headerにcharset=UTF-8の設定を追加するため、content-typeを指定
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            // A 5000 ms first timeout with Volley's default retry count (1) and backoff multiplier
            // (1.0) gives one retry at 5000 + 5000 × 1.0 = 10000 ms, so roughly 15 s can pass
            // before a listener runs. A retried POST may reach the server twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mQueue.add(stringRequest);

        }else{
            // Offline path: the session is cleared only on the device, and the server is never
            // told about the deletion.
            SharedPreferences.Editor edit = pref_login.edit();
            edit.putString("access_token","");
            edit.putString("reflesh_token","");
            edit.putLong("access_token_limit_date",0);
            edit.putLong("reflesh_token_limit_date",0);
            edit.apply();

            //ウエブビューのクッキー削除
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Android5.0以上
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                //Android4.4以下
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }

            //WebStorageのデータ削除
            try {
                WebStorage.getInstance().deleteAllData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onTop();
        }

    }


    public void onTop(){

        Intent intent = new Intent(getApplication(), MLMainActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to a screen
        // from the cleared session. finish() also ends this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    public void updateIconNotification(String name){
        // The timestamp is taken on the calling thread before the async transaction, so it records
        // the call time. Locale.JAPAN keeps the digits and pattern the same whatever the device
        // locale.
        String nowDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(Calendar.getInstance().getTime());
        // The transaction runs on a background thread with its own Realm, which shadows the static
        // field. An unknown name changes nothing.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                IconItem item = realm.where(IconItem.class).equalTo("name",name).findFirst();
                if (item != null){
                    item.setDisp_date(nowDate);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Upserts icon rows keyed by "name". An existing row gets only its date updated and keeps its
     * label and disp_date. A new row starts with an empty disp_date. Each element gets its own
     * async transaction, and an element missing name, date or label is skipped without stopping
     * the rest.
     */
    public void setIconNotification(JSONArray iconArr){
        for (int i = 0; i < iconArr.length(); i++){
            try {
                JSONObject object = iconArr.getJSONObject(i);
                final String name = object.getString("name");
                final String date = object.getString("date");
                final String label = object.getString("label");

                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        IconItem item = realm.where(IconItem.class).equalTo("name",name).findFirst();
                        if (item != null){
                            item.setDate(date);
                        }else{
                            // The second argument is the primary key value, so name identifies the
                            // row.
                            IconItem newItem = realm.createObject(IconItem.class,name);
                            newItem.setLabel(label);
                            newItem.setDate(date);
                            newItem.setDisp_date("");
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {

                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public void showBottomSheetDialogFragment() {
        // A non-cancelable dialog cannot be dismissed by back press or an outside tap. It must be
        // closed from inside.
        TermofServiceDialog dialog = TermofServiceDialog.newInstance(null);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "modal");
    }

    /**
     * The tutorial shows once until getDispTutorial reports it was seen. refresh true forces it
     * again.
     */
    public void dispTutorial(boolean refresh){
        if (!getDispTutorial() || refresh){
            TutorialsDialog dialog = TutorialsDialog.newInstance(MLSessionActivity.this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "tutorial");
        }

    }

    /**
     * Reuses the font-size sheet layout with its WebView previews hidden. The rows map from top to
     * bottom to review mode values 0, 1 and 2.
     */
    public  void changeReviewMode(){
        BottomSheetDialog mBottomSheetDialog = new MLCustomBottomSheetDialog(MLSessionActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_fontsize, null);
        mBottomSheetDialog.setContentView(dialogView);
        BottomSheetBehavior<View> mBottomSheetBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        // setPeekHeight takes pixels. 1440 px lets the sheet open tall rather than at a partial
        // peek.
        mBottomSheetBehavior.setPeekHeight(1440);

        LinearLayout max_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_max);
        LinearLayout def_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_default);
        LinearLayout min_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_min);

        View max = dialogView.findViewById(R.id.fragment_webview_fontsize_max);
        View def = dialogView.findViewById(R.id.fragment_webview_fontsize_default);
        View min = dialogView.findViewById(R.id.fragment_webview_fontsize_min);
        max.setVisibility(View.GONE);
        def.setVisibility(View.GONE);
        min.setVisibility(View.GONE);

        TextView message1 = ((TextView) dialogView.findViewById(R.id.fragment_bottom_message));
        message1.setText(getString(R.string.dialog_review_mode_message));

        TextView message2 = ((TextView) dialogView.findViewById(R.id.fragment_text_max));
        message2.setText(getString(R.string.dialog_review_mode_l));

        TextView message3 = ((TextView) dialogView.findViewById(R.id.fragment_text_default));
        message3.setText(getString(R.string.dialog_review_mode_m));

        TextView message4 = ((TextView) dialogView.findViewById(R.id.fragment_text_min));
        message4.setText(getString(R.string.dialog_review_mode_r));


        ImageView chack_n = (ImageView) dialogView.findViewById(R.id.check_image1);
        ImageView chack_i = (ImageView) dialogView.findViewById(R.id.check_image2);
        ImageView chack_l = (ImageView) dialogView.findViewById(R.id.check_image3);
        chack_n.setVisibility(View.GONE);
        chack_i.setVisibility(View.GONE);
        chack_l.setVisibility(View.GONE);

        // A value outside 0 to 2 leaves every check hidden.
        int size = getReviewModeMenuLayou();
        switch (size) {
            case 0: chack_n.setVisibility(View.VISIBLE);
                break;
            case 1: chack_i.setVisibility(View.VISIBLE);
                break;
            case 2: chack_l.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        max_bt.setOnClickListener(view -> {
            setReviewModeMenuLayout(0);
            mBottomSheetDialog.dismiss();
        });
        def_bt.setOnClickListener(view -> {
            setReviewModeMenuLayout(1);
            mBottomSheetDialog.dismiss();
        });
        min_bt.setOnClickListener(view -> {
            setReviewModeMenuLayout(2);
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();

    }

    public  void changeFontSize(){
        BottomSheetDialog mBottomSheetDialog = new MLCustomBottomSheetDialog(MLSessionActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_fontsize, null);
        mBottomSheetDialog.setContentView(dialogView);
        BottomSheetBehavior<View> mBottomSheetBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mBottomSheetBehavior.setPeekHeight(1440);

        LinearLayout max_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_max);
        LinearLayout def_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_default);
        LinearLayout min_bt = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_fontsize_min);

        TextView message1 = ((TextView) dialogView.findViewById(R.id.fragment_bottom_message));
        message1.setText(getString(R.string.dialog_fontsize_message));

        WebView max = (WebView) dialogView.findViewById(R.id.fragment_webview_fontsize_max);
        // Text zoom is a percentage. 150, 100 and 50 must stay the same values stored by
        // setWebViewFontSize and matched in the switch below, or no row shows a check.
        max.getSettings().setTextZoom(150);
        max.loadDataWithBaseURL("","あAa","text/html","utf-8","");

        WebView def = (WebView) dialogView.findViewById(R.id.fragment_webview_fontsize_default);
        def.getSettings().setTextZoom(100);
        def.loadDataWithBaseURL("","あAa","text/html","utf-8","");

        WebView min = (WebView) dialogView.findViewById(R.id.fragment_webview_fontsize_min);
        min.getSettings().setTextZoom(50);
        min.loadDataWithBaseURL("","あAa","text/html","utf-8","");


        ImageView chack_n = (ImageView) dialogView.findViewById(R.id.check_image1);
        ImageView chack_i = (ImageView) dialogView.findViewById(R.id.check_image2);
        ImageView chack_l = (ImageView) dialogView.findViewById(R.id.check_image3);
        chack_n.setVisibility(View.GONE);
        chack_i.setVisibility(View.GONE);
        chack_l.setVisibility(View.GONE);

        // Only an exact 150, 100 or 50 shows a check. Any other stored size shows none.
        int size = getWebViewFontSize();
        switch (size) {
            case 150: chack_n.setVisibility(View.VISIBLE);
                break;
            case 100: chack_i.setVisibility(View.VISIBLE);
                break;
            case 50: chack_l.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        max_bt.setOnClickListener(view -> {
            setWebViewFontSize(150);
            mBottomSheetDialog.dismiss();
        });
        def_bt.setOnClickListener(view -> {
            setWebViewFontSize(100);
            mBottomSheetDialog.dismiss();
        });
        min_bt.setOnClickListener(view -> {
            setWebViewFontSize(50);
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();

    }
    /**
     * Returns orientation control to the sensor and user settings after setScreenFix.
     */
    private void setScreenUnFix() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void setScreenFix(){
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The id list is built before the sheet opens, so it reflects getFileDeleteArray at that
     * moment. An empty array still shows the sheet. The dialog and its buttons are held in fields
     * rather than locals, so they stay reachable outside this method.
     */
    public  void doDeleteFiles(){
        ArrayList<BookShelfItem> deleteArr = getFileDeleteArray();
        final ArrayList<String> id_list = new ArrayList<String>();
        for (BookShelfItem item : deleteArr){
            id_list.add(item.getId());
        }

        mBottomSheetDialog = new MLCustomBottomSheetDialog(MLSessionActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_logout, null);
        mBottomSheetDialog.setContentView(dialogView);
        BottomSheetBehavior<View> mBottomSheetBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mBottomSheetBehavior.setPeekHeight(1440);

        TextView message1 = ((TextView) dialogView.findViewById(R.id.dialog_message));
        message1.setText(getString(R.string.dialog_delete_file_message));

        TextView message2 = ((TextView) dialogView.findViewById(R.id.dialog_do_message));
        message2.setText(getString(R.string.dialog_delete_file_do_message));

        TextView message3 = ((TextView) dialogView.findViewById(R.id.dialog_cansel_message));
        message3.setText(getString(R.string.dialog_delete_file_cansel_message));

        ImageView do_icon = ((ImageView) dialogView.findViewById(R.id.dialog_do_image));
        do_icon.setVisibility(View.GONE);

        ImageView cansel_icon = ((ImageView) dialogView.findViewById(R.id.dialog_cansel_image));
        cansel_icon.setVisibility(View.GONE);


        progressBar_background = (LinearLayout) dialogView.findViewById(R.id.progressBar_background);
        progressBar_background.setVisibility(View.GONE);

        delete_do = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_logout_do);
        delete_cansel = (LinearLayout) dialogView.findViewById(R.id.fragment_bottom_logout_cansel);
        // On confirm, the orientation is locked, progress is shown, and the sheet and both buttons
        // are disabled, so a second tap or a back press cannot start another deletion while the
        // loader runs.
        delete_do.setOnClickListener(view -> {

            // Locking to the current orientation stops a rotation from recreating the activity
            // mid-deletion. An orientation that is neither landscape nor portrait leaves the
            // request unchanged.
            setScreenFix();
            progressBar_background.setVisibility(View.VISIBLE);
            mBottomSheetDialog.setCancelable(false);
            delete_do.setEnabled(false);
            delete_cansel.setEnabled(false);

            Bundle params = new Bundle();
            params.putString("hoge", "hoge");
            // initLoader with id 0 reuses an existing loader of that id instead of creating a new
            // one. The id list is fixed when the sheet opens.
            getSupportLoaderManager().initLoader(0, null,
                    new StringResourceLoaderCallbacks(id_list,false));

        });
        delete_cansel.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();

    }

}
