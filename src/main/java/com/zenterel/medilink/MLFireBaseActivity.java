/*
 * Base activity that initializes Firebase, opens the "pref_firebase" preferences and, when a user
 * id exists, attaches snapshot listeners to the user's resume, browsing-history and
 * writing-history collections. setResume records a HistoryItem under UsersDatas/<user id>/resume
 * keyed by contents_id. It updates the first matching document, or adds a new one and then trims
 * browsing history through deleteHistory. deleteHistory keeps only the 5000 most recently updated
 * browsing-history documents. The static Realm helpers save or delete local copies of note and
 * history items.
 */
package com.zenterel.medilink;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.HistoryItemRealm;
import com.zenterel.medilink.models.NoteItemLocalRealm;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@SuppressLint("Registered")
public class MLFireBaseActivity extends MLSessionActivity {

    /**
     * Static, so each onCreate of any subclass instance replaces it with the same application-wide
     * preferences.
     */
    public static SharedPreferences pref_firebase;

    /**
     * Returns the installed versionName, or null when the package lookup throws
     * NameNotFoundException.
     */
    public String getVersion() {

        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info;

        String version = null;

        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before the listener setup below, because that code calls
        // FirebaseFirestore.getInstance().
        FirebaseApp.initializeApp(this);

        // Mode 0 is Context.MODE_PRIVATE.
        pref_firebase = getApplicationContext().getSharedPreferences("pref_firebase", 0);
        setResumeUpdate();
        setBrowsingHistoryUpdate();
    }


    @Override
    public void onBackPressed() {

        final Fragment f = getSupportFragmentManager().findFragmentByTag("FugaBackStack");

        if (f == null || !f.isVisible()) {
            super.onBackPressed();
        } else {
            finish();
        }

    }


    public void setBrowsingHistoryUpdate() {
        // A null or empty user id means no listeners are attached.
        if (getUserId_2() == null || getUserId_2().equals("")) return;

        final String update_path = "UsersHistory" + File.separator + getUserId_2() +  File.separator + "browsing_histories";
        final CollectionReference ref = FirebaseFirestore.getInstance().collection(update_path);

        ref.addSnapshotListener((value, e) -> {
        });

        final String update_path1 = "UsersWriteHistory" + File.separator + getUserId_2() +  File.separator + "write_history_datas";
        final CollectionReference ref1 = FirebaseFirestore.getInstance().collection(update_path1);

        ref1.addSnapshotListener((value, e) -> {
        });

    }
    /**
     * deleteFromRealm needs an open write transaction on the Realm owning the items; the first
     * exception ends the loop and leaves the remaining items in place.
     */
    private static void deleteNoteItems(ArrayList<NoteItemLocalRealm> items, Realm realm) {
        try {
            for (NoteItemLocalRealm item : items) {

                item.deleteFromRealm();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * copyToRealmOrUpdate inserts each item or overwrites the stored object with the same primary
     * key, and must run inside a write transaction.
     */
    private static void saveNoteItems(ArrayList<NoteItemLocalRealm> items, Realm realm) {
        try {
            for (NoteItemLocalRealm item : items) {
                realm.copyToRealmOrUpdate(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setResumeUpdate() {
        if (getUserId_2() == null || getUserId_2().equals("")) return;

        final String update_path = "UsersDatas" + File.separator + getUserId_2() +  File.separator + "resume";
        final CollectionReference ref = FirebaseFirestore.getInstance().collection(update_path);

        ref.addSnapshotListener((value, e) -> {
        });

    }

    private static void deleteHistoryItems(ArrayList<HistoryItemRealm> items, Realm realm) {
        try {
            for (HistoryItemRealm item : items) {
                item.deleteFromRealm();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private static void saveHistoryItems(ArrayList<HistoryItemRealm> items, Realm realm) {
        try {
            for (HistoryItemRealm item : items) {
                realm.copyToRealmOrUpdate(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Network access is disabled first, so the query below is answered from Firestore's local
     * cache and writes are queued locally until enableNetwork runs in the completion listener.
     */
    public void setResume(HistoryItem item, String contents_id) {

        final String create_path = "UsersDatas" + File.separator + getUserId_2() +  File.separator + "resume";
        FirebaseFirestore.getInstance().disableNetwork();

        final CollectionReference ref = FirebaseFirestore.getInstance().collection(create_path);
        final Query query = ref.whereEqualTo("contents_id", contents_id);
        query.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (Objects.requireNonNull(task.getResult()).size() < 1) {
                    FirebaseFirestore.getInstance().collection(create_path).document()
                            .set(item)
                            .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                            .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                            .addOnCompleteListener(task15 -> deleteHistory());
                } else {
                    // When several documents share contents_id, only the first returned one is
                    // updated.
                    DocumentSnapshot document = task.getResult().getDocuments().get(0);
                    document.getReference().update("updated_date", new Timestamp(new Date()),
                            "url", item.getUrl(),
                            "subtitle", item.getSubtitle(),
                            "id", item.getId(),
                            "option", item.getOption()
                            );

                }
            } else {
                // A failed query is treated like an empty result, and a new document is added.
                FirebaseFirestore.getInstance().collection(create_path).document()
                        .set(item)
                        .addOnSuccessListener(aVoid -> Log.d("", "DocumentSnapshot successfully written!"))
                        .addOnFailureListener(e -> Log.w("", "Error adding document", e))
                        .addOnCompleteListener(task14 -> deleteHistory());
            }
            // Runs after either branch, so the network is re-enabled whether the query succeeded
            // or failed.
            FirebaseFirestore.getInstance().enableNetwork();

        });

    }

    public void deleteHistory() {

        final String create_path = "UsersHistory" + File.separator + getUserId_2() + File.separator +
                "browsing_histories";
        // Sorting newest first puts the entries to keep at the front; orderBy also excludes
        // documents that lack an updated_date field, so those are never deleted here.
        FirebaseFirestore.getInstance().collection(create_path).orderBy("updated_date", Query.Direction.DESCENDING).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                // Keep only the 5000 newest entries
                if (Objects.requireNonNull(task.getResult()).size() > 5000) {
                    final List<DocumentSnapshot> ds_list= task.getResult().getDocuments();
                    // Example: with 5003 documents, indexes 5000, 5001 and 5002, the three oldest,
                    // are deleted one by one rather than as a batch.
                    for (int i = 5000; i < ds_list.size(); i++) {
                        ds_list.get(i).getReference().delete();
                    }
                }
            }
        });
    }

    private static void noOpAction2() { }
    private static void noOpError3(Throwable error) { }
    private static void noOpAction5() { }
    private static void noOpError6(Throwable error) { }
    private static void noOpAction9() { }
    private static void noOpError10(Throwable error) { }
    private static void noOpAction12() { }
    private static void noOpError13(Throwable error) { }


}
