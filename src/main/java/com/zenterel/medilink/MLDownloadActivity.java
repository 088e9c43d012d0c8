/*
 * Queues content package downloads through the system DownloadManager, unpacks finished ones and
 * shows download-complete bottom sheets for videos and contents. startAllDownload, startDownload
 * and setDwonloadNetWork build DownloadManager requests, record each new id through setDownloadId
 * and, in the first two, in the static id list. The onComplete receiver, registered in onCreate
 * and unregistered in onDestroy, looks up the BookShelfItem by download id, sets its status to 1
 * and hands the file to the ZIpUnpack service. The static downloadManager is first assigned in
 * onCreate, so the queueing methods and the receiver need onCreate to have run. The two
 * compDownload overloads share one static dialog, and the content version can offer a resume link
 * read from Firestore.
 */
package com.zenterel.medilink;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenterel.medilink.adapter.TitleArrayAdapter;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.loader.ZIpUnpack;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.HistoryItemRealm;
import com.zenterel.medilink.models.MovieTopItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.oldcontents.ContentsJson;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class MLDownloadActivity extends MLEvernoteActivity {

    private static final String TAG = MLDownloadActivity.class.getSimpleName();
    /**
     * Folder name under the internal files dir, passed to ZIpUnpack as contents_dir_path and
     * created per content id by makecontentsDir.
     */
    private static  final String CONTENTS_DIR    = "contents_files";
    /**
     * Used twice: makeDir creates files/download_files/<id>/ under the internal files dir, while
     * DownloadManager requests write to the same relative path under the app's external files dir.
     */
    private static final  String DOWNLOAD_DIR     = "download_files";
    /**
     * Static, so every instance shares one dialog; each compDownload dismisses whatever is showing
     * before replacing it.
     */
    protected static MLCustomBottomSheetDialog mBottomSheetDialog;

    /**
     * Static and assigned in onCreate and again in startDownload; startAllDownload,
     * setDwonloadNetWork and onComplete use it without assigning it.
     */
    public static DownloadManager downloadManager;
    /**
     * Only onComplete writes this; it holds the filter of the last completion handled.
     */
    private DownloadManager.Query query;

    /**
     * Fallback for EXTRA_DOWNLOAD_ID when a completion intent carries no id.
     */
    private static final long NOT_DOWNLOAD = -1;

    /**
     * Ids enqueued by this class, shared by all instances; startAllDownload and startDownload add,
     * onComplete removes.
     */
    private static ArrayList<Long> list = new ArrayList<Long>();

    /**
     * Returns "total:free" for the data partition in whole gigabytes shown with one decimal.
     * Integer division truncates first: 64,000,000,000 bytes / 1024 / 1024 / 1024 gives 59, so the
     * total shows as "59.0". String.format uses the default locale, so the separator can be a
     * comma.
     */
    public static String getInnerStporageSize(){
        DecimalFormat df=new DecimalFormat("#,###KB");
        // 内部ストレージのフォルダ（/dataフォルダ）指定
        String rootPath = Environment.getDataDirectory().getAbsolutePath();
        Log.d(TAG, "path:" + rootPath);

        new StatFs(rootPath);
        // Each division is on long values, so any fraction of a gigabyte is dropped before
        // formatting.
        long      all   = Environment.getDataDirectory().getTotalSpace()    / 1024 / 1024 / 1024;
        long      free  = Environment.getDataDirectory().getFreeSpace()     / 1024 / 1024 / 1024;

        Log.i(TAG, "---------- Inner Storage Info --------");;
        Log.i(TAG, "Total = " + df.format(all));
        Log.i(TAG, "Free  = " + df.format(free));
        Log.i(TAG, "--------------------------------" );


        return (String.format("%.1f", (double)all) + ":" + String.format("%.1f", (double)free));
    }

    /**
     * Returns "total:free" in gigabytes for the first entry under /storage that the platform
     * reports as removable, or null when none is found. Unlike getInnerStporageSize, it keeps the
     * fraction: 4096-byte blocks times 7,800,000 blocks is about 29.755 GB, returned as "29.8".
     */
    public static String getExtraStorageSize() {
        DecimalFormat df=new DecimalFormat("#,###KB");

        // SDカード領域取得
        final String RESULT_TF_ROOT_PATH = "/storage";
        String EXTRA_PATH = "";

        // 外部SDカードディレクトリを取得
        File root = new File(RESULT_TF_ROOT_PATH);
        if (root.exists()) {
            // Entries are tried in listFiles order and the loop stops at the first removable one.
            for ( File file : root.listFiles() ) {
                if ( !file.exists() ) {
                    continue ;
                }
                try {
                    // isExternalStorageRemovable throws for paths that are not storage devices;
                    // the catch logs it and the loop moves on to the next entry.
                    if ( Environment.isExternalStorageRemovable(file) ) {
                        // sdが取得できた場合
                        EXTRA_PATH = file.getAbsolutePath();
                        break;
                    }
                } catch ( Exception e ) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // 取得したパスが正しい場合
        if (!EXTRA_PATH.isEmpty()) {
            File extraFiles = new File(EXTRA_PATH);
            if (extraFiles.exists()) {
                // getAvailableBlocksLong counts only the blocks usable by the app, which can be
                // fewer than the total free blocks.
                StatFs stats = new StatFs(extraFiles.getPath());
                //ファイルサイズ
                long blockSize = stats.getBlockSizeLong();
                //総ブロック数
                long totalBlock = stats.getBlockCountLong();
                //空きブロック数
                long availableBlock = stats.getAvailableBlocksLong();

                double all = ((double)totalBlock * (double)blockSize) / 1024.0 / 1024.0 / 1024.0;
                double free = ((double)availableBlock * (double)blockSize) / 1024.0 / 1024.0 / 1024.0;

                Log.i(TAG, "---------- SD Card Info --------");
                Log.i(TAG, "Total = " + df.format(all));
                Log.i(TAG, "Free  = " + df.format(free));
                Log.i(TAG, "--------------------------------");
                return (String.format("%.1f", all) + ":" + String.format("%.1f", free));
            }
        }
        return  null;
    }

    /**
     * Queues one DownloadManager request per shelf item, skipping online items, items whose option
     * is not parseable JSON, status-8 items and items whose folder cannot be created. A null list
     * returns at once; an empty list queues nothing.
     */
    public void startAllDownload( ArrayList<BookShelfItem> bookShelfItemArrayList ) {
        if (bookShelfItemArrayList == null) {
            return;
        }
        for (int i = 0; i < bookShelfItemArrayList.size() ; i ++) {
            BookShelfItem bookShelfItem = bookShelfItemArrayList.get( i );
            String url  = "";
            String file = "";
            // オンライン版のコンテンツはダウンロードしない

            JSONObject json = null;
            try {
                json = new JSONObject(bookShelfItem.getOption());
                // Only the presence of the key counts; "is_online": false is skipped as well.
                if (json.has("is_online")) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An option that fails to parse also skips the item, so no download is queued for
                // it.
                continue;
            }
            url = bookShelfItem.getPath();

            String target = "/";
            String[] result = url.split(target);
            file = result[result.length-1];

            //値が残った場合、ステータスチェック
            if (bookShelfItem.getStatus() == 8) {
                // Status 8 items stay as they are and no request is queued for them.
                continue;
            }
            //ストレージ領域にディレクトリを作成
            String path = this.getFilesDir().getAbsolutePath();
            if( !this.makeDir(path, bookShelfItem.getId()) ) {
                continue;
            }
            //非同期ダウンロード開始
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // The network types follow the user's Wi-Fi-only setting as it stands now;
            // setDwonloadNetWork re-queues pending downloads when that setting changes.
            if ( MLSessionActivity.getOnlyWifiToggle() ) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            }

            request.setAllowedOverRoaming(false);
            request.setTitle(getString(R.string.downmload_title)+ " " +bookShelfItem.getTitle());
            request.setDescription(getString(R.string.downmload_description)+ bookShelfItem.getTitle()+ " " +bookShelfItem.getVersion());
            // Hidden from the system Downloads app; progress shows only through the title and
            // description set above.
            request.setVisibleInDownloadsUi(false);
            // The request URL is getPath() in both branches; only the file-name prefix changes.
            // Version "2.1" with "pkg.zip" gives "2.1_pkg.zip", or the minor update version takes
            // its place when a minor update path is set.
            if (!bookShelfItem.getMinor_update_path().equals("")) {
                request.setDestinationInExternalFilesDir(this,  DOWNLOAD_DIR + File.separator + bookShelfItem.getId() + File.separator, bookShelfItem.getMinor_update_version() + "_" +file );
            } else {
                request.setDestinationInExternalFilesDir(this,  DOWNLOAD_DIR + File.separator + bookShelfItem.getId() + File.separator, bookShelfItem.getVersion() + "_" +file );
            }
            // Throws if onCreate has not yet assigned downloadManager.
            long download_id = downloadManager.enqueue(request);
            Log.e(TAG, "" + download_id);

            //DBにダウンロード情報を登録
            setDownloadId(bookShelfItem.getId(), download_id);
            //一時的にダウンロードのリストを作成しておく
            list.add(download_id);

        }
    }

    /**
     * Decides what to do with the download recorded for a shelf item, then queues a new one only
     * if needed. First the old DownloadManager entry is cleaned up by its status. Then an item
     * with status 1, 3, 4 or 7 is sent to ZIpUnpack. Any other status queues a fresh request
     * unless the old entry still exists. The new id goes to the database, the list and the row
     * holder. path is used only for makeDir; uri is the request source.
     */
    public void startDownload( Uri uri, String path, String file, String title, String version,String contents_id, long download_id,final TitleArrayAdapter.ViewHolder mHolder) {
        //ストレージ領域にディレクトリを作成
        if( !this.makeDir(path, contents_id) ) {
            return;
        }

        //非同期ダウンロード開始
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        String localUri = null;

        Log.e(TAG, "setNet contents_id "+contents_id);
        Log.e(TAG, "setNet content_title "+ title);
        Log.e(TAG, "setNet download_id "+download_id);

        // DownloadManager からダウンロードIDで情報を取得

        BookShelfItem bookShelfItem = realm.where(BookShelfItem.class).equalTo("download_id", download_id).findFirst();
        // Reads the current DownloadManager record for the id passed in, which may differ from the
        // id stored on a row that was found some other way.
        DownloadManager.Query ImageDownloadQuery = new DownloadManager.Query();
        //set the query filter to our previously Enqueued download
        ImageDownloadQuery.setFilterById(download_id);
        //Query the download manager about downloads that have been requested.
        Cursor cursor = downloadManager.query(ImageDownloadQuery);
        if(cursor.moveToFirst())
        {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            //Check if the download has completed
            switch(status)
            {
                // A finished file is kept only when the shelf item exists and has status 1, which
                // onComplete sets; otherwise the file is deleted.
                case DownloadManager.STATUS_SUCCESSFUL:
                    //status成功の場合、ダウンロード済みファイルを削除
                    localUri = cursor.getString(
                            cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if ( localUri != null && (bookShelfItem == null || bookShelfItem.getStatus() != 1) ) {
                        String path1 = Uri.parse(localUri).getPath();
                        File local_file = new File(path1);
                        if ( local_file.exists()) {
                            Log.e(TAG, "delete " + local_file.getAbsolutePath());
                            local_file.delete();
                        }
                    }
                    break;

                // Reason 2 is PAUSED_WAITING_FOR_NETWORK; only that pause is kept, and other
                // paused downloads are removed so that a new request can be queued below.
                case DownloadManager.STATUS_PAUSED:
                    //status一時停止の場合、WIFI切断の可能性があるため何もしない
                    if (reason != 2) {
                        downloadManager.remove(download_id);
                    }
                    break;

                // A download that is still queued or running is left alone, so nothing new is
                // queued while it is in progress.
                case DownloadManager.STATUS_PENDING:
                    cursor.close();
                    return;
                case DownloadManager.STATUS_RUNNING:
                    cursor.close();
                    return;
                // Covers STATUS_FAILED; removing the entry also deletes its partial file, so the
                // check below finds nothing and a fresh request is queued.
                default:
                    downloadManager.remove(download_id);
                    break;
            }
        }
        cursor.close();

        // From here on an item is required: if no shelf item carries this download id, this throws
        // after the cleanup above has already run.
        Objects.requireNonNull(bookShelfItem);
        // For any status outside 1, 3, 4 and 7, the item's download id, the same one it was found
        // by, is queried again. If DownloadManager still has it, as after a success or a
        // network-wait pause, the method returns without queuing. If the entry was removed above,
        // execution falls through to queue a new download.
        if (bookShelfItem.getStatus() != 1 && bookShelfItem.getStatus() != 3 && bookShelfItem.getStatus() != 7 && bookShelfItem.getStatus() != 4 ) {
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(bookShelfItem.getDownload_id());
            Cursor cursor1 = downloadManager.query(query);
            cursor1.moveToFirst();
            boolean known = cursor1.getCount() > 0;
            cursor1.close();
            if (known) {
                return;
            }
        } else {
            //解凍処理をする
            Bundle bundle = new Bundle();
            bundle.putString("contents_id", bookShelfItem.getId() );
            bundle.putString("version", bookShelfItem.getVersion() );
            // localUri is set only when the DownloadManager record was successful; in every other
            // case ZIpUnpack receives null here.
            bundle.putString("downloadFileLocalUri", localUri);
            bundle.putString("contents_dir_path", this.getFilesDir().getAbsolutePath() + File.separator + CONTENTS_DIR);
            bundle.putLong("download_id", download_id);
            Intent uZip_intent = new Intent(this.getApplicationContext(), ZIpUnpack.class);
            uZip_intent.putExtras(bundle);
            this.startService(uZip_intent);

            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);

        if ( MLSessionActivity.getOnlyWifiToggle() ) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        }
        request.setAllowedOverRoaming(false);
        request.setTitle(getString(R.string.downmload_title)+ " " + title);
        request.setDescription(getString(R.string.downmload_description)+ title + " " +version);
        request.setVisibleInDownloadsUi(false);
        // Unlike startAllDownload and setDwonloadNetWork, the saved file name is the file argument
        // as given, with no version prefix added.
        request.setDestinationInExternalFilesDir(this,  DOWNLOAD_DIR + File.separator + contents_id + File.separator, file );
        long download_id1 = downloadManager.enqueue(request);
        Log.e(TAG, "" + download_id1);
        //DBにダウンロード情報を登録
        setDownloadId(contents_id, download_id1);
        // The row holder keeps the new id so the list row can match later progress and completion
        // to this download.
        if ( mHolder != null ) {
            mHolder.downmload_id = download_id1;
        }

        //一時的にダウンロードのリストを作成しておく
        list.add(download_id1);
    }

    /**
     * Re-queues every DownloadManager entry that is not successful and belongs to a shelf item, so
     * each picks up the current Wi-Fi-only setting. The query has no filter and lists all of this
     * app's downloads. Entries with no matching item are left untouched. remove also deletes any
     * partial file, so each re-queued download starts over, and the new id is recorded through
     * setDownloadId but not added to list.
     */
    public void setDwonloadNetWork () {
        // そしてこの DownloadManager.Query を DownLoadManager 側に渡すと結果の Cursor が返ってきます.
        final DownloadManager.Query query = new DownloadManager.Query();
        final Cursor cursor = downloadManager.query(query);
        while(cursor.moveToNext()) {
            Log.d(TAG, "-------------------------------------------- ");
            int download_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int download_reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            // The id is read as an int and matched against the item's download_id.
            int downloadId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            String downloadFileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            //realmによる DownloadIdに対しての情報を取得
            if ( download_status == DownloadManager.STATUS_SUCCESSFUL ) {
                Log.d(TAG, "not change download status");
                continue;
            }
            BookShelfItem result = realm.where(BookShelfItem.class).equalTo("download_id", downloadId).findFirst();
            if (result == null) {
                Log.d(TAG, "not change.reason result is null");
                continue;
            }

            String target = "/";
            String[] target_result = result.getPath().split(target);

            Log.d(TAG, "title = " + result.getTitle());
            Log.d(TAG, "downloadFileLocalUri = " + downloadFileLocalUri);
            Log.d(TAG, "download_status = " + download_status);
            Log.d(TAG, "download_reason = " + download_reason );

            downloadManager.remove(downloadId);
            {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.getPath()));
                if ( MLSessionActivity.getOnlyWifiToggle() ) {
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                } else {
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                }
                request.setAllowedOverRoaming(false);
                request.setTitle(getString(R.string.downmload_title)+ " " +result.getTitle());
                request.setDescription(getString(R.string.downmload_description)+ result.getTitle()+ " " +result.getVersion());
                request.setVisibleInDownloadsUi(false);
                // The file is named version_lastSegment, so "3.0" with path ".../pkg.zip" becomes
                // "3.0_pkg.zip".
                request.setDestinationInExternalFilesDir(this, DOWNLOAD_DIR + File.separator + result.getId() + File.separator,  result.getVersion() +"_"+target_result[target_result.length-1] );
                long download_id = downloadManager.enqueue(request);

                Log.d(TAG, "result.getPath() = " + result.getPath());

                //DBにダウンロード情報を登録
                setDownloadId( result.getId(), download_id );
            }
        }
        cursor.close();
    }

    private boolean makeDir( String path, String file) {

        path = path + File.separator + DOWNLOAD_DIR + File.separator + file + File.separator;

        File dir = new File(path);

        //ディレクトリが存在しなければ作成
        if (!dir.exists()){
            if (!dir.mkdirs()){
                Log.i(TAG, "フォルダ作成に失敗");
                return false;
            } else {
                Log.i(TAG, "フォルダ作成に成功");
            }
        }


        return true;
    }

    /**
     * Same as makeDir but under contents_files, where onComplete expects the unpacked content to
     * go.
     */
    private boolean makecontentsDir( String path, String file) {

        path = path + File.separator + CONTENTS_DIR + File.separator + file + File.separator;

        File dir = new File(path);

        //ディレクトリが存在しなければ作成
        if (!dir.exists()){
            if (!dir.mkdirs()){
                Log.i(TAG, "フォルダ作成に失敗");
                return false;
            } else {
                Log.i(TAG, "フォルダ作成に成功");
            }
        }
        return true;
    }

    // ダウンロードマネージャのブロードキャストを受信して処理する
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        // Handles a DownloadManager completion broadcast while this activity is registered;
        // completions broadcast while no instance is registered are not seen here. Only a FAILED
        // or SUCCESSFUL row for the completed id is read. A successful one whose id matches a
        // shelf item gets status 1, which startDownload checks, and is passed to ZIpUnpack.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BroadcastReceiver ", "start BroadcastReceiver ");
            // DLの完了処理
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                final long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, NOT_DOWNLOAD);
                Log.d("BroadcastReceiver ", "End Download download Id = " + completeDownloadId);
                // ダウンロード中リストからIDを外し、ダウンロード結果を取得する

                query = new DownloadManager.Query();
                // Status and id filters combine, so a download that was cancelled and removed
                // returns no row and only the cursor is closed.
                query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);
                query.setFilterById(completeDownloadId);
                Cursor cursor = downloadManager.query(query);

                // The argument is a primitive long, so it boxes to Long and remove(Object) removes
                // it by value, not by index.
                list.remove(completeDownloadId);

                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = cursor.getInt(columnReason);

                    Log.d("status", Integer.toString(status));
                    Log.d("reason", Integer.toString(reason));
                    Log.d("BroadcastReceiver ", "status = " + status);
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            try {
                                // Sleeps for one second on the thread running onReceive and then
                                // leaves the item as it was.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.e("INSIDE", "false " + completeDownloadId);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Log.d("BroadcastReceiver ", " Realm read  ");
                            // Realmインスタンス取得
                            try (Realm realm = Realm.getDefaultInstance()) {
                                Log.e("INSIDE", "succsess " + completeDownloadId);
                                // This Realm instance is opened and closed by the try block and
                                // shadows the activity's realm; it is the one the status change
                                // below is written through.
                                BookShelfItem result = realm.where(BookShelfItem.class).equalTo("download_id", completeDownloadId).findFirst();

                                String localPath = Uri.parse(cursor.getString(
                                        cursor.getColumnIndex(
                                                DownloadManager.COLUMN_LOCAL_URI))).getPath();
                                // A missing local URI ends the success branch through the catch
                                // below, so the item's status is not changed.
                                Objects.requireNonNull(localPath);
                                Log.d(TAG, localPath);

                                // A download id with no shelf item is only logged, and no unpack
                                // is started.
                                if (result != null) {
                                    //ストレージ領域にディレクトリを作成
                                    if ( !makecontentsDir( getFilesDir().getAbsolutePath(), result.getId() ) ) {
                                        Log.d("BroadcastReceiver ", "Realm read nothing");
                                        // The break leaves the switch, and the try block still
                                        // closes the Realm instance.
                                        break;
                                    }
                                    Log.d("BroadcastReceiver ", " Realm read  " + result.getTitle());
                                    Log.d("BroadcastReceiver ", " Realm read  " + result.getDownload_id());

                                    String downloadFileLocalUri = cursor.getString(
                                            cursor.getColumnIndex(
                                                    DownloadManager.COLUMN_LOCAL_URI));

                                    // Setting status 1 before starting ZIpUnpack is what later
                                    // lets startDownload keep the file and unpack it rather than
                                    // delete it.
                                    realm.beginTransaction();
                                    result.setStatus(1);
                                    realm.commitTransaction();

                                    //非同期による解凍処理をする
                                    Bundle bundle = new Bundle();
                                    bundle.putString("contents_id", result.getId());
                                    bundle.putString("version", result.getVersion());
                                    bundle.putString("downloadFileLocalUri", downloadFileLocalUri);
                                    bundle.putString("contents_dir_path", getFilesDir().getAbsolutePath() + File.separator + CONTENTS_DIR);
                                    bundle.putLong("download_id", completeDownloadId);
                                    // The bundle keys here match those built in startDownload, so
                                    // ZIpUnpack receives the same fields from both callers.
                                    Intent uZip_intent = new Intent(getApplicationContext(), ZIpUnpack.class);
                                    uZip_intent.putExtras(bundle);
                                    startService(uZip_intent);

                                } else {
                                    Log.d("BroadcastReceiver ", "Realm read nothing");
                                }


                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                    }
                }
                cursor.close();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigning the shared manager here is what lets the queueing methods and onComplete run
        // without fetching the service themselves.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver stays registered until onDestroy unregisters it.
        MLDownloadActivity.this.registerReceiver(onComplete, filter);
    }

    @Override
    public void onDestroy() {
        // ダウンロードマネージャのブロードキャスト受信の登録を解除
        MLDownloadActivity.this.unregisterReceiver(onComplete);
        super.onDestroy();
    }

    private void pageOpen(ContentsJson mContent) {
        if(mContent != null) {
            mContent.isAlive();
        }
    }

    private void getUrl(HistoryItemRealm historyItem) {

        //TagItemをクエリ
        TagItem tagItem = realm.where(TagItem.class)
                .equalTo("id", historyItem.getId())
                .findFirst();

        if(tagItem == null) return;
        //ReadItemContentsをクエリ
        ReadItemContents readItemContents = realm.where(ReadItemContents.class)
                .equalTo("filename", tagItem.getFilename())
                .findFirst();
        if(readItemContents == null) return;
        //BookShelfItemをクエリ
        BookShelfItem bookShelfItem = realm.where(BookShelfItem.class)
                .equalTo("id", readItemContents.getContents_id())
                .findFirst();

        String url = "";
        String anchor = "";
        String fullUrl = "";
        if (readItemContents != null) {

            // タグIDをアンカーにする
            if (tagItem != null && !tagItem.getId().equals(""))
            {
                anchor = "#" + tagItem.getId();
            }

            //コンテンツのアドレスとアンカーを連結
            url = "file://" + readItemContents.getPath() + readItemContents.getFilename();
            // An empty tag id gives no anchor, so the page opens at its top.
            fullUrl = url + anchor;
            try {
                // Form encoding, so spaces become "+". Only contents_url and thumbnail are encoded;
                // the other values are appended as they are.
                String encodeUrl = URLEncoder.encode(fullUrl, "utf-8");

                String ev_url = "http://app-client.example/contents?" +
                        "contents_url=" + encodeUrl + "&" +
                        "contents_id=" + readItemContents.getContents_id() + "&" +
                        "contents_index=" +readItemContents.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8");

                // When no BookShelfItem matches, reading its thumbnail throws inside this try, the
                // catch prints it and nothing is opened.
                MLMainApplication.invokeNativeMethod(this, ev_url, null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup and URL as the HistoryItemRealm overload, but it takes the HistoryItem that
     * Firestore snapshots deserialize to; the two must be changed together.
     */
    private void getUrl(HistoryItem historyItem) {

        //TagItemをクエリ
        TagItem tagItem = realm.where(TagItem.class)
                .equalTo("id", historyItem.getId())
                .findFirst();
        if(tagItem == null) return;
        //ReadItemContentsをクエリ
        ReadItemContents readItemContents = realm.where(ReadItemContents.class)
                .equalTo("filename", tagItem.getFilename())
                .findFirst();
        if(readItemContents == null) return;
        //BookShelfItemをクエリ
        BookShelfItem bookShelfItem = realm.where(BookShelfItem.class)
                .equalTo("id", readItemContents.getContents_id())
                .findFirst();

        String url = "";
        String anchor = "";
        String fullUrl = "";
        if (readItemContents != null) {

            // タグIDをアンカーにする
            if (tagItem != null && !tagItem.getId().equals(""))
            {
                anchor = "#" + tagItem.getId();
            }

            //コンテンツのアドレスとアンカーを連結
            url = "file://" + readItemContents.getPath() + readItemContents.getFilename();
            fullUrl = url + anchor;
            try {
                // Encoded with form encoding as in the other overload, so any space in the path
                // becomes "+".
                String encodeUrl = URLEncoder.encode(fullUrl, "utf-8");

                String ev_url = "http://app-client.example/contents?" +
                        "contents_url=" + encodeUrl + "&" +
                        "contents_id=" + readItemContents.getContents_id() + "&" +
                        "contents_index=" +readItemContents.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8");

                MLMainApplication.invokeNativeMethod(this, ev_url, null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Pattern used for the resume date shown in the content completion dialog.
     */
    private static final String DateFormatText = "yyyy/MM/dd";

    /**
     * Creates a new SimpleDateFormat on each call; that class is not thread-safe, so a new
     * instance avoids sharing one across threads. Locale.JAPAN fixes the digits and any month or
     * day names.
     */
    public static String dateToString(Date date, String format){

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
        return sdf.format(date);
    }


    // ダウンロード完了ダイアログ（動画）
    public void compDownload ( String  video_hash ) {
        // Builds the completion sheet for a downloaded video and shows it only when the course's
        // first MovieTopItem, by display_order, has a purchase status other than 0. Any dialog
        // still showing is dismissed first, and errors there are only printed.
        try {
            if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                mBottomSheetDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mBottomSheetDialog = new MLCustomBottomSheetDialog(this);
        // bottomsheet_download_comp.xmlをインフレートしたインスタンスを取得
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottomsheet_download_comp, null);

        mBottomSheetDialog.setContentView(bottomSheetView);

        // The parent exists only after setContentView, so this must follow it.
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
        // bottomsheetのピーク高さを1440にする
        behavior.setPeekHeight(1440);

        MovieVideoItem videoItem =  realm.where(MovieVideoItem.class)
                .equalTo("video_hash", video_hash)
                .findFirst();

        MovieTopItem movieTopItem =  realm.where(MovieTopItem.class)
                .equalTo("course_id", videoItem.getCourse_id())
                .sort("display_order")
                .findFirst();

        //購入状態が0の場合は表示しない
        if (movieTopItem.getPurchase_status() == 0) {
            // Returning here leaves mBottomSheetDialog pointing at a sheet that is never shown.
            return;
        }

        Button moveResume = (Button)bottomSheetView.findViewById(R.id.button7);
        Button moveTop = (Button)bottomSheetView.findViewById(R.id.button6);
        // The top button is relabelled as play and opens the video through ViewUtil.getVideoHash.
        moveTop.setText(getString(R.string.movie_download_play));
        Button  close = (Button)bottomSheetView.findViewById(R.id.button5);
        TextView date = (TextView)bottomSheetView.findViewById(R.id.textView2);
        TextView comp = (TextView)bottomSheetView.findViewById(R.id.download_comp_message);

        TextView core_name = (TextView)bottomSheetView.findViewById(R.id.textView3);
        core_name.setText(videoItem.getVideo_title());

        CheckBox accordion = (CheckBox)bottomSheetView.findViewById(R.id.checkBox2);// 紐づけ

        // Checked turns the shared resume toggle off and unchecked turns it on; the content dialog
        // reads this toggle to decide whether to look up a resume point.
        accordion.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (accordion.isChecked()) {
                Log.v("OnCheckedChanged","Check true");
                MLSessionActivity.setResumeToggle(false);
            } else {
                MLSessionActivity.setResumeToggle(true);
            }
        });

        moveTop.setOnClickListener((View v) -> {
            MLMainApplication.invokeNativeMethod(this, ViewUtil.getVideoHash(video_hash), null);
            mBottomSheetDialog.dismiss();
        });

        close.setOnClickListener((View v) -> {
            mBottomSheetDialog.dismiss();
        });

        // The video sheet never offers resume: the checkbox and resume button are removed, and the
        // date stays INVISIBLE so it keeps its layout space.
        accordion.setVisibility(View.GONE);
        moveResume.setVisibility(View.GONE);
        date.setVisibility(View.INVISIBLE);
        comp.setVisibility(View.VISIBLE);

        try {
            mBottomSheetDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ダウンロード完了ダイアログ（コンテンツ）
    public void compDownload ( String  url  ,String  online_url  ) {
        // Builds the completion sheet for a content package identified by the contents_id query
        // parameter of url; the top button opens online_url. When the resume toggle is on, the
        // sheet is shown only after the Firestore lookup completes; otherwise it is shown at once.
        Uri uri = Uri.parse(url);
        String lisence_code = uri.getQueryParameter("contents_id");
        try {
            if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
            mBottomSheetDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mBottomSheetDialog = new MLCustomBottomSheetDialog(this);
        // bottomsheet_download_comp.xmlをインフレートしたインスタンスを取得
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottomsheet_download_comp, null);

        mBottomSheetDialog.setContentView(bottomSheetView);

        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
        // bottomsheetのピーク高さを1440にする
        behavior.setPeekHeight(1440);

        BookShelfItem bookShelfItem = realm.where(BookShelfItem.class).equalTo("id", lisence_code).findFirst();

        Button moveResume = (Button)bottomSheetView.findViewById(R.id.button7);
        Button moveTop = (Button)bottomSheetView.findViewById(R.id.button6);
        Button  close = (Button)bottomSheetView.findViewById(R.id.button5);
        TextView date = (TextView)bottomSheetView.findViewById(R.id.textView2);
        TextView comp = (TextView)bottomSheetView.findViewById(R.id.download_comp_message);

        TextView core_name = (TextView)bottomSheetView.findViewById(R.id.textView3);
        // Throws if no shelf item has this contents id.
        core_name.setText(bookShelfItem.getTitle());

        CheckBox accordion = (CheckBox)bottomSheetView.findViewById(R.id.checkBox2);// 紐づけ

        accordion.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (accordion.isChecked()) {
                Log.v("OnCheckedChanged","Check true");
                MLSessionActivity.setResumeToggle(false);
            } else {
                MLSessionActivity.setResumeToggle(true);
            }
        });

        moveTop.setOnClickListener((View v) -> {
            MLMainApplication.invokeNativeMethod(this, online_url, null);
            mBottomSheetDialog.dismiss();
        });

        close.setOnClickListener((View v) -> {
            mBottomSheetDialog.dismiss();
        });
        // A one-element array so the Firestore callback can assign to a variable captured from the
        // enclosing method.
        final String[] date_time = {""};
        if ( MLSessionActivity.getResumeToggle()) {
            accordion.setVisibility(View.VISIBLE);

            // Collection path UsersDatas/<user>/resume has three segments, which Firestore accepts
            // as a collection reference.
            String text = "UsersDatas" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "resume";
            // With the network disabled, get() is answered from Firestore's local cache; the
            // callback re-enables the network once the read finishes.
            FirebaseFirestore.getInstance().disableNetwork();
            FirebaseFirestore.getInstance().collection(text)
                    .whereEqualTo("contents_id", lisence_code)
                    .limit(1)
                    .get()
                    .addOnCompleteListener((Task<QuerySnapshot> task) -> {
                        if (task.isSuccessful()) {

                            // No cached resume document for this content shows the plain
                            // completion message and hides the resume button.
                            if (task.getResult().size() < 1) {
                                moveResume.setVisibility(View.GONE);
                                date.setVisibility(View.INVISIBLE);
                                comp.setVisibility(View.VISIBLE);
                            } else {
                                comp.setVisibility(View.GONE);
                                moveResume.setVisibility(View.VISIBLE);
                                List<DocumentSnapshot> snapshotIDList = task.getResult().getDocuments();

                                date_time[0] =  getString(R.string.dialog_download_comp_date_start);
                                // The first matching document's updated_date is formatted with
                                // DateFormatText and placed between two resource strings.
                                date_time[0] += dateToString(snapshotIDList.get(0).toObject(HistoryItem.class).getUpdated_date().toDate(), DateFormatText);
                                date_time[0] += getString(R.string.dialog_download_comp_date_end);
                                date.setText(date_time[0]);

                                // The resume button opens the saved reading position through the
                                // HistoryItem overload of getUrl.
                                moveResume.setOnClickListener((View v) -> {
                                    getUrl(snapshotIDList.get(0).toObject(HistoryItem.class));
                                    mBottomSheetDialog.dismiss();
                                });


                                close.setOnClickListener((View v) -> {
                                    mBottomSheetDialog.dismiss();
                                });
                            }
                        } else {
                            comp.setVisibility(View.VISIBLE);
                            date.setVisibility(View.INVISIBLE);
                            moveResume.setVisibility(View.GONE);
                        }
                        try {
                            mBottomSheetDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Re-enabled only inside this callback, so the network stays off until the
                        // lookup completes.
                        FirebaseFirestore.getInstance().enableNetwork();
                    });
        } else {
            accordion.setVisibility(View.GONE);
            moveResume.setVisibility(View.GONE);
            date.setVisibility(View.INVISIBLE);
            comp.setVisibility(View.VISIBLE);

            try {
                mBottomSheetDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // FirebaseAnalytics
        Bundle params = getAnalyticsParam();
        // Logged at once on both paths, before the Firestore lookup has finished.
        params.putString("lisence_code", lisence_code);


        MLMainApplication.mFirebaseAnalytics.logEvent("download_complete", params);
    }


    /**
     * Opens the item's saved page, then dismisses the shared completion sheet.
     */
    private void onCompDownloadClick(final HistoryItemRealm item, final View view) {

        this.getUrl(item);
        mBottomSheetDialog.dismiss();
    }

    //video
    protected class UpdateVideoReceiver extends BroadcastReceiver {

        /**
         * Treats the "message" extra as the video hash.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String  video_hash = bundle.getString("message");
            compDownload(video_hash);
        }
    }

    //online
    protected class UpdateReceiver extends BroadcastReceiver {

        /**
         * The "message" extra is a URL carrying a contents_id parameter; appending "&start_init=1"
         * assumes it already has a query, so "x?contents_id=A1" becomes
         * "x?contents_id=A1&start_init=1".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            compDownload(message, message + "&start_init=1");
        }
    }
}
