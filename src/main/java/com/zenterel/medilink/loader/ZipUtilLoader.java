/*
 * Unpacks a downloaded content zip on a loader background thread, indexes it into Realm and
 * returns a local URL that opens its first content page. loadInBackground finds the BookShelfItem
 * by download_id and picks up from its stored status. Status 1 unpacks the zip, then runs
 * setOpenContents and makeMenu. Status 3 starts at setOpenContents, status 4 runs only makeMenu,
 * and status 8 only builds the URL. setOpenContents turns the contents JSON into a ReadItem,
 * copies the listed SQLite files and imports tag and search rows. makeMenu turns menu.json into a
 * three-level table of contents. Each stage commits a new status, so a later load can resume from
 * 3 or 4. deliverResult and onStartLoading cache the result so a restarted loader does not redo
 * the work.
 */
package com.zenterel.medilink.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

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
import com.zenterel.medilink.oldcontents.ContentsJson;
import com.zenterel.medilink.oldcontents.DataBaseHelper;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class ZipUtilLoader extends AsyncTaskLoader<ZipUtilLoader.Result>{
    private String TAG = ZipUtilLoader.class.getSimpleName();

    private String downloadFileLocalUri;
    private String id;
    private String version;
    private long download_id;

    private String contents_dir_path;

    private Result mResult = null;
    private boolean mIsStarted = false;

    /**
     * Only message is filled in, with the first-page URL; it stays null when no case matches or
     * any exception is caught.
     */
    public class Result {
        public int status;
        public String message;
    }

    public ZipUtilLoader(Context context) {
        super(context);

    }
    /**
     * contents_dir_path is the root for unpacked content; files land under root/id/version, e.g.
     * "/data/c" with id "abc" and version "2" gives "/data/c/abc/2".
     */
    public ZipUtilLoader(Context context, String downloadFileLocalUri, String id, String version, long download_id, String contents_dir_path) {
        this(context);
        this.downloadFileLocalUri = downloadFileLocalUri;
        this.id = id;
        this.version = version;
        this.contents_dir_path = contents_dir_path;
        this.download_id = download_id;
    }

    @Override
    public Result loadInBackground() {
        Result result = new Result();
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // If no row has this download_id, findFirst returns null and the getStatus call
            // throws, which the catch below turns into a Result with a null message.
            BookShelfItem eItem = realm.where(BookShelfItem.class).equalTo("download_id", download_id).findFirst();
            // status codes set by this loader: 3 after unzip, 4 after setOpenContents, 7 after makeMenu, 8 when ready
            switch (eItem.getStatus()) {
                case 1:
                    File downloadFile = new File(Uri.parse(downloadFileLocalUri).getPath());

                    ZipUtil.unpack(downloadFile, new File(contents_dir_path + File.separator + id + File.separator + version));

                    // Status 3 is committed before indexing starts, so if setOpenContents fails,
                    // the next load enters case 3 and does not unpack the zip again.
                    realm.beginTransaction();
                    eItem.setStatus(3);
                    realm.commitTransaction();

                    setOpenContents(download_id);

                    makeMenu(eItem, id);
                    // The zip is deleted only after indexing and the menu succeed; an earlier
                    // exception leaves it in place, and case 3 deletes it on the retry.
                    downloadFile.delete();

                    // Entry 0 is the first page, because setOpenContents adds contents in file
                    // order starting at index key 0; an empty list makes get(0) throw, which ends
                    // the load.
                    ReadItem readItemLocal = realm.where(ReadItem.class).equalTo("content_id", id).findFirst();
                    List<ReadItemContents> contentslocal = readItemLocal.getContents();
                    ReadItemContents contentslocalItem = contentslocal.get(0);
                    String get_contents_url = "file://" + contentslocalItem.getPath() + contentslocalItem.getFilename();
                    String contents_id = contentslocalItem.getContents_id();

                    String replaceRctohttp = "http://app-host.example/contents?contents_url=" + get_contents_url + "&contents_id=" + contents_id + "&contents_index=" + contentslocalItem.getIndex() + "&thumbnail=" + eItem.getThumbnail_url();

                    result.message = replaceRctohttp;
                    realm.beginTransaction();
                    // Status 8 marks the item as fully indexed, so later loads go straight to case
                    // 8 and only rebuild the URL.
                    eItem.setStatus(8);
                    realm.commitTransaction();

                    break;
                // The zip was already unpacked, so indexing and the menu are rebuilt from the
                // files on disk.
                case 3: {
                    File downloadFile3 = new File(Uri.parse(downloadFileLocalUri).getPath());
                    setOpenContents(download_id);

                    makeMenu(eItem, id);
                    downloadFile3.delete();

                    ReadItemContents contentslocalItem3 = realm.where(ReadItem.class).equalTo("content_id", id).findFirst().getContents().get(0);
                    String get_contents_url3 = "file://" + contentslocalItem3.getPath() + contentslocalItem3.getFilename();
                    String contents_id3 = contentslocalItem3.getContents_id();

                    result.message = "http://app-host.example/contents?contents_url=" + get_contents_url3 + "&contents_id=" + contents_id3 + "&contents_index=" + contentslocalItem3.getIndex() + "&thumbnail=" + eItem.getThumbnail_url();
                    realm.beginTransaction();
                    eItem.setStatus(8);
                    realm.commitTransaction();
                    break;
                }
                // Indexing and the database copies were done before, so only the menu is rebuilt
                // before the URL is produced.
                case 4: {
                    makeMenu(eItem, id);
                    new File(Uri.parse(downloadFileLocalUri).getPath()).delete();

                    ReadItemContents contentslocalItem4 = realm.where(ReadItem.class).equalTo("content_id", id).findFirst().getContents().get(0);
                    String get_contents_url4 = "file://" + contentslocalItem4.getPath() + contentslocalItem4.getFilename();
                    String contents_id4 = contentslocalItem4.getContents_id();

                    result.message = "http://app-host.example/contents?contents_url=" + get_contents_url4 + "&contents_id=" + contents_id4 + "&contents_index=" + contentslocalItem4.getIndex() + "&thumbnail=" + eItem.getThumbnail_url();
                    realm.beginTransaction();
                    eItem.setStatus(8);
                    realm.commitTransaction();
                    break;
                }
                // Writes nothing to Realm; it reads the stored first page to rebuild the same URL.
                case 8: {
                    ReadItemContents contentslocalItem2 = realm.where(ReadItem.class).equalTo("content_id", id).findFirst().getContents().get(0);
                    String get_contents_url2 = "file://" + contentslocalItem2.getPath() + contentslocalItem2.getFilename();
                    String contents_id2 = contentslocalItem2.getContents_id();

                    String replaceRctohttp2 = "http://app-host.example/contents?contents_url=" + get_contents_url2 + "&contents_id=" + contents_id2 + "&contents_index=" + contentslocalItem2.getIndex() + "&thumbnail=" + eItem.getThumbnail_url();
                    result.message = replaceRctohttp2;

                    break;
                }
            }
        } catch (Exception e) {
            // Any failure ends the load with message null, and the item keeps the last status that
            // was committed.
            e.printStackTrace();
        } finally {
            if (realm != null) realm.close();
        }
        return result;
    }
    @Override
    public  void deliverResult(Result result) {
        // Keeps the result so onStartLoading can hand it straight back when the loader restarts.
        mResult = result;
        super.deliverResult(result);
    }
    @Override
    protected void onStartLoading() {
        // A cached result is delivered again without running loadInBackground a second time.
        if (mResult != null) {
            deliverResult(mResult);
            return;
        }
        // mIsStarted limits the loader to one forced load unless a content change has been
        // flagged.
        if (!mIsStarted || takeContentChanged())
            forceLoad();
    }
    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        mIsStarted = true;
    }

    /**
     * Reads html.path and html.json from the item's option JSON, builds a ReadItem from the
     * contents JSON and saves it, then copies the databases and sets status 4. Each of the three
     * JSON sections has its own try block, so a missing "list", "contents" or "contentsFirstFile"
     * skips only that section.
     */
    public void setOpenContents(long download_id) throws Exception {

        Realm realm = Realm.getDefaultInstance();
        try {
        BookShelfItem eItem = realm.where(BookShelfItem.class).equalTo("download_id",download_id).findFirst();

        // The option string must be a JSON object with an "html" object; otherwise a JSONException
        // propagates up to loadInBackground.
        JSONObject jObjOption = new JSONObject(eItem.getOption());

        String path = jObjOption.getJSONObject("html").getString("path");
        String json = jObjOption.getJSONObject("html").getString("json");

        ContentsJson contentsJson = new ContentsJson(contents_dir_path + File.separator + eItem.getId() + File.separator + eItem.getVersion() + File.separator + path + File.separator + json);

        String contents_id = eItem.getId();
        String contents_version = eItem.getVersion();

        String pathContentsBase = contents_dir_path + File.separator + eItem.getId() + File.separator + eItem.getVersion() + File.separator;
        Log.d(TAG, "start make ReadItem tmpReadItem");
        ReadItem tmpReadItem = new ReadItem(contents_id, contents_version, contentsJson);

        try {

            JSONArray lists_tab = contentsJson.rootsObject.getJSONObject("list").getJSONArray("tab");
            for(int i = 0; i < lists_tab.length(); i++){
                JSONObject jObjList_tab = lists_tab.getJSONObject(i);
                if(jObjList_tab != null) {
                    // Tab ids are the content id plus the position, e.g. "abc" and 0 give "abc0".
                    String id = contents_id + i;
                    String db = jObjList_tab.getString("db");
                    String name = jObjList_tab.getString("name");
                    String content_id = contents_id;
                    int index = i;
                    String content_base_path = pathContentsBase;

                    ReadItemTabItem rTabItem = new ReadItemTabItem(id, db, name, content_id, index, content_base_path);

                    tmpReadItem.getList_tab().add(rTabItem);
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray lists_contents = contentsJson.rootsObject.getJSONArray("contents");
            // cont_indx_key counts only the files that are kept, so it runs without gaps across
            // the nested arrays while i and j keep the raw positions. For
            // [["a.html","menu.html"],["b/c.html"]], a.html gets key 0 and c.html gets key 1.
            int cont_indx_key = 0;
            for(int i = 0 ; i < lists_contents.length(); i++) {
                JSONArray lists_j = lists_contents.getJSONArray(i);
                for(int j = 0; j < lists_j.length(); j++){
                    String list_contents_filename = lists_j.getString(j);
                    // Any filename that contains "menu" anywhere is left out of the page list.
                    if(!list_contents_filename.contains("menu")) {
                        String id = contents_id + i + j + list_contents_filename;
                        // The name is split on the separator: "b/c.html" gives content_dir "b/"
                        // and filename "c.html", so path2 ends in path + "/b/".
                        String[] sContentsDirFile = list_contents_filename.split(File.separator);
                        String content_dir = "";
                        for(int k=0; k < sContentsDirFile.length-1; k++) {
                            content_dir += sContentsDirFile[k] + File.separator;
                        }
                        String filename = sContentsDirFile[sContentsDirFile.length-1];
                        String path2 = pathContentsBase + path + File.separator + content_dir;

                        ReadItemContents rItemContents = new ReadItemContents(id, path2, filename, cont_indx_key, i, j, contents_id);

                        tmpReadItem.getContents().add(rItemContents);
                        cont_indx_key++;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            JSONArray lists_contentsFirstFile = contentsJson.rootsObject.getJSONArray("contentsFirstFile");
            for(int i = 0 ; i < lists_contentsFirstFile.length(); i++) {
                String filename = lists_contentsFirstFile.getString(i);
                String id = contents_id + i;
                String path2 = pathContentsBase + path + File.separator;
                ReadItemFirstFilesList rItemFirstFilesList = new ReadItemFirstFilesList(id, path2, filename, i, contents_id);

                tmpReadItem.getContentsFirestFile().add(rItemFirstFilesList);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        realm.beginTransaction();
        // copyToRealmOrUpdate replaces an existing ReadItem with the same primary key, so a rerun
        // from status 3 overwrites it instead of adding a second copy.
        realm.copyToRealmOrUpdate(tmpReadItem);
        realm.commitTransaction();

        contentsJson.getListCount();

        for(int i = 0; i < contentsJson.getListCount(); i++){
            String db = contentsJson.getListDb(i);
            String db_org = contentsJson.getListDbOrg(i);
            // Only list entries that have a db name are copied, from db_org under the unpacked
            // version directory into the app database named db.
            if (db != null) {
                copyDataBase(contents_dir_path + File.separator + contents_id + File.separator + contents_version + File.separator + db_org, db);
            }
        }
        // The directory string ends with a separator, which the overload relies on when it appends
        // the file names.
        copyDataBase(contents_dir_path + File.separator + contents_id + File.separator + contents_version + File.separator, contentsJson, eItem.getId(), eItem.getTitle(), eItem.getThumbnail_url());

        realm.beginTransaction();
        eItem.setStatus(4);
        realm.commitTransaction();
        } finally {
            realm.close();
        }

    }

    /**
     * Reads menu.json under the fields id and version, but builds record ids from the content_id
     * parameter; loadInBackground passes id for both. Synchronized on the loader instance.
     */
    private synchronized void makeMenu(final BookShelfItem eItem, final String content_id) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        try {
        JSONObject jObjOption = new JSONObject(eItem.getOption());

        String path = jObjOption.getJSONObject("html").getString("path");

        String contents_menu = contents_dir_path + File.separator + id + File.separator + version + File.separator + path + File.separator + "menu.json";

        File file = new File(contents_menu);

        FileInputStream in = new FileInputStream(file);
        // available() is taken as the whole file size, and one read call fills the buffer.
        byte[] b = new byte[in.available()];
        in.read(b);
        in.close();
        String str = new String(b);

        JSONArray jArrayMenu = new JSONArray(str);

        // keeps the last non-empty rightframe_data for the following entries
        JSONObject rightframe_data = null;

        for ( int i = 0; i < jArrayMenu.length(); i++) {

            JSONObject jObjects = jArrayMenu.getJSONObject(i);

            // Top-level ids are content_id plus the position, so a rerun updates the same
            // TocFirstItem rows.
            TocFirstItem rTocFirstItem = new TocFirstItem(content_id + i, jObjects.getString("id"), jObjects.getString("title"), content_id);
            String rightframe_data_str = "";
            if(jObjects.has("rightframe_data")) {
                rightframe_data_str = jObjects.getString("rightframe_data");
                if (rightframe_data_str != null && !rightframe_data_str.equals("[]")) {
                    rightframe_data = new JSONObject(rightframe_data_str);
                }
            }
            if (jObjects.has("items")) {
                JSONArray items = jObjects.getJSONArray("items");
                for(int j = 0; j < items.length(); j++){
                    JSONObject items_jobj = items.getJSONObject(j);

                    String items_heading = "";
                    String items_heading_out = "";
                    if (items_jobj.has("heading")) {
                        items_heading = items_jobj.getString("heading");
                    }
                    if (items_jobj.has("heading_out")) {
                        items_heading_out = items_jobj.getString("heading_out");
                    }

                    // Second- and third-level ids are random UUIDs, so they differ on every run.
                    TocSecondItem rTocSecondItem = new TocSecondItem(UUID.randomUUID().toString(), items_jobj.getString("id"), items_jobj.getString("title") ,items_heading, items_heading_out, content_id);
                    // rightframe_data is keyed by the second-level item's own JSON id, whose value
                    // is a list of lists of link objects.
                    if(rightframe_data != null && rightframe_data.has(rTocSecondItem.getInner_id())) {
                        JSONArray sjArray = rightframe_data.getJSONArray(rTocSecondItem.getInner_id());

                        for(int l = 0; l < sjArray.length(); l++){
                            JSONArray sjaArray = sjArray.getJSONArray(l);
                            for(int m = 0; m < sjaArray.length(); m++){
                                JSONObject sjaObj = sjaArray.getJSONObject(m);
                                String tocThirdId = UUID.randomUUID().toString();
                                // Keeps the text after the first "id=", e.g. "page.html?id=s12"
                                // gives "s12". Without "id=", indexOf returns -1, so the text from
                                // index 2 on is kept.
                                String url = sjaObj.getString("url").substring(sjaObj.getString("url").indexOf("id=")+3, sjaObj.getString("url").length());
                                String data_mechelinnumber = "0";
                                String data_mechelintext = "";
                                String class_str = "";
                                if(sjaObj.has("data-mechelinnumber")){
                                    data_mechelinnumber = sjaObj.getString("data-mechelinnumber");
                                }
                                if(sjaObj.has("data-mechelintext")){
                                    data_mechelintext = sjaObj.getString("data-mechelintext");
                                }
                                if(sjaObj.has("class")){
                                    class_str = sjaObj.getString("class");
                                }

                                String content = sjaObj.getString("content");

                                // A data-mechelinnumber that is not an integer makes parseInt
                                // throw, which aborts makeMenu.
                                TocThirdItem rTocThirdItem = new TocThirdItem(tocThirdId, url, Integer.parseInt(data_mechelinnumber), data_mechelintext, content, content_id, l, l, class_str) ;

                                rTocSecondItem.getList_toc().add(rTocThirdItem);

                            }
                        }
                    }
                    rTocFirstItem.getList_toc().add(rTocSecondItem);
                }
            }

            // Each top-level entry is committed on its own, so a failure partway leaves the
            // earlier entries saved but the status not yet at 7.
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(rTocFirstItem);
            realm.commitTransaction();

        }
        // The file is removed only when the VM exits, not here.
        file.deleteOnExit();

        realm.beginTransaction();
        eItem.setStatus(7);
        realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Imports tag_tbl and search_i rows from the two SQLite files into Realm within one
     * transaction. If either query throws, the outer finally cancels the open transaction, so
     * neither set of rows is saved.
     */
    private synchronized void copyDataBase(String db_dir, ContentsJson contentsJson, String contents_id, String title, String thumbnail_url) {

        Realm realm = Realm.getDefaultInstance();
        try {

        Log.d(TAG, "start make search and tag");
        String idDbOrg = contentsJson.getIdDbOrg();
        String searchDbOrg = contentsJson.getSearchDbOrg();

        DataBaseHelper idMyDbHelper = new DataBaseHelper(getContext());
        DataBaseHelper searchiMyDbHelper = new DataBaseHelper(getContext());

        // db_dir already ends with a separator, so appending the name from the contents JSON gives
        // the full file path.
        idMyDbHelper.setDbName(db_dir + idDbOrg);
        searchiMyDbHelper.setDbName(db_dir + searchDbOrg);

        SQLiteDatabase idMyDataBase = idMyDbHelper.openDataBase();
        realm.beginTransaction();
        Cursor cursorId = null;
        try {
            cursorId = idMyDataBase.rawQuery("select * from tag_tbl;", null);
            int ti = 0;
            while (cursorId.moveToNext()) {
                String id = cursorId.getString(cursorId.getColumnIndex("id"));
                String file = cursorId.getString(cursorId.getColumnIndex("file"));

                // ti gives tag rows the sequence 0, 1, 2 in cursor order.
                TagItem rTagitem = new TagItem(id, file, ti, contents_id);
                realm.copyToRealmOrUpdate(rTagitem);
                ti++;
            }
        } finally {
            idMyDataBase.close();
            if (cursorId != null) cursorId.close();
        }

        SQLiteDatabase searchiMyDataBase = searchiMyDbHelper.openDataBase();
        Cursor cursorSearch = null;
        try {
            cursorSearch = searchiMyDataBase.rawQuery("select * from search_i;", null);
            int si = 0;
            while (cursorSearch.moveToNext()) {
                String id = cursorSearch.getString(cursorSearch.getColumnIndex("id"));
                String keyword = cursorSearch.getString(cursorSearch.getColumnIndex("keyword"));
                String entry = cursorSearch.getString(cursorSearch.getColumnIndex("entry"));
                int level = cursorSearch.getInt(cursorSearch.getColumnIndex("level"));
                String refid = cursorSearch.getString(cursorSearch.getColumnIndex("refid"));
                String rtitle = cursorSearch.getString(cursorSearch.getColumnIndex("title"));
                String refbody = cursorSearch.getString(cursorSearch.getColumnIndex("refbody"));

                // The content id is appended to the row id so rows from different contents do not
                // share a key. si steps by two: 0, 2, 4.
                SearchIItem rSearchIItem = new SearchIItem(id + contents_id, keyword, entry, level, refid, rtitle, refbody, si, contents_id, title, thumbnail_url);
                realm.copyToRealmOrUpdate(rSearchIItem);
                si += 2;
            }
        } finally {
            searchiMyDataBase.close();
            if (cursorSearch != null) cursorSearch.close();
        }
        realm.commitTransaction();
        Log.d(TAG, "end make search and tag");
        } finally {
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }

    /**
     * dst is a database name that getDatabasePath resolves inside the app's database directory.
     * When src equals dst, the file is read from assets; otherwise src is read as a filesystem
     * path, which is the case for the calls made from setOpenContents.
     */
    private void copyDataBase(String src, String dst) throws Exception {
        Log.d("sqlite", "src " + src);

        File db_path = getContext().getDatabasePath(dst);
        String dstPath = db_path.getAbsolutePath();

        // フォルダが存在しない場合は作成する
        if (!db_path.exists()) {
            File db_dir = new File(db_path.getParent());
            // mkdir creates only the last directory level, the parent of the database file.
            db_dir.mkdir();
        }
        if (src.equals(dst)) {

            // InputStream：入力ストリーム
            // 「assets」フォルダから「データベースファイル」を読み取る
            InputStream isDb = getContext().getAssets().open(src);

            try {
                // OutputStream : 出力ストリーム
                // データの書き込み → 「/data/data/アプリケーションのパッケージ名/databases/」以下
                OutputStream os = new FileOutputStream(dstPath);

                Log.d("sqlite", "dst(note) " + dstPath);

                // 「assets」フォルダから読み取ったデータを
                // 「/data/data/アプリケーションのパッケージ名/databases/」以下に書き込む
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 at end of stream; the loop also stops if a read returns 0.
                while ((size = isDb.read(buffer)) > 0) {
                    os.write(buffer, 0, size);
                }

                os.flush();
                os.close();
                isDb.close();
            } catch (Exception e) {
                // In the assets branch, failures are printed and swallowed, while the file branch
                // below lets its exceptions propagate to the caller.
                System.out.println("ファイルを開けません");
                e.printStackTrace();
            }
        } else {


            File downloadfile = new File(src);
            FileInputStream isSrc = new FileInputStream(downloadfile);
            OutputStream os = new FileOutputStream(dstPath);

            Log.d("sqlite", "dst " + dstPath);

            // 読み取ったデータを
            // 「/data/data/アプリケーションのパッケージ名/databases/」以下に書き込む
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = isSrc.read(buffer)) > 0) {
                os.write(buffer, 0, size);
            }

            os.flush();
            os.close();
            isSrc.close();
        }
    }

}
