/*
 * Shows a checkable list of bookshelf items for a history filter and keeps the selection in the
 * public filterData list, which other code can read along with is_all. Each row's key is its
 * tag_prefix when is_write_history is set and its id otherwise, and every method here makes the
 * same choice. The constructor seeds filterData from a stored JSON query through
 * getFilterContents. After that, row taps and checkbox taps go through changestatus, while
 * setAllButton and setAZeroButton select or clear every row and notify only the rows whose state
 * changed.
 */
package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLHistoryFragment;
import com.zenterel.medilink.fragment.MLHistoryfromcontentsFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterTitleArrayAdapter extends RecyclerView.Adapter<FilterTitleArrayAdapter.ViewHolder> {
    /**
     * Rows shown by the list. The reference passed to the constructor is kept as is, so
     * getItemCount and indexOf follow any changes the owner makes to that list.
     */
    private ArrayList<BookShelfItem> adapterData;
    /**
     * Keys of the selected rows: tag_prefix or id, depending on is_write_history. Adds and removes
     * check contains first so a key is held once; keys copied from a stored query are added
     * without that check.
     */
    public ArrayList<String> filterData = new ArrayList<>();
    /**
     * True when the selection covers every row that has a key; set by getFilterContents,
     * changestatus and the two button methods.
     */
    public boolean is_all;
    private Context context;
    private Activity mActivity;
    private Fragment mMLHistoryFragment;
    private String contents_id;
    /**
     * Chooses the row key: tag_prefix when true, id when false.
     */
    private boolean is_write_history;
    private RecyclerView mRecyclerView;

    public FilterTitleArrayAdapter(ArrayList<BookShelfItem> items, Context c, Activity a, RecyclerView r, boolean is_write_history, String contents_id, Fragment mMLHistoryFragment) {
        adapterData = items;
        context = c;
        mActivity = a;
        mRecyclerView = r;
        this.is_write_history = is_write_history;
        this.contents_id=contents_id;
        this.mMLHistoryFragment=mMLHistoryFragment;
        // Runs last because it reads contents_id, is_write_history, mMLHistoryFragment and
        // adapterData, which must already be assigned.
        getFilterContents();
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_file_delete, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tvSpecies, bookTitle2, bookSizeLabel, rankLabel;
        public ImageView imgThumbnail;
        public ImageView menuImage;
        public View coverLayout;
        public JSONObject option;
        public long downmload_id;
        private ItemClickListener clickListener;
        public CheckBox mCheckBox;
        public String contents_id;
        public boolean is_undisplay;
        public PopupMenu popupMenu;

        public ViewHolder(@NonNull View v) {
            super(v);
            imgThumbnail = v.findViewById(R.id.imgView);
            tvSpecies = v.findViewById(R.id.bookTitle1);
            bookTitle2 = v.findViewById(R.id.bookTitle2);
            menuImage = v.findViewById(R.id.menuImage);
            coverLayout = v.findViewById(R.id.masking);
            bookSizeLabel = v.findViewById(R.id.bookSize);
            mCheckBox = v.findViewById(R.id.checkBox);

            // The size label in the shared cell layout is hidden for every row of this list.
            bookSizeLabel.setVisibility(View.GONE);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Forwards to the listener set in onBindViewHolder, with false marking a short tap;
            // onLongClick passes true and returns true to consume the long press.
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true);
            return true;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        final BookShelfItem item = adapterData.get(pos);
        try {
            String id = item.getId();
            holder.tvSpecies.setText(item.getTitle());
            // If the option string is not valid JSON this throws. The remaining assignments and
            // the thumbnail load are then skipped, and the catch shows the blank contents icon
            // instead.
            holder.option = new JSONObject(item.getOption());
            holder.contents_id = item.getId();
            holder.is_undisplay = item.isIs_display();
            holder.coverLayout.setVisibility(View.GONE);
            GlideApp.with(context.getApplicationContext())
                    .load(item.getThumbnail_url())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgThumbnail);

        } catch (Exception e) {
            GlideApp.with(context.getApplicationContext())
                    .load(R.drawable.icon_contents_blank)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgThumbnail);
            e.printStackTrace();
        }

        // The checkbox is set on every bind because holders are reused; it mirrors whether the row
        // key is in filterData.
        if (is_write_history) {
            if (filterData.contains(item.getTag_prefix())) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
        } else {
            if (filterData.contains(item.getId())) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
        }


        // A new popup menu anchored to menuImage is created on each bind.
        holder.popupMenu = new PopupMenu(context, holder.menuImage);
        holder.downmload_id = item.getDownload_id();

        // By the time this listener runs, the checkbox has already toggled itself, so changestatus
        // reads the new state.
        holder.mCheckBox.setOnClickListener(view -> changestatus(holder, item, 1));


        // Row taps, short or long, toggle the checkbox by hand before recording the change, so the
        // checkbox and filterData stay in step.
        holder.setClickListener((view, position, isLongClick) -> {
            if (holder.mCheckBox.isChecked()) {
                holder.mCheckBox.setChecked(false);
            } else {
                holder.mCheckBox.setChecked(true);
            }
            changestatus(holder, item, 0);
        });
    }

    /**
     * Copies the current checkbox state into filterData for this row's key, then recomputes
     * is_all. Example: rows keyed A and B plus one with a null key; checking B while A is selected
     * gives filterData [A, B] and is_all true, because the null-key row is not counted.
     */
    private void changestatus(ViewHolder holder, BookShelfItem item, int type) {
        if (is_write_history) {
            if (holder.mCheckBox.isChecked()) {
                if (!filterData.contains(item.getTag_prefix())) {
                    filterData.add(item.getTag_prefix());
                }
            } else {
                if (filterData.contains(item.getTag_prefix())) {
                    filterData.remove(item.getTag_prefix());
                }
            }
        } else {
            if (holder.mCheckBox.isChecked()) {
                if (!filterData.contains(item.getId())) {
                    filterData.add(item.getId());
                }
            } else {
                if (filterData.contains(item.getId())) {
                    filterData.remove(item.getId());
                }
            }
        }

        // The whole list counts as selected only when every listed row with a key is in filterData.
        is_all = true;
        for (BookShelfItem row : adapterData) {
            String key = is_write_history ? row.getTag_prefix() : row.getId();
            if (key != null && !filterData.contains(key)) {
                is_all = false;
                break;
            }
        }
    }


    /**
     * Uses BookShelfItem equality through ArrayList.indexOf and gives -1 when the item is not in
     * the list.
     */
    public int indexOf(BookShelfItem item) {
        return adapterData.indexOf(item);
    }

    public void onItemChanged(BookShelfItem item) {
        notifyItemChanged(indexOf(item));
    }

    /**
     * Selects every row that has a key and rebinds only the rows newly added, so rows already
     * selected are not redrawn.
     */
    public void setAllButton() {
        is_all = true;
        for (int i = 0; i < adapterData.size(); i++) {
            String item;
            if (is_write_history) {
                item = adapterData.get(i).getTag_prefix();
            } else {
                item = adapterData.get(i).getId();
            }
            if (item != null) {
                if (!filterData.contains(item)) {
                    filterData.add(item);
                    onItemChanged(adapterData.get(i));
                }
            }
        }
    }

    /**
     * Clears the selection. filterData holds only keys, so each key is first resolved to a stored
     * item with possession 1. Each lookup failure is caught so the remaining keys are still
     * resolved.
     */
    public void setAZeroButton() {
        is_all = false;
        Realm mRealm = Realm.getDefaultInstance();
        try {
            ArrayList<BookShelfItem> items = new ArrayList<>();
            for (String name : filterData) {
                try {
                    BookShelfItem item;
                    if (is_write_history) {
                        item = mRealm.where(BookShelfItem.class)
                                .equalTo("tag_prefix", name).and().equalTo("possession", 1).findFirst();
                    } else {
                        item = mRealm.where(BookShelfItem.class)
                                .equalTo("id", name).and().equalTo("possession", 1).findFirst();
                    }
                    if (item != null) {
                        items.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared only after the loop over filterData ends, since clearing inside it would
            // break the iteration. It also comes before the notifications, so each rebind sees no
            // selected keys.
            filterData.clear();
            for (BookShelfItem item : items) {
                onItemChanged(item);
            }
        } finally {
            // Closed in finally so the Realm instance opened above is released even if a lookup or
            // notification throws.
            mRealm.close();
        }
    }

    /**
     * Rebuilds filterData from a stored JSON query whose contents array lists the selected keys.
     * Example: {"contents":["all"]} over rows keyed X and Y gives [X, Y] and is_all true, while
     * {"contents":["X"]} gives [X] and is_all false. A missing or malformed query, or an empty
     * contents array (get(0) throws), is caught and leaves filterData empty.
     */
    private void getFilterContents() {
        try {
            String query;
            JSONObject mJSONObject;
            JSONArray mJSONArray;
            filterData.clear();
            // Without a contents id the query comes from the session activity; otherwise it comes
            // from the hosting fragment's write_query or read_query, picked by is_write_history.
            if (contents_id == null || contents_id.equals("")){
                query = MLSessionActivity.getHistoryFilter(is_write_history);
                mJSONObject = new JSONObject(query);
                mJSONArray = mJSONObject.getJSONArray("contents");
            }else if(mMLHistoryFragment instanceof MLHistoryFragment) {
                if (is_write_history) {
                    query = ((MLHistoryFragment) mMLHistoryFragment).write_query;
                    mJSONObject = new JSONObject(query);
                    mJSONArray = mJSONObject.getJSONArray("contents");
                }else {
                    query = ((MLHistoryFragment) mMLHistoryFragment).read_query;
                    mJSONObject = new JSONObject(query);
                    mJSONArray = mJSONObject.getJSONArray("contents");
                }
            }else{
                // Any fragment that is not an MLHistoryFragment is cast to
                // MLHistoryfromcontentsFragment here.
                if (is_write_history) {
                    query = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).write_query;
                    mJSONObject = new JSONObject(query);
                    mJSONArray = mJSONObject.getJSONArray("contents");
                }else {
                    query = ((MLHistoryfromcontentsFragment) mMLHistoryFragment).read_query;
                    mJSONObject = new JSONObject(query);
                    mJSONArray = mJSONObject.getJSONArray("contents");
                }
            }
            if (mJSONArray == null) {
                is_all = true;
                for (int i = 0; i < adapterData.size(); i++) {
                    String item;
                    if (is_write_history) {
                        item = adapterData.get(i).getTag_prefix();
                    } else {
                        item = adapterData.get(i).getId();
                    }
                    if (item != null) {
                        if (!filterData.contains(item)) {
                            filterData.add(item);
                        }
                    }
                }
            } else if (mJSONArray.get(0).equals("all")) {
                // The marker "all" in the first slot means every row with a key is selected,
                // whatever else the array holds.
                is_all = true;
                for (int i = 0; i < adapterData.size(); i++) {
                    String item;
                    if (is_write_history) {
                        item = adapterData.get(i).getTag_prefix();
                    } else {
                        item = adapterData.get(i).getId();
                    }
                    if (item != null) {
                        if (!filterData.contains(item)) {
                            filterData.add(item);
                        }
                    }
                }
            } else {
                // Keys are copied as stored, even ones that match no row in adapterData. is_all
                // stays false here even if they cover every row, until changestatus recomputes it.
                is_all = false;
                for (int i = 0; i < mJSONArray.length(); i++) {
                    filterData.add(mJSONArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
