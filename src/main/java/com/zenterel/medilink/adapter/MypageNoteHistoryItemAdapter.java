/*
 * Shows a list of the user's notes. Each cell has the note text, the title and subtitle of its
 * contents, the update date, a mode icon, and the thumbnail of the book the note belongs to. The
 * book id comes from the note data id: either its part before '_', or, when there is no '_', a
 * lookup through TagItem and ReadItemContents in Realm. Edit mode toggles a checkbox and keeps the
 * static MLHistoryInnerFragment.delete_refs list in step, and deleteListItem then removes those
 * notes from the adapter's copy. Outside edit mode a tap opens the video or the local file viewer;
 * for files it also stamps view_date on the matching Firestore write-history record.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.NoteItemLocal;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.CircleView;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MypageNoteHistoryItemAdapter extends RecyclerView.Adapter<MypageNoteHistoryItemAdapter.ContentViewHolder> {

    private List<NoteItemLocal> list;
    private boolean is_limit = false;
    private boolean is_edit = false;
    private Activity context;

    public MypageNoteHistoryItemAdapter(Activity context, List<NoteItemLocal> list, boolean is_limit, boolean is_edit) {
        this.context = context;
        this.is_limit = is_limit;
        this.is_edit = is_edit;
        // Copied so that deleteListItem only changes this adapter's list.
        this.list = new ArrayList<>(list);
    }

    @NonNull
    @Override
    public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        /* inflate cell layout and pass it to view holder */
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.cell_mypage_note_list_item, parent, false);
        return new ContentViewHolder(view);
    }

    /**
     * Clears the pending book thumbnail load for a recycled cell, so an old image does not appear
     * after the cell is rebound.
     */
    @Override
    public void onViewRecycled(ContentViewHolder holder) {
        try {
            GlideApp.with(context.getApplicationContext()).clear(holder.contents);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one note. The Realm opened here is closed in finally, so the tap lambda opens its own
     * for use at tap time.
     */
    @Override
    public void onBindViewHolder(@NonNull final ContentViewHolder holder, int position) {

        final NoteItemLocal local = list.get(position);
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            holder.contents_title.setText(local.getTitle());
            holder.subtitle.setText(local.getSubtitle());
            holder.title.setText(local.getText());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
            // A null update date sets an empty text rather than leaving the date from a recycled
            // cell.
            holder.daily_text.setText(local.getUpdated_date() != null ? sdf.format(local.getUpdated_date().toDate()) : "");

            try {
                String bookId;
                // An id with '_' carries the book id before it, so 'B1_20' gives 'B1'. Without
                // '_', the id names a TagItem whose file leads to the book id through
                // ReadItemContents.
                if (local.getNote_data_id().contains("_")) {
                    bookId = local.getNote_data_id().split("_")[0];
                } else {
                    TagItem tagItem = realm.where(TagItem.class).equalTo("id", local.getNote_data_id()).findFirst();
                    bookId = realm.where(ReadItemContents.class).equalTo("filename", tagItem.getFilename()).findFirst().getContents_id();
                }
                // A missing record anywhere in this chain makes the next call throw into the
                // catch, which shows the blank icon. Outside edit mode the catch also masks the
                // note; in edit mode the mask is left unchanged.
                BookShelfItem book = realm.where(BookShelfItem.class).equalTo("id", bookId).findFirst();
                GlideApp.with(context.getApplicationContext())
                        .load(book.getThumbnail_url())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.contents);
                holder.is_masking = false;
                holder.masking.setVisibility(View.GONE);
            } catch (Exception e) {
                if (!is_edit) {
                    holder.is_masking = true;
                    holder.masking.setVisibility(View.VISIBLE);
                }
                GlideApp.with(context.getApplicationContext())
                        .load(R.drawable.icon_contents_blank)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.contents);
            }
            // throws when the option is not valid JSON
            new JSONObject(local.getOption());
            // If the option is not valid JSON, the outer catch is reached first. The mode icon
            // then keeps whatever the recycled holder last showed; the outer catch clears the
            // checkbox and listener.
            switch (local.getMode()) {
                // Modes 0 and 1 show a padded bluegreen icon on the circle and clear any tint left
                // by a recycled mode-2 cell. A mode matching no case leaves the icon as it was
                // last bound.
                case 0:
                    holder.category.setPadding(20, 20, 20, 20);
                    holder.category.setImageResource(R.drawable.ic_memo_bluegreen);
                    holder.circleView.setVisibility(View.VISIBLE);
                    holder.category.setColorFilter(null);
                    break;
                case 1:
                    holder.category.setPadding(20, 20, 20, 20);
                    holder.category.setImageResource(R.drawable.ic_bookmark_bluegreen);
                    holder.circleView.setVisibility(View.VISIBLE);
                    holder.category.setColorFilter(null);
                    break;
                // Mode 2 shows a marker without the circle, tinted from the note's colour hex, so
                // 'FF0000' becomes '#FF0000'. A value that parseColor rejects throws into the
                // outer catch.
                case 2:
                    holder.category.setPadding(0,0,0,0);
                    holder.circleView.setVisibility(View.GONE);
                    holder.category.setImageResource(R.drawable.ic_marker_bk_20);
                    holder.category.setColorFilter(Color.parseColor("#" + local.getColor()));
                    break;
            }

            if (is_edit) {
                holder.mCheckBox.setVisibility(View.VISIBLE);

                // The checked state is read back from the shared delete_refs list, so selections
                // survive recycling.
                if (MLHistoryInnerFragment.delete_refs.contains(local)) {
                    holder.mCheckBox.setChecked(true);
                }
                else {
                    holder.mCheckBox.setChecked(false);
                }

                // Click item to check
                holder.setClickListener((view, position1, isLongClick) -> {
                    if (holder.mCheckBox.isChecked()) {
                        holder.mCheckBox.setChecked(false);
                    }
                    else {
                        holder.mCheckBox.setChecked(true);
                    }
                    changestatus(holder, local, 0);
                });
                // Click checkbox
                holder.mCheckBox.setOnClickListener(v -> {
                    changestatus(holder, local, 1);
                });
            }
            else {
                holder.mCheckBox.setVisibility(View.GONE);
                holder.setClickListener((view, position12, isLongClick) -> {
                    // A masked note shows the not-found message, but the tap still goes on to the
                    // open attempt below.
                    if (holder.masking.getVisibility() == View.VISIBLE) {
                        Snackbar.make(context.findViewById(android.R.id.content), context.getString(R.string.download_not_find), Snackbar.LENGTH_LONG).show();
                    }

                    // Opened for each tap and closed either at the end of the lambda or on the
                    // early return.
                    Realm realm1 = Realm.getDefaultInstance();
                    // 2G00000_20
                    if (local.getNote_data_id().contains("_")) {
                        String[] ids = local.getNote_data_id().split("_");
                        // Only ids whose first part equals this contents id act on tap; any other
                        // id containing '_' does nothing. With no stored MovieVideoItem, the
                        // second part (for example '20' from '2G00000_20') goes to
                        // getCourseContents.
                        if (ids[0].equals("2G00000")) {
                            // video
                            MovieVideoItem videoItem = realm1.where(MovieVideoItem.class).equalTo("video_hash",local.getUrl()).findFirst();
                            if(videoItem == null) {
                                MLMainActivity.mMLMainActivity.getCourseContents(ids[1], local.getUrl());
                            } else {
                                MLMainApplication.invokeNativeMethod(context, ViewUtil.getVideoHash(local.getUrl()), null);
                            }
                        }
                    }
                    else {
                        TagItem item = realm1.where(TagItem.class).equalTo("id", local.getNote_data_id()).findFirst();
                        if(item == null) {
                            realm1.close();
                            return;
                        }
                        try {
                            ReadItemContents contents = realm1.where(ReadItemContents.class).equalTo("filename", item.getFilename()).findFirst();
                            // If no ReadItemContents matches, contents.getContents_id() throws
                            // here, the outer catch only logs, and nothing opens.
                            BookShelfItem bookShelfItem = realm1.where(BookShelfItem.class).equalTo("id", contents.getContents_id()).findFirst();

                            if (contents != null) {
                                // An empty tag id adds no fragment; otherwise '#' plus the id is
                                // appended to the file URL.
                                String tag_url = (item != null && !item.getId().equals("")) ? "#" + item.getId() : "";
                                String contentsUrl = "file://" + contents.getPath() + contents.getFilename() + tag_url;
                                try {
                                    MLMainApplication.invokeNativeMethod(context, "http://viewer.example/contents" + "?contents_url=" + URLEncoder.encode(contentsUrl, "utf-8") + "&contents_id=" + contents.getContents_id() + "&contents_index=" + contents.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()), "utf-8"), null);
                                    // Builds the collection path UsersWriteHistory, user id,
                                    // write_history_datas, joined with File.separator, which is
                                    // '/' on Android.
                                    String view_history_path = "UsersWriteHistory" + File.separator + MLSessionActivity.getUserId_2() + File.separator + "write_history_datas";
                                    // The query matches on note data id, range and mode, and only
                                    // the first match gets view_date set to the tap time. No
                                    // match, or a failed query, changes nothing; this runs
                                    // asynchronously after the viewer call.
                                    FirebaseFirestore.getInstance().collection(view_history_path)
                                            .whereEqualTo("note_data_id", local.getNote_data_id())
                                            .whereEqualTo("range", local.getRange())
                                            .whereEqualTo("mode", local.getMode())
                                            .limit(1).get().addOnCompleteListener(task -> {
                                                if (task.isSuccessful() && task.getResult().size() > 0) {
                                                    task.getResult().getDocuments().get(0).getReference().update("view_date", new Date());
                                                }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    realm1.close();
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // After a bind failure the note has no tap action and no checkbox.
            holder.setClickListener(null);
            holder.mCheckBox.setOnClickListener(null);
            holder.mCheckBox.setVisibility(View.GONE);
        }
        finally {
            // A failure while closing is swallowed, so the finally block never throws out of
            // binding.
            try {
                if (realm != null) {
                    realm.close();
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public int getItemCount() {
        try {
            return list.size();
        } catch (Exception e) {
            // Returns 0 instead of throwing when reading the size fails.
            return 0;
        }
    }

    //Cell View Holder Class
    static class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView category;
        private TextView contents_title;
        private ImageView contents;
        private TextView daily_text;
        /**
         * Overlay for notes whose book cannot be found; the tap handler reads its visibility, not
         * is_masking.
         */
        private View masking;
        public boolean is_masking = false;
        private ItemClickListener clickListener;
        private CircleView circleView;
        private CheckBox mCheckBox;

        public ContentViewHolder(View itemView)
        {
            super(itemView);

            this.title = itemView.findViewById(R.id.bookTitlebook);
            this.subtitle = itemView.findViewById(R.id.bookTitle2);
            this.category = itemView.findViewById(R.id.imageView2);
            this.contents_title = itemView.findViewById(R.id.bookTitle1);
            this.contents = itemView.findViewById(R.id.imageView_sub);
            this.daily_text = itemView.findViewById(R.id.dailytext);
            this.masking = itemView.findViewById(R.id.masking);
            this.circleView = (CircleView) itemView.findViewById(R.id.circle_view);
            this.circleView.setColor(R.color.circle_color);
            this.mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The lambdas ignore this layout position and use the note captured at bind time.
                clickListener.onClick(v, getLayoutPosition(), false);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(view, getLayoutPosition(), true);
            }
            // Long clicks are consumed and passed on with isLongClick true; the lambdas treat them
            // like taps.
            return  true ;
        }
    }

    /**
     * Mirrors the already flipped checkbox into delete_refs. With 500 notes selected, a new check
     * (the 501st) is undone and a message shown.
     */
    private void changestatus(ContentViewHolder holder, NoteItemLocal local , int side) {
        if (holder.mCheckBox.isChecked())  {
            // Check maximum delete note item
            if (MLHistoryInnerFragment.delete_refs.size() >= 500) {
                holder.mCheckBox.setChecked(false);
                Snackbar.make(context.findViewById(android.R.id.content), context.getString(R.string.note_delete_max), Snackbar.LENGTH_SHORT).show();
                return;
            }

            // The contains check keeps a note from being added twice when a rebound cell is
            // checked again.
            if (!MLHistoryInnerFragment.delete_refs.contains(local)) {
                MLHistoryInnerFragment.delete_refs.add(local);
            }
        } else {
            if (MLHistoryInnerFragment.delete_refs.contains(local)) {
                MLHistoryInnerFragment.delete_refs.remove(local);
            }
        }
    }


    /**
     * Drops every selected note from this adapter's copy and redraws the whole list; delete_refs
     * itself is left as it is.
     */
    public void deleteListItem() {
        for (NoteItemLocal item : MLHistoryInnerFragment.delete_refs) {
            list.remove(item);
        }
        notifyDataSetChanged();
    }
}
