package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.NoteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's history and notes as the app keeps them in Firestore (documents of the app's own models,
 * HistoryItem and NoteItem, as its viewer writes them), and the history lists as a user sees them.
 */
final class HistoryHost {

    private HistoryHost() {
    }

    static String readings() {
        return "UsersHistory/" + MLSessionActivity.getUserId_2() + "/browsing_histories";
    }

    static String notes() {
        return "UsersWriteHistory/" + MLSessionActivity.getUserId_2() + "/write_history_datas";
    }

    /** A page the user read, secondsAgo seconds ago: its title's id, the page's anchor id and file. */
    static void read(String docId, String titleId, String tagId, String file, String pageTitle, long secondsAgo) {
        Timestamp at = new Timestamp(System.currentTimeMillis() / 1000 - secondsAgo, 0);
        FirebaseFirestore.getInstance().collection(readings()).document(docId)
                .set(new HistoryItem(titleId, pageTitle, at, "{}", tagId, file, titleId));
    }

    /** A note (mode 0 memo, 1 bookmark) the user wrote on the page with this anchor id, secondsAgo seconds ago. */
    static void note(String docId, int mode, String tagId, String file, String text, long secondsAgo) {
        Timestamp at = new Timestamp(System.currentTimeMillis() / 1000 - secondsAgo, 0);
        FirebaseFirestore.getInstance().collection(notes()).document(docId)
                .set(new NoteItem(mode, mode == 1 ? text : "", at, "{}", false, "title", text,
                        "first_note_tab", tagId, null, file, at, null, "", ""));
    }

    static DocumentSnapshot doc(String path, String docId) {
        return FirebaseFirestore.getInstance().collection(path).document(docId).get().getResult();
    }

    /** The rows of a history list as bound (headers left out), each holder with its row's page title or note. */
    static List<RecyclerView.ViewHolder> rows(RecyclerView list) {
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : AppHost.bind(list)) {
            if (holder.itemView.findViewById(R.id.bookTitle2) != null) {
                rows.add(holder);
            }
        }
        return rows;
    }

    static List<String> shown(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows(list)) {
            shown.add(((TextView) row.itemView.findViewById(R.id.bookTitle2)).getText().toString());
        }
        return shown;
    }

    /** Waits for a sheet holding this view and taps it. */
    static void tapInSheet(int id) {
        AppHost.waitFor(() -> {
            try {
                return SettingsHost.sheetWith(id) != null;
            } catch (AssertionError none) {
                return false;
            }
        });
        SettingsHost.tapInSheet(id);
    }

    /** Taps the row showing this text. */
    static void tap(RecyclerView list, String text) {
        for (RecyclerView.ViewHolder row : rows(list)) {
            if (text.contentEquals(((TextView) row.itemView.findViewById(R.id.bookTitle2)).getText())) {
                row.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The list of the history page (mode 0 read, 1 write) that the host fragment's pager shows. */
    static RecyclerView list(Fragment host, int mode) {
        for (Fragment page : host.getChildFragmentManager().getFragments()) {
            if (page instanceof MLHistoryInnerFragment && page.getView() != null && page.getArguments().getInt("mode") == mode) {
                return page.getView().findViewById(R.id.gridView);
            }
        }
        throw new AssertionError("no page " + mode);
    }

    /** The next activity the screen started that is of this class (others it started before are passed over). */
    static Intent started(Activity screen, Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(screen).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !activity.getName().equals(intent.getComponent().getClassName())));
        if (intent == null) {
            throw new AssertionError(activity.getSimpleName() + " not started");
        }
        return intent;
    }
}
