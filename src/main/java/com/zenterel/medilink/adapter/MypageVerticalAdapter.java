/*
 * Builds the cards of a "my page" list, and each card holds a nested vertical list filled from
 * Firestore for the signed-in user. The int mode passed to the constructor picks both the card
 * layout and the data. Mode 0 loads the five most recently updated browsing-history documents.
 * Mode 1 loads every note document whose delete_flg is false and sorts them newest first. Each
 * bind queries again and swaps in a new nested adapter when the result arrives, so the outer list
 * only sets how many cards appear. The card's button opens the matching full-list screen through
 * MLMainApplication.invokeNativeMethod.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.HistoryItem;
import com.zenterel.medilink.models.HistoryItemLocal;
import com.zenterel.medilink.models.NoteItem;
import com.zenterel.medilink.models.NoteItemLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MypageVerticalAdapter extends RecyclerView.Adapter {

    private Activity context;
    private List<Object> list;
    /**
     * Set once at construction and read by onCreateViewHolder, the button listener and setData, so
     * one adapter shows only one kind of card.
     */
    private int mode;

    private static final String TAG = "MypageVerticalAdapter";

    public MypageVerticalAdapter(Activity context, List<Object> list, int mode) {
        this.context = context;
        this.list = list;
        this.mode = mode;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Mode 0 gets the history card, while 1 and any other value get the note card layout; only
        // modes 0 and 1 have click and load behavior.
        switch (mode) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mypage_card_history,parent,false);
                return new MypageVerticalAdapter.ContentViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mypage_card_note,parent,false);
                return new MypageVerticalAdapter.ContentViewHolder(view);
             default:
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mypage_card_note,parent,false);
                 return new MypageVerticalAdapter.ContentViewHolder(view);
        }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ContentViewHolder) holder).setData(list.get(position),context);
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }


     class ContentViewHolder extends RecyclerView.ViewHolder{

        View view;
        Button button3;

        ContentViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            // The listener reads mode at click time, and a mode other than 0 or 1 matches no case,
            // so the button then does nothing.
            button3 = view.findViewById(R.id.button3);
            button3.setOnClickListener(v -> {
                Log.d(TAG, "button2, Perform action on click");
                switch (mode){
                    case 0:
                        MLMainApplication.invokeNativeMethod(context,"http://app-client.example/historylist",null);
                        break;

                    case 1:
                        MLMainApplication.invokeNativeMethod(context,"http://app-client.example/notelist",null);
                        break;
                }
            });
        }


        void setData(Object object, Activity activity) {
            switch (mode){
                case 0:
                    // A recycled holder gets a new layout manager on every bind, and a new adapter
                    // once the query completes.
                    RecyclerView horizontal_recycler_view = view.findViewById(R.id.horizontal_recycler_view);
                    LinearLayoutManager horizontalLayoutManagaer
                            = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                    horizontal_recycler_view.setLayoutManager(horizontalLayoutManagaer);
                    DividerItemDecoration itemDecorator = new DividerItemDecoration(horizontal_recycler_view.getContext(), horizontalLayoutManagaer.getOrientation());
                    // Holders are reused, so the divider is added only when none exists; adding it
                    // on each bind would stack one more divider per bind.
                    if (horizontal_recycler_view.getItemDecorationCount() == 0) {
                        horizontal_recycler_view.addItemDecoration(itemDecorator);
                    }

                    // File.separator is '/' on Android, so this is the path UsersHistory/<user
                    // id>/browsing_histories: a subcollection under one document per user.
                    final String user_collection =  "UsersHistory"  + File.separator + MLSessionActivity.getUserId_2() + File.separator + "browsing_histories";

                    /* Firebase Query */
                    try {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // Ordering by updated_date descending on the server plus limit(5) yields
                        // at most the five latest entries; an empty result still sets an adapter
                        // with an empty list.
                        db.collection(user_collection)
                                .orderBy("updated_date", Query.Direction.DESCENDING)
                                .limit(5)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        QuerySnapshot queryDocumentSnapshots1 = task.getResult();
                                        List<DocumentSnapshot> documentSnapshots = queryDocumentSnapshots1.getDocuments();
                                        List<HistoryItemLocal> items = new ArrayList<>();
                                        for (DocumentSnapshot doc : documentSnapshots) {
                                            HistoryItem item = doc.toObject(HistoryItem.class);
                                            // The local copy takes the Firestore document ID as
                                            // its last argument, next to the stored fields.
                                            items.add(new HistoryItemLocal(item.getTitle(), item.getSubtitle(), item.getUpdated_date(), item.getOption(), item.getId(), item.getUrl(), item.getContents_id(), doc.getReference().getId()));
                                        }
                                        // The adapter is set only inside the completion callback,
                                        // so a failed task leaves the nested list with whatever
                                        // adapter it had before.
                                        horizontal_recycler_view.setAdapter(new MypageHorizontalAdapter(activity, items, true, false));
                                    }
                                });
                    } catch (Exception e) {
                        // query errors are ignored
                    }
                    break;
                case 1:
                    RecyclerView horizontal_recycler_view_note = view.findViewById(R.id.horizontal_recycler_view);

                    LinearLayoutManager horizontalLayoutManagaer_note
                            = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                    horizontal_recycler_view_note.setLayoutManager(horizontalLayoutManagaer_note);
                    DividerItemDecoration itemDecorator_Word = new DividerItemDecoration(horizontal_recycler_view_note.getContext(), horizontalLayoutManagaer_note.getOrientation());
                    if (horizontal_recycler_view_note.getItemDecorationCount() == 0) {
                        horizontal_recycler_view_note.addItemDecoration(itemDecorator_Word);
                    }
                    // Notes live in UsersWriteHistory/<user id>/write_history_datas, the same
                    // collection NoteArrayAdapter reads and updates when opening and deleting
                    // notes.
                    final String user_collection_note =  "UsersWriteHistory"  + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";

                    /* Firebase Query */
                    try {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // Only the delete_flg filter runs on the server, with no orderBy or limit,
                        // so every undeleted note is fetched and ordered on the client by
                        // SortNoteItemData.
                        db.collection(user_collection_note)
                                .whereEqualTo("delete_flg",false)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        QuerySnapshot queryDocumentSnapshots2 = task.getResult();
                                        List<DocumentSnapshot> documentSnapshots = queryDocumentSnapshots2.getDocuments();
                                        ArrayList<NoteItemLocal> items = new ArrayList<>();
                                        for (DocumentSnapshot doc : documentSnapshots) {
                                            NoteItem item = doc.toObject(NoteItem.class);
                                            items.add(new NoteItemLocal(item.getMode(), item.getText(), item.getUpdated_date(), item.getOption(), item.isDelete_flg(), item.getTitle(), item.getSubtitle(), item.gettab_id(), item.getNote_data_id(), item.getRange(), item.getUrl(), item.getView_date(), item.getTags(), item.getColor(), doc.getReference().getId()));
                                        }
                                        // SortNoteItemData sorts items in place and returns it, so
                                        // the adapter receives this same list, now ordered.
                                        horizontal_recycler_view_note.setAdapter(new MypageNoteHistoryItemAdapter(activity, SortNoteItemData(items), true, false));
                                    }
                                });
                    } catch (Exception e) {
                        // query errors are ignored
                    }
                    break;
            }
        }
    }

    /**
     * Sorts in place and returns the same list, newest first. Notes with no date come after the
     * dated ones, and the stable sort keeps their original order.
     */
    private static <T extends NoteItem> ArrayList<T> SortNoteItemData(ArrayList<T> list){
        Collections.sort(list, (o1, o2) -> {
            int result = 0;
            if( (o1.getUpdated_date() != null) && (o2.getUpdated_date() != null) ) {
                //降順（逆順）
                result = o2.getUpdated_date().toDate().compareTo(o1.getUpdated_date().toDate());
            } else {
                // When exactly one date is null, the undated item goes last: o1 null and o2 dated
                // gives Boolean.compare(true, false) = 1, placing o1 after o2; two nulls give 0.
                result = Boolean.compare(o1.getUpdated_date() == null, o2.getUpdated_date() == null);
            }
            return result;
        });
        return list;
    }
}
