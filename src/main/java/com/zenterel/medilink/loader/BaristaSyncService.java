/*
 * Migrates a user's cloud data from an old account id to a new one, running as a started service
 * with a foreground notification. onStartCommand gets the two ids from the intent extras or from
 * shared preferences. On a worker thread it seeds the new account's first note and eight default
 * tags in Firestore, asks five callable Cloud Functions to copy other histories, and reads the old
 * write-history collection. That read is handed to a completion listener together with this
 * service, the tag references and the target paths, which are exactly the arguments onTaskComplete
 * takes. onTaskComplete rewrites each note's tags to the new account's tags and copies the notes
 * in batches. The static pref, mFirestore and mFunctions fields are set in onStartCommand and must
 * be set before setCopyTest or onTaskComplete run.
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
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.evernote.edam.error.EDAMSystemException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.functions.FirebaseFunctions;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NotePearentItem;
import com.zenterel.medilink.models.NoteTagItem;
import com.zenterel.medilink.util.EvernoteAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BaristaSyncService extends Service {
    private static final String TAG = BaristaSyncService.class.getSimpleName();
    /**
     * Its value 1 is used as the id of the foreground notification passed to startForeground.
     */
    private static final int ONE_MUINITE    = 1;
    /**
     * Minutes passed to setAlarmManager when the copy throws an EDAMSystemException; 30 minutes
     * becomes a 1800-second delay.
     */
    private static final int TIRTY_MUINITES = 30;
    /**
     * This is the channel id below Android O; from O on, the id comes from
     * createNotificationChannel, which is given the same string.
     */
    private static final String NOTFICATION_ID = "evernote_sync";
    /**
     * Extra seconds added to every alarm delay in setAlarmManager; it starts at 0.
     */
    private int rateLimitDuration = 0;
    /**
     * These fields are static and reassigned on each onStartCommand, so every instance shares the
     * last values; setCopyTest and onTaskComplete rely on them already being set.
     */
    private static SharedPreferences pref;
    private static FirebaseFirestore mFirestore;
    private static FirebaseFunctions mFunctions;

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * NotificationChannel exists only from API 26, hence the version guard in onStartCommand.
     * IMPORTANCE_NONE keeps the sync notification silent. Creating a channel whose id already
     * exists only updates it, so repeating this on each start adds no duplicates.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Calls the named callable Cloud Function without waiting for it, so the five calls in
     * onStartCommand run concurrently and can complete in any order. continueWith without an
     * executor runs on the main thread, which is why a Toast can be shown here. No caller uses the
     * returned string; only the debug toast shows the result or the exception.
     */
    private void setCopyTest(String functionName, Map<String, Object> input_data) {
        mFunctions.getHttpsCallable(functionName)
                .call(input_data)
                .continueWith(task -> {

             if(task.isSuccessful()) {
                 // getData() is cast to String, so the function must return a string result.
                 String result = (String) task.getResult().getData();
                 if(MLSessionActivity.getDebugLogToast()) {
                     Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                 }
                 return result;
             } else {
                 String e = task.getException().toString();
                 if(MLSessionActivity.getDebugLogToast()) {
                     Toast.makeText(getApplicationContext(), e, Toast.LENGTH_SHORT).show();
                 }
                 return e;
             }
        });

    }

    /**
     * The intent is read on the worker thread and must carry extras, because getExtras() is
     * dereferenced without a check. START_NOT_STICKY means the system does not restart the service
     * after killing it, so each migration needs a fresh start intent.
     */
    @Override
    public int onStartCommand(@NonNull Intent intent, int i, int i1) {
        String channelId = NOTFICATION_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId  = createNotificationChannel("evernote_sync", "evernote_sync");
        }
        final Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(false)
                .setSmallIcon(R.mipmap.ic_stat_notification_medilink)//アイコン設定
                .setContentTitle(getString(R.string.barista_notification_title))//メインのメッセージ
                .setContentText(getString(R.string.barista_notification_message))//2行目のメッセージ
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        // These static fields are set on the main thread before the worker thread starts, so the
        // thread and later callbacks see them set.
        pref = getApplicationContext().getSharedPreferences("pref_login",Context.MODE_PRIVATE);
        mFirestore = FirebaseFirestore.getInstance();
        // Callable functions are looked up in the asia-northeast1 region, so the copy functions
        // must be deployed there.
        mFunctions = FirebaseFunctions.getInstance("asia-northeast1");

        // The work runs on a separate thread because Tasks.await below blocks and must not be
        // called on the main thread.
        new Thread(() -> {
            startForeground(ONE_MUINITE, notification);

            // コピー前と後のIDを取得する
            String old_data;
            String new_data;
            // With user_update true, the ids come from the oldname and newname extras; otherwise
            // they come from the old_login and login preferences. Example: extras
            // {user_update=true, oldname=a, newname=b} migrate a to b, whatever the stored
            // preferences say.
            Bundle bundle = intent.getExtras();
            if(bundle.getBoolean("user_update")){
                old_data = bundle.getString("oldname");
                new_data = bundle.getString("newname");
                Log.d(TAG,"データ以降　" + old_data + " -> " + new_data);

            }else{
                // ログイン前のID,ログイン後のIDを取得
                old_data = pref.getString("old_login", null);
                new_data = pref.getString("login", null);
            }

            // Both ids are required; if either one is null, no Firestore or Cloud Function work is
            // started.
            if (old_data != null && new_data != null) {

                //ライブラリーのフィルダーがなければ事前作成
                try {
                    // Blocks until the existence check returns; any failure, including an
                    // interrupt, is caught below and the migration goes on to the tags.
                    DocumentSnapshot receive_data = Tasks.await(FirebaseFirestore.getInstance().document("UsersWriteHistory" + File.separator + new_data + File.separator +
                            "write_histories" + File.separator + "first_note_tab").get());
                    // The first note is written only when no first_note_tab document exists under
                    // new_data.
                    if (receive_data == null || !receive_data.exists()) {

                        //初回ノートの作成
                        NotePearentItem first_note = new NotePearentItem(0,
                                "最初のノート", "これは最初に設定しているノートです。本のメモ、マーカー、ブックマークがここに記録されます。",
                                new Date(), "", false);
                        first_note.setNote_id("first_note_tab");

                        // This write goes to the id returned by MLSessionActivity.getUserId_2(),
                        // not to new_data, and it is not awaited.
                        FirebaseFirestore.getInstance().document("UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator +
                                "write_histories" + File.separator + "first_note_tab").set(first_note);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //最初のタグの作成
                try {
                    // All eight tags go into one batch so they are committed together. set()
                    // replaces any tag document with the same id, so existing tags under these ids
                    // are reset to these defaults. The commit is not awaited, so the note copy
                    // below can start before it lands.
                    WriteBatch batch = mFirestore.batch();

                    // タグの保存
                    DocumentReference firstTag1 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("memo");
                    NoteTagItem writetag1 = new NoteTagItem("メモ", true, new Date(), false);
                    batch.set(firstTag1, writetag1);

                    DocumentReference firstTag2 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("bookmark");
                    NoteTagItem writetag2 = new NoteTagItem("ブックマーク", true, new Date(), false);
                    batch.set(firstTag2, writetag2);

                    DocumentReference firstTag3 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker");
                    NoteTagItem writetag3 = new NoteTagItem("マーカー", true, new Date(), false);
                    batch.set(firstTag3, writetag3);

                    DocumentReference firstTag4 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_blue");
                    NoteTagItem writetag4 = new NoteTagItem("マーカー（青）", true, new Date(), false);
                    batch.set(firstTag4, writetag4);

                    DocumentReference firstTag5 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_green");
                    NoteTagItem writetag5 = new NoteTagItem("マーカー（緑）", true, new Date(), false);
                    batch.set(firstTag5, writetag5);

                    DocumentReference firstTag6 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_red");
                    NoteTagItem writetag6 = new NoteTagItem("マーカー（赤）", true, new Date(), false);
                    batch.set(firstTag6, writetag6);

                    DocumentReference firstTag7 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_yellow");
                    NoteTagItem writetag7 = new NoteTagItem("マーカー（黄）", true, new Date(), false);
                    batch.set(firstTag7, writetag7);

                    //送り先
                    DocumentReference firstTag8 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("evernote");
                    // Unlike the seven other tags, the Evernote tag is created with its second
                    // flag set to false.
                    NoteTagItem writetag8 = new NoteTagItem("Evernote", false, new Date(), false);
                    batch.set(firstTag8, writetag8);

                    batch.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //読了
                Map<String, Object> input_data = new HashMap<>();
                input_data.put("oldname", old_data);
                input_data.put("newname", new_data);

                setCopyTest("copyReadHistory", input_data);
                setCopyTest("copyUsersMovieStarHistory", input_data);
                setCopyTest("copyUsersMovieHistory", input_data);
                setCopyTest("copySearchHistory", input_data);
                setCopyTest("copyResumeHistory", input_data);

                //過去ノート
                String old_data2 = "UsersWriteHistory" + File.separator + old_data + File.separator + "write_history_datas";
                //新しいデータ保存場所
                String new_data2 = "UsersWriteHistory" + File.separator + new_data + File.separator + "write_history_datas";

                //古いデータを取得
                AtomicInteger count = new AtomicInteger();
                try {
                    // These references point at the same eight documents seeded above;
                    // onTaskComplete maps old tag ids onto them.
                    DocumentReference firstTag1 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("memo");
                    DocumentReference firstTag2 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("bookmark");
                    DocumentReference firstTag3 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker");
                    DocumentReference firstTag4 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_blue");
                    DocumentReference firstTag5 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_green");
                    DocumentReference firstTag6 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_red");
                    DocumentReference firstTag7 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("marker_yellow");
                    DocumentReference firstTag8 = FirebaseFirestore.getInstance().collection("UsersWriteHistory" + File.separator + new_data + File.separator + "tags").document("evernote");

                    // The old notes are read asynchronously; the listener receives this service,
                    // the eight references, the shared counter and both new paths.
                    Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(old_data2).get();
                    task.addOnCompleteListener(new BaristaSyncCompleteListener(this, firstTag1, firstTag2, firstTag3, firstTag4,
                            firstTag5, firstTag6, firstTag7, firstTag8, count, new_data2, new_data));

                } catch (Exception e) {
                    e.printStackTrace();
                    // An EDAMSystemException schedules a retry through EvernoteAlarmManager 30
                    // minutes later; every other failure is only printed.
                    if (e instanceof EDAMSystemException) {
                        setAlarmManager(TIRTY_MUINITES);
                    }
                } finally {
                    // Runs right after the listener is registered, so the note copy continues in
                    // the callback without the foreground notification.
                    stopForeground(true);
                }
            }
        }).start();

        return START_NOT_STICKY;
    }

    /** Copies the old notes to new_data2 with their tags remapped to the eight new tag references. */
    void onTaskComplete(DocumentReference firstTag1, DocumentReference firstTag2, DocumentReference firstTag3,
                        DocumentReference firstTag4, DocumentReference firstTag5, DocumentReference firstTag6,
                        DocumentReference firstTag7, DocumentReference firstTag8, AtomicInteger count,
                        String new_data2, String new_data, Task<QuerySnapshot> task1) {
        // If the read fails, only the exception is logged; nothing is copied and no migration
        // marker is written.
        if (task1.isSuccessful()) {
            // データのコピー
            WriteBatch batch = mFirestore.batch();

            for (DocumentSnapshot document : task1.getResult()) {
                NoteItem note_item = document.toObject(NoteItem.class);
                // タグの差し替え処理を行う
                List<DocumentReference> test = new ArrayList<>();
                // Old tags are matched by document id alone, so their account path does not
                // matter, and any id outside the eight known ones is dropped. Example: tags [memo,
                // custom1, marker_red] become [new memo ref, new marker_red ref], and duplicates
                // in the old list stay duplicated.
                for (DocumentReference old_id : note_item.getTags()) {

                    Log.d(TAG, old_id.getId());
                    if (old_id.getId().equals("memo")) {
                        test.add(firstTag1);
                        Log.d(TAG, firstTag1.getId());
                    }
                    if (old_id.getId().equals("bookmark")) {
                        test.add(firstTag2);
                        Log.d(TAG, firstTag2.getId());
                    }
                    if (old_id.getId().equals("marker")) {
                        test.add(firstTag3);
                        Log.d(TAG, firstTag3.getId());
                    }
                    if (old_id.getId().equals("marker_blue")) {
                        test.add(firstTag4);
                        Log.d(TAG, firstTag4.getId());
                    }
                    if (old_id.getId().equals("marker_green")) {
                        test.add(firstTag5);
                        Log.d(TAG, firstTag5.getId());
                    }
                    if (old_id.getId().equals("marker_red")) {
                        test.add(firstTag6);
                        Log.d(TAG, firstTag6.getId());
                    }
                    if (old_id.getId().equals("marker_yellow")) {
                        test.add(firstTag7);
                        Log.d(TAG, firstTag7.getId());
                    }
                    if (old_id.getId().equals("evernote")) {
                        test.add(firstTag8);
                        Log.d(TAG, firstTag8.getId());
                    }
                }
                note_item.setTags(test);
                Log.d(TAG, note_item.getTags().toString());

                count.getAndIncrement();
                // Each note keeps its document id under new_data2, so running the copy twice
                // overwrites the notes rather than duplicating them.
                batch.set(mFirestore.collection(new_data2).document(document.getId()), note_item);
                Log.d(TAG,"copy = "+note_item.getTags().toString());
                // 400件を超えたらコミットして新しいバッチにする
                if(count.get() > 400){
                    batch.commit();
                    count.set(0);
                    batch = mFirestore.batch();
                }

            }
            // バッチ実行
            if(count.get() > 0) {
                // addOnCompleteListener fires on failure too, so the marker below
                // is written only when this commit succeeded.
                batch.commit().addOnCompleteListener(task2 -> {
                    if (!task2.isSuccessful()) {
                        Log.d(TAG, String.valueOf(task2.getException()));
                        return;
                    }
                    // Only the final commit's success leads here, and only when at least one note
                    // was left pending after the loop; an empty old collection writes no marker.
                    Date date = Calendar.getInstance().getTime();
                    Map<String, Object> test2 = new HashMap<>();
                    test2.put("is_write_history_migration", new Timestamp(date));
                    // set() without merge options replaces the whole UsersDatas document for
                    // new_data with this single field.
                    FirebaseFirestore.getInstance().document("UsersDatas" + File.separator + new_data).set(test2)
                            .addOnCompleteListener(task3 -> {
                        if(task3.isSuccessful()){
                                // Firestore delivers listeners on the main thread by default, so
                                // the Toast can be shown directly here.
                                Toast.makeText(this.getApplicationContext(), "書き込み履歴データの移行が完了しました。閲覧履歴は反映まで数分お待ちください。",
                                Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            }
        } else {
            Log.d(TAG, task1.getException().toString());
        }
    }

    /**
     * Schedules a one-shot broadcast to EvernoteAlarmManager after rateLimitDuration seconds plus
     * the given minutes. Example: 0 + 30 * 60 = 1800 seconds from now. Request code 1 with flags 0
     * reuses the same PendingIntent, so a later call replaces the earlier alarm. RTC does not wake
     * a sleeping device, so the broadcast can fire late.
     */
    private void setAlarmManager(int tirtyMuinites) {
        Intent myIntent = new Intent(BaristaSyncService.this, EvernoteAlarmManager.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(BaristaSyncService.this, 1, myIntent,0);
        int delay = rateLimitDuration + (tirtyMuinites * 60);
        Log.d("evernote", "delay=" + delay);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        Log.d("evernote", "setAlarmManager End");
    }
}
