/*
 * Tests the data imports started from settings. Each test taps a preference, takes the service
 * start the app recorded and runs it by hand with runStarted, because Robolectric only records
 * startService. It then reads the resulting Firestore documents and SharedPreferences. Note
 * queries filter by note_data_id prefix, which keeps each test's notes apart from anything else
 * stored for the same user. The Evernote path is paged across alarm-triggered runs and has a
 * rate-limit retry; the local-database import must not duplicate rows when run twice; the account
 * migration rewrites tag references to the current user. After each test, leave clears the
 * rate-limit property and closes both screens.
 */
package com.zenterel.medilink;

import static com.zenterel.medilink.SettingsHost.openSettings;
import static com.zenterel.medilink.SettingsHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.loader.BaristaSyncService;
import com.zenterel.medilink.loader.EvernoteSyncService;
import com.zenterel.medilink.loader.LocalDbSync;
import com.zenterel.medilink.models.NoteItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data imports started from settings: Evernote, the old app's local database, the old account's write history. */
@RunWith(RobolectricTestRunner.class)
public class DataImportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Both controllers are set by start and passed to SettingsHost.leave after each test.
     */
    private ActivityController<MLMainActivity> main;
    private ActivityController<MLSettingActivity> settings;

    @After
    public void leave() throws Exception {
        // The rate-limit test sets this property to zero, and clearing it keeps that limit from
        // reaching later tests in the same JVM.
        System.clearProperty("evernote.callsPerHour");
        SettingsHost.leave(settings, main);
    }

    private void start() throws Exception {
        main = AppHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);
        settings = openSettings(main);
    }

    /** The host runs the service the app started. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> service) {
        // Takes the next recorded service start in order; asserting its class fails the test if
        // some other service was started first.
        Intent intent = AppHost.nextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Start id 1 is what the Evernote test later compares with the service's stopSelf id.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Notes with no note_data_id are skipped, and an empty prefix matches every note that has one,
     * which the empty-import test uses as a total.
     */
    private List<NoteItem> notes(String uid, String idPrefix) {
        List<NoteItem> notes = new ArrayList<>();
        for (DocumentSnapshot doc : db.collection("UsersWriteHistory/" + uid + "/write_history_datas").get().getResult()) {
            NoteItem note = doc.toObject(NoteItem.class);
            if (note.getNote_data_id() != null && note.getNote_data_id().startsWith(idPrefix)) {
                notes.add(note);
            }
        }
        return notes;
    }

    /**
     * Tag document ids in their stored order, so index 0 is the first tag the note references.
     */
    private static List<String> tagIds(NoteItem note) {
        List<String> ids = new ArrayList<>();
        for (DocumentReference tag : note.getTags()) {
            ids.add(tag.getId());
        }
        return ids;
    }

    private DocumentSnapshot doc(String path) {
        return db.document(path).get().getResult();
    }

    /** The Evernote offsets stored, one a notebook, smallest first. */
    private static List<Integer> evernoteOffsets(SharedPreferences pref) {
        List<Integer> offsets = new ArrayList<>();
        // Each key with this prefix holds one notebook's offset and is read as an Integer, so a
        // value of another type under such a key would throw ClassCastException.
        for (Map.Entry<String, ?> e : pref.getAll().entrySet()) {
            if (e.getKey().startsWith("evernote_history_")) {
                offsets.add((Integer) e.getValue());
            }
        }
        // Sorting makes the result independent of the preference map's iteration order, so it can
        // be compared with a fixed list.
        Collections.sort(offsets);
        return offsets;
    }

    @Test
    public void evernoteNotesArePagedIntoWriteHistoryUntilNoneAreLeft() throws Exception {
        start();
        String uid = MLSessionActivity.getUserId_2();
        SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

        tap(settings, "evernote_2_firestore");
        ServiceController<EvernoteSyncService> sync = runStarted(EvernoteSyncService.class);
        // each notebook's page is stored under its own offset: 3 and 5 notes (the other notebook is left alone)
        AppHost.waitFor(() -> evernoteOffsets(pref).equals(List.of(3, 5)));
        // the run is over: the service stops until the alarm starts it again
        AppHost.waitFor(() -> shadowOf(sync.get()).getStopSelfId() == 1);
        List<NoteItem> notes = notes(uid, "MED01");
        assertEquals(8, notes.size());
        Map<String, String> byKind = new HashMap<>();
        for (NoteItem note : notes) {
            // The key is mode and note id; mode-2 notes contribute their color and the others
            // their text. merge joins duplicates with commas, so an unexpected second note under
            // the same key breaks the equality checks.
            byKind.merge(note.getMode() + ":" + note.getNote_data_id(), note.getMode() == 2 ? note.getColor() : note.getText(), (a, b) -> a + "," + b);
        }
        assertEquals("ffff00", byKind.get("2:MED0101"));
        assertEquals("ff0000", byKind.get("2:MED0102"));
        assertEquals("心拍出量 = 1回拍出量 × 心拍数", byKind.get("0:MED0102"));
        assertEquals("栞", byKind.get("1:MED0104"));
        for (NoteItem note : notes) {
            // Every imported note's first tag reference is the evernote tag document.
            assertEquals("evernote", tagIds(note).get(0));
        }

        // the next page a minute later, through the alarm: nothing is left, so the user is marked converted
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The next page is scheduled at most one minute ahead.
        assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() <= 60_000);
        // The alarm's PendingIntent is fired by hand, and the service start it causes is run below
        // in the same way as the first.
        next.operation.send();
        AppHost.waitFor(() -> true);
        runStarted(EvernoteSyncService.class);
        AppHost.waitFor(() -> Boolean.TRUE.equals(doc("UsersDatas/" + uid).getBoolean("is_convert_from_evernote")));
        // The second page added no notes, so the count is still 8 and the user is marked
        // converted.
        assertEquals(8, notes(uid, "MED01").size());
        // Once the user is converted, no further page is scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void evernoteRateLimitRetriesInThirtyMinutes() throws Exception {
        start();
        // A limit of zero calls per hour makes the first Evernote call hit the rate limit.
        System.setProperty("evernote.callsPerHour", "0");
        tap(settings, "evernote_2_firestore");
        runStarted(EvernoteSyncService.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AppHost.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The retry sits between 29 and 30 minutes away, allowing for the time that passed before
        // the alarm was scheduled.
        assertTrue(delay > 29 * 60_000 && delay <= 30 * 60_000);
        // The limited run stored no notebook offsets.
        assertEquals(List.of(), evernoteOffsets(app.getSharedPreferences("pref", Context.MODE_PRIVATE)));
    }

    /** The old app's database, where LocalDbSync looks for it (rows as its queries read them). */
    private void oldLocalDatabase(String[]... rows) {
        // The file is placed in the app's database folder under the name the import looks for,
        // with parent folders created first.
        File file = app.getDatabasePath("medilink.sqlite3");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The full table shape is created, but only the six listed columns and filename are
        // filled, so the remaining columns stay null.
        old.execSQL("CREATE TABLE notebook_tbl (id TEXT, kind TEXT, range TEXT, title TEXT, data TEXT, filename TEXT,"
                + " delflag TEXT, syncsts TEXT, guid TEXT, updatetime TEXT)");
        // The column order matches the order of the values in each row array passed in.
        String[] columns = {"id", "kind", "range", "title", "data", "delflag"};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.length; i++) {
                values.put(columns[i], row[i]);
            }
            values.put("filename", "index.html");
            old.insert("notebook_tbl", null, values);
        }
        old.close();
    }

    @Test
    public void localDatabaseRowsBecomeNotesOnce() throws Exception {
        // Row values follow the id, kind, range, title, data, delflag order; OLDDB-4 is flagged as
        // deleted and must not be imported.
        oldLocalDatabase(
                new String[]{"OLDDB-1", "bookmark", "NONE", "第1章 細胞", "", "0"},
                new String[]{"OLDDB-2", "memo", "", "第2章 循環器", "<en-note>旧アプリのメモ</en-note>", "0"},
                new String[]{"OLDDB-3", "marker", "{12,20}", "第3章 呼吸器", "2,<en-note>肺胞</en-note>", "0"},
                new String[]{"OLDDB-4", "memo", "", "削除したメモ", "<en-note>消した</en-note>", "1"});
        start();
        String uid = MLSessionActivity.getUserId_2();

        // The import runs twice, and the count must still be 3 afterwards: the deleted row is
        // skipped and the second run does not duplicate the first.
        for (int run = 0; run < 2; run++) {
            tap(settings, "local_db_sync");
            ServiceController<LocalDbSync> sync = runStarted(LocalDbSync.class);
            // The service leaves the foreground when its run is finished, and that is the signal
            // awaited here.
            AppHost.waitFor(() -> shadowOf(sync.get()).isForegroundStopped());
            AppHost.waitFor(() -> notes(uid, "OLDDB-").size() == 3);
        }
        Map<String, NoteItem> byId = new HashMap<>();
        for (NoteItem note : notes(uid, "OLDDB-")) {
            byId.put(note.getNote_data_id(), note);
        }
        // Kinds map to modes as follows: bookmark becomes 1, memo 0 and marker 2.
        assertEquals(Arrays.asList(1, 0, 2), Arrays.asList(byId.get("OLDDB-1").getMode(), byId.get("OLDDB-2").getMode(), byId.get("OLDDB-3").getMode()));
        // Only the text inside the en-note element is kept as the memo's text.
        assertEquals("旧アプリのメモ", byId.get("OLDDB-2").getText());
        assertEquals("ff0000", byId.get("OLDDB-3").getColor());
        // The braces of the marker row's range are stripped, so {12,20} is stored as 12,20.
        assertEquals("12,20", byId.get("OLDDB-3").getRange());
        assertEquals(Arrays.asList("marker_red", "marker"), tagIds(byId.get("OLDDB-3")));
    }

    @Test
    public void oldAccountsWriteHistoryMovesToTheCurrentAccount() throws Exception {
        // The old account is the test user itself; the data is later expected under the id
        // returned by getUserId_2.
        String old = AppHost.USER;
        // the old app's sign-in kept on this device, and the old account's data in the cloud
        app.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("login", old).putString("password", AppHost.PASSWORD).commit();
        // Each path takes the account id in place of %s, and each copied collection gets one
        // document named old-1.
        String[] copies = {"UsersHistory/%s/browsing_histories", "UsersMovieHistory/%s/movie_stars_datas",
                "UsersMovieHistory/%s/movie_complate_datas", "UsersDatas/%s/search_histories", "UsersDatas/%s/resume"};
        for (String copy : copies) {
            db.collection(String.format(copy, old)).document("old-1").set(Collections.singletonMap("title", "旧データ"));
        }
        String tags = "UsersWriteHistory/" + old + "/tags";
        // dated, as every note the app writes is
        NoteItem memo = new NoteItem(0, "旧アカウントのメモ", Timestamp.now(), "{}", false, "", "第1章", "first_note_tab", "MIGR-1", null, "", null,
                Arrays.asList(db.collection(tags).document("memo"), db.collection(tags).document("my_own_tag")), "", "");
        NoteItem marker = new NoteItem(2, "", Timestamp.now(), "{}", false, "", "第2章", "first_note_tab", "MIGR-2", "1,5", "", null,
                Arrays.asList(db.collection(tags).document("marker_red"), db.collection(tags).document("marker")), "ff0000", "");
        db.document("UsersWriteHistory/" + old + "/write_history_datas/migr-1").set(memo);
        db.document("UsersWriteHistory/" + old + "/write_history_datas/migr-2").set(marker);

        start();
        String uid = MLSessionActivity.getUserId_2();
        assertEquals(old, MLSessionActivity.pref_login.getString("old_login", null));
        tap(settings, "write_history_migration");
        // The toast names the old account and the current user id, in the form old -> new.
        assertEquals("旧アカウントからのデータ移行開始 " + old + " -> " + uid, ShadowToast.getTextOfLatestToast());
        runStarted(BaristaSyncService.class);
        // Completion is signalled by the migration field appearing on the current user's document.
        AppHost.waitFor(() -> doc("UsersDatas/" + uid).exists() && doc("UsersDatas/" + uid).getData().get("is_write_history_migration") != null);
        assertEquals("書き込み履歴データの移行が完了しました。閲覧履歴は反映まで数分お待ちください。", ShadowToast.getTextOfLatestToast());
        assertTrue(doc("UsersWriteHistory/" + uid + "/write_histories/first_note_tab").exists());
        // The current account ends up with eight tag documents under its tags collection.
        assertEquals(8, db.collection("UsersWriteHistory/" + uid + "/tags").get().getResult().size());
        for (String copy : copies) {
            // The path template is the assertion message, so a failure names the collection that
            // was not copied.
            assertTrue(copy, doc(String.format(copy, uid) + "/old-1").exists());
        }
        NoteItem movedMemo = doc("UsersWriteHistory/" + uid + "/write_history_datas/migr-1").toObject(NoteItem.class);
        NoteItem movedMarker = doc("UsersWriteHistory/" + uid + "/write_history_datas/migr-2").toObject(NoteItem.class);
        // Tag references now point into the current account's tags collection instead of the old
        // account's.
        assertEquals("UsersWriteHistory/" + uid + "/tags/memo", movedMemo.getTags().get(0).getPath());
        assertEquals(1, movedMemo.getTags().size());
        assertEquals(Arrays.asList("marker_red", "marker"), tagIds(movedMarker));
        assertTrue(movedMarker.getTags().get(0).getPath().startsWith("UsersWriteHistory/" + uid + "/"));
    }

    @Test
    public void withoutAnOldDatabaseOrAnOldAccountNothingIsImported() throws Exception {
        start();
        String uid = MLSessionActivity.getUserId_2();
        // An empty prefix counts every note the user has, so any import at all would change this
        // number.
        int before = notes(uid, "").size();

        tap(settings, "local_db_sync");
        ServiceController<LocalDbSync> sync = runStarted(LocalDbSync.class);
        AppHost.waitFor(() -> shadowOf(sync.get()).isForegroundStopped());

        tap(settings, "write_history_migration");
        // With no old account id stored, the migration ends at the tap, and the toast says so.
        assertEquals("旧アカウントIDが存在しないため移行終了", ShadowToast.getTextOfLatestToast());
        // No service start was recorded by the migration tap.
        assertNull(AppHost.nextStartedService());
        assertEquals(before, notes(uid, "").size());
    }
}
