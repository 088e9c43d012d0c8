/*
 * Deletes downloaded books in the background as an AsyncTaskLoader. loadInBackground walks the
 * given list of bookshelf ids. For each id it removes the download record through DownloadManager
 * and deletes the book's directory tree with recursiveDeleteFile. In one Realm transaction it then
 * sets the shelf entry's status to 0 and deletes the rows of nine related tables keyed by the book
 * id. The other methods follow the usual loader lifecycle: they cache the last delivered result in
 * mData and reload only when nothing is cached or the content has changed.
 */
package com.zenterel.medilink.loader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.ReadItemFirstFilesList;
import com.zenterel.medilink.models.ReadItemTabItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.models.TocFirstItem;
import com.zenterel.medilink.models.TocSecondItem;
import com.zenterel.medilink.models.TocThirdItem;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class DeleteFileLorder extends AsyncTaskLoader<String> {
    private static final String TAG = "DeleteFileLorder";
    /**
     * Last delivered result. loadInBackground never assigns it, so a load returns whatever is
     * cached, which is null on the first run.
     */
    private String mData;
    private ArrayList<String> mBookshelfDelete;
    private Context context;

    /**
     * The context is kept for the DownloadManager lookup, and the id list is read later on the
     * loader's worker thread.
     */
    public DeleteFileLorder(Context context,ArrayList<String> bookshelfDelete) {
        super(context);
        this.context = context;
        mBookshelfDelete = bookshelfDelete;
    }

    @Override
    public String loadInBackground(){


        Log.d(TAG, ">> start delete file");
        // Each id gets its own Realm, closed by try-with-resources, because Realm instances are
        // confined to one thread and this runs on the loader's worker thread. A failure for one
        // id, such as an unknown id that trips requireNonNull, is caught, and the loop moves on to
        // the next id.
        for(int i = 0; i < mBookshelfDelete.size(); i++) {
            try (Realm bgRealm = Realm.getDefaultInstance()) {
                String deletefile = mBookshelfDelete.get(i);

                //削除実行
                BookShelfItem bookShelfItem = bgRealm.where(BookShelfItem.class)
                        .equalTo("id", deletefile).findFirst();
                //ダウンロードマネージャーに依存
                Log.d(TAG, " - file id = " + deletefile );
                Objects.requireNonNull(bookShelfItem);
                // The download record is handled before the files; a download that is still
                // pending or running is left in place while its directory is still deleted.
                delContentsfromDLmanager(bookShelfItem.getDownload_id());

                final String finalDeletefile = bookShelfItem.getId();
                File removeFile = new File(bookShelfItem.getDir_path());
                // The database cleanup sits inside this check, so when the directory is already
                // gone, the shelf status and the related rows stay unchanged.
                if (removeFile.exists()) {
                    Log.d(TAG, " - start delete file");
                    recursiveDeleteFile(removeFile);
                    Log.d(TAG, " - end delete file");

                //realm削除
                bgRealm.executeTransaction(realm -> {

                    //ステータス変更
                    Log.d(TAG, " - start delete db");
                    // The item is looked up again through the transaction's realm so that the
                    // status change is part of this transaction.
                    BookShelfItem bookShelfItem12 = realm.where(BookShelfItem.class)
                            .equalTo("id", finalDeletefile).findFirst();
                    Objects.requireNonNull(bookShelfItem12);
                    // The shelf row is kept and only marked with status 0, while the rows that
                    // depend on it are deleted.
                    bookShelfItem12.setStatus(0);
                    Log.d(TAG, " - change db BookShelfItem status ");
                    // ReadItemTabItemの削除
                    RealmResults<ReadItemTabItem> data = realm.where(ReadItemTabItem.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data.deleteAllFromRealm();
                    Log.d(TAG, " - delete db ReadItemTabItem");

                    // ReadItemContentsの削除
                    RealmResults<ReadItemContents> data2 = realm.where(ReadItemContents.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data2.deleteAllFromRealm();

                    Log.d(TAG, " - delete db ReadItemContents");


                    // ReadItemFirstFilesListの削除
                    RealmResults<ReadItemFirstFilesList> data3 = realm.where(ReadItemFirstFilesList.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data3.deleteAllFromRealm();

                    Log.d(TAG, " - delete db ReadItemFirstFilesList");


                    // TagItemの削除
                    RealmResults<TagItem> data4 = realm.where(TagItem.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data4.deleteAllFromRealm();

                    Log.d(TAG, " - delete db TagItem");

                    // ReadItemの削除
                    RealmResults<ReadItem> data5 = realm.where(ReadItem.class)
                            .equalTo("content_id", bookShelfItem.getId())
                            .findAll();
                    data5.deleteAllFromRealm();

                    Log.d(TAG, " - delete db ReadItem");


                    // SearchIItemの削除
                    RealmResults<SearchIItem> data6 = realm.where(SearchIItem.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data6.deleteAllFromRealm();

                    Log.d(TAG, " - delete db SearchIItem");


                    // TocThirdItemの削除
                    RealmResults<TocThirdItem> data7 = realm.where(TocThirdItem.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data7.deleteAllFromRealm();

                    Log.d(TAG, " - delete db TocThirdItem");


                    // TocSecondItemの削除
                    RealmResults<TocSecondItem> data8 = realm.where(TocSecondItem.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data8.deleteAllFromRealm();

                    Log.d(TAG, " - delete db TocSecondItem");


                    // TocFirstItemの削除
                    RealmResults<TocFirstItem> data9 = realm.where(TocFirstItem.class)
                            .equalTo("contents_id", bookShelfItem.getId())
                            .findAll();
                    data9.deleteAllFromRealm();

                    Log.d(TAG, " - delete db TocFirstItem");
                    Log.d(TAG, " - end delete db");
                });
            }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, ">> end delete file");
        return mData;
    }

    /**
     * Looks up one download by id. The loop body runs at most once: it returns for pending or
     * running downloads and leaves them alone, or it breaks after a single pass. For a successful
     * download, the local file is deleted by path and then the record is removed. Other states are
     * left untouched, and an unknown id gives an empty cursor, so nothing happens.
     */
    private void delContentsfromDLmanager(long download_id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(download_id);
        Objects.requireNonNull(downloadManager);
        Cursor cursor = downloadManager.query(query);

        while (cursor.moveToFirst()) {

            //状態・理由を取得
            int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (state) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    cursor.close();
                    return;
                case DownloadManager.STATUS_SUCCESSFUL:
                    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                    if (uriString != null) {
                        String filterDB = uriString;
                        // COLUMN_LOCAL_URI holds a file URI, so its path part is the file's
                        // location on disk.
                        String del = Uri.parse(filterDB).getPath();
                        Objects.requireNonNull(del);

                        File del_file = new File(del);
                        if (del_file.exists()) {
                            Log.e(TAG, "delete " + del_file.getAbsolutePath());
                            del_file.delete();
                        }
                    }

                    downloadManager.remove(id);
                    break;
                default:
                    break;
            }
            break;
        }
        cursor.close();
    }


    /**
     * Deletes depth-first, children before their directory, because a directory must be empty to
     * be removed. Example: a/b/c.txt is deleted as c.txt, then b, then a. The result of delete()
     * is ignored, so a file that cannot be removed leaves its parents in place without any error.
     */
    public static void recursiveDeleteFile(File file) throws Exception{
        // 存在しない場合は処理終了
        if (!file.exists()) {
            return;
        }
        // ディレクトリの場合は再帰的に削除
        if (file.isDirectory()) {
            // listFiles() returns null on an I/O error; requireNonNull turns that into an
            // exception, which ends this book's deletion in the caller's catch.
            for (File child : Objects.requireNonNull(file.listFiles())) {
                // 再帰的に削除
                recursiveDeleteFile(child);
            }
        }
        // 自分自身を削除
        //テスト用
        Log.d(TAG, " - delete file name = " + file.getAbsolutePath() );
        file.delete();
    }

    /**
     * A cached result is delivered at once, and a load is forced only when nothing is cached or
     * takeContentChanged reports a change, so a restarted loader that already has a result does
     * not delete again.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // すでにデータを取得済みであれば即座にそれを返す
            // 実行しているオペレーションが無いことが分かるのでコンテントローダーが非同期で無限に回転し続けるのを防ぐ
            deliverResult(mData);
        }
        if (takeContentChanged()
                || mData == null) {
            // 強制的にデータをロードする
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Results that arrive after a reset are dropped; otherwise the result is cached before being
     * passed on, so onStartLoading can deliver it again.
     */
    @Override
    public void deliverResult(String data) {
        // if the loader is "reset", ignore the new data
        if (isReset()) {
            return;
        }

        // 現在のデータを保持し、新しいデータが渡された場合、新規データを渡す
        mData = data;

        super.deliverResult(data);
    }

    /**
     * Cancels any running load and clears the cache, so the next start runs the deletion again.
     */
    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // clear the data
        mData = null;
    }

}
