/*
 * Lists a user's notes (memos, bookmarks and markers) for an MLNoteInnerFragment page and handles
 * taps and the delete icon. Binding copies each NoteItem's text, titles, icon and formatted date
 * into a recycled holder, and stores its note_data_id, range and mode on the holder. A tap looks
 * the note up in the local Realm database, going from TagItem to ReadItemContents to
 * BookShelfItem. It then opens the contents through MLMainApplication.invokeNativeMethod and
 * stamps the matching Firestore note document with the current time. The delete icon asks for
 * confirmation in a bottom sheet, sets delete_flg on the Firestore document and makes the fragment
 * reload its data.
 */
package com.zenterel.medilink.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLNoteInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class NoteArrayAdapter extends RecyclerView.Adapter<NoteArrayAdapter.ViewHolder> {

    /**
     * Replaced by the constructor's list, which the adapter keeps and reads by reference.
     */
    private ArrayList<NoteItem> adapterData = new ArrayList<NoteItem>();
    /** The page this adapter lists; its holders open, delete and reload through it. */
    private MLNoteInnerFragment context = null;
    private ArrayList<DocumentSnapshot> adapterTagData = new ArrayList<DocumentSnapshot>();

    public NoteArrayAdapter(ArrayList<NoteItem> data, MLNoteInnerFragment _context, ArrayList<DocumentSnapshot> tagdata) {
        adapterData = data;
        this.context = _context;
        adapterTagData = tagdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_note, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured by the click listener below, so a tap acts on the note bound at this position.
        final NoteItem _noteData = adapterData.get(position);
        // Any exception here skips the rest of this block; the date and the flexbox are cleared
        // first. The click listener below is still set.
        try {
            /* Set Data */
            holder.message.setText(_noteData.getText());
            // Holders are recycled, so the fields are blanked before new values go in; if a later
            // step throws, the date stays empty rather than showing another note's date.
            holder.book_title.setText("");
            holder.book_subtitle.setText("");
            holder.date.setText("");
            holder.flexboxDrawable.removeAllViews();
            holder.delete.setImageResource(R.drawable.ic_baseline_delete_24px);
            holder.book_title.setText(_noteData.getTitle());
            holder.book_subtitle.setText(_noteData.getSubtitle());
            /* Memo and Marker has the same range */
            holder.range = _noteData.getRange();
            // Kept on the holder because the delete confirmation queries Firestore with these
            // three values instead of the NoteItem.
            holder.note_data_id = _noteData.getNote_data_id();
            holder.mode = _noteData.getMode();


            // mode 0: memo, 1: bookmark, 2: marker
            switch (_noteData.getMode()) {
                case 0: {
                    holder.category.setImageResource(R.drawable.ic_baseline_create_24px);
                    // Memo and bookmark icons clear any color filter left by a marker bound
                    // earlier to this holder.
                    holder.category.clearColorFilter();
                    holder.category.setBackgroundColor(Color.WHITE);//背景
                    holder.message.setVisibility(View.VISIBLE);
                }
                break;

                case 2: {
                    holder.category.setImageResource(R.drawable.ic_marker_bk_20);
                    holder.message.setVisibility(View.VISIBLE);
                    // The stored color is hex digits without '#'; a value Color.parseColor rejects
                    // throws IllegalArgumentException, and the catch below absorbs it, which also
                    // skips setting the date.
                    holder.category.setColorFilter(Color.parseColor("#"+_noteData.getColor()));
                }

                break;

                case 1: {
                    holder.category.setImageResource(R.drawable.ic_baseline_bookmark_24px);
                    holder.category.clearColorFilter();
                    holder.category.setBackgroundColor(Color.WHITE);//背景
                    holder.message.setVisibility(View.GONE);
                }
                break;
                default:
                    break;
            }

            // The pattern gives year, month and day with Japanese unit characters and a 24-hour
            // time; a note with a null updated_date throws here and keeps the blank date set
            // above.
            SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            StringBuilder sbDate = new StringBuilder();
            String formattedDate = simpleFormat.format(_noteData.getUpdated_date().toDate());
            sbDate.append(formattedDate);
            holder.date.setText(sbDate.toString());

            holder.flexboxDrawable.removeAllViews();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replaced on every bind, so the holder always dispatches to the note it currently shows;
        // taps and long presses are handled alike.
        holder.setClickListener((view, pos, isLongClick) -> {

            /* To play contents */
            ReadItemContents _contentsData = null;
            TagItem tag = null;
            // Every return path below closes this Realm instance, and any added early exit must
            // close it too.
            Realm db = Realm.getDefaultInstance();

            // The note's note_data_id is looked up as a TagItem id; with no tag, or no contents
            // for the tag's filename, the tap does nothing.
            tag = db.where(TagItem.class).equalTo("id", _noteData.getNote_data_id()).findFirst();

            if (tag == null) {
                db.close();
                return;
            }

            _contentsData = db.where(ReadItemContents.class).equalTo("filename", tag.getFilename()).findFirst();

            if (_contentsData == null) {
                db.close();
                return;
            }

            //loading bookshelf data
            BookShelfItem bookShelfItem = db.where(BookShelfItem.class)
                    .equalTo("id", _contentsData.getContents_id())
                    .findFirst();


            String id = "";

            if (tag != null && !tag.getId().equals("")) {
                id = "#" + tag.getId();
            }

            if (_contentsData != null) {
                /* Open the contents and touch the note's updated_date in Firebase */
                final String filename = _contentsData.getFilename() + id;
                final String contents_path = "file://" + (_contentsData.getPath() + filename);
                try {

                    // The contents path and the thumbnail are URL-encoded as query values, and
                    // String.valueOf turns a null thumbnail URL into the text 'null'. If no
                    // BookShelfItem matched, this line throws and the catch below logs it, so
                    // neither the open nor the Firestore update happens.
                    MLMainApplication.invokeNativeMethod(context.getActivity(),
                            "http://app-client.example/contents?contents_url="
                                    + URLEncoder.encode(contents_path, "utf-8")
                                    + "&contents_id=" + _contentsData.getContents_id()
                                    + "&contents_index=" + _contentsData.getIndex()
                                    + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8"), null);


                    String user_collection = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
                    FirebaseFirestore db_firestore = FirebaseFirestore.getInstance();
                    // The note document is found by note_data_id, range and mode together. Only
                    // the first match gets a new updated_date, which moves it to the top of lists
                    // sorted newest first.
                    db_firestore
                            .collection(user_collection)
                            .whereEqualTo("note_data_id", _noteData.getNote_data_id())
                            .whereEqualTo("range", _noteData.getRange())
                            .whereEqualTo("mode", _noteData.getMode())
                            .limit(1)
                            .get()
                            .addOnCompleteListener(task -> {
                                // An empty result or failed task leaves Firestore unchanged, while
                                // the contents were already opened above.
                                if (task.isSuccessful() && task.getResult().size() > 0) {
                                    List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                                    DocumentSnapshot documentSnapshot = documentSnapshots.get(0);
                                    documentSnapshot.getReference().update(
                                            "updated_date", new com.google.firebase.Timestamp(new Date())
                                    );
                                }
                            });


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            db.close();

        });
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, so an item's ID changes when items before it are inserted or
        // removed.
        return position;
    }

    /**
     * This view holder has a onClick listener for all items in a single row
     * We implement that using OnClickListener
     */

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView category;
        public ImageView delete;
        public TextView book_title;
        public TextView book_subtitle;
        public TextView message;
        public TextView date;
        public JSONObject option;
        private FlexboxLayout flexboxDrawable;
        public String range;
        public String note_data_id;
        public int index;
        public int mode;

        /**
         * Set on each bind by onBindViewHolder; onClick and onLongClick forward to it with the
         * adapter position and whether the press was long.
         */
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);
            category = (ImageView) itemView.findViewById(R.id.categoryImage);
            delete = (ImageView) itemView.findViewById(R.id.menuImage);
            book_title = (TextView) itemView.findViewById(R.id.bookTitle1);
            book_subtitle = (TextView) itemView.findViewById(R.id.bookTitle2);
            message = (TextView) itemView.findViewById(R.id.memo_text);
            date = (TextView) itemView.findViewById(R.id.note_date);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            flexboxDrawable = itemView.findViewById(R.id.flexbox_drawable);

            // The delete icon has its own listener, so a tap on it opens the confirmation sheet
            // instead of reaching the row's tap action.
            delete.setOnClickListener(v -> {
                doLogout();
            });
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        /**
         * delete confirm
         */
        private void doLogout() {

            // requireNonNull throws NullPointerException if the fragment is no longer attached to
            // an activity when the icon is tapped.
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Objects.requireNonNull(context.getActivity()));

            final View view = context.getLayoutInflater().inflate(R.layout.bottomsheet_submit, null);

            bottomSheetDialog.setContentView(view);


            final LinearLayout doLayout = view.findViewById(R.id.fragment_bottom_do);
            final LinearLayout canaselLayout = view.findViewById(R.id.fragment_bottom_cansel);
            final TextView doText = view.findViewById(R.id.do_text);
            final TextView canaselText = view.findViewById(R.id.cansel_text);
            final TextView messageText = view.findViewById(R.id.message_text);

            messageText.setText(context.getString(R.string.dialog_delete_message));
            doText.setText(context.getString(R.string.dialog_delete_ok));
            canaselText.setText(context.getString(R.string.dialog_delete_cansel));

            // Confirming starts the Firestore query and dismisses the sheet at once; the result
            // arrives later in the callback.
            doLayout.setOnClickListener(view1 -> {
                String user_collection_memo = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";

                FirebaseFirestore db_firestore = FirebaseFirestore.getInstance();
                // Filtering on delete_flg false keeps an already deleted note from matching again;
                // the other three filters use the values stored on the holder at bind time.
                db_firestore
                        .collection(user_collection_memo)
                        .whereEqualTo("delete_flg", false)
                        .whereEqualTo("note_data_id", note_data_id)
                        .whereEqualTo("range", range)
                        .whereEqualTo("mode", mode)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult().size() > 0) {
                                List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                                DocumentSnapshot documentSnapshot = documentSnapshots.get(0);
                                // The document is kept and only flagged, so queries that filter on
                                // delete_flg false, such as the note list on the my page cards,
                                // leave it out.
                                documentSnapshot.getReference().update(
                                        "updated_date", new com.google.firebase.Timestamp(new Date()),
                                        "delete_flg", true
                                );

                                // With the network flag on, the page reloads after the query
                                // returns and the update has been issued; with it off, the reload
                                // below runs right away, before this callback.
                                if (MLSessionActivity.enableNetwork) {
                                    context.loadData();
                                }

                            }
                        });


                if (!MLSessionActivity.enableNetwork) {
                    context.loadData();
                }
                bottomSheetDialog.dismiss();

            });

            canaselLayout.setOnClickListener(view1 -> bottomSheetDialog.dismiss());


            bottomSheetDialog.show();
        }


    }
}
