/*
 * Bootstraps app-wide services when the process starts and routes in-app link URLs to screens.
 * onCreate opens the shared Realm database into MLSessionActivity.realm. It then starts Firebase
 * messaging, analytics, Firestore and Remote Config, logs an app_open event, and turns on Stetho
 * and, for debuggable builds, WebView debugging. invokeNativeMethod is a static dispatcher: it
 * parses a URL, accepts only a fixed list of hosts, chooses a screen, service, system page or
 * browser tab from the first path segment and the query parameters, and copies the remaining
 * parameters into extras. Several routes cast the calling activity to MLSessionActivity, and the
 * contents route logs through mFirebaseAnalytics, which onCreate assigns.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.facebook.stetho.Stetho;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenterel.medilink.loader.AudioPlay;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.BrowsingHistoryItemRealm;
import com.zenterel.medilink.models.HistoryItemRealm;
import com.zenterel.medilink.models.IconItem;
import com.zenterel.medilink.models.InformationItem;
import com.zenterel.medilink.models.MovieCategoryItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.NoteItemLocalRealm;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.ReadItemFirstFilesList;
import com.zenterel.medilink.models.ReadItemTabItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.SettingItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.models.TocFirstItem;
import com.zenterel.medilink.models.TocSecondItem;
import com.zenterel.medilink.models.TocThirdItem;
import com.zenterel.medilink.util.IntentUtil;
import com.zenterel.medilink.util.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MLMainApplication extends Application {
  private static final String TAG = "MM-APPLICATION";

  // メインアプリ全体で利用するグローバル変数（フラグ）
  public static boolean is_init_flg = false; // 書籍データベースが初期化済みか？
  public static boolean is_not_launch = false; // 書籍データ利用設定が完了済みか？
  /**
   * The static fields here are process-wide state shared by activities; they return to these
   * initial values whenever the process is recreated.
   */
  public static boolean is_read_note = false;
  public static boolean is_edit_note = false;
  public static boolean is_pip_mode = false; // PIPモード
  public static String goto_url_from_pip = "";
  public static int delete_file_from_popup = 1000;

  /**
   * Firebase Analytics
   */
  public static FirebaseAnalytics mFirebaseAnalytics;

  /**
   * Application.onCreate runs once per process before any activity is created, so everything set
   * up here is ready for the first screen.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // MLSessionActivityに定義したグローバル変数realm の値がまだセットされていない（値がない）ときだけ
    if (null == MLSessionActivity.realm) {
      // The surrounding null check on MLSessionActivity.realm keeps the database from being opened
      // a second time; both branches of the IS_DEBUG_MODE test build the same configuration.
      if (MLConst.IS_DEBUG_MODE == 1) {
        // Realmデータベースを初期化（データベース名・スキーマ・定義テーブル群）
        Realm.init(getApplicationContext());

        // The configuration names the file library.realm at schema version 1, with RealmMigrations
        // applied when an existing file has an older schema version, and passes every listed model
        // object to modules.
        RealmConfiguration config = new RealmConfiguration.Builder()
          .name("library.realm")
          .schemaVersion(1L)
          .migration(new RealmMigrations())
          .modules(new BookShelfItem(), new InformationItem(), new SearchIItem(), new TagItem(), new ReadItem(), new ReadItemContents(), new ReadItemFirstFilesList(), new ReadItemTabItem(), new TocThirdItem(), new TocSecondItem(), new TocFirstItem(), new SettingItem(), new IconItem(), new HistoryItemRealm(), new BrowsingHistoryItemRealm(), new NoteItemLocalRealm(), new MovieTopItem(), new MovieChapterItem(), new MovieCategoryItem(), new MovieVideoItem(), new MovieLisenceItem())
          .build();

        // Compaction comes before setDefaultConfiguration and getDefaultInstance because Realm
        // compacts a file only while no instance of it is open.
        Realm.compactRealm(config);
        Realm.setDefaultConfiguration(config);

        // The instance opened here is kept in a static field of MLSessionActivity and is not
        // closed in this class, so it stays open for the life of the process.
        MLSessionActivity.realm = Realm.getDefaultInstance();
      } else {
        // Realmデータベースを初期化（データベース名・スキーマ・定義テーブル群）
        Realm.init(getApplicationContext());

        RealmConfiguration config = new RealmConfiguration.Builder()
          .name("library.realm")
          .schemaVersion(1L)
          .migration(new RealmMigrations())
          .modules(new BookShelfItem(), new InformationItem(), new SearchIItem(), new TagItem(), new ReadItem(), new ReadItemContents(), new ReadItemFirstFilesList(), new ReadItemTabItem(), new TocThirdItem(), new TocSecondItem(), new TocFirstItem(), new SettingItem(), new IconItem(), new HistoryItemRealm(), new BrowsingHistoryItemRealm(), new NoteItemLocalRealm(), new MovieTopItem(), new MovieChapterItem(), new MovieCategoryItem(), new MovieVideoItem(), new MovieLisenceItem())
          .build();

        Realm.compactRealm(config);
        Realm.setDefaultConfiguration(config);
        MLSessionActivity.realm = Realm.getDefaultInstance();
      }
    }

    FirebaseApp.initializeApp(MLMainApplication.this);
    // The messaging subscription and the analytics instance are set up only when initialisation
    // leaves at least one FirebaseApp; otherwise only a failure message is logged and
    // mFirebaseAnalytics is not assigned here.
    if (!FirebaseApp.getApps(MLMainApplication.this).isEmpty()) {
      // Every install subscribes to the topic all, so a message sent to that topic goes to all
      // devices running the app.
      FirebaseMessaging.getInstance().subscribeToTopic("all");
      // Obtain the FirebaseAnalytics instance.
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(MLMainApplication.this);
      Log.v(TAG, "firebase success");
    } else {
      Log.v(TAG, "firebase failed");
    }

    // FireStoreデータベースの設定
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    // Builder defaults are applied unchanged; Firestore accepts settings only before the instance
    // is first used, which is why this runs during application start.
    FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    db.setFirestoreSettings(settings);

    // RemoteConfigの設定
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    // Remote Config fetches are throttled to at most one per 3600 seconds, that is one hour, and
    // until a fetch succeeds values come from the remote_config_defaults XML resource.
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
      .setMinimumFetchIntervalInSeconds(3600)
      .build();

    mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

    // The app_open event carries the installed versionName; any exception from the package lookup
    // or the logging call is caught and dropped, so startup continues without the event.
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = pInfo.versionName;

      Bundle bundle = new Bundle();
      bundle.putString("version", version);
      // 発火
      mFirebaseAnalytics.logEvent("app_open", bundle); // メインアプリの起動
    } catch (Exception e) {
    }

    // デバッグをONにしてWebviewを検証する
    Stetho.initializeWithDefaults(this);

    // Only the FLAG_DEBUGGABLE bit of the application flags is tested, so builds without that flag
    // keep WebView remote debugging off.
    ApplicationInfo appInfo = this.getApplicationInfo();
    int appFlag = appInfo.flags;
    // デバッグのときだけWebDebugをOnにする
    if ((appFlag &= appInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }

  /**
   * Dispatches an in-app URL. A null URL, a host outside the list or an empty path does nothing.
   * The first path segment picks the route; for example, a listed host with path /settings and
   * mode=size_text calls changeFontSize on the activity. Screens are started with request code 1,
   * 2 or 1001, which the caller's onActivityResult receives, and v, when given, is the shared
   * element for the contents transition.
   */
  public static void invokeNativeMethod(final Activity activity, final String url, View v) {
    if (url == null) {
      return;
    }

    Intent mainIntent;
    Intent browserIntent;
    Uri uri;
    String host;
    List<String> param;

    // Only the host and the path segments decide the route; each route reads its own query
    // parameters.
    uri = Uri.parse(url);
    host = uri.getHost(); // we only care about the host for now.
    param = uri.getPathSegments();

    // the app's own links come under several host names
    if (Arrays.asList("portal.example", "client.example", "app-client.example", "app-client.study-portal.example",
        "viewer.example", "app-host.example", "contents.example", "app.example").contains(host) && !param.isEmpty()) {
      // With no mode, settings opens MLSettingActivity as the general settings list, with
      // is_information false. Each known mode value has its own action, and an unknown mode
      // returns without doing anything.
      if ("settings".equals(param.get(0))) {
        if (uri.getQueryParameter("mode") == null) {
          browserIntent = new Intent(activity, MLSettingActivity.class);
          Bundle argbundle = new Bundle();
          argbundle.putBoolean("is_information", false);
          browserIntent.putExtras(argbundle);
          activity.startActivityForResult(browserIntent, 1);
          return;
        } else if (uri.getQueryParameter("mode").equals("push_setting")) {
          // push_setting opens the system app-details page for this package; NO_HISTORY and
          // EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list.
          browserIntent = new Intent();
          browserIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
          browserIntent.setData(Uri.parse("package:" + activity.getPackageName()));
          browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          browserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

          activity.startActivity(browserIntent);
          return;
        } else if (uri.getQueryParameter("mode").equals("disp_tutorial")) {
          ((MLSessionActivity)activity).dispTutorial(true);
          return;
        } else if (uri.getQueryParameter("mode").equals("terms_of_service")) {
          ((MLSessionActivity)activity).showBottomSheetDialogFragment();
          return;
        } else if (uri.getQueryParameter("mode").equals("size_text")) {
          ((MLSessionActivity)activity).changeFontSize();
          return;
        } else if (uri.getQueryParameter("mode").equals("informations")) {
          browserIntent = new Intent(activity, MLSettingActivity.class);
          Bundle argbundle = new Bundle();
          argbundle.putBoolean("is_information", true);
          browserIntent.putExtras(argbundle);
          activity.startActivityForResult(browserIntent, 1);
          return;
        } else if (uri.getQueryParameter("mode").equals("review_mode_ui")) {
          ((MLSessionActivity)activity).changeReviewMode();
          return;
        } else {
          return;
        }
      } else if ("home".equals(param.get(0))) {
        mainIntent = new Intent(activity, MLMainActivity.class);
        activity.startActivity(mainIntent);
        return;
      } else if ("comp_download_contents".equals(param.get(0))) {
        // This segment is recognised but performs no action, and neither do historylist and
        // notelist.
        return;
      } else if ("contents".equals(param.get(0))) {
        // contents is the only route that falls back to MLMainActivity.mMLMainActivity when no
        // activity is passed; the other routes use activity directly.
        Activity a = activity;
        if (activity == null) {
          a = MLMainActivity.mMLMainActivity;
        }
        Bundle argbundle;
        // Target order: review_mode takes priority, then is_native picks a video screen, otherwise
        // the contents viewer opens. Under is_native, the fixed contents_id together with
        // video_hash goes to AudioPlay when is_service is true and to MLVideoActivity otherwise.
        // The same id with chapter_id goes to MLVideoChapterActivity, and anything else goes to
        // MLVideoTopActivity.
        if (uri.getQueryParameter("review_mode") != null) {
          mainIntent = new Intent(a, MLReviewModeActivity.class);
        } else if (uri.getQueryParameter("is_native") != null) {
          if ("2G00000".equals(uri.getQueryParameter("contents_id")) && uri.getQueryParameter("video_hash") != null) {
            if (uri.getQueryParameter("is_service") != null && uri.getQueryParameter("is_service").equals("true")) {
              // The action string set here goes with the intent to the AudioPlay service.
              mainIntent = new Intent(a, AudioPlay.class).setAction("com.google.android.exoplayer.demo.action.VIEW_LIST");
            } else {
              mainIntent = new Intent(a, MLVideoActivity.class);
            }
          } else if ("2G00000".equals(uri.getQueryParameter("contents_id")) && uri.getQueryParameter("chapter_id") != null) {
            mainIntent = new Intent(a, MLVideoChapterActivity.class);
          } else {
            mainIntent = new Intent(a, MLVideoTopActivity.class);
          }
        } else {
          mainIntent = new Intent(a, MLContentsActivity.class);
        }
        argbundle = new Bundle();
        try {
          // contents_url is URL-decoded as UTF-8 and passed on as url; if decoding throws, the
          // method returns and nothing is launched.
          argbundle.putString("url", URLDecoder.decode(uri.getQueryParameter("contents_url"), "UTF-8"));
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        if (uri.getQueryParameter("contents_id") != null) {
          argbundle.putString("contents_id", uri.getQueryParameter("contents_id"));
        }
        if (uri.getQueryParameter("contents_index") != null) {
          argbundle.putString("contents_index", uri.getQueryParameter("contents_index"));
        }
        if (uri.getQueryParameter("thumbnail") != null) {
          argbundle.putString("contents_thumbnail", uri.getQueryParameter("thumbnail"));
        }
        // start_init and review_mode are always written as booleans, true when the parameter is
        // present with any value, so the receiver never finds them missing.
        if (uri.getQueryParameter("start_init") != null) {
          argbundle.putBoolean("start_init", true);
        } else {
          argbundle.putBoolean("start_init", false);
        }
        if (uri.getQueryParameter("review_mode") != null) {
          argbundle.putBoolean("review_mode", true);
        } else {
          argbundle.putBoolean("review_mode", false);
        }
        if (uri.getQueryParameter("review_query") != null) {
          argbundle.putString("review_query", uri.getQueryParameter("review_query"));
        }
        if (uri.getQueryParameter("inner_query") != null) {
          argbundle.putString("inner_query", uri.getQueryParameter("inner_query"));
        }

        if (uri.getQueryParameter("chapter_id") != null) {
          argbundle.putString("chapter_id", uri.getQueryParameter("chapter_id"));
        }

        if (uri.getQueryParameter("course_id") != null) {
          argbundle.putString("course_id", uri.getQueryParameter("course_id"));
        }

        // The playlist is built only when video_hash is present. It is a comma-separated list, and
        // each hash h becomes the manifest getMovieHaishinUrl() + h/cmaf/h.mpd; for example a,b,a
        // gives two items, for a and b, because an item equal to one already in the list is
        // skipped.
        if (uri.getQueryParameter("video_hash") != null) {
          String hash = uri.getQueryParameter("start_hash");
          String query = uri.getQueryParameter("video_hash");
          mainIntent.putExtra("video_hash", query);
          if (uri.getQueryParameter("play_sec") != null) {
            mainIntent.putExtra("play_sec", uri.getQueryParameter("play_sec"));
          }
          String[] isRest = query.split(",");

          // 動画ハッシュごとにプレイリスト項目を作成（重複は除く）
          List<MediaItem> mediaItems = new ArrayList<>();
          for (int index = 0; index < isRest.length; ++index) {
            // The MIME type is inferred from the .mpd extension, which gives the DASH adaptive
            // type that the player uses to choose its media source.
            int type = Util.inferContentType(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", isRest[index], isRest[index])), /* overrideExtension= */ null);
            String mAdaptiveMimeType = Util.getAdaptiveMimeTypeForContentType(type);
            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setUri(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", isRest[index], isRest[index])))
              .setMediaMetadata(
                new MediaMetadata.Builder()
                  .setTitle("title")
                  .build())
              .setMimeType(mAdaptiveMimeType);

            if (!mediaItems.contains(builder.build())) {
              mediaItems.add(builder.build());
            }
          }

          PlaylistHolder mPlaylistHolder = new PlaylistHolder("title", mediaItems);
          // Once the items are built, the video_hash extra is overwritten with the start_hash
          // parameter, and IntentUtil attaches the playlist items to the same intent.
          mainIntent.putExtra("video_hash", hash);
          IntentUtil.addToIntent(mPlaylistHolder.mediaItems, mainIntent);
        }

        // A failure decoding opt also returns after the target intent is built but before anything
        // is started.
        try {
          if (uri.getQueryParameter("opt") != null) {
            argbundle.putString("opt", URLDecoder.decode(uri.getQueryParameter("opt"), "UTF-8"));
          }
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        // setFlags(0) clears any flags on the intent before it is launched.
        mainIntent.setFlags(0);
        mainIntent.putExtras(argbundle);
        // AudioPlay is a service and is started with startService. Activities get a shared-element
        // transition when v is given and the device is not on API 26 or 27; otherwise they start
        // plainly with request code 1001.
        if (mainIntent.getComponent().getClassName().equals(AudioPlay.class.getName())) {
          a.startService(mainIntent);
        } else if ((v != null) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1)) {
          a.startActivityForResult(mainIntent, 1001, ActivityOptions.makeSceneTransitionAnimation(a, v, a.getString(R.string.master_to_detail_trans_name)).toBundle());
        } else {
          a.startActivityForResult(mainIntent, 1001);
        }

        //Analytics処理
        Bundle bundle = ((MLSessionActivity)a).getAnalyticsParam();
        // The read_contents event combines the activity's own analytics parameters with
        // contents_id under the key lisence_code, and it is logged for the AudioPlay service as
        // well as for activities.
        bundle.putString("lisence_code", uri.getQueryParameter("contents_id"));

        // 発火
        mFirebaseAnalytics.logEvent("read_contents", bundle); // 書籍データの閲覧

        return;
      } else if ("goto_other_site".equals(param.get(0))) {
        // goto_other_site opens the decoded contents_url in a Custom Tab with the background
        // colour on the toolbar, a default share menu item and the page title shown.
        String urlValue = "";

        try {
          urlValue = URLDecoder.decode(uri.getQueryParameter("contents_url"), "UTF-8");
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }

        CustomTabsIntent.Builder mCstTabsBuilder = new CustomTabsIntent.Builder();
        mCstTabsBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.background));
        mCstTabsBuilder.addDefaultShareMenuItem();

        // A second, plain Custom Tab intent for the same URL is wrapped in a PendingIntent for the
        // toolbar action button; request code 100 with FLAG_UPDATE_CURRENT means each call updates
        // that one pending intent rather than adding another.
        CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().build();
        Intent actionIntent = tabsIntent.intent;
        actionIntent.setData(Uri.parse(urlValue));
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 100, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mCstTabsBuilder.setActionButton(null, "Android", pendingIntent, true);

        mCstTabsBuilder.setShowTitle(true);
        CustomTabsIntent mCstTabsIntent = mCstTabsBuilder.build();

        mCstTabsIntent.launchUrl(activity, Uri.parse(urlValue));

        return;
      } else if ("other_site".equals(param.get(0))) {
        // other_site opens the page inside the app in MLOtherSiteActivity, passing the decoded URL
        // and any id, index and thumbnail, with request code 2.
        mainIntent = new Intent(activity, MLOtherSiteActivity.class);
        Bundle argbundle = new Bundle();
        try {
          argbundle.putString("url", URLDecoder.decode(uri.getQueryParameter("contents_url"), "UTF-8"));
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        if (uri.getQueryParameter("contents_id") != null) {
          argbundle.putString("contents_id", uri.getQueryParameter("contents_id"));
        }
        if (uri.getQueryParameter("contents_index") != null) {
          argbundle.putString("contents_index", uri.getQueryParameter("contents_index"));
        }
        if (uri.getQueryParameter("thumbnail") != null) {
          argbundle.putString("contents_thumbnail", uri.getQueryParameter("thumbnail"));
        }
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 2);
        return;
      } else if ("history_list_contents".equals(param.get(0))) {
        // Opens the filtered contents list, passing contents_id only when the parameter is
        // present.
        mainIntent = new Intent(activity, MLContentsFilterActivity.class);
        Bundle argbundle = new Bundle();
        if (uri.getQueryParameter("contents_id") != null) {
          argbundle.putString("contents_id", uri.getQueryParameter("contents_id"));
        }
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 1001);
        return;
      } else if ("editlist".equals(param.get(0))) {
        // The four bookshelf routes all open MLEditBookshelfActivity and differ only in file_mode:
        // deletelist 0, editsortlist 1, editlist 2 and all_download 3.
        mainIntent = new Intent(activity, MLEditBookshelfActivity.class);
        Bundle argbundle = new Bundle();
        argbundle.putInt("file_mode", 2);
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 1);
        return;
      } else if ("editsortlist".equals(param.get(0))) {
        mainIntent = new Intent(activity, MLEditBookshelfActivity.class);
        Bundle argbundle = new Bundle();
        argbundle.putInt("file_mode", 1);
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 1);
        return;
      } else if ("deletelist".equals(param.get(0))) {
        mainIntent = new Intent(activity, MLEditBookshelfActivity.class);
        Bundle argbundle = new Bundle();
        argbundle.putInt("file_mode", 0);
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 1);
        return;
      } else if ("all_download".equals(param.get(0))) {
        mainIntent = new Intent(activity, MLEditBookshelfActivity.class);
        Bundle argbundle = new Bundle();
        argbundle.putInt("file_mode", 3);
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 1);
        return;
      } else if ("historylist".equals(param.get(0))) {
        return;
      } else if ("notelist".equals(param.get(0))) {
        return;
      } else if ("edithistorylist".equals(param.get(0))) {
        mainIntent = new Intent(activity, MLEditHistoryActivity.class);
        Bundle argbundle = new Bundle();
        // edit_mode browsinghistory maps to 0 and any other value maps to 1; without the parameter
        // the key is left unset.
        if (uri.getQueryParameter("edit_mode") != null) {
          if (uri.getQueryParameter("edit_mode").equals("browsinghistory")) {
            argbundle.putInt("edit_mode", 0);
          } else {
            argbundle.putInt("edit_mode", 1);
          }
        }
        mainIntent.putExtras(argbundle);
        activity.startActivityForResult(mainIntent, 1);
        return;
      } else if ("goto_appstore".equals(param.get(0))) {

        // The store app is tried first through the market scheme; if no app handles it, the
        // ActivityNotFoundException leads to the same details page over HTTP. The flags open the
        // store as a separate document task that is kept out of history.
        Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
        browserIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
          activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
          browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
          activity.startActivity(browserIntent);
        }
      } else {
        return;
      }
    } else {
      return;
    }
  }

  /** Holds a list of media items. */
  public static final class PlaylistHolder {
    public final String title;
    public final List<MediaItem> mediaItems;

    public PlaylistHolder(String title, List<MediaItem> mediaItems) {
      // An empty list fails the argument check; the items are copied before wrapping, so later
      // changes to the caller's list do not reach mediaItems.
      Assertions.checkArgument(!mediaItems.isEmpty());
      this.title = title;
      this.mediaItems = Collections.unmodifiableList(new ArrayList<>(mediaItems));
    }
  }
}
