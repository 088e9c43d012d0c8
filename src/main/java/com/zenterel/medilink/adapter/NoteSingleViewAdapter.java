/*
 * Shows at most one row: the name of a note section given to the constructor, with a delete icon.
 * Tapping the name opens an edit sheet; saving shows the new name at once and writes it as
 * description into the matching UsersWriteHistory/<user id>/write_histories document. The delete
 * icon opens a confirmation sheet that sets delete_flg on that document. Both actions find the
 * document by note_id and call loadData on the MLNoteFragment to refresh. setVisible adds or
 * removes the single row with insert and remove notifications.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLCustomBottomSheetDialog;
import com.zenterel.medilink.fragment.MLNoteFragment;
import com.zenterel.medilink.util.ItemClickListener;

import java.io.File;
import java.util.Date;
import java.util.List;

public class NoteSingleViewAdapter extends RecyclerView.Adapter<NoteSingleViewAdapter.ViewHolder> {

    private boolean mVisible = true;
    private int mViewResId;
    /**
     * Static because the static nested ViewHolder reads it; each new adapter replaces it for the
     * holders of every instance.
     */
    private static Activity context = null;
    /**
     * Also static and replaced on each constructor call, so edit and delete reload through
     * whichever fragment was passed last.
     */
    private static MLNoteFragment mMLNoteFragment = null;
    private Object mDummy = new Object();
    private String section_name = null;
    private String note_id = null;
    private int position = 0;

    public NoteSingleViewAdapter(Activity context, String section_name, String note_id, MLNoteFragment mMLNoteFragment, int _position) {
        this.context = context;
        this.section_name = section_name;
        this.note_id = note_id;
        this.mMLNoteFragment = mMLNoteFragment;
        this.position = _position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_note_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        /* Set Data */
        holder.section_name.setText(this.section_name);
        // The holder keeps the section's note_id for the Firestore lookups made from its sheets.
        holder.note_id = this.note_id;
    }

    @Override
    public int getItemCount() {
        // If not visible, there are no items.
        return mVisible ? 1 : 0;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Notifying only on a real change keeps the row in step with getItemCount: turning visible
     * inserts position 0, and hiding removes it.
     */
    public void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            if (mVisible) {
                notifyItemInserted(0);
            } else {
                notifyItemRemoved(0);
            }
        }
    }

    /**
     * This view holder has a onClick listener for all items in a single row
     * We implement that using OnClickListener
     */

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ItemClickListener clickListener;
        public TextView section_name;
        public ImageView delete;
        public String note_id;

        public String tag;
        private boolean is_edit;


        public ViewHolder(View itemView) {
            super(itemView);

            section_name = (TextView) itemView.findViewById(R.id.section_name);
            // Tapping the name opens the edit sheet, filled with the text currently shown.
            section_name.setOnClickListener(view -> {
                doSectionEdit(section_name);
            });
            delete = (ImageView) itemView.findViewById(R.id.menuImage);

            delete.setOnClickListener(v -> {
                doLogout();
            });
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }

        /**
         * section name edit
         */
        private void doSectionEdit(TextView sectionText) {
            BottomSheetDialog bottomSheetDialog = new MLCustomBottomSheetDialog(context);

            final View view = context.getLayoutInflater().inflate(R.layout.bottomsheet_section_edit, null);

            bottomSheetDialog.setContentView(view);

            // BottomSheetBehavior.from reads the behavior from the sheet container that
            // setContentView placed the view in, so this call must follow setContentView; the peek
            // height is in pixels.
            BottomSheetBehavior.from(((View) view.getParent())).setPeekHeight(1440);

            Button doBtn = view.findViewById(R.id.button2);
            Button canceldBtn = view.findViewById(R.id.button4); // キャンセル
            EditText editText = (EditText) view.findViewById(R.id.txtSection);

            // The editor starts from what the row shows now, not from Firestore.
            editText.setText(sectionText.getText());


            // The row text changes before the query runs, so it shows the new name even if the
            // lookup finds nothing or fails; loadData later refreshes from Firestore.
            doBtn.setOnClickListener(view1 -> {
                /* update data */
                sectionText.setText(editText.getText());

                // Sections live in write_histories, a different collection from the notes in
                // write_history_datas.
                String user_collection_memo = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_histories";
                FirebaseFirestore db_firestore = FirebaseFirestore.getInstance();
                //Take note section id and fetch data
                db_firestore
                        .collection(user_collection_memo)
                        .whereEqualTo("note_id", note_id)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(task -> {
                            // The first document with this note_id gets the new description and a
                            // fresh updated_date whatever its delete_flg. The text is read here
                            // again from the same EditText after the sheet was dismissed.
                            if (task.isSuccessful() && task.getResult().size() > 0) {
                                List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                                DocumentSnapshot documentSnapshot = documentSnapshots.get(0);
                                documentSnapshot.getReference().update(
                                        "updated_date", new com.google.firebase.Timestamp(new Date()),
                                        "description", editText.getText().toString()
                                );
                                mMLNoteFragment.loadData();
                            }
                        });

                bottomSheetDialog.dismiss();
            });
            canceldBtn.setOnClickListener(view1 -> bottomSheetDialog.dismiss());


            bottomSheetDialog.show();
        }



        /**
         * delete confirm
         */
        private void doLogout() {
            BottomSheetDialog bottomSheetDialog = new MLCustomBottomSheetDialog(context);

            final View view = context.getLayoutInflater().inflate(R.layout.bottomsheet_submit, null);

            bottomSheetDialog.setContentView(view);

            BottomSheetBehavior.from(((View) view.getParent())).setPeekHeight(1440);

            final LinearLayout doLayout = view.findViewById(R.id.fragment_bottom_do);
            final LinearLayout canaselLayout = view.findViewById(R.id.fragment_bottom_cansel);
            final TextView doText = view.findViewById(R.id.do_text);
            final TextView canaselText = view.findViewById(R.id.cansel_text);
            final TextView messageText = view.findViewById(R.id.message_text);

            doText.setText(context.getString(R.string.dialog_delete_ok));
            canaselText.setText(context.getString(R.string.dialog_delete_cansel));
            messageText.setText(context.getString(R.string.dialog_delete_note_message));

            // Confirming flags the section deleted rather than removing the document, and only a
            // document with delete_flg false can match.
            doLayout.setOnClickListener(view1 -> {
                String user_collection_memo = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_histories";
                FirebaseFirestore db_firestore = FirebaseFirestore.getInstance();
                db_firestore
                        .collection(user_collection_memo)
                        .whereEqualTo("delete_flg", false)
                        .whereEqualTo("note_id", note_id)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult().size() > 0) {
                                List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                                DocumentSnapshot documentSnapshot = documentSnapshots.get(0);
                                documentSnapshot.getReference().update(
                                        "updated_date", new com.google.firebase.Timestamp(new Date()),
                                        "delete_flg", true
                                );

                                // Online, the fragment reloads once the query returns; offline,
                                // the reload below runs at once.
                                if (MLSessionActivity.enableNetwork) {
                                    mMLNoteFragment.loadData();
                                }
                            }
                        });


                if (!MLSessionActivity.enableNetwork) {
                    mMLNoteFragment.loadData();
                }
                bottomSheetDialog.dismiss();
            });
            canaselLayout.setOnClickListener(view1 -> bottomSheetDialog.dismiss());


            bottomSheetDialog.show();
        }
    }
}
