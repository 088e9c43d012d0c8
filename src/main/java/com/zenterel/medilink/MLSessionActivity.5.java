package com.zenterel.medilink;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.zenterel.medilink.adapter.InfomationArrayAdapter;
import com.zenterel.medilink.dialog.DeviceDialog;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.fragment.MLInfoInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.DeviceItem;
import com.zenterel.medilink.models.InformationItem;
import com.zenterel.medilink.models.MovieLisenceItem;

import io.realm.Realm;
import io.realm.RealmResults;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MLSessionActivity extends AppCompatActivity
        implements ConnectionReceiver.Observer{

    public static Realm realm;
    public static RequestQueue mQueue;
    public static boolean enableNetwork;

    public static SharedPreferences pref_login;

    /**
     * Syncs the stored MovieLisenceItem rows with the server course list: rows the server no
     * longer lists are deleted, listed rows are updated, and new ones are inserted.
     */
    public void getMovieLisenceContents(final Activity activity){
        if(enableNetwork==false){
            return;
        }
        // Without a usable access token no request is made. The bookshelf spinner is not reset on
        // this path.
        if(!isAccessTokenEnabled()){
            Log.d("BARISTA","Accsesstoken無効");
            return;
        }
        String mCOOKIE_DOMAIN = MLConst.getCOOKIE_DOMAIN();

        // The cookie value comes from the saved cognito-jwt-sub and is empty when nothing is
        // stored. Setting it before the request lets getHeaders read it back from CookieManager.
        String mCOOKIE = "cognito-jwt-sub=" + pref_login.getString(
                "cognito-jwt-sub", "") + "; path=/; domain=" + mCOOKIE_DOMAIN + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
        final CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setCookie(mCOOKIE_DOMAIN,mCOOKIE);
        final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

        // Volley delivers this listener on the main thread, so the shared static realm and the
        // per-call df are only used from that thread; realm must have been opened there.
        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/courses",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Log.d("AP010",response);
                        if(getDebugLogToast()){
                            Toast.makeText(getBaseContext(),response,Toast.LENGTH_LONG).show(); //テスト
                        }

                        if (json.isNull("error") == false) {
                            String ret = json.getJSONObject("error").get("code").toString();
                            // Only these two error codes clear the saved login and start
                            // autoLogin. Any other error just returns without touching stored
                            // licenses.
                            if (ret.equals("ME000_003") || ret.equals("ME010_003")) {
                                deleteLoginPrefs();
                                autoLogin();
                            }
                            return;
                        }
                        try {
                            JSONObject uniqueItem = json.getJSONObject("unique");
                            JSONArray courses = uniqueItem.getJSONArray("courses");
                            RealmResults<MovieLisenceItem> array_cursors = realm.where(MovieLisenceItem.class).findAll();
                            try {
                                // Pass one: delete every stored license whose course_id is missing
                                // from the response, each in its own transaction. An empty courses
                                // array therefore deletes all stored licenses.
                                for (MovieLisenceItem item : array_cursors) {
                                    boolean exit = true;
                                    for(int i=0;i<courses.length();i++){
                                        JSONObject course = (JSONObject) courses.get(i);
                                        String course_id = course.getString("id");
                                        if(course_id.equals(item.getCourse_id()) == true) {
                                            exit = false;
                                            break;
                                        }
                                    }
                                    if(exit == true){
                                        realm.beginTransaction();
                                        item.deleteFromRealm();
                                        realm.commitTransaction();
                                    }
                                }

                                // Pass two: update the license whose course_id matches, or build a
                                // new one. A course id that appears twice in the array is
                                // processed twice.
                                for(int i=0;i<courses.length();i++){
                                    JSONObject course = (JSONObject) courses.get(i);
                                    String course_id = course.getString("id");

                                    boolean update = false;
                                    for (MovieLisenceItem item : array_cursors) {
                                        if (course_id.equals(item.getCourse_id())) {

                                            realm.beginTransaction();
                                            item.setAvailable(course.getBoolean("available"));
                                            // org.json's getString returns the text "null" for a
                                            // JSON null, so the string comparison is what catches
                                            // a null period. A missing key throws instead and ends
                                            // the whole loop through the outer catch.
                                            if(course.getString("period")!= null &&
                                                    course.getString("period").equals("null") == false && course.getString("period").equals("") == false) {
                                                Date rdate;
                                                try {
                                                    rdate = df.parse(course.getString("period"));
                                                    Log.d("AP010"," course_id " + course_id);
                                                    Log.d("AP010","    period " + df.format(rdate));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    rdate = null;
                                                }
                                                item.setUser_limit_to(rdate);
                                            }else {
                                                Date rdate;
                                                try {
                                                    rdate = df.parse("2200/1/1");
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    rdate = null;
                                                }
                                                item.setUser_limit_to(rdate);
                                            }
                                            realm.commitTransaction();
                                            // たんにアップデートして終わり
                                            update = true;
                                            break;
                                        }
                                    }
                                    if (update==false) {
                                        MovieLisenceItem mli = new MovieLisenceItem(course_id,null,course.getBoolean("available"));
                                        if(course.getString("period")!= null &&
                                                course.getString("period").equals("null") == false && course.getString("period").equals("") == false) {
                                            Date rdate;
                                            try {
                                                rdate = df.parse(course.getString("period"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                rdate = null;
                                            }
                                            mli.setUser_limit_to(rdate);
                                        }else{
                                            Date rdate;
                                            try {
                                                rdate = df.parse("2200/1/1");
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                rdate = null;
                                            }
                                            mli.setUser_limit_to(rdate);
                                        }
                                        // New licenses are written on a background Realm, so they
                                        // may not be visible yet when this listener returns. Only
                                        // existing rows are changed synchronously above.
                                        realm.executeTransactionAsync(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm bgRealm) {
                                                bgRealm.copyToRealmOrUpdate(mli);
                                            }
                                        }, new Realm.Transaction.OnSuccess() {
                                            @Override
                                            public void onSuccess() {

                                            }
                                        });
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Runs on every path, including the early return on an error code, so the
                        // bookshelf refresh spinner always stops once a response arrives.
                        if(MLBookshelfInnerFragment.instance1 != null) {
                            if(MLBookshelfInnerFragment.instance1.swipeContainer!=null){
                                MLBookshelfInnerFragment.instance1.swipeContainer.setRefreshing(false);
                            }
                        }
                    }

                },
                error -> {
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's default getHeaders returns an immutable empty map, so it is replaced
                // with a HashMap before put is called.
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }
                //Barista API AccessToken
                String mAccessToken = MLSessionActivity.getBaristaAccessToken();

                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }
                params.put( "Authorization", "Bearer " + mAccessToken);
                params.put("Accept","application/json");
                // CookieManager is the WebView cookie store and Volley does not read it, so the
                // stored cookie is copied into the header by hand.
                params.put("cookie",mCookieManager.getCookie(MLConst.getCOOKIE_DOMAIN()));
                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                List<Header> allHeaders = response.allHeaders;
                // headers keeps one value per name, so if the server sends several Set-Cookie
                // lines only one of them is stored. The full list is in allHeaders.
                String mCOOKIE = response.headers.get("Set-Cookie");
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), mCOOKIE);
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();

                String cognito = pref_login.getString(
                        "cognito-token-refresh", "");
                // The refresh token is always sent here, as an empty string when none is stored.
                // getInformations omits the field in that case.
                params2.put("cognito-token-refresh", cognito);

                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        // With a 5000 ms timeout, one retry and backoff 1.0, the retry gets 5000 + 5000 × 1.0 =
        // 10000 ms, so a request can take about 15 s before the error listener runs. The retry
        // resends the whole POST.
        mQueue.add(postRequest);
    }

    /**
     * Returns option.tag_prefix, or "" when option or tag_prefix is missing or not of the expected
     * type.
     */
    protected String getTagPrefix(JSONObject json){
        String tag_prefix;
        try {
            tag_prefix = json.getJSONObject("option").getString("tag_prefix");
        }catch (Exception e) {
            e.printStackTrace();
            tag_prefix = "";
        }
        return tag_prefix;
    }

    /**
     * Copies the live RealmResults into a plain list, so later Realm changes do not show up in the
     * returned list.
     */
    public static ArrayList<BookShelfItem> makeEditArrayData() {
        return new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class).equalTo("possession",1).sort("local_index").findAll());
    }

    public static ArrayList<BookShelfItem> getFileDeleteArray(){
        return new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class).equalTo("possession",1).equalTo("status",8).sort("local_index").findAll());
    }

    /**
     * Keeps only status 0 items whose option JSON has no is_online key. Items whose option cannot
     * be parsed are left out, not returned.
     */
    public static ArrayList<BookShelfItem> getAllDownloadArray(){
        ArrayList<BookShelfItem> items = new ArrayList<>();
        ArrayList<BookShelfItem> all = new ArrayList<>(MLSessionActivity.realm.where(BookShelfItem.class).equalTo("possession",1).equalTo("status",0).sort("local_index").findAll());
        for(int i=0;i<all.size();i++){
            try {
                BookShelfItem bsi = all.get(i);
                JSONObject json = new JSONObject(bsi.getOption());
                if (json.has("is_online") == false) {
                    items.add(bsi);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Fetches news, stores unseen items in Realm and refreshes the menu icons, user role and
     * tokens from the same response.
     */
    public void getInformations(final SwipeRefreshLayout swipeContainer, final InfomationArrayAdapter adapter, final MLInfoInnerFragment infoInnerFragment){
        // No response callback will run when offline, so the spinner is stopped here instead.
        if(enableNetwork==false){
            if(swipeContainer!=null) {
                swipeContainer.setRefreshing(false);
            }
            return;
        }

        String mCOOKIE = "cognito-jwt-sub=" + pref_login.getString(
                "cognito-jwt-sub", "") + "; path=/; domain=" + MLConst.getCOOKIE_DOMAIN() + "; Expires=Tue, 19 Jan 2038 03:14:07 GMT;";
        CookieManager.getInstance().setCookie(MLConst.getCOOKIE_DOMAIN(),mCOOKIE);

        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/news",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);


                        if (json.isNull("error") == false) {
                            json.getJSONObject("error").get("code").toString();
                            return;
                        }

                        // A failure in the common block is logged and skipped, so tokens and news
                        // are still processed.
                        try {
                            JSONArray icons = json.getJSONObject("common").getJSONArray("menus");
                            setIconNotification(icons);
                            setUserRole(json.getJSONObject("common").getInt("user_role"));
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        setTokens(json);

                        List<InformationItem> items = new ArrayList<InformationItem>();

                        try {
                            JSONObject uniqueItem = json.getJSONObject("unique");
                            JSONArray news = uniqueItem.getJSONArray("news");
                            for(int i=0;i<news.length();i++){
                                JSONObject item = news.getJSONObject(i);
                                try {
                                    // A news item counts as already stored when an InformationItem
                                    // with the same date exists. new Date(String) throws on text
                                    // it cannot parse, which skips only that item.
                                    InformationItem item2 = realm.where(InformationItem.class).equalTo("date",new Date(item.getString("date"))).findFirst();

                                    if(item2 == null) {
                                        InformationItem ii = new InformationItem(
                                                item.getString("title"),
                                                new Date(item.getString("date")),
                                                item.getString("option"),
                                                item.getString("message"),
                                                item.getString("url"),
                                                "",
                                                false);
                                        items.add(ii);
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // All new items are written in one transaction. Duplicates by date
                            // within a single response are not filtered out here.
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(items);
                            realm.commitTransaction();

                            if(infoInnerFragment !=null){
                                infoInnerFragment.setUpdateList();
                            }
                            // The API log is posted only after the news block succeeds completely.
                            String message = String.format("{\"event\":\"api\",\"url\":\"%s\"}" ,  MLConst.getStoreApi() + "api/news");
                            postAppLog("info","API連携",message);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        if(swipeContainer!=null) {
                            swipeContainer.setRefreshing(false);
                        }


                    }
                },
                error -> {
                }) {

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }

                String cognito = pref_login.getString(
                        "cognito-jwt-sub", "");

                String myCookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                // The cookie header is added only when a cognito-jwt-sub is stored.
                if(cognito != "" && cognito.length() > 0 ){
                    String cookie = MLConst.getCOOKIE_DOMAIN();
                    params.put("cookie",myCookie);
                }

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                List<Header> allHeaders = response.allHeaders;
                String mCOOKIE = response.headers.get("Set-Cookie");
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), mCOOKIE);
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();

                String cognito = pref_login.getString(
                        "cognito-token-refresh", "");
                if(!cognito.equals("")) {
                    params2.put("cognito-token-refresh", cognito);
                }
                params2.put("device_information_json", deviceInformationJson());
                params2.put("app_version", getVersionName(getApplicationContext()));

                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        mQueue.add(postRequest);


    }



    /**
     * The call is fire-and-forget: both listeners are empty, so a failed log post is dropped after
     * the retry.
     */
    public void postAppLog(String errorLev, String operator, String message){
        if(enableNetwork==false){
            return;
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/log",
                response -> {

                },
                error -> {
                }) {

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }

                String cognito = pref_login.getString(
                        "cognito-jwt-sub", "");
                String myCookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                String cookie = MLConst.getCOOKIE_DOMAIN();
                params.put("cookie", myCookie);

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                List<Header> allHeaders = response.allHeaders;
                String mCOOKIE = response.headers.get("Set-Cookie");
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), mCOOKIE);

                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();

                params2.put("logLevel", errorLev);
                params2.put("operation", operator);
                params2.put("logDetail", message);
                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        mQueue.add(postRequest);

    }

    /**
     * Lists the registered devices and shows them in DeviceDialog. accessToken is sent as the
     * cognito-token-refresh body field, and message is passed on to the dialog.
     */
    public void getdeviceList(String accessToken, String message){
        if(enableNetwork==false){
            return;
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/devices",
                response -> {

                    try {
                        JSONObject json = new JSONObject(response);


                        if (json.isNull("error") == false) {
                            json.getJSONObject("error").get("code").toString();
                            return;
                        }

                        // Tokens are updated from this response before the device list is parsed,
                        // so a later parse failure does not lose them.
                        setTokens(json);

                        ArrayList<DeviceItem> items = new ArrayList<>();

                        try {
                            JSONObject uniqueItem = json.getJSONObject("unique");
                            JSONArray news = uniqueItem.getJSONArray("devices");
                            for(int i=0;i<news.length();i++){
                                JSONObject item = news.getJSONObject(i);
                                try {
                                    DeviceItem item2 = new DeviceItem(item.getString("name"),new Date(item.getString("date")),item.getString("key"));
                                    items.add(item2);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The dialog is found by tag so that a repeated response reuses the
                            // existing one instead of stacking a second copy. It is always
                            // non-cancelable.
                            DeviceDialog deviceDialog = (DeviceDialog) getSupportFragmentManager().findFragmentByTag("device_fragment_dialog");
                            if (deviceDialog == null) {
                                deviceDialog = DeviceDialog.newInstance(items,accessToken,message);
                                deviceDialog.setCancelable(false);
                                deviceDialog.show(getSupportFragmentManager(), "device_fragment_dialog");
                            } else {
                                deviceDialog.setCancelable(false);
                                if (!deviceDialog.getShowsDialog()) {
                                    deviceDialog.show(getSupportFragmentManager(),"device_fragment_dialog");
                                }
                            }
                            String logMessage = String.format("{\"event\":\"api\",\"url\":\"%s\"}" ,  MLConst.getStoreApi() + "api/devices");
                            postAppLog("info","API連携",logMessage);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                }) {

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }

                String cognito = pref_login.getString(
                        "cognito-jwt-sub", "");

                String myCookie = CookieManager.getInstance().getCookie(MLConst.getCOOKIE_DOMAIN());
                String cookie = MLConst.getCOOKIE_DOMAIN();
                params.put("cookie",myCookie);


                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                List<Header> allHeaders = response.allHeaders;
                String mCOOKIE = response.headers.get("Set-Cookie");
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.setCookie(MLConst.getCOOKIE_DOMAIN(), mCOOKIE);
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("cognito-token-refresh", accessToken);
                return params2;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        //5秒でタイムアウト、1リトライ
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        mQueue.add(postRequest);
    }



}
