/*
 * Shows a horizontal list of reading-history entries. Each cell has a title, a subtitle, a
 * thumbnail looked up from the Realm bookshelf, and a mask over entries that cannot be opened now.
 * Binding runs in one of two modes fixed at construction. In edit mode, taps toggle a checkbox and
 * add or remove the entry in the static MLHistoryInnerFragment.delete_history_refs list that the
 * fragment shares. Otherwise taps open the entry through MLMainApplication.invokeNativeMethod:
 * remote URLs depend on the network flag and local ones on their shelf record. deleteListItem
 * later drops every entry in that shared list from the adapter's own copy and redraws.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.zenterel.medilink.MLMainActivity;
import com.zenterel.medilink.MLMainApplication;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLHistoryInnerFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.HistoryItemLocal;
import com.zenterel.medilink.models.MovieVideoItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;
import com.zenterel.medilink.util.ViewUtil;

import io.realm.Realm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MypageHorizontalAdapter extends RecyclerView.Adapter<MypageHorizontalAdapter.ContentViewHolder> {

    /**
     * Private copy made in the constructor, so deleteListItem changes this list and never the
     * caller's.
     */
    private List<HistoryItemLocal> list;
    private Activity context;
    private boolean is_limit = false;
    /**
     * Chooses the binding mode for every cell for the adapter's whole life, so switching between
     * edit and normal mode needs a new adapter.
     */
    private boolean is_edit = false;

    public MypageHorizontalAdapter(Activity context, List<HistoryItemLocal > list, boolean limit, boolean is_edit) {
        this.context = context;
        this.is_limit = limit;
        // Because the entries are copied, later changes the caller makes to its own list are not
        // seen here.
        this.list = new ArrayList<>(list);
        this.is_edit = is_edit;
    }


    @NonNull
    @Override
    public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        /* inflate cell layout and pass it to view holder */
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.cell_mypage_list_item, parent, false);
        return new ContentViewHolder(view);
    }

    /**
     * Cancels any pending Glide load for the recycled cell, so a late image for an old entry does
     * not land in a cell now bound to another.
     */
    @Override
    public void onViewRecycled(ContentViewHolder holder) {
        try {
            GlideApp.with(context.getApplicationContext()).clear(holder.imgThumbnail);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets text, loads the thumbnail, then either wires the edit-mode checkbox or decides the mask
     * and the open action. Mask, checkbox and listener are set on each bind because a recycled
     * holder otherwise keeps the previous entry's values.
     */
    @Override
    public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {

        final HistoryItemLocal local = list.get(position);
        // This instance is closed by try-with-resources when binding ends, which is why the tap
        // lambda below opens its own instead of reusing it.
        try (Realm realm = Realm.getDefaultInstance()) {
            holder.title.setText(local.getTitle());
            holder.subtitle.setText(local.getSubtitle());

            try {
                // If no shelf record matches, item is null and the getter throws, so the catch
                // shows the blank icon and turns the mask on. A record with a null thumbnail URL
                // loads the blank icon without masking.
                BookShelfItem item = realm.where(BookShelfItem.class).equalTo("id", local.getContents_id()).findFirst();
                GlideApp.with(context.getApplicationContext())
                        .load((item.getThumbnail_url() != null) ? (Object) item.getThumbnail_url() : (Object) R.drawable.icon_contents_blank)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.imgThumbnail);
                holder.is_masking = false;
                holder.masking.setVisibility(View.GONE);
            } catch (Exception e) {
                holder.is_masking = true;
                holder.masking.setVisibility(View.VISIBLE);
                GlideApp.with(context.getApplicationContext())
                        .load(R.drawable.icon_contents_blank)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.imgThumbnail);
                e.printStackTrace();
            }

            if (is_edit) {
                holder.delete_checkbox.setVisibility(View.VISIBLE);
                // Edit mode hides the mask even for entries masked above, so every entry can be
                // selected for deletion.
                holder.masking.setVisibility(View.GONE);

                // The checked state is read back from the shared list, not from the recycled
                // checkbox, so selections survive scrolling.
                if (MLHistoryInnerFragment.delete_history_refs.contains(local)) {
                    holder.delete_checkbox.setChecked(true);
                }
                else {
                    holder.delete_checkbox.setChecked(false);
                }

                // Click item to check
                holder.setClickListener((view, position1, isLongClick) -> {
                    if (holder.delete_checkbox.isChecked()) {
                        holder.delete_checkbox.setChecked(false);
                    }
                    else {
                        holder.delete_checkbox.setChecked(true);
                    }
                    changestatus(holder, local, 0);
                });
                // Click checkbox
                holder.delete_checkbox.setOnClickListener(v -> {
                    changestatus(holder, local, 1);
                });
            }
            else {
                holder.delete_checkbox.setVisibility(View.GONE);
                if (!local.getUrl().contains("http://") && !local.getUrl().contains("https://")) {
                    // A second Realm instance separate from the outer one; the finally block
                    // closes it whether or not the lookup throws.
                    Realm shelfRealm = Realm.getDefaultInstance();
                    try {
                        // check original file downloaded
                        BookShelfItem bookShelfItem = shelfRealm.where(BookShelfItem.class).equalTo("id", local.getContents_id()).findFirst();
                        if (bookShelfItem != null) {
                            // check book status
                            if (local.getContents_id().equals("2G00000")) {
                                holder.is_masking = false;
                                holder.masking.setVisibility(View.GONE);
                            } else {
                                int book_status = bookShelfItem.getStatus();
                                if (book_status == 8) {
                                    holder.is_masking = false;
                                    holder.masking.setVisibility(View.GONE);
                                } else {
                                    holder.is_masking = true;
                                    holder.masking.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            holder.is_masking = true;
                            holder.masking.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // On an exception here the mask stays as the thumbnail step above left it.
                        e.printStackTrace();
                    } finally {
                        shelfRealm.close();
                    }
                }
                else {
                    //connect internet check
                    if(MLSessionActivity.enableNetwork) {
                        holder.is_masking = false;
                        holder.masking.setVisibility(View.GONE);
                    } else {
                        holder.is_masking = true;
                        holder.masking.setVisibility(View.VISIBLE);
                    }
                }

                holder.setClickListener((view, position12, isLongClick) -> {
                    // Each tap opens its own Realm, closed by try-with-resources, since the
                    // bind-time instance is already closed when a tap arrives.
                    try (Realm tapRealm = Realm.getDefaultInstance()) {
                    if (local.getUrl().contains("http://") || local.getUrl().contains("https://")){
                        if (!MLSessionActivity.enableNetwork) {
                            Snackbar.make(context.findViewById(android.R.id.content), context.getString(R.string.download_network_fail), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        ViewCompat.setTransitionName(view, "user_icon");
                        BookShelfItem book = tapRealm.where(BookShelfItem.class).equalTo("id", local.getContents_id()).findFirst();
                        try {
                            String url = "http://viewer.example/contents";
                            // The content URL and the thumbnail URL are each encoded as a UTF-8
                            // query value; "a b" becomes "a+b". If no shelf
                            // record exists, book is null, the catch only logs, and nothing opens.
                            url = url + "?contents_url=" + URLEncoder.encode(local.getUrl(), "UTF-8") + "&thumbnail=" + URLEncoder.encode(String.valueOf(book.getThumbnail_url()), "UTF-8");
                            MLMainApplication.invokeNativeMethod(context, url, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For local entries, the mask visibility decided at bind time is what
                        // refuses the tap with a not-found message.
                        if (holder.masking.getVisibility() == View.VISIBLE) {
                            Snackbar.make(context.findViewById(android.R.id.content), context.getString(R.string.download_not_find), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // Entries with this contents id are looked up as MovieVideoItem by the
                        // URL. When none is stored, the second '_' part of the history id goes to
                        // getCourseContents; for example, an id 'x_20' passes '20'.
                        if (local.getContents_id().equals("2G00000")) {
                            MovieVideoItem videoItem = tapRealm.where(MovieVideoItem.class).equalTo("video_hash",local.getUrl()).findFirst();
                            String[] ids = local.getId().split("_");
                            if(videoItem == null) {
                                MLMainActivity.mMLMainActivity.getCourseContents(ids[1], local.getUrl());
                            } else {
                                MLMainApplication.invokeNativeMethod(context, ViewUtil.getVideoHash(local.getUrl()), null);
                            }
                        } else {
                            // Other local entries go from TagItem, found by the history id, to
                            // ReadItemContents, found by the tag's filename. A missing tag ends
                            // the tap with no message.
                            TagItem item = tapRealm.where(TagItem.class).equalTo("id", local.getId()).findFirst();
                            if(item == null) {
                                return;
                            }
                            ReadItemContents contents = tapRealm.where(ReadItemContents.class).equalTo("filename", item.getFilename()).findFirst();
                            BookShelfItem bookShelfItem = contents != null ? tapRealm.where(BookShelfItem.class).equalTo("id", contents.getContents_id()).findFirst() : null;

                            if (contents != null) {
                                // An empty tag id adds no fragment; otherwise '#' plus the id is
                                // appended, so tag 't1' turns '...file' into '...file#t1'.
                                String tag_url = (item != null && !item.getId().equals("")) ? "#" + item.getId() : "";
                                String contentsUrl = "file://" + contents.getPath() + contents.getFilename() + tag_url;
                                try {
                                    // The viewer URL carries the encoded file URL, the contents id
                                    // and index, and the encoded shelf thumbnail. Without a shelf
                                    // record bookShelfItem is null, the call throws, the catch
                                    // only logs, and nothing opens.
                                    MLMainApplication.invokeNativeMethod(context, "http://viewer.example/contents" + "?contents_url=" +URLEncoder.encode(contentsUrl,"utf-8") + "&contents_id="+ contents.getContents_id() + "&contents_index="+ contents.getIndex() + "&thumbnail=" + URLEncoder.encode(String.valueOf(bookShelfItem.getThumbnail_url()),"utf-8"), null);
                                } catch (Exception  e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    }
                });
            }
        } catch (Exception e) {
            // After any failure during binding, the cell gets no click action and no checkbox, so
            // a half-bound cell can neither open nor select an entry.
            e.printStackTrace();
            holder.setClickListener(null);
            holder.delete_checkbox.setOnClickListener(null);
            holder.delete_checkbox.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // Counts the adapter's own copy, which shrinks after deleteListItem.
        return list.size();
    }

    //Cell View Holder Class
    static class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView imgThumbnail;
        /**
         * Overlay shown over entries that cannot be opened; the tap handler reads this view's
         * visibility, not is_masking.
         */
        private View masking;
        public CheckBox delete_checkbox;
        public boolean is_masking = false;

        /**
         * Replaced on every bind; while it is null, clicks on the cell do nothing.
         */
        private ItemClickListener clickListener;

        public ContentViewHolder(View itemView)
        {
            super(itemView);

            this.title = itemView.findViewById(R.id.bookTitle1);
            this.subtitle = itemView.findViewById(R.id.bookTitle2);
            this.imgThumbnail = itemView.findViewById(R.id.imageView2);
            this.masking = itemView.findViewById(R.id.masking);
            this.delete_checkbox = itemView.findViewById(R.id.checkBox);

            // The holder handles both kinds of click for the item view and forwards each to the
            // listener currently set, so rebinding only swaps that field.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The lambdas set in onBindViewHolder ignore this position and use the entry
                // captured when the cell was bound.
                clickListener.onClick(v, getPosition(), false);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(view, getPosition(), true);
            }
            // Long clicks are always consumed and reported with isLongClick true; the lambdas
            // treat them the same as taps.
            return  true ;
        }
    }

    /**
     * Reads the checkbox state the caller has already flipped and mirrors it into the shared
     * delete list.
     */
    private void changestatus(ContentViewHolder holder, HistoryItemLocal local , int side) {
        if (holder.delete_checkbox.isChecked())  {
            // Check maximum delete history item
            if (MLHistoryInnerFragment.delete_history_refs.size() >= 500) {
                holder.delete_checkbox.setChecked(false);
                Snackbar.make(context.findViewById(android.R.id.content), context.getString(R.string.note_delete_max), Snackbar.LENGTH_SHORT).show();
                return;
            }

            holder.delete_checkbox.setChecked(true);

            // The contains check stops the same entry being added twice when a rebound cell is
            // checked again.
            if (!MLHistoryInnerFragment.delete_history_refs.contains(local)) {
                MLHistoryInnerFragment.delete_history_refs.add(local);
            }
        } else {
            if (MLHistoryInnerFragment.delete_history_refs.contains(local)) {
                MLHistoryInnerFragment.delete_history_refs.remove(local);
            }
        }
    }

    /**
     * Removes every selected entry from this adapter's copy and redraws; the shared list itself is
     * left as it is.
     */
    public void deleteListItem() {
        for (HistoryItemLocal item : MLHistoryInnerFragment.delete_history_refs) {
            list.remove(item);
        }
        // A full refresh, since the removed entries may sit anywhere in the list.
        notifyDataSetChanged();
    }
}
