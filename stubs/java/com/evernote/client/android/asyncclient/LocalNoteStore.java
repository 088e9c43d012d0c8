// Part of the Evernote stand-in: the local note store that EvernoteNoteStoreClient answers from, in
// place of Evernote's cloud. Plain data: the two notebooks this app imports from, one other
// notebook, and notes whose titles carry the app's bookmark [B!, memo [M! and marker [H! tags.
// Like Evernote's service it limits the calls an app makes in an hour: the budget is the system
// property evernote.callsPerHour (default 1000); past it a call fails with RATE_LIMIT_REACHED and
// the seconds left in the hour.
package com.evernote.client.android.asyncclient;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class LocalNoteStore {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long START = 1577836800000L; // 2020-01-01T00:00:00Z

    /** {notebook, title, text of the note body} in the order the notes were written. */
    private static final String[][] NOTES = {
            {"mediclink-app-marker-etc", "第1章 細胞の構造[H!MED0101!{ミトコンドリア}はATPを産生する!1", "好気呼吸の場"},
            {"mediclink-app-marker-etc", "第1章 細胞の構造[B!MED0101!栞!0", ""},
            {"mediclink-app-memo", "第2章 循環器[M!MED0102!メモ!0", "心拍出量 = 1回拍出量 × 心拍数"},
            {"mediclink-app-marker-etc", "第2章 循環器[H!MED0102!{洞房結節}が歩調取りとなる!3", "刺激伝導系の起点"},
            {"個人ノート", "買い物リスト", "聴診器、ペンライト"},
            {"mediclink-app-marker-etc", "第3章 呼吸器[H!MED0103!肺胞でガス交換が行われる!2", ""},
            {"mediclink-app-memo", "第3章 呼吸器[M!MED0103!メモ!0", "1秒率 70%未満で閉塞性換気障害"},
            {"mediclink-app-marker-etc", "第4章 腎臓[H!MED0104!{糸球体}で血漿が濾過される!4", "GFR 約100 mL/分"},
            {"mediclink-app-memo", "第4章 腎臓[B!MED0104!栞!0", ""},
    };

    static final LocalNoteStore INSTANCE = new LocalNoteStore();

    final List<Notebook> notebooks;
    final List<Note> notes;
    /** Highest update sequence number in the store. */
    final int updateCount;

    private LocalNoteStore() {
        List<Notebook> books = new ArrayList<>();
        List<Note> list = new ArrayList<>();
        int usn = 0;
        for (String[] row : NOTES) {
            Notebook notebook = null;
            for (Notebook b : books) {
                if (b.getName().equals(row[0])) {
                    notebook = b;
                }
            }
            if (notebook == null) {
                notebook = new Notebook();
                notebook.setName(row[0]);
                notebook.setGuid(guid("notebook:" + row[0]));
                notebook.setUpdateSequenceNum(++usn);
                books.add(notebook);
            }
            String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>" + row[2] + "</en-note>";
            Note note = new Note();
            note.setGuid(guid("note:" + row[1]));
            note.setNotebookGuid(notebook.getGuid());
            note.setTitle(row[1]);
            note.setContent(content);
            note.setContentLength(content.getBytes(StandardCharsets.UTF_8).length);
            note.setCreated(START + list.size() * DAY);
            note.setUpdated(START + list.size() * DAY + DAY / 2);
            note.setUpdateSequenceNum(++usn);
            note.setActive(true);
            list.add(note);
        }
        notebooks = Collections.unmodifiableList(books);
        notes = Collections.unmodifiableList(list);
        updateCount = usn;
    }

    private static final long HOUR = 60L * 60 * 1000;
    private long hourStart;
    private int callsThisHour;

    /** Counts one call against the hour's budget. */
    synchronized void call() throws EDAMSystemException {
        long now = System.currentTimeMillis();
        if (now - hourStart >= HOUR) {
            hourStart = now;
            callsThisHour = 0;
        }
        if (callsThisHour >= Integer.getInteger("evernote.callsPerHour", 1000)) {
            EDAMSystemException limit = new EDAMSystemException(EDAMErrorCode.RATE_LIMIT_REACHED);
            limit.setRateLimitDuration((int) ((hourStart + HOUR - now + 999) / 1000));
            throw limit;
        }
        callsThisHour++;
    }

    private static String guid(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
