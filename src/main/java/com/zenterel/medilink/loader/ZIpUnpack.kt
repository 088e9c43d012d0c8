/*
 * Installs downloaded content packages as a started service. It unpacks the zip, builds Realm
 * records for tabs, pages and first files, copies tag and search rows out of bundled SQLite files,
 * turns menu.json into a three-level table of contents, and broadcasts a link to the first page. A
 * command that arrives while isDownloading is true is queued. Otherwise onStartCommand, or
 * end_process for a queued job, loads the job fields and starts a worker thread, which runs the
 * stages and then calls end_process if requests are waiting. The BookShelfItem status for the
 * job's download_id chooses where a worker resumes, and each stage or failure rewrites it.
 */
package com.zenterel.medilink.loader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zenterel.medilink.R
import com.zenterel.medilink.models.BookShelfItem
import com.zenterel.medilink.models.ReadItem
import com.zenterel.medilink.models.ReadItemContents
import com.zenterel.medilink.models.ReadItemFirstFilesList
import com.zenterel.medilink.models.ReadItemTabItem
import com.zenterel.medilink.models.SearchIItem
import com.zenterel.medilink.models.TagItem
import com.zenterel.medilink.models.TocFirstItem
import com.zenterel.medilink.models.TocSecondItem
import com.zenterel.medilink.models.TocThirdItem
import com.zenterel.medilink.oldcontents.ContentsJson
import com.zenterel.medilink.oldcontents.DataBaseHelper

import io.realm.Realm

import java.io.File
import java.io.FileInputStream
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject
import org.zeroturnaround.zip.ZipUtil

/**
 * Only start commands drive this service. Each command's extras name the zip
 * (downloadFileLocalUri), the shelf entry (download_id), the content id, its version and the root
 * directory that unpacked content goes under.
 */
class ZIpUnpack : Service() {
    /**
     * Set before a job's worker thread starts. It is cleared when that thread ends with an empty
     * queue or an exception. While it is true, onStartCommand queues requests instead of starting
     * them.
     */
    var isDownloading: Boolean = false
    /**
     * FIFO of requests that arrived while a job was running; end_process polls one entry each time
     * a job succeeds.
     */
    var downloadQueue: Queue<queuedata> = LinkedList()
    private val TAG = "ZIpUnpack"

    /**
     * These fields describe the job in progress. onStartCommand or end_process overwrites them
     * before each worker thread starts, and that thread, setOpenContents and makeMenu read them.
     * end_process only runs after the current worker has finished using them.
     */
    private var download_id: Long = 0
    private var version: String = ""
    private var downloadFileLocalUri: String = ""
    private var id: String = ""
    private var contents_dir_path: String = ""

    private var mResult: ZipUtilLoader.Result? = null
    private var mIsStarted: Boolean = false

    /**
     * Snapshot of one start command's extras, held in downloadQueue until end_process copies it
     * into the job fields.
     */
    class queuedata {
        var download_id: Long = 0
        var version: String = ""
        var downloadFileLocalUri: String = ""
        var id: String = ""
        var contents_dir_path: String = ""
    }


    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Notification Channelを作成する
     *
     * @param channelId Channel ID
     * @param channelName Channel 名
     * @return Channel IDをそのまま返す
     */
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // Android O での Notification Channelを設定
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_NONE
        )

        // 通知ランプの色を設定する
        channel.lightColor = Color.BLUE

        // 画面ロック中は通知の内容を表示しない
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        // Notification Managerに通知を作成する
        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each download_id gets its own channel, named after the book title.
        manager.createNotificationChannel(channel)

        return channelId
    }


    /**
     * Runs on the main thread and returns before the stages finish; they run on the worker thread
     * started below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A request that arrives while a job is running is only recorded. It starts when
        // end_process reaches it after the current job succeeds.
        if (isDownloading){
            val queue = queuedata()
            if (intent!=null) {
                // All four string extras are required: getStringExtra yields null for a missing
                // one, and the !! then throws.
                queue.version = intent.getStringExtra("version")!!
                queue.downloadFileLocalUri = intent.getStringExtra("downloadFileLocalUri")!!
                queue.id = intent.getStringExtra("contents_id")!!
                queue.contents_dir_path = intent.getStringExtra("contents_dir_path")!!
                queue.download_id = intent.getLongExtra("download_id",0)
                downloadQueue.add(queue)
            }

        }else{
            // Claimed before any lookup so that a command arriving during this setup is queued.
            // The early return and the catch below both clear it again.
            isDownloading = true
            try{
                // With a null intent, which a sticky restart can deliver, the job fields keep
                // whatever values they already hold.
                if (intent != null) {
                    version = intent.getStringExtra("version")!!
                    downloadFileLocalUri = intent.getStringExtra("downloadFileLocalUri")!!
                    id = intent.getStringExtra("contents_id")!!
                    contents_dir_path = intent.getStringExtra("contents_dir_path")!!
                    download_id = intent.getLongExtra("download_id", 0)
                }

                // Without a shelf entry for download_id, the command returns before any work
                // starts, and the next request is taken at once.
                val tmp_book = Realm.getDefaultInstance().where(BookShelfItem::class.java).equalTo("download_id", download_id).findFirst() ?: run { isDownloading = false; return START_STICKY }

                // deleteFiles removes the parent of the entry's current dir_path together with its
                // Realm records. deletediffFiles removes content directories that match no shelf
                // entry. A failure in either is only logged, so the job still proceeds.
                try {
                    this.deleteFiles(tmp_book)
                    deletediffFiles()
                }catch (e:Exception){e.printStackTrace()}

                //minor_updateファイルが登録されていた場合
                if(tmp_book.minor_update_path != "") {
                    // Runs after the cleanup, so the directory removed was the one under the old
                    // dir_path. The queued minor update then becomes the current path and version,
                    // and the version field is replaced so that the unpack target below uses the
                    // new version.
                    Realm.getDefaultInstance().beginTransaction()
                    tmp_book.path = tmp_book.minor_update_path
                    tmp_book.version = tmp_book.minor_update_version
                    version = tmp_book.minor_update_version
                    tmp_book.minor_update_path = ""
                    tmp_book.minor_update_version = ""
                    Realm.getDefaultInstance().commitTransaction()
                }

                // Built on the main thread because startForeground below needs the notification;
                // its text stays the same for the whole job.
                val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel("$download_id", tmp_book.title)
                } else {
                    // Android O 以前は、空文字列をChannel IDとする
                    ""
                }

                val notification = NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_stat_notification_medilink)
                    .setContentTitle(getString(R.string.downmload_comp_title))
                    .setContentText("${tmp_book.title} ${getString(R.string.downmload_comp_message)}")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build()

                // The stages run on this new thread; onStartCommand does not wait for it.
                Thread(Runnable {

                    try {
                        val result = Result()
                        // The entry is looked up again instead of reusing tmp_book from the main
                        // thread, because a Realm object can only be used on the thread whose
                        // instance loaded it.
                        val tmp_book = Realm.getDefaultInstance().where(BookShelfItem::class.java).equalTo("download_id", download_id).findFirst()!!

                        // The stored status picks the resume point. For example, a previous run
                        // that stopped after setOpenContents had written status 4 enters branch 4
                        // and only rebuilds the menu. Any status without a branch leaves
                        // result.message null, so the !! at sendMessage throws and the catch ends
                        // the job without a broadcast.
                        when (tmp_book.status) {
                            // Nothing is left to build; the link is rebuilt from the stored
                            // records and broadcast again.
                            8 -> {
                                val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                                val tmp_tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                                result.message = "http://app-client.example/" +
                                        "contents?contents_url=" + "file://" + tmp_tmp_contents.path + tmp_tmp_contents.filename +
                                        "&contents_id=" + tmp_tmp_contents.contents_id +
                                        "&contents_index=" + tmp_tmp_contents.index +
                                        "&thumbnail=" + tmp_book.thumbnail_url
                            }
                            // Unpacking has already finished, so the remaining stages run. The zip
                            // is deleted only after both stages return, so a stage that throws
                            // leaves the zip in place for the next attempt.
                            3 -> {
                                val uri = Uri.parse(downloadFileLocalUri)
                                val tmp_file = File(uri.path)
                                setOpenContents(download_id)
                                makeMenu(tmp_book, id)
                                tmp_file.delete()
                                val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                                val tmp_tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                                result.message = "http://app-client.example/" +
                                        "contents?contents_url=" + "file://" + tmp_tmp_contents.path + tmp_tmp_contents.filename +
                                        "&contents_id=" + tmp_tmp_contents.contents_id +
                                        "&contents_index=" + tmp_tmp_contents.index +
                                        "&thumbnail=" + tmp_book.thumbnail_url
                                // Written only after the link is built, so a failure above keeps
                                // this entry out of branch 8.
                                Realm.getDefaultInstance().beginTransaction()
                                tmp_book.status = 8
                                Realm.getDefaultInstance().commitTransaction()
                            }
                            // setOpenContents writes status 4 when it finishes, so this branch
                            // skips it and resumes at makeMenu.
                            4 -> {
                                val uri = Uri.parse(downloadFileLocalUri)
                                val tmp_file = File(uri.path)
                                makeMenu(tmp_book, id)
                                tmp_file.delete()
                                val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                                val tmp_tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                                result.message = "http://app-client.example/" +
                                        "contents?contents_url=" + "file://" + tmp_tmp_contents.path + tmp_tmp_contents.filename +
                                        "&contents_id=" + tmp_tmp_contents.contents_id +
                                        "&contents_index=" + tmp_tmp_contents.index +
                                        "&thumbnail=" + tmp_book.thumbnail_url
                                Realm.getDefaultInstance().beginTransaction()
                                tmp_book.status = 8
                                Realm.getDefaultInstance().commitTransaction()
                            }
                            // 未展開、または前回の処理が失敗している場合は展開からやり直す
                            1, 100, 101, 102 -> {
                                // Unpacks into contents_dir_path/id/version. For example,
                                // contents_dir_path "/data/c", id "A1" and version "2" give
                                // "/data/c/A1/2". If unpacking throws, status 0 is stored and a
                                // fresh Exception ends the job in the outer catch. Status 0 has no
                                // branch in this when.
                                val tmp_file = try {
                                    val uri = Uri.parse(downloadFileLocalUri)
                                    val zip_file = File(uri.path)
                                    val path_to = contents_dir_path + File.separator + "$id" + File.separator + "$version"
                                    ZipUtil.unpack(zip_file, File(path_to))
                                    zip_file
                                } catch (e: Exception) {
                                    Realm.getDefaultInstance()
                                    Realm.getDefaultInstance().beginTransaction()
                                    tmp_book.status = 0
                                    Realm.getDefaultInstance().commitTransaction()
                                    throw Exception()
                                }

                                Log.d(
                                    TAG,
                                    "path = $contents_dir_path${File.separator}$id${File.separator}$version" + " title = ${tmp_book.title}"
                                )
                                // dir_path and status 3 are committed together, before any record
                                // is built, so a failure in a later stage finds the unpacked
                                // location already recorded.
                                Realm.getDefaultInstance().beginTransaction()
                                tmp_book.dir_path = "$contents_dir_path${File.separator}$id${File.separator}$version"
                                tmp_book.status = 3

                                Realm.getDefaultInstance().commitTransaction()
                                Log.d(TAG, "path = ${tmp_book.dir_path} title = ${tmp_book.title}")
                                // setOpenContents builds its paths from tmp_book.id and
                                // tmp_book.version, while makeMenu uses the id and version fields.
                                // Both therefore point at the same unpacked tree only when the
                                // contents_id extra equals the shelf entry's id.
                                setOpenContents(download_id)
                                makeMenu(tmp_book, id)
                                tmp_file.delete()
                                val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                                val tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                                result.message = "http://app-client.example/" +
                                        "contents?contents_url=" + "file://" + tmp_contents.path + tmp_contents.filename +
                                        "&contents_id=" + tmp_contents.contents_id +
                                        "&contents_index=" + tmp_contents.index +
                                        "&thumbnail=" + tmp_book.thumbnail_url

                                Realm.getDefaultInstance().beginTransaction()
                                tmp_book.status = 8
                                Realm.getDefaultInstance().commitTransaction()
                            }
                        }

                        // The broadcast goes out before the next queued job is started.
                        sendMessage(result.message!!)
                        if (!downloadQueue.isEmpty()) {
                            end_process()
                        } else {
                            isDownloading = false
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isDownloading = false
                    } finally {
                        Realm.getDefaultInstance().close()
                    }
                    // A chained job runs in the foreground that this job leaves to it.
                    if (!isDownloading) stopForeground(true)

                }).start()

                // Called on the main thread right after the worker starts. Every job uses id 1, so
                // each later startForeground replaces the notification rather than adding another.
                startForeground(1, notification)
            }catch (e:Exception){e.printStackTrace(); isDownloading = false}

        }

        return START_STICKY
    }

    /**
     * Called from a finishing worker thread, so its Realm lookup and notification run on that
     * thread. It repeats onStartCommand's processing but takes its job from the queue and skips
     * the cleanup and minor-update steps. With an empty queue it does nothing.
     */
    fun end_process(){

        if (!downloadQueue.isEmpty()) {
            isDownloading = true
            // poll returns null only on an empty queue, which the check above rules out, so the
            // fields take the queued values here.
            val queue = downloadQueue.poll()
            if (queue !=null) {
                version = queue.version
                downloadFileLocalUri = queue.downloadFileLocalUri
                id = queue.id
                contents_dir_path = queue.contents_dir_path
                download_id = queue.download_id
            }

            // Unlike onStartCommand, a missing shelf entry throws here. The exception reaches the
            // calling worker's catch, which clears isDownloading.
            val tmp_book = Realm.getDefaultInstance().where(BookShelfItem::class.java).equalTo("download_id", download_id).findFirst()!!

            val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel("$download_id", tmp_book.title)
            } else {
                // Android O 以前は、空文字列をChannel IDとする
                ""
            }

            val notification = NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_stat_notification_medilink)
                .setContentTitle(getString(R.string.downmload_comp_title))
                .setContentText("${tmp_book.title} ${getString(R.string.downmload_comp_message)}")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build()

            // Runs the same stage sequence as the worker in onStartCommand, for the queued job; a
            // change to one copy needs the same change in the other.
            Thread(Runnable {

                try {
                    val result = Result()
                    val tmp_book = Realm.getDefaultInstance().where(BookShelfItem::class.java).equalTo("download_id", download_id).findFirst()!!

                    when (tmp_book.status) {
                        8 -> {
                            val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                            val tmp_tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                            result.message = "http://app-client.example/" +
                                    "contents?contents_url=" + "file://" + tmp_tmp_contents.path + tmp_tmp_contents.filename +
                                    "&contents_id=" + tmp_tmp_contents.contents_id +
                                    "&contents_index=" + tmp_tmp_contents.index +
                                    "&thumbnail=" + tmp_book.thumbnail_url
                        }
                        3 -> {
                            val uri = Uri.parse(downloadFileLocalUri)
                            val tmp_file = File(uri.path)
                            setOpenContents(download_id)
                            makeMenu(tmp_book, id)
                            tmp_file.delete()
                            val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                            val tmp_tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                            result.message = "http://app-client.example/" +
                                    "contents?contents_url=" + "file://" + tmp_tmp_contents.path + tmp_tmp_contents.filename +
                                    "&contents_id=" + tmp_tmp_contents.contents_id +
                                    "&contents_index=" + tmp_tmp_contents.index +
                                    "&thumbnail=" + tmp_book.thumbnail_url
                            Realm.getDefaultInstance().beginTransaction()
                            tmp_book.status = 8
                            Realm.getDefaultInstance().commitTransaction()
                        }
                        4 -> {
                            val uri = Uri.parse(downloadFileLocalUri)
                            val tmp_file = File(uri.path)
                            makeMenu(tmp_book, id)
                            tmp_file.delete()
                            val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                            val tmp_tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                            result.message = "http://app-client.example/" +
                                    "contents?contents_url=" + "file://" + tmp_tmp_contents.path + tmp_tmp_contents.filename +
                                    "&contents_id=" + tmp_tmp_contents.contents_id +
                                    "&contents_index=" + tmp_tmp_contents.index +
                                    "&thumbnail=" + tmp_book.thumbnail_url
                            Realm.getDefaultInstance().beginTransaction()
                            tmp_book.status = 8
                            Realm.getDefaultInstance().commitTransaction()
                        }
                        // 未展開、または前回の処理が失敗している場合は展開からやり直す
                        1, 100, 101, 102 -> {
                            val tmp_file = try {
                                val uri = Uri.parse(downloadFileLocalUri)
                                val zip_file = File(uri.path)
                                val path_to = contents_dir_path + File.separator + "$id" + File.separator + "$version"
                                ZipUtil.unpack(zip_file, File(path_to))
                                zip_file
                            } catch (e: Exception) {
                                Realm.getDefaultInstance().beginTransaction()
                                tmp_book.status = 0
                                Realm.getDefaultInstance().commitTransaction()
                                throw Exception()
                            }

                            Log.d(
                                TAG,
                                "path = $contents_dir_path${File.separator}$id${File.separator}$version" + " title = ${tmp_book.title}"
                            )
                            Realm.getDefaultInstance().beginTransaction()
                            tmp_book.dir_path = "$contents_dir_path${File.separator}$id${File.separator}$version"
                            tmp_book.status = 3

                            Realm.getDefaultInstance().commitTransaction()
                            Log.d(TAG, "path = ${tmp_book.dir_path} title = ${tmp_book.title}")
                            setOpenContents(download_id)
                            makeMenu(tmp_book, id)
                            tmp_file.delete()
                            val tmp_ReadItem: ReadItem = Realm.getDefaultInstance().where(ReadItem::class.java).equalTo("content_id", id).findFirst()!!
                            val tmp_contents: ReadItemContents = tmp_ReadItem.contents[0]
                            result.message = "http://app-client.example/" +
                                    "contents?contents_url=" + "file://" + tmp_contents.path + tmp_contents.filename +
                                    "&contents_id=" + tmp_contents.contents_id +
                                    "&contents_index=" + tmp_contents.index +
                                    "&thumbnail=" + tmp_book.thumbnail_url

                            Realm.getDefaultInstance().beginTransaction()
                            tmp_book.status = 8
                            Realm.getDefaultInstance().commitTransaction()
                        }
                    }

                    sendMessage(result.message!!)
                    if (!downloadQueue.isEmpty()) {
                        // More waiting requests chain through end_process, giving one worker
                        // thread per queued job.
                        end_process()
                    } else {
                        isDownloading = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    isDownloading = false
                }
                if (!isDownloading) stopForeground(true)

            }).start()

            // Replaces notification 1 with this job's text; the service stays in the foreground
            // across the chain.
            startForeground(1, notification)

        }
    }

    @Synchronized
    @Throws(Exception::class)
    fun setOpenContents(download_id: Long){

        val tmp_book = Realm.getDefaultInstance().where(BookShelfItem::class.java).equalTo("download_id", download_id).findFirst()!!

        // option is a JSON object whose "path" is a subdirectory of the unpacked tree and whose
        // "json" is the descriptor file inside it. A missing key throws before any status is
        // written.
        val option = tmp_book.option
        val jsono = JSONObject(option)
        val json_path = jsono.getString("path")
        val json_json = jsono.getString("json")

        // Descriptor path example: contents_dir_path "/data/c", id "A1", version "2", path "book"
        // and json "c.json" give "/data/c/A1/2/book/c.json".
        val tmp_json = ContentsJson(contents_dir_path + File.separator + tmp_book.id + File.separator + tmp_book.version +
                File.separator + json_path + File.separator + json_json)
        val tmp_id = tmp_book.id

        Log.d(TAG,"start make ReadItem tmpReadItem")

        // Built unmanaged and filled in memory; nothing reaches Realm until the single
        // copyToRealmOrUpdate after all three lists are complete.
        val tmpReadItem:ReadItem = ReadItem(tmp_book.id, tmp_book.version, tmp_json)

        // Directory prefix ending in a separator, put in front of each page's relative folder.
        val contents_path = contents_dir_path + File.separator + tmp_book.id + File.separator + tmp_book.version + File.separator + json_path + File.separator
        val tab_path = contents_dir_path + File.separator + tmp_book.id + File.separator + tmp_book.version + File.separator + File.separator + json_path + File.separator


        try {
            // Tabs come from rootsObject.list.tab, and only entries whose db contains ".html"
            // become ReadItemTabItem. p counts positions in the whole array, so skipped entries
            // leave gaps: with tabs [a.db, b.html] the kept tab gets index 1 and, for content
            // "A1", id "A11".
            val tab_list: JSONArray = tmp_json.rootsObject.getJSONObject("list").getJSONArray("tab")

            val tab_list_lab: Int = tab_list.length()

            var p = 0
            while (p < tab_list_lab) {
                val tmp_tab_obj = tab_list.getJSONObject(p)
                if (tmp_tab_obj != null) {
                    if (tmp_tab_obj.getString("db").contains(".html")) {
                        val tab_id = "$tmp_id$p"
                        val re = tmp_tab_obj.getString("db")
                        val name = tmp_tab_obj.getString("name")


                        val tmp_ReadItemTabItem = ReadItemTabItem(tab_id, re, name, tmp_book.id, p, tab_path)

                        tmpReadItem.list_tab.add(tmp_ReadItemTabItem)
                    }
                }

                p++
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Realm.getDefaultInstance().beginTransaction()
            tmp_book.status = 101
            Realm.getDefaultInstance().commitTransaction()
            // Each section stores status 101 and throws a new Exception, so the caller ends the
            // job and a later command restarts at unpacking. The original error survives only in
            // the printed stack trace.
            throw Exception()

        }

        try {
            // contents is an array of groups of relative file paths; i is the group and k the
            // position within it.
            val contents: JSONArray = tmp_json.rootsObject.getJSONArray("contents")

            val fg = contents.length()
            var p_index = 0


            var i = 0
            while (i < fg) {
                val ja: JSONArray = contents.getJSONArray(i)
                val j = ja.length()
                var k = 0
                while (k < j) {
                    val re = ja.getString(k)

                    // Entries containing "menu" are left out. p_index numbers only the kept
                    // entries, across all groups, so it gives a page's position in reading order.
                    if (!re.contains("menu")) {
                        // Splits on the separator and drops trailing empty pieces:
                        // "html/ch1/p3.html" gives path_tmp "html/ch1/" and filesName "p3.html",
                        // and a name without a separator gives path_tmp "". An empty entry leaves
                        // no pieces, so the index below throws and status 101 is stored.
                        val filePAth = re.split(File.separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        var path_tmp = ""

                        var w = 0

                        while (w < filePAth.size - 1) {
                            path_tmp += filePAth[w] + File.separator
                            w++
                        }

                        val filesName = filePAth[filePAth.size - 1]

                        // The id joins content id, group, position and the raw entry, so "A1", 0,
                        // 2 and "p3.html" give "A102p3.html".
                        val tmp_ReadItemContents = ReadItemContents(
                            "$tmp_id$i$k$re",
                            "$contents_path$path_tmp",
                            filesName,
                            p_index,
                            i,
                            k,
                            tmp_book.id
                        )
                        tmpReadItem.contents.add(tmp_ReadItemContents)
                        p_index++
                    }


                    k++
                }

                i++
            }


        } catch (e: Exception) {
            e.printStackTrace()
            Realm.getDefaultInstance().beginTransaction()
            tmp_book.status = 101
            Realm.getDefaultInstance().commitTransaction()
            throw Exception()

        }

        try {
            // contentsFirstFile lists file names that all share contents_path. Each id is the
            // content id plus the position, for example "A10".
            val contentsFirstFile: JSONArray = tmp_json.rootsObject.getJSONArray("contentsFirstFile")


            val fg = contentsFirstFile.length()

            var i = 0
            while (i < fg) {
                val re = contentsFirstFile.getString(i)

                val tmp_ReadItemFirstFilesList = ReadItemFirstFilesList("$tmp_id$i", "$contents_path", re, i, tmp_book.id)

                tmpReadItem.contentsFirestFile.add(tmp_ReadItemFirstFilesList)

                i++
            }



        } catch (e: Exception) {
            e.printStackTrace()
            /* 最初に表示するファイル名の配列取得中にエラーがあった場合 */
            Realm.getDefaultInstance().beginTransaction()
            tmp_book.status = 101
            Realm.getDefaultInstance().commitTransaction()
            throw Exception()

        }


        try {
            // The ReadItem and its lists are saved in one transaction before the tag and search
            // rows are copied. If copyDataBase then fails, these records stay stored and the
            // status becomes 101.
            Realm.getDefaultInstance().beginTransaction()
            Realm.getDefaultInstance().copyToRealmOrUpdate(tmpReadItem)
            Realm.getDefaultInstance().commitTransaction()

            val path = contents_dir_path + File.separator + tmp_book.id + File.separator + tmp_book.version + File.separator
            val tmp_tmp_id: String = tmp_book.id
            val tmp_tmp_title: String = tmp_book.title
            val tmp_tmp_thmbnail: String = tmp_book.thumbnail_url

            // Passes the unpacked root, for example "/data/c/A1/2/", to which copyDataBase appends
            // the database file names from the descriptor.
            copyDataBase(path,tmp_json,tmp_tmp_id,tmp_tmp_title,tmp_tmp_thmbnail)

            Realm.getDefaultInstance().beginTransaction()
            // Status 4 is reached only after both the records and the database copy succeed; the
            // worker's branch 4 relies on this to skip this method.
            tmp_book.status = 4
            Realm.getDefaultInstance().commitTransaction()

        } catch (e: Exception) {
            e.printStackTrace()
            /* Realmデータ保存中にエラーが発生 */
            Realm.getDefaultInstance().beginTransaction()
            tmp_book.status = 101
            Realm.getDefaultInstance().commitTransaction()
            throw Exception()

        }

    }

    /**
     * Reads menu.json from the same folder as the descriptor. It stores one TocFirstItem per
     * top-level entry, each with its nested TocSecondItem and TocThirdItem lists, and sets status
     * 7 on success.
     */
    @Synchronized
    @Throws(Exception::class)
    private fun makeMenu(tmp_book: BookShelfItem, id_name: String){
        val option = tmp_book.option
        val jsono = JSONObject(option)
        val json_path = jsono.getString("path")
        // Built from the id and version fields, not from tmp_book, for example
        // "/data/c/A1/2/book/menu.json"; id_name is used only for the record ids.
        val f_path = "$contents_dir_path${File.separator}$id${File.separator}$version${File.separator}" +
                "$json_path${File.separator}menu.json"
        val menu_file = File(f_path)
        var toc_json_array: JSONArray? = null

        var fi: FileInputStream? = null


        // Any failure opening, reading or parsing menu.json propagates out of makeMenu without a
        // status change.
        run {
            fi = FileInputStream(menu_file)
            var buffer = ByteArray(fi!!.available())
            fi!!.use { it.read(buffer) }
            val text = String(buffer, Charsets.UTF_8)
            toc_json_array = JSONArray(text)
        }


        val toc_json_array_lab: Int = toc_json_array!!.length()

        var i_array = 0

        // rightframe_dataを持たないアイテムでは直前のrightframe_dataを引き継ぐ
        var jsonobject_rightframe_data: JSONObject? = null

        while (i_array < toc_json_array_lab) {
            //第一階層のMenuのアイテムを取得
            val joo = toc_json_array!!.getJSONObject(i_array)
            // The top-level id is id_name plus the position, so "A1" and 3 give "A13". A missing
            // id or title throws here, outside the try, so no status is written for it.
            val tmp_toc0 = TocFirstItem("$id_name$i_array", joo.getString("id"), joo.getString("title"), id_name)
            //一番目のアイテムに付加されるrightframe_dataがあるか判別
            if (joo.has("rightframe_data")) {
                // rightframe_data is a JSON string holding an object keyed by second-level id; the
                // text "[]" counts as no data.
                val jsonarray_rightframe_data = joo.getString("rightframe_data")
                if (jsonarray_rightframe_data != null && jsonarray_rightframe_data != "[]") {
                    jsonobject_rightframe_data = JSONObject(jsonarray_rightframe_data)
                }
            }

            try {
                if (joo.has("items")) {
                    val waiji = joo.getJSONArray("items")
                    val wa_lab = waiji.length()
                    var wai_i = 0

                    while (wai_i < wa_lab) {

                        val oo = waiji.getJSONObject(wai_i)

                        var h_tag = ""
                        if (oo.has("heading")) {
                            h_tag = oo.getString("heading")
                        }
                        var h_tag_out = ""
                        if (oo.has("heading_out")) {
                            h_tag_out = oo.getString("heading_out")
                        }

                        // Second-level and third-level ids are random UUIDs, so they differ on
                        // every run. heading and heading_out default to empty.
                        val tmp_toc1 = TocSecondItem(
                            UUID.randomUUID().toString(),
                            oo.getString("id"),
                            oo.getString("title"),
                            h_tag,
                            h_tag_out,
                            id_name
                        )
                        //二番目のアイテムに付加されるrightframe_dataがあるか判別
                        if (jsonobject_rightframe_data != null && jsonobject_rightframe_data.has(tmp_toc1.inner_id)) {
                            //rightframe_dataがある場合JSONArray取得
                            val tmp_mani = jsonobject_rightframe_data.getJSONArray(tmp_toc1.inner_id)
                            //3番目のアイテムを作成するために必要なデータをJSONArrayから抜き取る
                            var i_items = 0
                            // The matching value is an array of arrays of objects; each object
                            // becomes one TocThirdItem under this second-level item.
                            val tmp_mani_l = tmp_mani.length()
                            while (i_items < tmp_mani_l) {
                                val mani_toc_array = tmp_mani.getJSONArray(i_items)
                                val mani_toc_array_l = mani_toc_array.length()
                                var toc_third_i = 0

                                while (toc_third_i < mani_toc_array_l) {
                                    try {
                                        val mani_toc_obj = mani_toc_array.getJSONObject(toc_third_i)
                                        Log.d(TAG, mani_toc_obj.toString())
                                        var url = ""
                                        try {
                                            val s = mani_toc_obj.getString("url")
                                            // Keeps the text after the first "id=", so
                                            // "page.html?id=12" gives "12". A missing url key
                                            // throws and falls back to "".
                                            url =
                                                s.substring(mani_toc_obj.getString("url").indexOf("id=") + 3, mani_toc_obj.getString("url").length)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            url = ""
                                        }

                                        var mechelinnumber = "0"
                                        // mechelinnumber defaults to "0" and is parsed with
                                        // toInt(). A non-numeric value throws, and the catch below
                                        // skips only that entry.
                                        if (mani_toc_obj.has("data-mechelinnumber")) {
                                            mechelinnumber = mani_toc_obj.getString("data-mechelinnumber")
                                        }

                                        var mechelintext = ""
                                        if (mani_toc_obj.has("data-mechelintext")) {
                                            mechelintext = mani_toc_obj.getString("data-mechelintext")
                                        }

                                        var t_class = ""
                                        if (mani_toc_obj.has("class")) {
                                            t_class = mani_toc_obj.getString("class")
                                        }

                                        val toc_obj = TocThirdItem(
                                            UUID.randomUUID().toString(), url, mechelinnumber.toInt(), mechelintext,
                                            mani_toc_obj.getString("content"), id_name, i_items, i_items, t_class
                                        )
                                        tmp_toc1.list_toc.add(toc_obj)
                                    } catch (d: Exception) {
                                        d.printStackTrace()
                                    }

                                    toc_third_i = toc_third_i + 1
                                }

                                i_items = i_items + 1
                            }
                        }

                        tmp_toc0.list_toc.add(tmp_toc1)

                        wai_i = wai_i + 1
                    }
                }
                // Each top-level entry commits on its own, so entries saved before a later failure
                // stay stored. A failed commit is cancelled, that entry is dropped, and the loop
                // continues.
                try {
                    Realm.getDefaultInstance().beginTransaction()
                    Realm.getDefaultInstance().copyToRealmOrUpdate(tmp_toc0)
                    Realm.getDefaultInstance().commitTransaction()
                } catch (d: Exception) {
                    Realm.getDefaultInstance().cancelTransaction()
                }

            } catch (e: Exception) {
                e.printStackTrace()

                // Other errors while reading second-level items store status 102 and end the job,
                // leaving the top-level entries already committed in place.
                Realm.getDefaultInstance().beginTransaction()
                tmp_book.status = 102
                Realm.getDefaultInstance().commitTransaction()
                throw Exception()

            }

            i_array = i_array + 1
        }

        // Only schedules menu.json for deletion when the virtual machine exits; the file stays on
        // disk for now.
        menu_file.deleteOnExit()

        Realm.getDefaultInstance().beginTransaction()
        // The callers overwrite this with 8 once the link is built.
        tmp_book.status = 7
        Realm.getDefaultInstance().commitTransaction()

    }

    /**
     * Copies tag_tbl and search_i from the two SQLite files named in the descriptor into Realm
     * inside one transaction, so the rows of both tables are committed together or not at all.
     */
    @Synchronized
    @Throws(Exception::class)
    private fun copyDataBase(id_path: String, mi0: ContentsJson, c_id: String, contents_title: String, thumbnail_url: String) {
        // A Realm reference held for the whole method. The outer finally closes it and first
        // cancels the transaction if any step threw before the commit.
        val tmp_realm = Realm.getDefaultInstance()
        try {
        Log.d(TAG,"start make search and tag")
        val idDbOrg = mi0.idDbOrg
        val searchDbOrg = mi0.searchDbOrg
        val dataBaseHelper = DataBaseHelper(this)
        val dataBaseHelper1 = DataBaseHelper(this)
        // idDbOrg and searchDbOrg are file names relative to id_path; a null one throws before any
        // transaction is opened.
        dataBaseHelper.setDbName(id_path + idDbOrg!!)
        dataBaseHelper1.setDbName(id_path + searchDbOrg!!)


        var s: SQLiteDatabase = dataBaseHelper.openDataBase()
        var tag_cursor: Cursor? = null
        tmp_realm.beginTransaction()

        try {
            // Each TagItem keeps the row's id and file, a running row number starting at 0, and
            // the content id c_id. A missing column makes getColumnIndex return -1, the read
            // throws, and the whole transaction is cancelled.
            tag_cursor = s.rawQuery("select * from tag_tbl;", null)
            var id = 0

            while (tag_cursor!!.moveToNext()) {
                val id_text = tag_cursor.getString(tag_cursor.getColumnIndex("id"))
                val file_text = tag_cursor.getString(tag_cursor.getColumnIndex("file"))
                tmp_realm.copyToRealmOrUpdate(TagItem(id_text, file_text, id, c_id))
                id++
            }
        } finally {
            // The first database is closed before the second is opened, and this finally runs even
            // when a row fails.
            s.close()
            tag_cursor?.close()
        }

        ///検索一覧のテーブルを読み取る///
        s = dataBaseHelper1.openDataBase()

        var search_cursor:Cursor? = null


        try {
            search_cursor = s.rawQuery("select * from search_i;", null)

            var id: Int = 0
            while (search_cursor!!.moveToNext()) {

                val id_text = search_cursor.getString(search_cursor.getColumnIndex("id"))
                val keyword_text = search_cursor.getString(search_cursor.getColumnIndex("keyword"))
                val entry_text = search_cursor.getString(search_cursor.getColumnIndex("entry"))
                val level_text = search_cursor.getInt(search_cursor.getColumnIndex("level"))
                val refid_text = search_cursor.getString(search_cursor.getColumnIndex("refid"))
                val title_text = search_cursor.getString(search_cursor.getColumnIndex("title"))
                val refbody_text = search_cursor.getString(search_cursor.getColumnIndex("refbody"))
                // The record id is the row id followed by the content id, so "15" and "A1" give
                // "15A1" and the same row id under two contents makes two records. The book's
                // title and thumbnail are copied into every row.
                val tmp_searchIItem = SearchIItem(
                    id_text + c_id,
                    keyword_text,
                    entry_text,
                    level_text,
                    refid_text,
                    title_text,
                    refbody_text,
                    id,
                    c_id,
                    contents_title,
                    thumbnail_url
                )
                tmp_realm.copyToRealmOrUpdate(tmp_searchIItem)
                id++
                id++
            }


        } finally {
            s.close()
            search_cursor?.close()
        }
        tmp_realm.commitTransaction()
        Log.d(TAG,"end make search and tag")
        } finally {
            if (tmp_realm.isInTransaction) tmp_realm.cancelTransaction()
            tmp_realm.close()
        }

    }

    /**
     * Sends an implicit broadcast with action DO_ACTION and the link under "message"; which
     * receivers get it depends on who registers for that action.
     */
    fun sendMessage(msg: String) {
        val intent = Intent()
        intent.putExtra("message", msg)
        intent.action = "DO_ACTION"
        baseContext.sendBroadcast(intent)
    }

    /**
     * Carries the link that a worker builds in its stage branch to sendMessage.
     */
    inner class Result {
        var message: String? = null
        public var status = 0
    }

    /**
     * Called from onStartCommand with the contents_dir_path just taken from the intent; each entry
     * of that directory is compared with the shelf ids.
     */
    @Throws(Exception::class)
    fun deletediffFiles() {


        Log.d(TAG, "start deletediffFiles")

        val file_dir = File(contents_dir_path)

        // list() returns null when the directory is missing or unreadable, and then nothing is
        // done.
        val file_list = file_dir.list()
        if (file_list != null) {
            var p_id = 0
            val p_len = file_list.size

            while (p_id < p_len) {
                Log.d(TAG, "file_list[p] = ${file_list[p_id]}")

                val file_i = File(contents_dir_path + File.separator + file_list[p_id])

                Log.d(TAG, file_i.absolutePath)

                if (file_i.isDirectory) {
                    // A directory is kept when some BookShelfItem has an id equal to its name;
                    // entries that are not directories are never passed on for removal here.
                    val tmp_tmp_book = Realm.getDefaultInstance().where(BookShelfItem::class.java).equalTo("id", file_list[p_id]).findFirst()
                    if (tmp_tmp_book == null) {
                        DeleteFileLorder.recursiveDeleteFile(file_i)
                        val p = p_id
                        // p copies the loop index for the lambda. executeTransaction runs the
                        // block on this thread and commits it, or cancels it on an exception.
                        Realm.getDefaultInstance().executeTransaction { realm ->
                            Log.d(TAG, " - start delete db")
                            realm.where(ReadItemTabItem::class.java).equalTo("contents_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db ReadItemTabItem")
                            realm.where(ReadItemContents::class.java).equalTo("contents_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db ReadItemContents")
                            realm.where(ReadItemFirstFilesList::class.java).equalTo("contents_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db ReadItemFirstFilesList")
                            realm.where(ReadItem::class.java).equalTo("content_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db ReadItem")
                            realm.where(TocThirdItem::class.java).equalTo("contents_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db TocThirdItem")
                            realm.where(TocSecondItem::class.java).equalTo("contents_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db TocSecondItem")
                            realm.where(TocFirstItem::class.java).equalTo("contents_id", file_list[p]).findAll().deleteAllFromRealm()
                            Log.d(TAG, " - delete db TocFirstItem")
                            Log.d(TAG, " - end delete db")
                        }


                    }

                    Log.d(TAG, "is directory")
                }


                p_id = p_id + 1
            }
            Log.d(TAG, "end deletediffFiles")
        }


    }

    /*
    * 対象ファイルを削除し、データベースの対象レコードを削除する
    ***********************************************************************************/
    @Throws(Exception::class)
    fun deleteFiles(tmp: BookShelfItem) {
        // Without a dir_path there is no directory to start from, so nothing is removed.
        if (tmp.dir_path == null) {
            return
        }
        val file_dir = File(tmp.dir_path)
        /*
    * ファイル削除
    ***************************************************************/
        Log.d(TAG, " - start file nams = ${tmp.dir_path}")
        // The parent of dir_path is the contents_dir_path/id level that unpacking builds, so
        // dir_path "/data/c/A1/2" leads to "/data/c/A1", which is passed to
        // DeleteFileLorder.recursiveDeleteFile.
        val file_dir_root = File(file_dir.parent)
        if (file_dir_root.exists()) {
            Log.d(TAG, " - start delete file")
            Log.d(TAG, " - start file nams = ${file_dir_root.absolutePath}")
            DeleteFileLorder.recursiveDeleteFile(file_dir_root)
            Log.d(TAG, " - end delete file")
            /*
    * データベースからレコードを削除
    **********************************************************************/
            Realm.getDefaultInstance().executeTransaction { realm ->
                Log.d(TAG, " - start delete db")
                // Records are removed only when that directory existed; all nine record types
                // keyed by this entry's id are deleted in one transaction.
                realm.where(ReadItemTabItem::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db ReadItemTabItem")
                realm.where(ReadItemContents::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db ReadItemContents")
                realm.where(ReadItemFirstFilesList::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db ReadItemFirstFilesList")
                realm.where(TagItem::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db TagItem")
                realm.where(ReadItem::class.java).equalTo("content_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db ReadItem")
                realm.where(SearchIItem::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db SearchIItem")
                realm.where(TocThirdItem::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db TocThirdItem")
                realm.where(TocSecondItem::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db TocSecondItem")
                realm.where(TocFirstItem::class.java).equalTo("contents_id", tmp.id).findAll().deleteAllFromRealm()
                Log.d(TAG, " - delete db TocFirstItem")
                Log.d(TAG, " - end delete db")
            }
        }


    }

}
