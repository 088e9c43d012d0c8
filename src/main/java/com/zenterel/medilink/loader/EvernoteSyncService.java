/*
 * Copies marker, memo and bookmark notes from two fixed Evernote notebooks into the user's
 * Firestore write history, one page per notebook per run, as a started service. onStartCommand
 * builds the notification and the shared handles, then hands the work to a worker thread. That
 * thread lists the notebooks and reads each matching notebook from an offset stored in the "pref"
 * SharedPreferences. getData turns each note's title tag and ENML content into a NoteItem, and the
 * page is written as a Firestore batch keyed by note guid. A finished commit schedules the next
 * run with setAlarmManager, which fires a broadcast to EvernoteAlarmManager, while a run that
 * writes nothing ends the alarm chain instead. The static pref and mFirestore fields are assigned
 * before the thread starts, and the helpers rely on them.
 */
package com.zenterel.medilink.loader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.zenterel.medilink.MLEvernoteActivity;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.util.EvernoteAlarmManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Evernoteとの同期を行うサービス
 *
 */
public class EvernoteSyncService extends Service
{

  // 通知ID
  private static final String NOTFICATION_ID = "evernote_sync";

  //通知チャンネルを作成
  private String createNotificationChannel(String channelId, String channelName){
    // Needed only from API 26, where a notification must name an existing channel. IMPORTANCE_NONE
    // keeps the channel silent and hidden. The same id is returned so the caller builds its
    // notification on it, and creating a channel whose id already exists reuses it rather than
    // adding a second one.
    NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
    chan.setLightColor(Color.BLUE);
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    service.createNotificationChannel(chan);
    return channelId;
  }

  /**
   * Used as a minute count for setAlarmManager, and also as the foreground notification id and the
   * PendingIntent request code.
   */
  private static final int ONE_MUINITE = 1;
  /**
   * Minute count for the longer delay chosen after an EDAMSystemException.
   */
  private static final int TIRTY_MUINITES = 30;

  /**
   * Built fresh in each logged-in run; it maps notebook guids to names and supplies the GuidList
   * extra, so setAlarmManager must run only after it is assigned.
   */
  private EvernoteSequenceNum syncSequence;

  /**
   * Evernoteの本番サービス
   */
  public static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

  /**
   * Copied from MLEvernoteActivity's static session at each start and used for findNotesMetadata
   * and getNote, while the login check and notebook listing go through
   * EvernoteSession.getInstance().
   */
  protected EvernoteSession mEvernoteSession;

  /**
   *
   * ログ出力用タグ
   */
  private static final String TAG = "EvernoteSyncService";

  // マーカーノートのguid
  private String markerNoteGuid_ = null;

  // メモノートのguid
  private String memoNoteGuid_ = null;

  private static final String CHARACTOR_CODE = "iso-8859-1";

  private int saveCurrentUpdateCnt = 0;

  /**
   * Static and reassigned on every onStartCommand; it holds offsets under
   * "evernote_history_<guid>", sequence numbers under "<notebook name>_SequenceNum" and counters,
   * and must be set before any helper reads it.
   */
  private static SharedPreferences pref;

  /**
   * Extra seconds added to every alarm delay in setAlarmManager.
   */
  private int rateLimitDuration = 0;

  /**
   * Static Firestore handle, assigned in onStartCommand before the worker thread starts.
   */
  private static FirebaseFirestore mFirestore;

  //マーカーの色番号に対応するカラーコード
  private static final String[] colorcode = {"ffff00", "7fff00", "ff0000", "00bfff"};

  /**
   * Counts findNotesMetadata calls; being static it keeps counting across runs while the process
   * lives, and is only written to the log.
   */
  private static int findNoteCount = 0;

  /**
   * Stores the value with apply(), which writes asynchronously; pref must already be assigned.
   */
  private static void setGuid_MarkerNote_Count(int guid_MarkerNote_Count)
  {
    pref.edit().putInt("Guid_MarkerNote_Count", guid_MarkerNote_Count).apply();
  }
  private static void setGuid_MemoNote_Count(int guid_MemoNote_Count)
  {
    pref.edit().putInt("Guid_MemoNote_Count", guid_MemoNote_Count).apply();
  }

  /*
   * 転送間隔をセットして、サービス内容を登録
   *
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	  // Sets up the notification and shared handles on the calling thread, then moves all Evernote
	  // and Firestore work to a new thread because the Evernote client calls used there block on
	  // the network. START_NOT_STICKY keeps the system from recreating the service after it is
	  // killed.
	  mEvernoteSession = MLEvernoteActivity.mEvernoteSession;
    // Before API 26 this id is still passed to the builder, which ignores it there.
    String NOTIFICATION_CHANNEL_ID = "evernote_sync";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NOTIFICATION_CHANNEL_ID = createNotificationChannel(NOTIFICATION_CHANNEL_ID, NOTFICATION_ID);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setOngoing(false)
            .setSmallIcon(R.mipmap.ic_stat_notification_medilink)
            .setContentTitle(getString(R.string.evernote_notification_title))
            .setContentText(getString(R.string.evernote_notification_message))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE);

    // Built before the thread starts so run() can pass it to startForeground.
    Notification notification = builder.build();
    pref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
    mFirestore = FirebaseFirestore.getInstance();

    // Every exit path below calls stopSelf(startId), which stops the service only if no later
    // start request has arrived since.
    Thread thread = new Thread(new Runnable()
    {
      /**
       * ノートデータを1件ずつ重複を確認しながらfirebaseに登録する
       * @param list 登録するノートデータ
       */
      private void save2firebase(ArrayList<NoteItem> list)
      {
        // Writes a queue of NoteItems one at a time. Each step removes the head, queries the write
        // history for a document with the same note_data_id, mode and range, and calls itself
        // again from the write's completion listener, so the next query starts only after the
        // previous write finishes. An empty list ends the chain by scheduling the next run one
        // minute later.
        if (list.size() < 1) {
          setAlarmManager(ONE_MUINITE);
          return;
        }
        // Same collection path that run() writes its batches to.
        String path = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
        NoteItem noteItem = list.get(0);
        if (list.size() > 0) {
          list.remove(0);
        }
        // A failed query falls through to writing the item anyway, so a lookup error still adds
        // the document and continues the queue.
        mFirestore.collection(path).whereEqualTo("note_data_id", noteItem.getNote_data_id())
                .whereEqualTo("mode", noteItem.getMode())
                .whereEqualTo("range", noteItem.getRange())
                .get().addOnCompleteListener(task -> {
          Log.d("evernote", "task ok " + noteItem.getNote_data_id());
          if (task.isSuccessful()) {
            if (task.getResult().size() < 1) {
              Log.d("evernote", "task insert " + noteItem.getNote_data_id());
              mFirestore.collection(path).document().set(noteItem)
                      .addOnSuccessListener(v -> Log.d("", "DocumentSnapshot successfully written!"))
                      .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                      .addOnCompleteListener(commitTask -> {
                Log.d("evernote", "task commit " + noteItem.getNote_data_id());
                // The completion listener fires on success and on failure alike, so every finished
                // write bumps the evernote_history counter before the next item.
                int history = pref.getInt("evernote_history", 0);
                pref.edit().putInt("evernote_history", history + 1).apply();
                save2firebase(list);
              });
            } else {
              Log.d("evernote", "task update " + noteItem.getNote_data_id());
            }
          } else {
            Log.d("evernote", "task ok 2" + noteItem.getNote_data_id());
            mFirestore.collection(path).document().set(noteItem)
                    .addOnSuccessListener(v -> Log.d("", "DocumentSnapshot successfully written!"))
                    .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                    .addOnCompleteListener(commitTask -> {
              Log.d("evernote", "task commit2 " + noteItem.getNote_data_id());
              int history = pref.getInt("evernote_history", 0);
              pref.edit().putInt("evernote_history", history + 1).apply();
              save2firebase(list);
            });
          }
        });
      }

      @Override
      public void run()
      {
        // Called from the worker thread with notification id 1. When the session is not logged in,
        // run goes straight to stopSelf below and sets no alarm.
        startForeground(ONE_MUINITE, notification);
        //エバーノート接続状態の確認（認証情報+）
        if ( EvernoteSession.getInstance().isLoggedIn())
        {
          // Each SetNoteBookGuid call below loads that notebook's stored sequence number,
          // defaulting to -1.
          syncSequence = new EvernoteSequenceNum(pref);
          EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
          try
          {
            // Any exception from here on, whether in listing, paging or fetching a note, skips the
            // remaining notebooks and lands in the catch, which still schedules a retry.
            List<Notebook> noteBookList = noteStoreClient.listNotebooks();			//ノートブック一覧を取得
            //mediclink-app用ノートブックを取得
            ArrayList<String> guidList = new ArrayList<>();
            for (Notebook notebook : noteBookList)
            {
              String notebookName = notebook.getName();
              //マーカーノートを検索
              if (notebookName.equals("mediclink-app-marker-etc") || notebookName.equals("mediclink-app-memo"))
              {
                // Both notebook names write this field, so it ends up holding the guid of
                // whichever match comes last in listNotebooks order. guidList keeps that same
                // order, which decides which notebook counts as the last one below.
                markerNoteGuid_ = notebook.getGuid();
                guidList.add(notebook.getGuid());
                if (notebookName.equals("mediclink-app-memo"))
                {
                  syncSequence.SetNoteBookGuid("mediclink-app-memo",markerNoteGuid_);
                }
                else
                {
                  syncSequence.SetNoteBookGuid("mediclink-app-marker-etc",markerNoteGuid_);
                }
              }
            }

            //ループ開始
            int count = 0;
            // Each notebook gets at most one page per run.
            for(String str : guidList){

              //NoteStoreClientマーカーノートを走査
              // This is the number of the notebook's notes already handled, used as its
              // findNotesMetadata offset.
              int offset = pref.getInt("evernote_history_" + str,0);
              NoteFilter noteFilter = new NoteFilter();
              noteFilter.setNotebookGuid(str);
              // Ascending update sequence numbers give a stable order for offset paging: an edited
              // or new note gets a higher number and moves to the end, after the stored offset, so
              // a later run picks it up.
              noteFilter.setOrder(NoteSortOrder.UPDATE_SEQUENCE_NUMBER.getValue());
              noteFilter.setAscending(true);
              NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
              // Metadata carries only title and sequence number; the content comes from getNote
              // below.
              resultSpec.setIncludeTitle(true);
              resultSpec.setIncludeUpdateSequenceNum(true);
              //findNoteの回数をカウント
              findNoteCount++;
              Log.d("evernote","findNote");
              Log.d("evernote","offset=" + String.valueOf(offset) + ", GUID=" + str + ", findNoteCount=" + String.valueOf(findNoteCount));
              List<NoteMetadata> list = new ArrayList<>();
              // Batches land under UsersWriteHistory/<user id>/write_history_datas; File.separator
              // is "/" on Android, which matches Firestore path syntax.
              String path = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
              //noteのmetadataのリスト取得
              NotesMetadataList data;
              //マーカーノートのリスト取得
              data = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().findNotesMetadata(noteFilter, offset, 50, resultSpec);
              WriteBatch batch = mFirestore.batch();
              for(NoteMetadata noteMetadata:data.getNotes()){
                String guid = noteMetadata.getGuid();
                // withContent is true and the three resource flags are false, so each note comes
                // with its ENML but without attached resource data.
                Note note = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().getNote(guid, true, false, false, false);
                // updated is the note's modification time in epoch milliseconds. getData returns
                // null for titles without a usable tag, and those notes stay out of the batch.
                NoteItem note_data = getData(note.getTitle(), note.getContent(), note.getGuid(), note.getUpdated());
                if (note_data != null) {
                  // Using the note guid as the document id means writing the same note again
                  // overwrites one document instead of adding another.
                  batch.set(mFirestore.collection(path).document(guid),note_data);
                  count = count + 1;
                }
              }
              // count accumulates across notebooks, so this only fires on the last notebook while
              // nothing has been written in this run. It marks the user as converted and returns
              // without setting an alarm, which ends the periodic sync.
              if (count == 0 && str.equals(guidList.get(guidList.size() - 1))) {
                DocumentReference documentReference = mFirestore.document("UsersDatas"+ File.separator + MLSessionActivity.getUserId_2());
                // update() changes only this field and fails if the UsersDatas document does not
                // exist; its result is not awaited before stopSelf.
                documentReference.update("is_convert_from_evernote", true);
                stopSelf(startId);
                return;
              }
              // While nothing is written, the next notebook is read before any commit or alarm.
              if (count == 0) {
                continue;
              }

              // The notebook's stored offset advances by the page size only when the commit
              // succeeds, and another run is scheduled one minute later either way. Both
              // notebooks schedule through the same PendingIntent, so a later set replaces the
              // earlier alarm rather than adding a second one.
              batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                  if (task.isSuccessful()) {
                    // Rereads the stored value when the commit answers, rather than reusing the
                    // value read before the request. The increment is the whole page, so notes
                    // that getData rejected are passed over too.
                    Integer offset = pref.getInt("evernote_history_" + str,0);
                    offset = offset + data.getNotes().size();
                    pref.edit().putInt("evernote_history_" + str,offset).apply();
                  }
                  setAlarmManager(ONE_MUINITE);
                }
              });
            }
          }
          catch (Exception e)
          {
            // A page that was still being filled when the exception hit is never committed, while
            // commits already started for earlier notebooks finish on their own.
            e.printStackTrace();
            // レートリミットに達した場合
            if ((e instanceof EDAMSystemException))
            {
              setAlarmManager(TIRTY_MUINITES);
            }
            else
            {
              setAlarmManager(ONE_MUINITE);
            }
          }
        }
        // The run is over (a commit's answer may still set the alarm): the service and its
        // notification go until the alarm starts it again.
        stopSelf(startId);
      }
    });
    // onStartCommand returns at once while the thread works.
    thread.start();
    // 停止された場合は再起動しないように設定
    return START_NOT_STICKY;
  }

  /**
   * アラームマネージャーをセット
   * @param min
   */
  private void setAlarmManager(int min)
  {
    // Every call builds the same explicit intent with the same request code, so getBroadcast with
    // flags 0 hands back the existing PendingIntent if one is still live. In that case its extras
    // stay as they were when it was first made.
    Intent intent = new Intent(this, EvernoteAlarmManager.class);
    // GuidList is the guid-to-notebook-name map from syncSequence.
    intent.putExtra("GuidList",syncSequence.GetGuidList());
    PendingIntent sender = PendingIntent.getBroadcast(this, ONE_MUINITE,intent,0);
    // The delay is in seconds: one minute gives 60 and thirty minutes 1800, each plus
    // rateLimitDuration.
    int delay = min * 60;
    delay = delay + rateLimitDuration;
    Log.d("evernote","delay=" + String.valueOf(delay));
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.add(Calendar.SECOND, delay);
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and wakes the device; from API 19 set() is inexact, so the
    // broadcast may arrive somewhat later.
    am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),sender);
    Log.d("evernote","setAlarmManager End");
  }

  /**
   * Evernoteから読み込んだXMLを解析してTextデータを取り出す
   * @param xml
   * @return
   * @throws XmlPullParserException
   * @throws IOException
   */
  private String parseXml(String xml) throws XmlPullParserException, IOException
  {
    // Returns the first text node that directly follows the first en-note start tag, or an empty
    // string. Example: "<en-note>hello<br/></en-note>" gives "hello", while
    // "<en-note><div>hi</div></en-note>" gives "" because a tag comes first. Parser errors
    // propagate to getData, which replaces them with an empty string.
    XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
    XmlPullParser xpp = xmlFactory.newPullParser();
    xpp.setInput(new StringReader(xml));
    int eventType = xpp.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT)
    {
      if (eventType == XmlPullParser.START_TAG)
      {
        String tagname = xpp.getName();
        if (tagname.equals("en-note"))
        {
          // Only the event right after the en-note tag is tested; if it is not text, the loop
          // carries on from the following event.
          eventType = xpp.next();
          if (eventType == XmlPullParser.TEXT)
          {
            return xpp.getText();
          }
        }
      }
      eventType = xpp.next();
    }
    return "";
  }

  /**
   * ConentID（カステムIDの含まれる）からタイトルを判定
   * @param evernote_content_id
   * @return String型で教科書名を返す
   */
  private String getContentsTitle(String evernote_content_id){
    // try-with-resources closes the Realm on every return path, including the early return on a
    // match.
    try (Realm realm = Realm.getDefaultInstance()) {
    RealmResults<BookShelfItem> item = realm.where(BookShelfItem.class).findAll();
    ArrayList<BookShelfItem> itemList = new ArrayList<>(item);
    //マイクラウドに登録されている教科書を１冊ずつ参照して、一致するカスタムIDを探す
    for (int i = 0; i < itemList.size(); ++i) {
      BookShelfItem book_item = (BookShelfItem)itemList.get(i);
      JSONObject jsonObject;
      try {
        // option holds a JSON object. A book whose option fails to parse, or has no
        // evernote_content_id array, is skipped and the search goes on.
        jsonObject = new JSONObject(book_item.getOption());
        //該当する教科書のCustomIDをチェック
        if (jsonObject.has("evernote_content_id")) {
          JSONObject json_all = new JSONObject(book_item.getOption());
          JSONArray list = json_all.getJSONArray("evernote_content_id");
          for (int j = 0; j < list.length(); j++) {
            // Prefix match: an entry "abc" matches the content id "abc123", and the first matching
            // book in Realm's result order wins.
            if (evernote_content_id.startsWith(list.getString(j))) {
              return book_item.getTitle();
            }
          }
        }
      }catch (Exception e){
        e.printStackTrace();
      }
    }
    // No book matched, so the NoteItem carries a null contents title.
    return null;
    }
  }

  /**
   * NoteItemの中身にマーカーEtcのデータをセット
   * @param title
   * @param content
   * @param guid
   * @param updated
   * @return
   */
  private NoteItem getData(String title,
                           String content,
                           String guid,
                           long updated){
    // Converts one note into a NoteItem, or into null when its title has no usable tag.
    NoteItem item = null;
    Log.d("evernote","updateSyncData title=" + title);
    // ブックマークの場合
    String kind;
    // Tags are tried in the order bookmark, memo, marker, so a title holding both "[B!" and "[H!"
    // counts as a bookmark. index is the first occurrence of the chosen tag.
    int index = title.indexOf("[B!");
    if (index >= 0)
    {
      kind = "bookmark";
    }
    else
    {
      // メモの場合
      index = title.indexOf("[M!");
      if (index >= 0)
      {
        kind = "memo";
      }
      else
      {
        // マーカーの場合
        index = title.indexOf("[H!");
        if (index >= 0)
        {
          kind = "marker";
        }
        // それ以外の場合(該当するデータなし)
        else {
          Log.d("evernote","updateSyncData kind=null");
          return null;
        }
      }
    }

    // The tag and everything after it are split on "!", so par[1] is the content id, par[2] the
    // marker text and par[3] the color number. A title with fewer than three "!" from the tag on
    // is skipped, and the caller treats it like a note with no recognized tag.
    String[] par = title.substring(index).split("!");
    // String.split drops trailing empty strings, so an empty last field also fails this check:
    // "[H!id!text!" splits into three parts. Example: "Ch1[H!abc!{word}!2" gives "[H", "abc",
    // "{word}", "2".
    if (par.length < 4) {
      return null;
    }

    String cid = par[1];
    String text = par[2];
    String color = par[3];
    String contents_title = getContentsTitle(cid);

    // Never filled, so every item stores "{}" in this field.
    JSONObject json = new JSONObject();
    String parseContent;
    try
    {
      parseContent = parseXml(content);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      parseContent = "";
    }
    // Every item is tagged first with the evernote tag document, then with its kind's tag.
    ArrayList<DocumentReference> tags = new ArrayList<>();
    tags.add(FirebaseFirestore.getInstance()
            .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
            .document("evernote"));

    if (kind.equals("bookmark"))
    {
      tags.add(FirebaseFirestore.getInstance()
              .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
              .document("bookmark"));
      // Type 1 stores a fixed text and takes both timestamps from the note's update time. The
      // title text before the tag goes in as its own field.
      item = new NoteItem(1,
              "栞",
              new Timestamp(new Date(updated)),
              json.toString(),
              false,
              contents_title,
              title.substring(0, index),
              "first_note_tab",
              cid,
              null,
              "",
              new Timestamp(new Date(updated)),
              tags,
              "",
              "");
    }
    else if (kind.equals("memo"))
    {
      // memo
      tags.add(FirebaseFirestore.getInstance()
              .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
              .document("memo"));
      // Type 0 stores the parsed ENML text and uses the current time for both timestamps instead
      // of the note's update time.
      item = new NoteItem(0,
              parseContent,
              new Timestamp(new Date()),
              json.toString(),
              false,
              contents_title,
              title.substring(0, index),
              "first_note_tab",
              cid,
              null,
              "",
              new Timestamp(new Date()),
              tags,
              "",
              "");

    }
    else if (kind.equals("marker"))
    {
      // Braces around the marked text are stripped: "{word}" becomes "word".
      String validText = text.replace("{", "").replace("}", "");
      // マーカー
      try
      {
        // Color numbers run from 1 to 4 and pick colorcode[n - 1], so "2" gives "7fff00" and the
        // marker_green tag. A non-numeric or out-of-range number throws, is caught below, and the
        // note yields null.
        if (colorcode[(Integer.parseInt(color) - 1)].equals("ffff00")){
          tags.add(FirebaseFirestore.getInstance()
                  .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                  .document("marker_yellow"));
        }
        else if (colorcode[(Integer.parseInt(color) - 1)].equals("7fff00")){
          tags.add(FirebaseFirestore.getInstance()
                  .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                  .document("marker_green"));
        }
        else if (colorcode[(Integer.parseInt(color) - 1)].equals("ff0000")){
          tags.add(FirebaseFirestore.getInstance()
                  .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                  .document("marker_red"));
        }
        else if (colorcode[(Integer.parseInt(color) - 1)].equals("00bfff")){
          tags.add(FirebaseFirestore.getInstance()
                  .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                  .document("marker_blue"));
        }
        // The generic marker tag follows the color tag.
        tags.add(FirebaseFirestore.getInstance()
                .collection("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "tags")
                .document("marker"));

        item = new NoteItem(2,
                parseContent,
                new Timestamp(new Date()),
                json.toString(),
                false,
                contents_title,
                title.substring(0, index),
                "first_note_tab",
                cid,
                validText,
                "",
                new Timestamp(new Date()),
                tags,
                colorcode[(Integer.parseInt(color) - 1)],
                "");
        return item;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // In the marker branch this line is reached only after an exception, with item still null.
    return item;
  }

  /**
   * Returns null, so clients cannot bind; the service is only started.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Per-run bookkeeping: guid to notebook name, and notebook name to the last update sequence
   * number kept in preferences.
   */
  private class EvernoteSequenceNum
  {

    //ノートブックごとのシーケンス番号を保持するハッシュ
    private HashMap<String,Integer> noteUpdateSequenceNumMax = new HashMap<>();
    //ノートブックGuidと対応させるハッシュ
    private HashMap<String,String> noteBookGuid = new HashMap<>();

    private SharedPreferences preferences;

    public EvernoteSequenceNum(SharedPreferences pref)
    {
      preferences = pref;
    }

    /**
     * Registers a notebook and loads its stored sequence number under "<name>_SequenceNum", or -1
     * when none has been saved.
     */
    public void SetNoteBookGuid(String noteBook, String guid)
    {
      noteBookGuid.put(guid,noteBook);
      int noteSequence = preferences.getInt(noteBook + "_SequenceNum", -1);
      noteUpdateSequenceNumMax.put(noteBook, noteSequence);
    }


    /**
     * Finds the notebook name for the guid; an unregistered guid files the number under a null
     * key.
     */
    public void SetNoteSequenceNum(String guid, int sequenceID)
    {
      String noteName = noteBookGuid.get(guid);
      noteUpdateSequenceNumMax.put(noteName, sequenceID);
    }

    /**
     * SharedPreferencesに現在のシーケンス番号を保存する
     * @param guid
     */

    public void  NoteSequenceNumSave(String guid)
    {
      // commit() writes synchronously, unlike the apply() calls elsewhere. The guid must be
      // registered first, or the missing value unboxes into a NullPointerException.
      String noteName = noteBookGuid.get(guid);
      Integer maxNum = noteUpdateSequenceNumMax.get(noteName);
      preferences.edit().putInt(noteName + "_SequenceNum", maxNum).commit();
    }

    /**
     * Guidを指定してそのノートの最大のシーケンスデータを取得する
     * @param guid GuidInfo
     * @return
     */
    public int GetCurrentSequenceNum(String guid)
    {
      // Same precondition as above: an unregistered guid makes the unboxing of a null value throw.
      String noteName = noteBookGuid.get(guid);
      return noteUpdateSequenceNumMax.get(noteName);
    }

    /**
     * Returns the map itself, so later SetNoteBookGuid calls show up in what callers hold.
     */
    public HashMap<String,String> GetGuidList()
    {
      return noteBookGuid;
    }

  }
}
