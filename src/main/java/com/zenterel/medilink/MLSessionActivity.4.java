package com.zenterel.medilink;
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
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.zenterel.medilink.adapter.TitleArrayAdapter;
import com.zenterel.medilink.fragment.MLBookshelfInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.PurchaseItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * アプリ内のセッション状態を保持させる
 */
public class MLSessionActivity extends AppCompatActivity implements ConnectionReceiver.Observer {

    /**
     * These static fields are shared by every screen that extends this activity.
     */
    public static boolean enableNetwork;
    public static RequestQueue mQueue;
    public static SharedPreferences pref_login;
    public static Realm realm;
    boolean do_update = false;

    public void getContents(SwipeRefreshLayout layout, TitleArrayAdapter adapter, MLBookshelfInnerFragment fragment) {
        if (enableNetwork) {
            // No request is made and the fragment is not notified when the token is not valid.
            if (!isAccessTokenEnabled()) {
                Log.d("BARISTA", "Accsesstoken無効");
                return;
            }
            CookieManager mCookieManager = CookieManager.getInstance();
            // The retry policy set on this request gives a 5000 ms timeout and one retry. With a
            // backoff multiplier of 1.0, the retry also waits 5000 ms.
            mQueue.add(new StringRequest(Request.Method.POST, MLConst.getStoreApi() + "api/contents", s -> {
                if (getDebugLogToast()) {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                }
                try {
                    // Reset for each response. It becomes true when any item is removed or its
                    // data changed, and it tells the fragment whether to reload.
                    do_update = false;
                    JSONObject object = new JSONObject(s);
                    if (getDebugLogToast()) {
                        Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG).show();
                    }
                    // Any error response stops processing. The two listed codes also clear the
                    // saved login and log in again. The finally block still runs on this return.
                    if (!object.isNull("error")) {
                        String code = object.getJSONObject("error").get("code").toString();
                        if (code.equals("ME000_003") || code.equals("ME005_003")) {
                            deleteLoginPrefs();
                            autoLogin();
                        }
                        return;
                    }
                    // Kept in its own try so a missing menus or user_role entry does not block the
                    // contents update below.
                    try {
                        setIconNotification(object.getJSONObject("common").getJSONArray("menus"));
                        setUserRole(object.getJSONObject("common").getInt("user_role"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The news and maintenance alert is skipped while the service tutorial is
                    // pending.
                    try {
                        if (!getTutorialOfService()) {
                            showAlert(object.getJSONObject("common").getJSONObject("news"),
                                    object.getJSONObject("common").getJSONObject("maintenance"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new JSONArray();
                    new ArrayList<>();
                    Number number = MLSessionActivity.realm.where(BookShelfItem.class).max("local_index");
                    FirebaseFirestore instance = FirebaseFirestore.getInstance();
                    WriteBatch batch = instance.batch();
                    // File.separator is "/" on Android, which matches the Firestore path
                    // separator.
                    String purchasePath = "UserPurchase" + File.separator + getUserId_2()
                            + File.separator + "contents" + File.separator;
                    try {
                        JSONArray jsonArray = object.getJSONObject("unique").getJSONArray("contents");

                        // Remove local items that no longer appear in the server list
                        RealmResults<BookShelfItem> results = MLSessionActivity.realm.where(BookShelfItem.class).findAll();
                        for (int index = 0; index < results.size(); index++) {
                            BookShelfItem item = results.get(index);
                            boolean notFound = false;
                            // The inner loop stops early on a matching id, so notFound is set only
                            // when the last index is reached with no match. With server ids [a, b,
                            // c], local item d sets it at j = 2, and local item b stops at j = 1
                            // with it false. An empty server list never enters the loop, so no
                            // local item is removed.
                            for (int j = 0; j < jsonArray.length()
                                    && !jsonArray.getJSONObject(j).getString("id").equals(item.getId()); j++) {
                                if (j == jsonArray.length() - 1) {
                                    notFound = true;
                                }
                            }
                            if (notFound) {
                                do_update = true;
                                // The id is copied before deletion because the managed object can
                                // no longer be read after deleteFromRealm, and the async tag and
                                // search cleanup below still needs it.
                                String id = item.getId();
                                batch.delete(instance.collection(purchasePath).document(item.getId()));
                                MLSessionActivity.realm.executeTransaction(realm1 -> {
                                    item.deleteFromRealm();
                                    Log.d("AP005", " - delete db TocFirstItem");
                                });
                                MLSessionActivity.realm.executeTransactionAsync(realm1 -> {
                                    realm1.where(TagItem.class).equalTo("contents_id", id)
                                            .findAll().deleteAllFromRealm();
                                    Log.d("AP005", " - delete db TagItem");
                                    realm1.where(SearchIItem.class).equalTo("contents_id", id)
                                            .findAll().deleteAllFromRealm();
                                    Log.d("AP005", " - delete db SearchIItem");
                                });
                            }
                        }

                        List<BookShelfItem> list = new ArrayList<>();
                        List<String> list1 = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            try {
                                BookShelfItem item = MLSessionActivity.realm.where(BookShelfItem.class)
                                        .equalTo("id", jsonObject.getString("id"))
                                        .findFirst();
                                BookShelfItem item1 = new BookShelfItem(jsonObject.getString("id"),
                                        jsonObject.getString("version"),
                                        jsonObject.getString("title"),
                                        jsonObject.getString("thumbnail_url"),
                                        jsonObject.getString("file_size"),
                                        jsonObject.getString("store_url"),
                                        jsonObject.getString("option"),
                                        jsonObject.getInt("possession"),
                                        jsonObject.getInt("activate"),
                                        jsonObject.getString("path"),
                                        jsonObject.getString("open_date"),
                                        jsonObject.getString("close_date"),
                                        jsonObject.getString("resume"),
                                        jsonObject.getString("phonetic"),
                                        jsonObject.getString("category"),
                                        jsonObject.getString("tags"),
                                        getTagPrefix(jsonObject), "", "");

                                // Carry over local state from the stored item
                                if (item != null) {
                                    item1.setDownload_id(item.getDownload_id());
                                    item1.setIs_display(item.isIs_display());
                                    item1.setDir_path(item.getDir_path());
                                    // A null max means no bookshelf item was stored when this
                                    // response arrived, so a fresh local index is assigned.
                                    if (number != null) {
                                        item1.setLocal_index(item.getLocal_index());
                                    } else {
                                        item1.setLocal_index(getNextBookshelfId());
                                    }
                                    // The option field arrives as a JSON string and is parsed
                                    // separately.
                                    JSONObject option = new JSONObject(jsonObject.getString("option"));
                                    // Online-only contents skip the version check and keep the
                                    // server's path and version.
                                    if (!(option.has("is_online") && option.getInt("is_online") == 1)) {
                                        String version = item.getVersion();
                                        // When ViewUtil.isUpdate returns 1 and the downloaded
                                        // directory still exists, the installed status, path and
                                        // version are kept. The server's path and version are held
                                        // as the minor update instead.
                                        if (ViewUtil.isUpdate(jsonObject.getString("version"), version) == 1) {
                                            if (new File(item.getDir_path()).exists()) {
                                                item1.setStatus(item.getStatus());
                                                item1.setPath(item.getPath());
                                                item1.setVersion(item.getVersion());
                                                item1.setMinor_update_path(jsonObject.getString("path"));
                                                item1.setMinor_update_version(jsonObject.getString("version"));
                                            }
                                        } else {
                                            item1.setMinor_update_path("");
                                            item1.setMinor_update_version("");
                                        }
                                    }
                                }

                                // An item whose download-relevant fields all match the stored copy
                                // is written again only when its option string changed. It then
                                // keeps the stored status, download id and minor update fields.
                                if (item != null
                                        && item1.getPath().equals(item.getPath())
                                        && item1.getMinor_update_version().equals(item.getMinor_update_version())
                                        && item1.getVersion().equals(item.getVersion())
                                        && item1.getOpen_date().equals(item.getOpen_date())
                                        && item1.getPossession() == item.getPossession()
                                        && item1.getActivate() == item.getActivate()
                                        && item1.getGlobal_read_date().equals(item.getGlobal_read_date())) {
                                    Log.d("AP005", "データ更新しない");
                                    if (!item1.getOption().equals(item.getOption())) {
                                        item1.setStatus(item.getStatus());
                                        item1.setDownload_id(item.getDownload_id());
                                        item1.setMinor_update_path(item.getMinor_update_path());
                                        item1.setMinor_update_version(item.getMinor_update_version());
                                        list.add(item1);
                                    }
                                } else {
                                    list.add(item1);
                                    do_update = true;
                                }

                                // Only possessed items (possession == 1) are recorded in Firestore
                                // and listed in the user document.
                                if (item1.getPossession() == 1) {
                                    Date time = Calendar.getInstance().getTime();
                                    batch.set(instance.collection(purchasePath).document(item1.getId()),
                                            new PurchaseItem(item1.getVersion(), item1.getId(), new Timestamp(time)));
                                    list1.add(item1.getId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("id", getUserId_2());
                        map.put("contents", list1);
                        FirebaseFirestore.getInstance()
                                .collection("UserPurchase" + File.separator + getUserId_2()
                                        + File.separator + "contents").get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        List<DocumentSnapshot> documents = task.getResult().getDocuments();
                                        WriteBatch deleteBatch = FirebaseFirestore.getInstance().batch();
                                        for (int k = 0; k < documents.size(); k++) {
                                            deleteBatch.delete(documents.get(k).getReference());
                                        }
                                        deleteBatch.commit().addOnCompleteListener(task1 -> {});
                                        // The purchase batch built above (deletions of removed
                                        // items, sets of possessed items) is committed only after
                                        // the user document write succeeds. If the collection
                                        // fetch fails, nothing is written.
                                        instance.collection("UserPurchase").document(getUserId_2()).set(map)
                                                .addOnSuccessListener(unused -> batch.commit())
                                                .addOnFailureListener(e -> e.printStackTrace());
                                    }
                                });
                        // The write is async. The fragment is notified only after it completes,
                        // and only when something changed or the tutorial flag is set.
                        MLSessionActivity.realm.executeTransactionAsync(realm1 -> {
                            for (int k = 0; k < list.size(); k++) {
                                realm1.copyToRealmOrUpdate(list.get(k));
                            }
                        }, () -> {
                            if ((do_update || getTutorialOfService())
                                    && MLBookshelfInnerFragment.instance1 != null) {
                                MLBookshelfInnerFragment.instance1.setUpdateList(do_update, getTutorialOfService());
                                do_update = false;
                            }
                        });
                        postAppLog("info", "API連携",
                                String.format("{\"event\":\"api\",\"url\":\"%s\"}",
                                        MLConst.getStoreApi() + "api/contents"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    object.getJSONObject("common").getString("app_version");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs on success, error and early return alike, so the refresh indicator
                    // always stops and the movie licence request always follows.
                    if (MLBookshelfInnerFragment.instance1 != null
                            && MLBookshelfInnerFragment.instance1.swipeContainer != null) {
                        MLBookshelfInnerFragment.instance1.swipeContainer.setRefreshing(false);
                    }
                    getMovieLisenceContents(null);
                }
            }, e -> {}) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    // Volley's default getHeaders returns Collections.emptyMap(), which cannot be
                    // modified, so it is replaced with a HashMap before the puts below.
                    if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>();
                    }
                    String baristaAccessToken = MLSessionActivity.getBaristaAccessToken();
                    if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<>();
                    }
                    headers.put("Authorization", "Bearer " + baristaAccessToken);
                    headers.put("Accept", "application/json");
                    headers.put("cookie", mCookieManager.getCookie(MLConst.getCOOKIE_DOMAIN()));
                    return headers;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    List<Header> allHeaders = response.allHeaders;
                    // The headers map holds one value per name, so only one Set-Cookie value is
                    // stored.
                    String cookie = response.headers.get("Set-Cookie");
                    CookieManager.getInstance().setCookie(MLConst.getCOOKIE_DOMAIN(), cookie);
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> map = new HashMap<>();
                    // An empty string is sent when no refresh token has been saved.
                    map.put("cognito-token-refresh",
                            MLSessionActivity.pref_login.getString("cognito-token-refresh", ""));
                    return map;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            }).setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        } else if (MLBookshelfInnerFragment.instance1 != null) {
            MLBookshelfInnerFragment.instance1.setUpdateList(true, getTutorialOfService());
        }
    }
}
