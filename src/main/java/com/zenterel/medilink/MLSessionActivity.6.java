package com.zenterel.medilink;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.zenterel.medilink.fragment.MLSettingInnerFragment;
import com.zenterel.medilink.models.SettingItem;

import io.realm.Realm;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the request queue, login preferences and Realm instance as statics shared by every
 * instance, and uses enableNetwork to choose between the network and offline paths.
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer  {

    /**
     * Selects between the online and offline branches in getSettings.
     */
    public static boolean enableNetwork;
    public static RequestQueue mQueue;
    public static SharedPreferences pref_login;
    public static Realm realm;


    /**
     * Rebuilds the stored SettingItem rows. When enableNetwork is true, the server's settings are
     * fetched and the built-in entries are added after them. Otherwise only the built-in entries
     * are written. pref_login, mQueue and realm must already be set before this is called.
     */
    public void getSettings(final SwipeRefreshLayout swipe_Refresh, MLSettingInnerFragment obj) {
        if (enableNetwork) {

            // The stored sub value is written as a cookie for the cookie domain before the request
            // is queued, because getHeaders reads the cookie back from CookieManager rather than
            // building it. With no stored sub, the cookie is still written, with an empty value.
            String sub = pref_login.getString("cognito-jwt-sub", "");
            String cookieValue = "cognito-jwt-sub" + "=" + sub + "; " + "path=" + "/" + "; " + "domain=" + MLConst.getCOOKIE_DOMAIN() + "; " + "Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), cookieValue);

            // The settings call is a form POST to the store API. Its result is handled in the
            // listener below.
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                    MLConst.getStoreApi() + "api/settings",
                    response -> {
                        try {
                            JSONObject jObject = new JSONObject(response);

                            // isNull is true both when "error" is absent and when it holds JSON
                            // null, so this flag is true on success despite its name.
                            boolean isErrorNotNull = jObject.isNull("error");
                            if (!isErrorNotNull) {

                                JSONObject error = jObject.getJSONObject("error");
                                String code = error.get("code").toString();
                                // Only these two codes clear the stored login and start autoLogin.
                                // Any other error code just returns, which leaves the stored
                                // settings and the list unchanged.
                                if (code.equals("ME000_003") || code.equals("ME005_003")) {
                                    deleteLoginPrefs();
                                    autoLogin();
                                }
                                // No settings are written on an error response, even when the body
                                // also carries settings data.
                                return;
                            }

                            // Menus are parsed in their own try so that a missing "common" or
                            // "menus" only skips the notification icon update and does not stop
                            // the settings refresh.
                            try {
                                JSONObject common = jObject.getJSONObject("common");
                                JSONArray menus = common.getJSONArray("menus");

                                setIconNotification(menus);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            // setTokens runs before the settings are parsed, so tokens are stored
                            // even when "unique" is missing and the refresh fails below.
                            setTokens(jObject);


                            List<SettingItem> settings = new ArrayList<SettingItem>();

                            // A missing "unique" or "settings" throws to the outer catch before
                            // the Realm write, so the previously stored settings stay in place.
                            JSONObject unique = jObject.getJSONObject("unique");

                            JSONArray settingsArray = unique.getJSONArray("settings");

                            // Server items are added first, in the order the server sends them,
                            // before any built-in entry.
                            for (int i = 0; i < settingsArray.length(); i++) {
                                JSONObject data = settingsArray.getJSONObject(i);

                                // Each server item is built in its own try, so one malformed entry
                                // is skipped and the rest are still stored.
                                try {
                                    int sort = 9999;
                                    int category = 0;
                                    JSONObject option = null;
                                    // From the server, "option" is a JSON text inside a string and
                                    // is parsed a second time here. For example,
                                    // "{\"sort\":3,\"category\":1}" gives sort 3 and category 1.
                                    // An absent or empty option keeps sort 9999 and category 0.
                                    if (data.has("option") && !data.getString("option").equals("")) {
                                        option = new JSONObject(data.getString("option"));
                                        // If an option is present but has no integer "sort" or
                                        // "category", this throws and the inner catch drops only
                                        // this item.
                                        sort = option.getInt("sort");
                                        category = option.getInt("category");
                                    }

                                    JSONArray labels = null;
                                    // An empty labels array is passed on as null rather than as an
                                    // empty array.
                                    if (data.has("labels") && (data.getJSONArray("labels").length() > 0)) {
                                        labels = data.getJSONArray("labels");
                                    }

                                    // A new UUID is drawn for every item on every call, so ids are
                                    // not stable across refreshes and nothing should keep one
                                    // after the next getSettings.
                                    SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                            data.getString("name"),
                                            data.getString("key"),
                                            data.getInt("type"),
                                            data.getString("description"),
                                            option,
                                            labels,
                                            sort,
                                            category);

                                    // Only items that were fully built reach the list.
                                    settings.add(setting);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The built-in entries are added after the server entries on every
                            // online refresh. Their option is a JSON object, not a string, so they
                            // are read with getJSONObject below. A sort value can appear in both
                            // categories: 7 is used in category 0 and in category 1.
                            JSONArray settingsDefaultArray = new JSONArray("[" +
                                    "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":6,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                    "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                                    "]");

                            // In debug mode this list replaces the release list instead of
                            // extending it, so every release entry has to be repeated here for it
                            // to stay visible.
                            if (MLConst.IS_DEBUG_MODE == 1) {
                                settingsDefaultArray = new JSONArray("[" +
                                        "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG チュートリアル有効\",\"key\":\"debug_tutorial_enable\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG 自動ログイン処理\",\"key\":\"debug_dologin_job\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG ローカルDBアップロード処理\",\"key\":\"debug_local_db_sync\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG 強制終了\",\"key\":\"debug_crash\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG FastScrollList\",\"key\":\"debug_fast_scroll_list\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG dark mode\",\"key\":\"dark_mode_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA GET ACCESS_TOKEN\",\"key\":\"debug_barista_accesstoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":13,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA GET REFRESH_TOKEN\",\"key\":\"debug_barista_refreshtoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":14,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA GET TOKEN\",\"key\":\"debug_barista_token_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG ログをトーストで表示\",\"key\":\"debug_log_2_toast\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG 動画\",\"key\":\"debug_movie_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG barista 移行\",\"key\":\"debug_movie_download_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                                        "{\"name\":\"DEBUG BARISTA MOVIE\",\"key\":\"debug_barista_access_movie_site\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                                        "]");
                            }

                            // Built-in items have no fallback sort or category. An entry without
                            // "option", "sort", "category" or "labels" is dropped by the catch
                            // below.
                            for (int i = 0; i < settingsDefaultArray.length(); i++) {
                                JSONObject data = settingsDefaultArray.getJSONObject(i);

                                try {
                                    SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                            data.getString("name"),
                                            data.getString("key"),
                                            data.getInt("type"),
                                            data.getString("description"),
                                            data.getJSONObject("option"),
                                            data.getJSONArray("labels"),
                                            data.getJSONObject("option").getInt("sort"),
                                            data.getJSONObject("option").getInt("category"));

                                    settings.add(setting);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            JSONArray settingsExtraArray = new JSONArray("[]");

                            for (int i = 0; i < settingsExtraArray.length(); i++) {
                                JSONObject data = settingsExtraArray.getJSONObject(i);

                                try {
                                    SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                            data.getString("name"),
                                            data.getString("key"),
                                            data.getInt("type"),
                                            data.getString("description"),
                                            data.getJSONObject("option"),
                                            data.getJSONArray("labels"),
                                            data.getJSONObject("option").getInt("sort"),
                                            data.getJSONObject("option").getInt("category"));

                                    settings.add(setting);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Clearing the whole SettingItem table and inserting the new list in
                            // one transaction replaces all stored settings at once. Every row gets
                            // a fresh random id, so copyToRealmOrUpdate never matches an old row,
                            // and without the delete each refresh would add a full second copy.
                            realm.beginTransaction();
                            realm.delete(SettingItem.class);
                            realm.copyToRealmOrUpdate(settings);
                            realm.commitTransaction();

                            // obj may be null when no settings screen is open. The list is told to
                            // update only after the commit, so it reads the new rows.
                            if (obj != null) obj.setUpdateList();


                            // The log entry is posted only after a successful parse and write.
                            // Error responses and failures are not logged here.
                            String logDetail = String.format("{\"event\":\"api\",\"url\":\"%s\"}", MLConst.getStoreApi()+"api/settings");
                            postAppLog("info", "API連携", logDetail);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }, error -> {
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's base getHeaders returns an empty immutable map. It is replaced with
                    // a HashMap so that put below works.
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null
                            || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>(0);
                    }

                    // The cookie header is added only when a sub is stored. Without it the request
                    // goes out with no cookie header at all.
                    String sub = pref_login.getString("cognito-jwt-sub", "");
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(MLConst.getCOOKIE_DOMAIN());

                    if (sub != "" && sub.length() > 0) {
                        // The cookie put below is the value read from CookieManager, which was set
                        // before the request and by earlier responses.
                        MLConst.getCOOKIE_DOMAIN();
                        headers.put("cookie", cookie);
                    }

                    return headers;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // The headers map holds one value per header name, so only that single
                    // Set-Cookie value is copied into CookieManager. allHeaders would hold every
                    // one.
                    List<Header> headerList = response.allHeaders;
                    String cookie = response.headers.get("Set-Cookie");
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The server's cookie is stored for the same domain that getHeaders reads
                    // from, so it is sent again with the next request.
                    cookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), cookie);
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    // The refresh token is sent only when one is stored. An empty value is left
                    // out instead of being posted as an empty field.
                    String refreshToken = pref_login.getString("cognito-token-refresh", "");
                    if (!refreshToken.equals("")) {
                        params.put("cognito-token-refresh", refreshToken);
                    }
                    // These parameters are form-encoded by Volley, which matches the content type
                    // declared in getBodyContentType.
                    params.put("device_information_json", deviceInformationJson());
                    params.put("app_version", MLSessionActivity.getVersionName(getApplicationContext()));
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    // This content type has to stay in step with how getParams is encoded.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };


            mQueue.add(stringRequest);

            // Each attempt has a 5000 ms timeout and there is 1 retry. With a multiplier of 1.0
            // the retry also waits 5000 ms, so the request can take about 10 s in the worst case
            // before giving up.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    // //タイムアウト ミリ秒で指定 5 sec
                    1,
                    // 最大リトライ回数
                    1.0f // 再送タイムアウト時間係数
            ));
        } else {
            // Offline, only the built-in entries are stored. Because the table is cleared first,
            // any settings fetched from the server earlier are removed until the next online
            // refresh.
            try {
                List<SettingItem> settings = new ArrayList<SettingItem>();

                JSONArray settingsDefaultArray = new JSONArray("[" +
                        "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":6,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                        "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                        "]");


                // This is the same debug replacement as on the online path. Both copies have to be
                // edited together, or the online and offline lists will differ.
                if (MLConst.IS_DEBUG_MODE == 1) {
                    settingsDefaultArray = new JSONArray("[" +
                            "{\"name\":\"連続チェックUI切り替え\",\"key\":\"review_mode_ui\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":4,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"文字サイズ\",\"key\":\"size_text\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":0,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"検索エンジンを使用する\",\"key\":\"online_search\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"前回の続きからの表示切り替え\",\"key\":\"resume_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":5,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"利用規約\",\"key\":\"terms_of_service\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"ライセンス\",\"key\":\"disp_lisence\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":11,\"category\":1},\"description\":\"ライセンス情報を表示します\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"ダウンロード設定（wifiのみダウンロード）\",\"key\":\"only_wifi_download\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":7,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"サイト更新方法\",\"key\":\"online_pull_to_refresh\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":8,\"category\":0},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG チュートリアル有効\",\"key\":\"debug_tutorial_enable\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG 自動ログイン処理\",\"key\":\"debug_dologin_job\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG ローカルDBアップロード処理\",\"key\":\"debug_local_db_sync\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG 強制終了\",\"key\":\"debug_crash\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG FastScrollList\",\"key\":\"debug_fast_scroll_list\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG dark mode\",\"key\":\"dark_mode_toggle\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":12,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA GET ACCESS_TOKEN\",\"key\":\"debug_barista_accesstoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":13,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA GET REFRESH_TOKEN\",\"key\":\"debug_barista_refreshtoken_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":14,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA GET TOKEN\",\"key\":\"debug_barista_token_get\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG ログをトーストで表示\",\"key\":\"debug_log_2_toast\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG 動画\",\"key\":\"debug_movie_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG barista 移行\",\"key\":\"debug_movie_download_start\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}," +
                            "{\"name\":\"DEBUG BARISTA MOVIE\",\"key\":\"debug_barista_access_movie_site\",\"type\":1,\"option\":{\"url\":\"http://vendor.example\",\"sort\":15,\"category\":1},\"description\":\"Evernoteからデータ復元します。この処理は時間がかかります\",\"labels\":[{\"label\":\"new\",\"date\":\"\"}]}" +
                            "]");
                }

                // Built-in entries are read exactly as on the online path, and an entry missing a
                // required field is skipped.
                for (int i = 0; i < settingsDefaultArray.length(); i++) {
                    JSONObject data = settingsDefaultArray.getJSONObject(i);

                    try {
                        SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                data.getString("name"),
                                data.getString("key"),
                                data.getInt("type"),
                                data.getString("description"),
                                data.getJSONObject("option"),
                                data.getJSONArray("labels"),
                                data.getJSONObject("option").getInt("sort"),
                                data.getJSONObject("option").getInt("category"));

                        settings.add(setting);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                JSONArray settingsExtraArray = new JSONArray("[]");

                for (int i = 0; i < settingsExtraArray.length(); i++) {
                    JSONObject data = settingsExtraArray.getJSONObject(i);

                    try {
                        SettingItem setting = new SettingItem(UUID.randomUUID().toString(),
                                data.getString("name"),
                                data.getString("key"),
                                data.getInt("type"),
                                data.getString("description"),
                                data.getJSONObject("option"),
                                data.getJSONArray("labels"),
                                data.getJSONObject("option").getInt("sort"),
                                data.getJSONObject("option").getInt("category"));

                        settings.add(setting);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The offline path uses the same wholesale replacement as the online one. This is
                // needed because every run creates new random ids.
                realm.beginTransaction();
                realm.delete(SettingItem.class);
                realm.copyToRealmOrUpdate(settings);
                realm.commitTransaction();

                // The list is refreshed right away here, since nothing waits on the network.
                if (obj != null) obj.setUpdateList();
            } catch (Exception e) {
            }
        }
    }

}
