/*
 * Runs as a foreground service that reads live rows from the local SQLite notebook table and
 * uploads each bookmark, memo or marker as a new document in the user's Firestore write history
 * collection. onStartCommand posts the ongoing notification and starts a worker thread. That
 * thread opens the database into the shared medilinkDb field and calls getNoteBookWhereFileName,
 * which feeds getNoteBook. It then broadcasts a message and closes the database and a Realm
 * instance before leaving the foreground. For each row, a Firestore query by note id and mode
 * (plus range for markers) is sent first, and the document is written from its completion
 * callback, so uploads finish after the thread has moved on. SetHistory is a separate entry point
 * that opens the same database by name and runs the one-time bookmark repair in rescueBookMark.
 */
package com.zenterel.medilink.loader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.zenterel.medilink.MLConst
import com.zenterel.medilink.MLSessionActivity
import com.zenterel.medilink.R
import com.zenterel.medilink.models.NoteItem
import com.zenterel.medilink.oldcontents.DataBaseHelper
import io.realm.Realm
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class LocalDbSync : Service() {

    private val TAG = "LocalDbSync"

    /**
     * Set once rescueBookMark has finished its updates; later calls on the same instance return at
     * once, so the repair runs at most once per service object.
     */
    var rescueBookMarkFlg: Boolean = false
    // DataBase Open
    var medilinkDb: SQLiteDatabase? = null
    /**
     * Helper and handle are shared by SetHistory, rescueBookMark, getNoteBook and the worker
     * thread; the worker assigns its own helper and handle here and closes the handle when it is
     * done.
     */
    var medilinkDbHelper: DataBaseHelper? = null

    /**
     * onBind
     * @param intent Intent
     * @return IBinder
     */
    override fun onBind(intent: Intent): IBinder? {
        // Binding is not offered: the service is driven through onStartCommand, and any bind
        // request throws.
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * notification
     * @param channelId String
     * @param channelName String
     */
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE keeps the channel silent. The returned id goes to the notification
        // builder, so the channel exists before startForeground; this is only called on Android O
        // and later, where NotificationChannel exists.
        val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Opens medilink.sqlite3 through the helper, calling createDataBase before openDataBase, keeps
     * the writable handle in medilinkDb and then repairs duplicate bookmarks. An IOException is
     * turned into an Error, which ends the calling thread unless caught; SQL errors pass through
     * unchanged.
     */
    fun SetHistory(mContext_base_context: Context) {
        // データベースを開く
        medilinkDbHelper = DataBaseHelper(mContext_base_context)
        medilinkDbHelper!!.setDbName("medilink.sqlite3")
        try {
            // データベース作成
            medilinkDbHelper!!.createDataBase()
            // ３．書き込み可能なデータベースを取得する
            medilinkDb = medilinkDbHelper!!.openDataBase()


            //ブックマークの重複を救う
            rescueBookMark()
        } catch (e: IOException) {
            throw Error("Unable to create database")
        } catch (sqle: SQLException) {
            throw sqle
        }

    }

    /**
     * ブックマークの重複を救う
     */
    fun rescueBookMark() {
        //もし1回もチェックしていなければ
        if (rescueBookMarkFlg) return
        // Without an open handle there is nothing to repair; the flag stays false, so a later call
        // after the database is opened can still run.
        if (medilinkDb == null) {
            Log.d("evernote", "rescueBookMark medilinkDb is null")
            return
        }

        val currentDate = Date(System.currentTimeMillis())
        // All rows touched in this pass share one millisecond timestamp string; for example, a
        // clock value of 1700000000000 gives updatetime '1700000000000'.
        val sysTimestamp = currentDate.time.toString()

        // Finds every id that has two or more bookmark rows. For each such id, the row with an
        // empty range is marked deleted and the row with range NONE is kept alive, and both are
        // flagged syncsts='1'.
        val sql = "SELECT id, count(*) FROM notebook_tbl WHERE kind='bookmark' GROUP BY id HAVING count(*) >= 2;"
        val c = medilinkDb!!.rawQuery(sql, null)
        try {
            val idIdx = c.getColumnIndex("id")
            while (c.moveToNext()) {

                val id = c.getString(idIdx)
                val sql1 = String.format("UPDATE notebook_tbl SET delflag='1', syncsts='1', updatetime='%s' WHERE id='%s' and kind='bookmark' and range='';", sysTimestamp, id)
                val sql2 = String.format("UPDATE notebook_tbl SET delflag='0', syncsts='1', updatetime='%s' WHERE id='%s' and kind='bookmark' and range='NONE';", sysTimestamp, id)
                medilinkDb!!.execSQL(sql1)
                medilinkDb!!.execSQL(sql2)
            }
            //rangeがNONEの時ブックマークになってしまう
            val sql3 = kotlin.String.format("UPDATE notebook_tbl SET range='NONE' WHERE kind='bookmark' and range='' and delflag='0';", sysTimestamp)
            // After the duplicates are settled, every live bookmark row still holding an empty
            // range is given NONE, so live bookmarks end up with range NONE.
            medilinkDb!!.execSQL(sql3)
            // The flag is only set after all updates succeed; if one throws, the cursor is still
            // closed and a later call retries the whole repair.
            rescueBookMarkFlg = true
        } finally {
            c.close()
        }
    }

    /**
     * onStartCommand
     * @param intent Intent
     * @param flags Int
     * @param startId Int
     * @return Int
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Below Android O no channel is created and the id stays empty, which the compat builder
        // accepts.
        var CHANNEL_ID = ""
        // Oｒeo対策
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel("LocalDbSync", "LocalDbSync")
        }
        // forground
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_stat_notification_medilink)
            .setContentTitle(getString(R.string.local_sync_do))
            .setContentText(getString(R.string.local_sync_message))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // Thread
        class QueueManager : Runnable {
            // Runs off the main thread so the database read and the queueing of Firestore requests
            // don't block the UI. The helper is pointed at the absolute path from getDatabasePath
            // rather than the bare name that SetHistory uses.
            override fun run() {
                try {
                    val result: Result
                    medilinkDbHelper = DataBaseHelper(this@LocalDbSync)
                    val dst = getApplicationContext().getDatabasePath("medilink.sqlite3")
                    val filepath = dst.absolutePath
                    medilinkDbHelper!!.setDbName(filepath)
                    medilinkDb = medilinkDbHelper!!.openDataBase()
                    result = Result()
                    // 移行処理
                    getNoteBookWhereFileName()
                    // UIスレッドへメッセージを送る
                    sendMessage(result.message!!)
                } catch (e: Exception) {
                    // Any failure, from opening the database through sendMessage, is only printed;
                    // the finally block still closes the handle and stopForeground still runs.
                    e.printStackTrace()
                } finally {
                    medilinkDb?.close()
                    // The database handle is closed even if the Firestore callbacks queued by
                    // getNoteBook haven't fired yet; those callbacks don't touch the database.
                    Realm.getDefaultInstance().close()
                }
                // Leaves the foreground state and removes the ongoing notification as soon as the
                // row loop returns, not when the uploads complete.
                stopForeground(true)
            }
        }
        // forground開始 (before the thread, whose stopForeground must come after it)
        startForeground(2, notification)
        val thread = Thread(QueueManager())
        thread.start()
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // onStartCommand starts another full upload pass.
        return START_STICKY
    }

    /**
     * sendMessage
     * @param msg String
     */
    fun sendMessage(msg: String) {
        // Broadcasts the text under the extra "message" with the custom action DO_ACTION; no
        // target package or component is set, so any receiver registered for that action gets it.
        val intent = Intent()
        intent.putExtra("message", msg)
        intent.action = "DO_ACTION"
        baseContext.sendBroadcast(intent)
    }

    /**
     * getNoteBookWhereFileName
     * @return ArrayList<NoteItem>
     */
    fun getNoteBookWhereFileName(): ArrayList<NoteItem> {
        // Restricts the read to rows not marked deleted, which includes the bookmarks
        // rescueBookMark keeps with delflag '0'.
        return getNoteBook("delflag = '0'")
    }

    /**
     * getNoteBook
     * @param requireStr String
     * @return ArrayList<NoteItem>
     */
    fun getNoteBook(requireStr: String): ArrayList<NoteItem> {
        val noteBookpages = ArrayList<NoteItem>()
        if (medilinkDb == null) {
            Log.d("evernote", "getNoteBook medilinkDb is null")
            return noteBookpages
        }
        // requireStr is appended verbatim as the WHERE clause, so callers pass ready-made SQL such
        // as "delflag = '0'".
        val sql = "SELECT * FROM notebook_tbl WHERE " + requireStr + ";"
        val c = medilinkDb!!.rawQuery(sql, null)
        try {
            // An empty result returns before the column lookups; the finally block still closes
            // the cursor.
            if (c.count <= 0) return noteBookpages
            val idIdx = c.getColumnIndex("id")
            val kindIdx = c.getColumnIndex("kind")
            val rangeIdx = c.getColumnIndex("range")
            val titleIdx = c.getColumnIndex("title")
            val dataIdx = c.getColumnIndex("data")
            val filenameIdx = c.getColumnIndex("filename")
            val delflagIdx = c.getColumnIndex("delflag")
            val syncstsIdx = c.getColumnIndex("syncsts")
            val guidIdx = c.getColumnIndex("guid")
            val updatetimeIdx = c.getColumnIndex("updatetime")

            while (c.moveToNext()) {

                val id = c.getString(idIdx)
                val kind = c.getString(kindIdx)
                val range = c.getString(rangeIdx)
                val title = c.getString(titleIdx)

                var data = c.getString(dataIdx)

                val filename = c.getString(filenameIdx)
                val delflag = c.getString(delflagIdx)
                val syncsts = c.getString(syncstsIdx)
                val guid = c.getString(guidIdx)
                val updatetime = c.getString(updatetimeIdx)
                var colorCode = ""
                // Marker data carries a one-character color digit and a separator before the XML,
                // optionally followed by another digit and comma. For example,
                // "3,2,<en-note>x</en-note>" gives colorCode "3" and data
                // "2,<en-note>x</en-note>", and then the second prefix is stripped to leave the
                // XML.
                if (kind == "marker") {
                    //マーカーの場合
                    colorCode = data.substring(0, 1)
                    data = data.substring(2)
                    if (data.startsWith("1,") || data.startsWith("2,")
                        || data.startsWith("3,") || data.startsWith("4,")) {
                        data = data.substring(2)
                    }
                }
                // parseXml reduces the XML to the text right inside en-note; if parsing throws,
                // data keeps the stripped raw string.
                try {
                    data = parseXml(data)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

                var tmpNote: NoteItem? = null
                // Each row gets its own tag list and NoteItem, which the asynchronous callbacks
                // below capture, so later rows can't change what an earlier write sends.
                var tags = ArrayList<DocumentReference>()
                if (kind == "bookmark") {
                    var tab_id = "first_note_tab"
                    // Notes go to
                    // UsersWriteHistory/<MLSessionActivity.getUserId_2()>/write_history_datas, and
                    // tag references point into the sibling tags collection; the parts are joined
                    // with File.separator, which is '/' on Android.
                    val collectionName: String =
                        "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas"
                    tags.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("bookmark"))
                    // A bookmark passes its title as the second argument where memos and markers
                    // pass the parsed data; the leading 1 is the same number the duplicate query
                    // filters on as mode.
                    tmpNote = NoteItem(
                        1,
                        title,
                        com.google.firebase.Timestamp(Date()),
                        "{}",
                        false,
                        "",
                        title,
                        tab_id,
                        id,
                        null,
                        "",
                        com.google.firebase.Timestamp(Date()),
                        tags, "", ""
                    )

                    // Checks for an existing document with this note id and mode 1, and writes a
                    // new auto-id document only when none is found. If the query itself fails, the
                    // note is still written.
                    FirebaseFirestore.getInstance().collection(collectionName)
                        .whereEqualTo("note_data_id", id)
                        .whereEqualTo("mode", 1)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(
                            OnCompleteListener<QuerySnapshot?> { task ->
                                if (task.isSuccessful) {
                                    val result: QuerySnapshot = task.getResult()!!
                                    // Completion listeners added without an executor run on the
                                    // main thread, after this loop and possibly after the worker
                                    // thread has finished.
                                    if (result.size() < 1) {
                                        val noteRef: DocumentReference =
                                            FirebaseFirestore.getInstance().collection(collectionName).document()
                                        noteRef.set(tmpNote!!)
                                            .addOnSuccessListener { Log.d("", "DocumentSnapshot successfully written!") }
                                            .addOnFailureListener { e -> Log.w("", "Error adding document", e) }
                                            .addOnCompleteListener(OnCompleteListener<Void?> { task -> })
                                    }
                                } else {
                                    val noteRef: DocumentReference =
                                        FirebaseFirestore.getInstance().collection(collectionName).document()
                                    noteRef.set(tmpNote!!)
                                        .addOnSuccessListener { Log.d("", "DocumentSnapshot successfully written!") }
                                        .addOnFailureListener { e -> Log.w("", "Error adding document", e) }
                                        .addOnCompleteListener(OnCompleteListener<Void?> { task -> })
                                }
                            }
                        )
                } else if (kind == "memo") {
                    tags.add(FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags").document("memo"))
                    var tab_id = "first_note_tab"
                    tmpNote = NoteItem(
                        0,
                        data,
                        com.google.firebase.Timestamp(Date()),
                        "{}",
                        false,
                        "",
                        title,
                        tab_id,
                        id,
                        null,
                        "",
                        com.google.firebase.Timestamp(Date()),
                        tags, "", ""
                    )

                    val collectionName: String = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas"
                    // Memo duplicates are checked by note id and mode 0. A match stops the write,
                    // while no match or a failed query falls through to writeMemo with no existing
                    // reference.
                    FirebaseFirestore.getInstance().collection(collectionName)
                        .whereEqualTo("note_data_id", id)
                        .whereEqualTo("mode", 0)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(
                            OnCompleteListener<QuerySnapshot?> { task ->
                                if (task.isSuccessful) {
                                    val result: QuerySnapshot = task.getResult()!!
                                    if (result.size() > 0) {
                                        return@OnCompleteListener
                                    }
                                }
                                // writeMemo stamps a fresh updated date and the tab id again
                                // before writing, replacing the values given to the constructor
                                // above.
                                writeMemo(tmpNote!!, null)
                            }
                        )
                } else if (kind == "marker") {
                    var tab_id = "first_note_tab"
                    // Braces are removed, so a stored range like "{12,40}" becomes "12,40", the
                    // form compared with the range field in the query below and stored in the
                    // note.
                    val range = range.replace("{", "").replace("}", "")
                    try {
                        if (colorCode != "") {
                            // A non-empty digit is turned into an index into MLConst.colorcode and
                            // replaced by the entry there. A non-digit or out-of-range value
                            // throws, and the catch below skips this marker row.
                            colorCode = MLConst.colorcode[colorCode.toInt()]
                        }
                        // Only the four listed codes add a color tag; any other code still gets
                        // the generic marker tag added next.
                        if (colorCode == "ffff00") {
                            //マーカー黄色
                            tags.add(
                                FirebaseFirestore.getInstance()
                                    .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                                    .document("marker_yellow")
                            )
                        } else if (colorCode == "7fff00") {
                            //マーカー緑
                            tags.add(
                                FirebaseFirestore.getInstance()
                                    .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                                    .document("marker_green")
                            )
                        } else if (colorCode == "ff0000") {
                            //マーカー赤
                            tags.add(
                                FirebaseFirestore.getInstance()
                                    .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                                    .document("marker_red")
                            )
                        } else if (colorCode == "00bfff") {
                            //マーカー青
                            tags.add(
                                FirebaseFirestore.getInstance()
                                    .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                                    .document("marker_blue")
                            )
                        }
                        tags.add(
                            FirebaseFirestore.getInstance()
                                .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                                .document("marker")
                        )
                        // The cleaned range and the resolved color code are passed along, so
                        // stored markers carry the mapped code rather than the digit.
                        tmpNote = NoteItem(
                            2,
                            data,
                            com.google.firebase.Timestamp(Date()),
                            "{}",
                            false,
                            "",
                            title,
                            tab_id,
                            id,
                            range,
                            "",
                            com.google.firebase.Timestamp(Date()),
                            tags, colorCode, ""
                        )

                        val collectionName: String = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas"
                        // Marker duplicates must also match the range, so several markers on one
                        // note with different ranges are each written; as with bookmarks, a failed
                        // query still leads to a write.
                        FirebaseFirestore.getInstance().collection(collectionName)
                            .whereEqualTo("note_data_id", id)
                            .whereEqualTo("mode", 2)
                            .whereEqualTo("range", range)
                            .limit(1)
                            .get()
                            .addOnCompleteListener(
                                OnCompleteListener<QuerySnapshot?> { task ->
                                    if (task.isSuccessful) {
                                        val result: QuerySnapshot = task.getResult()!!
                                        if (result.size() < 1) {
                                            FirebaseFirestore.getInstance().collection(collectionName).document()
                                                .set(tmpNote!!)
                                                .addOnSuccessListener { Log.d("", "DocumentSnapshot successfully written!") }
                                                .addOnFailureListener { e -> Log.w("", "Error adding document", e) }
                                                .addOnCompleteListener {
                                                }
                                        }
                                    } else {
                                        FirebaseFirestore.getInstance().collection(collectionName).document()
                                            .set(tmpNote!!)
                                            .addOnSuccessListener { Log.d("", "DocumentSnapshot successfully written!") }
                                            .addOnFailureListener { e -> Log.w("", "Error adding document", e) }
                                            .addOnCompleteListener {
                                            }
                                    }
                                }
                            )
                    } catch (e1: Exception) {
                        // An error here skips only this row; the loop goes on with the next cursor
                        // row.
                        e1.printStackTrace()
                    }

                }
            }
        } finally {
            // The cursor is closed even when the loop throws, while the Firestore callbacks
            // already queued still run afterwards.
            c.close()
        }
        return noteBookpages
    }

    class queuedata {
        var download_id: Long = 0
        var version = ""
        var downloadFileLocalUri = ""
        var id = ""
        var contents_dir_path = ""
    }

    fun writeMemo(tmp_note: NoteItem, noteRef: DocumentReference?) {
        val collectionName: String =
            "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas"
        if (noteRef == null) {
            tmp_note.setUpdated_date(com.google.firebase.Timestamp(Date()))
            tmp_note.settab_id("first_note_tab")
            FirebaseFirestore.getInstance().collection(collectionName).document()
                .set(tmp_note)
                .addOnSuccessListener { Log.d("", "DocumentSnapshot successfully written!") }
                .addOnFailureListener { e -> Log.w("", "Error adding document", e) }
                .addOnCompleteListener(OnCompleteListener<Void?> { task -> })
        }
    }

    /**
     * Walks the parser events until the first en-note start tag and returns the text event right
     * after it. For example, "<en-note>hello</en-note>" gives "hello", while
     * "<en-note><div>hi</div></en-note>" gives "" because the event after the start tag is another
     * tag. Input with no en-note element also gives "", and malformed input throws to the caller.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseXml(xmlString: String): String {
        /*
        * parser
        * */
        val pp = XmlPullParserFactory.newInstance().newPullParser()
        pp.setInput(StringReader(xmlString))
        var eventType = pp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {
                }
                XmlPullParser.START_TAG ->
                    if (pp.name == "en-note") {
                        if (pp.next() == XmlPullParser.TEXT) {
                            return pp.text
                        }
                    }
                XmlPullParser.END_TAG -> {
                }
                XmlPullParser.TEXT -> {
                }
            }
            eventType = pp.next()
        }
        return ""
    }

    /**
     * copyDataBase
     * @param srcDbName String
     * @param destDbName String
     */
    @Synchronized @Throws(Exception::class)
    private fun copyDataBase(srcDbName: String, destDbName: String) {
        // Synchronized on the service, so calls through this method don't overlap. When source and
        // destination names match, the asset of that name is copied to the database path;
        // otherwise srcDbName is read as a file path. Both loops copy in 1024-byte chunks until
        // read returns -1 at end of stream.
        Log.d("sqlite", "src " + srcDbName)

        val dst = getDatabasePath(destDbName)
        val filepath = dst.absolutePath
        // When the database file is missing, its parent folder is made with mkdir, which creates
        // only one level and returns false if the folder already exists.
        if (dst.exists() == false) {
            val dir = File(dst.parent)
            dir.mkdir()
        }
        if (srcDbName == destDbName) {
            //assetsのDBをコピーする
            val input: InputStream = assets.open(srcDbName)
            try {
                val outputStream: OutputStream = FileOutputStream(filepath)
                Log.d("sqlite", "dst(note) " + filepath)
                // コピーする
                val buffer = ByteArray(1024)
                var len = 0
                while (true) {
                    len = input.read(buffer)
                    if (len <= 0){
                        break
                    }
                    outputStream.write(buffer, 0, len)
                }
                outputStream.flush()
                outputStream.close()
                input.close()
            } catch (e: Exception) {
                println("ファイルを開けません")
                e.printStackTrace()
            }

        } else {
            val src = File(srcDbName)
            val isr = FileInputStream(src)
            val outputStream: OutputStream = FileOutputStream(filepath)
            Log.d("sqlite", "dst " + filepath)
            // コピーする
            val buffer = ByteArray(1024)
            var len = 0
            while (true) {
                len = isr.read(buffer)
                if (len <= 0) {
                    break
                }
                outputStream.write(buffer, 0, len)
            }
            outputStream.flush()
            outputStream.close()
            isr.close()
        }
    }
    /**
     * Inner holder for the worker's outcome, tied to the service instance; message starts null and
     * status starts at 0.
     */
    inner class Result {
        var message: String? = null
        var status: Int = 0
    }

}
