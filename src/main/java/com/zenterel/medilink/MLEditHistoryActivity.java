/*
 * Shows the history list fragment in browsing mode (0) or writing mode (1), chosen by the
 * "edit_mode" extra, and deletes the entries the user has selected when the toolbar delete action
 * is tapped. The selection lives in static lists on MLHistoryInnerFragment. Each delete method
 * turns that list into one Firestore batch, removes the rows from the fragment's merged adapter,
 * then clears the list. Browsing entries are deleted outright, while writing entries only get
 * delete_flg set to true. A connectivity receiver is registered in onStart and unregistered in
 * onStop.
 */
package com.zenterel.medilink;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.zenterel.medilink.adapter.MypageHorizontalAdapter;
import com.zenterel.medilink.adapter.MypageNoteHistoryItemAdapter;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.models.HistoryItemLocal;
import com.zenterel.medilink.models.NoteItemLocal;

import java.io.File;
import java.util.Objects;

public class MLEditHistoryActivity extends SplashedActivity {

    private static final String TAG = "MLEditHistoryActivity";
    /**
     * Serves as both the fragment tag and the back-stack entry name; MLEvernoteActivity and
     * MLFireBaseActivity look up the same "FugaBackStack" tag in their onBackPressed.
     */
    private static final String STACK_NAME = "FugaBackStack";

    /**
     * 0 selects browsing history and 1 selects writing history; any other value keeps the layout's
     * default title and makes the delete action do nothing.
     */
    private int mode = 0;
    /**
     * Kept so the delete methods can cast it to MLHistoryInnerFragment and reach its
     * mMergeRecyclerAdapter; it is assigned only in onCreate.
     */
    private Fragment fragment = null;
    /**
     * Non-null only while registered, which lets onStart skip registering when a receiver is
     * already active.
     */
    private ConnectionReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mleditnote);
        // Tint the status and navigation bars with the toolbar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_background));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.toolbar_background));
        }


        Intent intent = getIntent();
        // Falls back to 0, browsing mode, when the extra is absent.
        mode = intent.getIntExtra("edit_mode", 0);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        switch (mode) {
            case 0:
                toolbar.setTitle(getString(R.string.browsing_history_edit));
                break;
            case 1:
                toolbar.setTitle(getString(R.string.writing_history_edit));
                break;
        }


        setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar was installed; after setSupportActionBar one is
        // present, so the second call below can skip the check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final FragmentManager fragManager = getSupportFragmentManager();
        try {
            // With flags 0 this asynchronously pops the entries stacked above the one named
            // "noteeditBackStack" and leaves that entry in place; any exception is only printed,
            // so setup continues.
            fragManager.popBackStack("noteeditBackStack", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final FragmentTransaction transaction = fragManager.beginTransaction();
        fragment = MLHistoryInnerFragment.newInstance(mode, true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.main_contents, fragment, STACK_NAME);
        // Because this replacement is on the back stack, the first Back press pops the fragment
        // before the activity can be left.
        transaction.addToBackStack(STACK_NAME);
        transaction.commit();



    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stops a second registration when onStart runs again without an onStop in between.
        if (receiver == null)
        {
            initConnectCheck();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new ConnectionReceiver(this);
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final String url = "";
        final String offset = "";
        getBaristaToken(url, offset);
    }

    @Override
    public void onStop() {

        // receiver is set to null only after unregistering succeeds, so the next onStart registers
        // a fresh one.
        if (receiver != null)
        {
            try {
                this.unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the home and delete items as handled; every other item gets the superclass
        // result.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Item from the menu inflated in onCreateOptionsMenu; which data is deleted depends on
            // mode, chosen once in onCreate.
            case R.id.delete:

                switch (mode) {
                    case 0:
                        deleteBrausingHistoryDatas();
                        break;
                    case 1:
                        deleteWritingHistoryDatas();
                        break;
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolber_menu_file_delete, menu);
        return true;
    }


    /**
     * Soft-deletes the writing-history entries selected in MLHistoryInnerFragment.delete_refs by
     * flagging their Firestore documents, and drops them from the on-screen list.
     */
    public void deleteWritingHistoryDatas() {

        int size_delete_refs = MLHistoryInnerFragment.delete_refs.size();
        // With nothing selected, this returns before setting is_edit_note or building a batch.
        if (size_delete_refs <= 0) return;

        MLMainApplication.is_edit_note = true;
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Every update is added to a single batch, so Firestore applies all of them or none of
        // them when it is committed.
        WriteBatch batch = db.batch();

        // 実際にはdeleteを使わないDelete flagにする
        final String delet_path = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator +
                "write_history_datas" + File.separator;

        // Example: if data_ref is "abc", the document path is UsersWriteHistory/<user
        // id>/write_history_datas/abc. Since update requires an existing document, one missing
        // document fails the whole batch.
        for (NoteItemLocal ni: MLHistoryInnerFragment.delete_refs) {
            final String data_ref = ni.getData_ref();
            final DocumentReference docRef = db.document(delet_path + data_ref);
            batch.update(docRef, "delete_flg", true);
        }

        // Only sub-adapters of type MypageNoteHistoryItemAdapter receive deleteListItem; the
        // merged adapter is redrawn once after the loop.
        int adapter_cnt = ((MLHistoryInnerFragment)fragment).mMergeRecyclerAdapter.getSubAdapterCount();
        for (int i = 0; i < adapter_cnt; i++) {
            if (((MLHistoryInnerFragment) fragment).mMergeRecyclerAdapter.getSubAdapter(i) instanceof MypageNoteHistoryItemAdapter) {
                ((MypageNoteHistoryItemAdapter) ((MLHistoryInnerFragment) fragment).mMergeRecyclerAdapter.getSubAdapter(i)).deleteListItem();
            }
        }
        ((MLHistoryInnerFragment)fragment).mMergeRecyclerAdapter.notifyDataSetChanged();


        // The static selection is emptied and the list redrawn before the asynchronous commit is
        // issued; the batch has already captured every document reference.
        MLHistoryInnerFragment.delete_refs.clear();
        batch.commit().addOnCompleteListener(task -> {});

    }

    /**
     * Permanently deletes the browsing-history documents selected in
     * MLHistoryInnerFragment.delete_history_refs, mirroring the writing-history flow but with
     * batch.delete in place of a flag update.
     */
    public void deleteBrausingHistoryDatas() {

        int delete_size = MLHistoryInnerFragment.delete_history_refs.size();
        if (delete_size <= 0) return;

        // Raised only when at least one entry is selected, because the empty case returns first.
        MLMainApplication.is_read_note = true;
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        WriteBatch batch = db.batch();

        final String delet_path = "UsersHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator +
                "browsing_histories" + File.separator;

        for (HistoryItemLocal ni: MLHistoryInnerFragment.delete_history_refs) {
            final String data_ref = ni.getData_ref();
            final DocumentReference docRef = db.document(delet_path + data_ref);
            // Deleting a document that does not exist does not fail a Firestore batch, so
            // documents already gone do not block the rest.
            batch.delete(docRef);
        }
        int adapter_cnt = ((MLHistoryInnerFragment)fragment).mMergeRecyclerAdapter.getSubAdapterCount();
        for (int i = 0; i < adapter_cnt; i++) {
            // Only MypageHorizontalAdapter sub-adapters are asked to drop items here; note-history
            // adapters stay untouched.
            if (((MLHistoryInnerFragment)fragment).mMergeRecyclerAdapter.getSubAdapter(i) instanceof MypageHorizontalAdapter) {
                ((MypageHorizontalAdapter) ((MLHistoryInnerFragment) fragment).mMergeRecyclerAdapter.getSubAdapter(i)).deleteListItem();
            }
        }
        ((MLHistoryInnerFragment)fragment).mMergeRecyclerAdapter.notifyDataSetChanged();

        // Cleared before commit, so a later tap starts with an empty selection whatever the
        // commit's outcome.
        MLHistoryInnerFragment.delete_history_refs.clear();

        batch.commit().addOnCompleteListener(task -> {});


    }
}
