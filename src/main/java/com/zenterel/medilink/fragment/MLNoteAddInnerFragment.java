/*
 * Shows the form for writing a new note as one page of the notes pager and saves it to Firestore
 * under the signed-in user's write history. MLNoteFragment creates it through newInstance, which
 * keeps a static reference back to that fragment. After each save attempt, whether it succeeds or
 * fails, the form asks that fragment to reload the list so a new note can appear as a tab. Scroll
 * motion callbacks also hide or show the activity's action bar.
 */
package com.zenterel.medilink.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.NotePearentItem;
import com.zenterel.medilink.observablescrollview.ObservableScrollViewCallbacks;
import com.zenterel.medilink.observablescrollview.ScrollState;

import java.io.File;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class MLNoteAddInnerFragment extends Fragment implements ObservableScrollViewCallbacks {
    private static final String TAG = "MLNoteAddInnerFragment";
    private ActionBar ab;
    private static MLNoteFragment mMLNoteFragment;
    private int viewpager_index;
    private View view;

    /**
     * newInstance constructor for creating fragment with arguments
     */
    public static MLNoteAddInnerFragment newInstance(NotePearentItem noteData, MLNoteFragment mNoteFrag, int viewpager_index) {
        mMLNoteFragment = mNoteFrag;
        MLNoteAddInnerFragment noteFrag = new MLNoteAddInnerFragment();
        Bundle _bundle = new Bundle();
        _bundle.putString("note_id", noteData.getNote_id());
        _bundle.putString("note_description", noteData.getDescription());
        _bundle.putInt("tab_index", Integer.valueOf(noteData.getIndex()));
        _bundle.putInt("viewpager_index", Integer.valueOf(viewpager_index));
        noteFrag.setArguments(_bundle);
        return noteFrag;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // Read on every call, even when the cached view is reused, so a save always files the note
        // under the page index this instance was created with.
        viewpager_index = getArguments().getInt("viewpager_index");
        // The view is inflated and wired once and then reused, so the click listeners are attached
        // only once per instance.
        if (view == null) {
            view = paramLayoutInflater.inflate(R.layout.fragment_note_add_view, paramViewGroup, false);
            ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
            TextInputEditText noteName = (TextInputEditText) view.findViewById(R.id.note_name);
            TextInputEditText etNoteDescription = (TextInputEditText) view.findViewById(R.id.note_description);
            Button saveNoteData = (Button) view.findViewById(R.id.button2);
            Button clearNoteData = (Button) view.findViewById(R.id.button4);
            saveNoteData.setOnClickListener((l) -> {
                // A random UUID becomes both the Firestore document id and the note's note_id, so
                // the saved object already carries the id that loadData later sets from
                // document.getId().
                String user_write_document = UUID.randomUUID().toString();
                // File.separator is a slash on Android, giving UsersWriteHistory, the user id,
                // write_histories and the UUID as one document path inside the collection
                // MLNoteFragment.loadData reads.
                String user_write_path = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_histories" + File.separator + user_write_document;
                // requireNonNull throws NullPointerException if either field returns null text;
                // the date is the moment of saving.
                NotePearentItem _data = new NotePearentItem(viewpager_index, Objects.requireNonNull(noteName.getText()).toString(), Objects.requireNonNull(etNoteDescription.getText()).toString(), new Date(), "", false);
                _data.setNote_id(user_write_document);
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.document(user_write_path).set(_data).addOnSuccessListener(result -> {
                    Log.d(TAG, "DocumentSnapshot successfully written!");
                }).addOnFailureListener(e -> {
                    Log.w(TAG, "Error adding document", e);
                    Toast.makeText(view.getContext(), "ノートを保存できませんでした", Toast.LENGTH_LONG).show();
                }).addOnCompleteListener(task -> {
                    if (mMLNoteFragment == null) mMLNoteFragment = (MLNoteFragment) getParentFragment();
                    if (mMLNoteFragment != null) {
                        mMLNoteFragment.loadData();
                    }
                });
            });
            // Clearing only empties the two fields; nothing is written to Firestore.
            clearNoteData.setOnClickListener((l) -> {
                noteName.setText("");
                etNoteDescription.setText("");
            });
        }
        // Runs on every view creation, so returning to this page brings back an action bar hidden
        // by an earlier scroll.
        if (ab != null && !ab.isShowing()) {
            ab.show();
        }
        return view;
    }

    @Override
    public void onScrollChanged(int i, boolean b, boolean b1) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * UP hides the action bar and DOWN shows it; any other state leaves it as it is. The bar is
     * looked up anew here, not taken from the cached field.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }
}
