/*
 * Holds process-wide ExoPlayer download and playback objects, and helpers that sync viewing state
 * to Realm and Firestore. Each getter is synchronized and creates its object on first use, so
 * VideoDownloadService and the players share one download manager, tracker, cache and HTTP
 * factory. getDataSourceFactory reads from the same SimpleCache that downloads write into and goes
 * to the network through Cronet on a miss. setResumeInfo stores the play position locally and then
 * calls setResume. setResume upserts a Firestore resume document and, after creating a new one,
 * calls deleteHistory to trim browsing history. setDone updates a video's completion flag locally
 * and upserts its note document. checkVideo removes completed downloads that have no stored
 * download date or whose expiry has passed.
 */
package com.zenterel.medilink.loader;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.cronet.CronetDataSourceFactory;
import com.google.android.exoplayer2.ext.cronet.CronetEngineWrapper;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Log;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.MLConst;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.MovieItem;
import com.zenterel.medilink.models.MovieLisenceItem;
import com.zenterel.medilink.models.MovieVideoItem;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Utility methods for video playback, downloads and viewing history. */
public final class VideoUtil {

  /**
   * Shared with VideoDownloadService, which creates the notification channel under this id, and
   * with the notification helper built below.
   */
  public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";

  private static final String TAG = "DemoUtil";
  /**
   * Names of older action files in the download directory; ensureDownloadManagerInitialized merges
   * them into the download index once.
   */
  private static final String DOWNLOAD_ACTION_FILE = "actions";
  private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
  /**
   * Subdirectory of the download directory that holds the SimpleCache with the downloaded media.
   */
  private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

  /**
   * Lazily created singletons; they are read and assigned only inside synchronized static methods,
   * so they are guarded by the class lock.
   */
  private static DataSource.Factory dataSourceFactory;
  private static HttpDataSource.Factory httpDataSourceFactory;
  private static DownloadNotificationHelper downloadNotificationHelper;
  private static DownloadTracker downloadTracker;
  private static DownloadManager downloadManager;
  private static File downloadDirectory;
  private static Cache downloadCache;
  private static DatabaseProvider databaseProvider;

  /**
   * Returns false, so buildRenderersFactory always chooses EXTENSION_RENDERER_MODE_OFF.
   */
  public static boolean useExtensionRenderers() {
    return false;
  }

  /**
   * With useExtensionRenderers false, preferExtensionRenderer has no effect and only the built-in
   * renderers are used.
   */
  public static RenderersFactory buildRenderersFactory(
      Context context, boolean preferExtensionRenderer) {
    @DefaultRenderersFactory.ExtensionRendererMode
    int extensionRendererMode =
        useExtensionRenderers()
            ? (preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
    return new DefaultRenderersFactory(context.getApplicationContext())
        .setExtensionRendererMode(extensionRendererMode);
  }

  /**
   * HTTP requests go through Cronet, with callbacks run on one dedicated thread; the application
   * context is used, so a passed Activity is not retained.
   */
  public static synchronized HttpDataSource.Factory getHttpDataSourceFactory(Context context) {
    if (httpDataSourceFactory == null) {
      context = context.getApplicationContext();
      CronetEngineWrapper cronetEngineWrapper = new CronetEngineWrapper(context);
      httpDataSourceFactory =
          new CronetDataSourceFactory(cronetEngineWrapper, Executors.newSingleThreadExecutor());
    }
    return httpDataSourceFactory;
  }

  /**
   * DefaultDataSourceFactory sends http(s) URIs to the Cronet factory and handles local schemes
   * itself; the result is wrapped so reads hit the download cache first.
   */
  public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
    if (dataSourceFactory == null) {
      context = context.getApplicationContext();
      DefaultDataSourceFactory upstreamFactory =
          new DefaultDataSourceFactory(context, getHttpDataSourceFactory(context));
      dataSourceFactory = buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache(context));
    }
    return dataSourceFactory;
  }

  /**
   * Created once with the first context passed in; later callers receive that same helper whatever
   * context they pass.
   */
  public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(
      Context context) {
    if (downloadNotificationHelper == null) {
      downloadNotificationHelper =
          new DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
    }
    return downloadNotificationHelper;
  }

  /**
   * The manager and tracker are always created together in ensureDownloadManagerInitialized, so
   * this getter and getDownloadTracker return a matching pair.
   */
  public static synchronized DownloadManager getDownloadManager(Context context) {
    ensureDownloadManagerInitialized(context);
    return downloadManager;
  }

  public static synchronized DownloadTracker getDownloadTracker(Context context) {
    ensureDownloadManagerInitialized(context);
    return downloadTracker;
  }

  /**
   * NoOpCacheEvictor never evicts on its own, so downloaded content stays until a download is
   * removed; the cache shares its database provider with the download index.
   */
  private static synchronized Cache getDownloadCache(Context context) {
    if (downloadCache == null) {
      File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
      downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
    }
    return downloadCache;
  }

  /**
   * The old action files are merged into the index before the DownloadManager is built, so
   * downloads recorded in them are present when the manager loads the index. Downloads run on a
   * fixed pool of six threads, and the tracker wraps the same manager.
   */
  private static synchronized void ensureDownloadManagerInitialized(Context context) {
    if (downloadManager == null) {
      DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider(context));
      upgradeActionFile(context, DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ false);
      // Requests from the tracker's file are added as already completed, whereas those from the
      // plain action file are added to be downloaded.
      upgradeActionFile(context, DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ true);
      downloadManager = new DownloadManager(context, getDatabaseProvider(context), getDownloadCache(context), getHttpDataSourceFactory(context), Executors.newFixedThreadPool(6));
      downloadTracker = new DownloadTracker(context, getHttpDataSourceFactory(context), downloadManager);
    }
  }

  /**
   * A missing file leaves the index untouched; with deleteOnFailure true, a file that fails to
   * parse is deleted, and the IOException is only logged, so startup continues. The null id
   * provider makes each request keep its own id.
   */
  private static synchronized void upgradeActionFile(Context context, String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
    try {
      ActionFileUpgradeUtil.upgradeAndDelete(new File(getDownloadDirectory(context), fileName), null, downloadIndex, /* deleteOnFailure= */ true, addNewDownloadsAsCompleted);
    } catch (IOException e) {
      Log.e(TAG, "Failed to upgrade action file: " + fileName, e);
    }
  }

  /**
   * One SQLite-backed provider serves both the cache index and the download index.
   */
  private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
    if (databaseProvider == null) {
      databaseProvider = new ExoDatabaseProvider(context);
    }
    return databaseProvider;
  }

  /**
   * Prefers app-specific external storage and falls back to internal storage when
   * getExternalFilesDir returns null; the choice is fixed after the first call.
   */
  private static synchronized File getDownloadDirectory(Context context) {
    if (downloadDirectory == null) {
      downloadDirectory = context.getExternalFilesDir(null);
      if (downloadDirectory == null) {
        downloadDirectory = context.getFilesDir();
      }
    }
    return downloadDirectory;
  }

  /**
   * With no cache write sink, the cache is only read: a miss is fetched from upstream without
   * being stored. FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error switch the rest of that
   * request to upstream.
   */
  private static CacheDataSource.Factory buildReadOnlyCacheDataSource(
      DataSource.Factory upstreamFactory, Cache cache) {
    return new CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  /**
   * note_data_id joins the prefix and four ids with underscores; for course 10, chapter 2,
   * subcategory 3 and video 4 it is 2G00000_10_2_3_4. Realm is updated synchronously first; the
   * Firestore lookup and write complete later on its callback.
   */
  public static void setDone(String note_collection_id, MovieVideoItem tmp_MovieVideoItem, boolean purchase_status) {
    String note_data_id = "2G00000_" +
            tmp_MovieVideoItem.getCourse_id() + "_" + tmp_MovieVideoItem.getChapter_id() + "_" + tmp_MovieVideoItem.getSubcategory_id() + "_" + tmp_MovieVideoItem.getVideo_id();
    MovieItem tmp_MovieItem = new MovieItem(
            1,
            tmp_MovieVideoItem.getCourse_id(), new Timestamp(new Date()), new JSONObject().toString(),
            false, tmp_MovieVideoItem.getChapter_id(), tmp_MovieVideoItem.getSubcategory_id(), note_data_id, tmp_MovieVideoItem.getVideo_id(), tmp_MovieVideoItem.getVideo_hash());
    Realm realm = Realm.getDefaultInstance();
    try {
    realm.beginTransaction();
    MovieVideoItem tmp_MovieVideoItem_ForUpDate =
            realm.where(MovieVideoItem.class)
                    .equalTo("chapter_id", tmp_MovieVideoItem.getChapter_id())
                    .equalTo("video_id", tmp_MovieVideoItem.getVideo_id())
                    .findFirst();
    // The local completion flag is stored as the negation of purchase_status.
    tmp_MovieVideoItem_ForUpDate.setIs_comp(!purchase_status);
    realm.commitTransaction();
    } finally {
      // If the transaction was still open because an exception occurred, it is rolled back before
      // the Realm instance is closed.
      if (realm.isInTransaction()) realm.cancelTransaction();
      realm.close();
    }
    // Looks for one mode-1 note document with this id; when none exists or the query fails a new
    // document is added, and an existing one gets delete_flg set to purchase_status and a fresh
    // updated_date.
    FirebaseFirestore.getInstance().collection(note_collection_id)
            .whereEqualTo("note_data_id", note_data_id)
            .whereEqualTo("mode", 1).limit(1).get()
            .addOnCompleteListener(
                    task -> {
                      if (task.isSuccessful()) {
                        if (task.getResult().size() < 1) {
                          FirebaseFirestore.getInstance().collection(note_collection_id).document().set(tmp_MovieItem)
                                  .addOnSuccessListener(aVoid -> android.util.Log.d("", "DocumentSnapshot successfully written!"))
                                  .addOnFailureListener(e -> android.util.Log.w("", "Error adding document", e))
                                  .addOnCompleteListener(task1 -> {
                                  });
                        } else {
                          tmp_MovieItem.setDelete_flg(!task.getResult().getDocuments().get(0).getBoolean("delete_flg"));
                          task.getResult().getDocuments().get(0).getReference().update(
                                  "delete_flg", purchase_status,
                                  "updated_date", new Date());
                        }
                      } else {
                        FirebaseFirestore.getInstance().collection(note_collection_id).document().set(tmp_MovieItem)
                                .addOnSuccessListener(aVoid -> android.util.Log.d("", "DocumentSnapshot successfully written!"))
                                .addOnFailureListener(e -> android.util.Log.w("", "Error adding document", e))
                                .addOnCompleteListener(task1 -> {
                                });
                      }
                    });
  }

  /**
   * The collection path is built with File.separator, which on Android is the slash Firestore uses
   * between path segments.
   */
  public static void setResume(HistoryItem tmp_MovieItem, String note_data_id){
    String collection = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "resume";
    // With the network disabled, the lookup below is answered from Firestore's local cache and
    // writes are queued locally; the network is turned back on at the end of the callback.
    FirebaseFirestore.getInstance().disableNetwork();
    FirebaseFirestore.getInstance().collection(collection)
            .whereEqualTo("contents_id", note_data_id)
            .get()
            .addOnCompleteListener(
                    task -> {
                      // When a resume document for this content exists, the first match has its
                      // date, url, subtitle, id and option fields updated; otherwise, or when the
                      // query fails, a new document is added and history is trimmed once the write
                      // completes.
                      if (task.isSuccessful()) {
                        if (Objects.requireNonNull(task.getResult()).size() < 1) {
                          FirebaseFirestore.getInstance().collection(collection).document().set(tmp_MovieItem)
                                  .addOnSuccessListener(aVoid -> android.util.Log.d("", "DocumentSnapshot successfully written!"))
                                  .addOnFailureListener(e -> android.util.Log.w("", "Error adding document", e))
                                  .addOnCompleteListener(task2 -> {
                                    deleteHistory();
                                  });
                        } else {
                          task.getResult().getDocuments().get(0).getReference().update(
                                  "updated_date", new Timestamp(new Date()),
                                  "url", tmp_MovieItem.getUrl(),
                                  "sub_title", tmp_MovieItem.getSubtitle(),
                                  "id", tmp_MovieItem.getId(),
                                  "option", tmp_MovieItem.getOption()
                          );
                        }
                      } else {
                        FirebaseFirestore.getInstance().collection(collection).document().set(tmp_MovieItem)
                                .addOnSuccessListener(aVoid -> android.util.Log.d("", "DocumentSnapshot successfully written!"))
                                .addOnFailureListener(e -> android.util.Log.w("", "Error adding document", e))
                                .addOnCompleteListener(task2 -> {
                                  deleteHistory();
                                });
                      }
                      FirebaseFirestore.getInstance().enableNetwork();
                    });
  }

  /**
   * Keeps only the newest 5000 browsing history documents by updated_date; with 5003 documents,
   * indexes 5000 to 5002, the three oldest, are deleted. Nothing is deleted when the query fails
   * or 5000 or fewer exist.
   */
  public static void deleteHistory() {
    final int historySize = 5000;
    String collection = "UsersHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "browsing_histories";
    FirebaseFirestore.getInstance().collection(collection)
            .orderBy("updated_date", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener(
                    task -> {
                      if (task.isSuccessful()) {
                        if (Objects.requireNonNull(task.getResult()).size() > historySize) {
                          List<DocumentSnapshot> tmp_History = task.getResult().getDocuments();
                          for (int i = historySize; i < tmp_History.size(); i++) {
                            tmp_History.get(i).getReference().delete();
                          }
                        }
                      }
                    });
  }

  /**
   * Returns early with only a log line when no video has this hash; the finally block still closes
   * the Realm instance.
   */
  public static void setResumeInfo(long exoplayer_user_playtime_sec, String video_hash) {
    Realm realm = Realm.getDefaultInstance();
    try {
    MovieVideoItem tmp_MovieVideoItem = realm.where(MovieVideoItem.class)
            .equalTo("video_hash", video_hash)
            .findFirst();
    if(tmp_MovieVideoItem == null){
      Log.d(TAG, "error resume setResumeInfo");
      return;
    }
    Date datetime = Calendar.getInstance().getTime();
    String course_id_2 = "2G00000_" + tmp_MovieVideoItem.getCourse_id();
    String chapter_id_2 = "2G00000_" + tmp_MovieVideoItem.getCourse_id() + "_" + tmp_MovieVideoItem.getChapter_id();
    String note_data_id = "2G00000_" +
            tmp_MovieVideoItem.getCourse_id() + "_" + tmp_MovieVideoItem.getChapter_id() + "_"
            + tmp_MovieVideoItem.getSubcategory_id() + "_" + tmp_MovieVideoItem.getVideo_id();
    Timestamp tmp_Timestamp = new Timestamp(datetime);

    realm.beginTransaction();
    // The row to update is looked up again by chapter and video id inside the write transaction.
    MovieVideoItem tmp_MovieVideoItem_ForUpDate =
            realm.where(MovieVideoItem.class)
                    .equalTo("chapter_id", tmp_MovieVideoItem.getChapter_id())
                    .equalTo("video_id", tmp_MovieVideoItem.getVideo_id())
                    .findFirst();

    String d1 = MLConst.MLVideoCommon.format.format(tmp_Timestamp.toDate());
    if (tmp_MovieVideoItem_ForUpDate.getLast_view_date() == null || !tmp_MovieVideoItem_ForUpDate.getLast_view_date().equals(d1)) {
      tmp_MovieVideoItem_ForUpDate.setLast_view_date(tmp_Timestamp.toDate());
      // Within this branch the play time is written only when it differs from the stored value,
      // alongside the new last view date.
      if (tmp_MovieVideoItem_ForUpDate.getUser_play_time_sec() != exoplayer_user_playtime_sec) {
        tmp_MovieVideoItem_ForUpDate.setUser_play_time_sec(exoplayer_user_playtime_sec);
      }
    }
    android.util.Log.d(TAG, "tmp_MovieVideoItem.getUser_play_time_sec()= " + tmp_MovieVideoItem_ForUpDate.getUser_play_time_sec());
    android.util.Log.d(TAG, "tmp_MovieVideoItem.getLast_view_date()= " + tmp_MovieVideoItem_ForUpDate.getLast_view_date());

    realm.commitTransaction();
    // The option string records the position as JSON; for 90500 it is {"play_msec":90500}.
    HistoryItem tmp_MovieItem_ForServer = new HistoryItem(
            "2G00000",
            course_id_2, tmp_Timestamp, "{\"play_msec\":" + exoplayer_user_playtime_sec + "}",
            chapter_id_2,
            tmp_MovieVideoItem.getVideo_hash(),
            note_data_id
    );
    // setResume only starts the asynchronous Firestore work, so the Realm instance is closed right
    // after it returns.
    setResume(tmp_MovieItem_ForServer, note_data_id);
    } finally {
      if (realm.isInTransaction()) realm.cancelTransaction();
      realm.close();
    }
  }

  /**
   * Checks every stored video, in display order, against the download tracker and acts only on
   * those whose download is completed.
   */
  public static void checkVideo(Activity tmp_MLVideoActivity) {
    Date dateNow = new Date();

    ArrayList<MovieVideoItem> tmp_MovieVideoItems = new ArrayList<>(Realm.getDefaultInstance().where(
            MovieVideoItem.class).sort("display_order").findAll());

    for (MovieVideoItem mn : tmp_MovieVideoItems) {
      int downloadState = VideoUtil.getDownloadTracker(tmp_MLVideoActivity.getApplicationContext()).getStatusDownloaded(Uri.parse(MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", mn.getVideo_hash(), mn.getVideo_hash())));
      if(downloadState == Download.STATE_COMPLETED) {
        try {
          // A completed download with no stored download date is removed at once.
          if (mn.getDownloaded_date() == null) {
            DownloadService.sendRemoveDownload(tmp_MLVideoActivity, VideoDownloadService.class, MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", mn.getVideo_hash(), mn.getVideo_hash()), false);
          }

          android.util.Log.d(TAG, "            now  = " + dateNow);
          android.util.Log.d(TAG, "   local db date = " + mn.getDownloaded_date());
          // With a null download date these calls throw, so control passes to the catch block
          // after the removal request above has been sent.
          android.util.Log.d(TAG, "          after  = " + mn.getDownloaded_date().after(dateNow));
          android.util.Log.d(TAG, "         before  = " + mn.getDownloaded_date().before(dateNow));
          Calendar calendarNow = Calendar.getInstance();
          Calendar calendarDownloaded = Calendar.getInstance();
          Calendar lisenceLimitDate = Calendar.getInstance();
          calendarNow.setTime(dateNow);
          if (mn.getDownloaded_date() != null) {
            calendarDownloaded.setTime(mn.getDownloaded_date());
            // A download is kept for 14 days after its stored download date.
            calendarDownloaded.add(Calendar.DAY_OF_MONTH, 14);
          }

          MovieLisenceItem results = Realm.getDefaultInstance().where(MovieLisenceItem.class)
                  .equalTo("course_id", mn.getCourse_id()).findFirst();
          long diffdateTimeInMillis;
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
          if (results != null && results.getUser_limit_to() != null) {
            // Calendarクラスのセット
            lisenceLimitDate.setTime(results.getUser_limit_to());
            android.util.Log.d(TAG, "                  Course_id " + mn.getCourse_id());
            android.util.Log.d(TAG, "                      Title " + mn.getTitle());
            android.util.Log.d(TAG, "            Downloaded_date " + mn.getDownloaded_date());
            android.util.Log.d(TAG, "            Downloaded_date " + sdf.format(mn.getDownloaded_date()));
            android.util.Log.d(TAG, "   results.getUser_limit_to " + results.getUser_limit_to());
            android.util.Log.d(TAG, "   results.getUser_limit_to " + sdf.format(results.getUser_limit_to()));
            android.util.Log.d(TAG, "           lisenceLimitDate " + sdf.format(lisenceLimitDate.getTime()));
            // The earlier of the course licence limit and the 14-day mark becomes the expiry; for
            // a download on day 0 and a licence ending on day 10, day 10 is chosen over day 14.
            if (lisenceLimitDate.getTimeInMillis() > calendarDownloaded.getTimeInMillis()) {
              diffdateTimeInMillis = calendarDownloaded.getTimeInMillis();
              android.util.Log.d(TAG, "         lisenceLimitDate > calendarDownloaded = " + sdf.format(lisenceLimitDate.getTime()) + " > " + sdf.format(calendarDownloaded.getTime()));
              android.util.Log.d(TAG, "         set calendarDownloaded.getTimeInMillis() ");
            } else {
              diffdateTimeInMillis = lisenceLimitDate.getTimeInMillis();
              android.util.Log.d(TAG, "         lisenceLimitDate < calendarDownloaded = " + sdf.format(lisenceLimitDate.getTime()) + " < " + sdf.format(calendarDownloaded.getTime()));
              android.util.Log.d(TAG, "         set lisenceLimitDate.getTimeInMillis() ");
            }
          } else {
            // Without a licence record or licence end date, the 14-day mark alone is the expiry.
            diffdateTimeInMillis = calendarDownloaded.getTimeInMillis();
            android.util.Log.d(TAG, "         set calendarDownloaded.getTimeInMillis() ");
            android.util.Log.d(TAG, "         calendarDownloaded" + sdf.format(calendarDownloaded.getTime()));
          }
          android.util.Log.d(TAG, "         diffdateTimeInMillis  = " + diffdateTimeInMillis);
          // Removal is requested once the current time is past the chosen expiry.
          if (mn.getDownloaded_date() != null && calendarNow.getTimeInMillis() > diffdateTimeInMillis) {
            DownloadService.sendRemoveDownload(tmp_MLVideoActivity, VideoDownloadService.class, MLConst.getMovieHaishinUrl() + String.format("%s/cmaf/%s.mpd", mn.getVideo_hash(), mn.getVideo_hash()), false);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  /**
   * Holds only static members; the private constructor keeps it from being instantiated.
   */
  private VideoUtil() {}
}
