/*
 * Lists bookshelf items with checkboxes so the user can choose which ones a filter applies to. The
 * chosen ids live in the public filterData list, seeded by the constructor from a JSON string
 * whose "contents" array holds ids or starts with "all". Taps on the row or checkbox go through
 * changestatus, which updates filterData and recomputes is_all. setAllButton and setAZeroButton
 * select or clear every row and refresh only the rows that changed. Callers read filterData and
 * is_all directly to learn the result.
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

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSearchTitleArrayAdapter extends RecyclerView.Adapter<FilterSearchTitleArrayAdapter.ViewHolder> {

    private ArrayList<BookShelfItem> adapterData;
    /**
     * Ids of the selected items. Rows are drawn checked when their id is in this list, and it can
     * also hold ids from the filter JSON that match no listed item.
     */
    public ArrayList<String> filterData = new ArrayList<>();
    private Context context;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    /**
     * True when every listed item is selected or the filter JSON said "all". It stays false when
     * parsing fails.
     */
    public boolean is_all;

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imgThumbnail;
        public ImageView menuImage;
        public TextView tvSpecies;
        public TextView bookTitle2;
        public TextView rankLabel;
        public long downmload_id;
        public JSONObject option;
        public String contents_id;
        public PopupMenu popupMenu;
        private ItemClickListener clickListener;
        public boolean is_undisplay;
        public View coverLayout;
        public TextView bookSizeLabel;
        public CheckBox mCheckBox;

        public ViewHolder(final View itemView) {
            super(itemView);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.imgView);
            tvSpecies = (TextView) itemView.findViewById(R.id.bookTitle1);
            bookTitle2 = (TextView) itemView.findViewById(R.id.bookTitle2);
            menuImage = (ImageView) itemView.findViewById(R.id.menuImage);
             coverLayout = (View)itemView.findViewById(R.id.masking);
            bookSizeLabel = (TextView)itemView.findViewById(R.id.bookSize);

            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            // The size label is hidden once here, since this adapter reuses the file-delete cell
            // layout but never shows sizes.
            bookSizeLabel.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true);
            return true;
        }
    }

    public FilterSearchTitleArrayAdapter(ArrayList<BookShelfItem> adapterData, Context context, Activity activity, RecyclerView recyclerView,String filterContents) {
        this.adapterData = adapterData;
        this.context = context;
        this.mActivity = activity;
        this.mRecyclerView = recyclerView;

        getFilterContents(filterContents);
    }

    @Override
    public FilterSearchTitleArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cell_file_delete, parent, false);
        final ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final BookShelfItem item = adapterData.get(position);
        try {
            String uuid = item.getId();
            holder.tvSpecies.setText(item.getTitle());
            // The option is parsed before the other fields. If it is not valid JSON, contents_id,
            // is_undisplay and the mask keep their values from the holder's previous binding, and
            // the catch loads the blank icon instead.
            holder.option = new JSONObject(item.getOption());
            holder.contents_id = item.getId();
            // Stores item.isIs_display() unchanged.
            holder.is_undisplay = item.isIs_display();
            holder.coverLayout.setVisibility(View.GONE);
            GlideApp.with(context.getApplicationContext()).load(item.getThumbnail_url())
                    .transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgThumbnail);

        } catch (Exception e) {
            GlideApp.with(context.getApplicationContext()).load(R.drawable.icon_contents_blank)
                    .transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgThumbnail);
            e.printStackTrace();
        }

        // The checked state comes only from filterData, so it survives recycling and any bulk
        // select or clear.
        if (filterData.contains(item.getId())) {
            holder.mCheckBox.setChecked(true);
        } else {
            holder.mCheckBox.setChecked(false);
        }

        holder.popupMenu = new PopupMenu(context, holder.menuImage);

        holder.downmload_id = item.getDownload_id();
        // The CheckBox has already toggled itself when this runs, so changestatus sees the new
        // state.
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changestatus(holder,item,1);
            }
        });

        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                // A tap elsewhere on the row flips the checkbox by hand first, so both paths leave
                // isChecked meaning "selected".
                if(holder.mCheckBox.isChecked())
                    holder.mCheckBox.setChecked(false);
                else
                    holder.mCheckBox.setChecked(true);

                changestatus(holder,item,0);
            }
        });
    }

    /**
     * The contains checks keep filterData free of duplicates. is_all is true only when every listed
     * row with an id is in filterData; ids not in adapterData, for example ones loaded from JSON,
     * do not count.
     */
    private void changestatus(ViewHolder holder,BookShelfItem item,int type){
        if(holder.mCheckBox.isChecked()){
            if (!filterData.contains(item.getId()))
                filterData.add(item.getId());
        }else{
            if (filterData.contains(item.getId()))
                filterData.remove(item.getId());
        }
        is_all = true;
        for (BookShelfItem row : adapterData) {
            if (row.getId() != null && !filterData.contains(row.getId())) {
                is_all = false;
                break;
            }
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int indexOf(BookShelfItem item) {
        return adapterData.indexOf(item);
    }
    public void onItemChanged(BookShelfItem item) {
        int idx = indexOf(item);
        // The row is found with adapterData.indexOf, which goes through the items' equals method.
        notifyItemChanged(idx);
    }

    /**
     * Only ids not yet in filterData are added and rebound; rows that were already selected are
     * not redrawn. Items with a null id are skipped.
     */
    public void setAllButton(){
        is_all = true;
        for (int i = 0; i < adapterData.size(); i++) {
            String title = adapterData.get(i).getId();
            if (title != null && !filterData.contains(title)) {
                filterData.add(title);
                onItemChanged(adapterData.get(i));
            }
        }
    }

    /**
     * Each selected id is looked up in the default Realm, and rows are refreshed only for ids
     * found there. A failing lookup is logged and skipped, but filterData is still cleared
     * completely. The finally block closes the Realm instance even if something throws.
     */
    public void setAZeroButton(){
        is_all = false;
        Realm realm = Realm.getDefaultInstance();
        try {
            ArrayList<BookShelfItem> results = new ArrayList<>();
            for (String id : filterData) {
                try {
                    BookShelfItem title = realm.where(BookShelfItem.class).equalTo("id", id)
                            .findFirst();
                    if (title != null) {
                        results.add(title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            filterData.clear();
            for (BookShelfItem item : results) {
                onItemChanged(item);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Expects an object like {"contents":["all"]} or {"contents":["id1","id2"]}. Invalid JSON, a
     * missing key or an empty array throws, and the catch leaves filterData empty.
     */
    private void getFilterContents(String filterContents){
        try {
            filterData.clear();
            JSONObject filterJsonContents = new JSONObject(filterContents);
            JSONArray filterJsonArray = filterJsonContents.getJSONArray("contents");
            if(filterJsonArray == null){
                is_all = true;
                for (int i=0;i<adapterData.size();i++) {
                    String pk = adapterData.get(i).getId();
                    if (pk != null && !filterData.contains(pk))
                        filterData.add(pk);
                }
            }else{
                // Only the first element is compared with "all", so ["all","x"] still selects
                // every listed item. Ids are taken from adapterData, so this must run after
                // adapterData is set.
                if(filterJsonArray.get(0).equals("all")){
                    is_all = true;
                    for (int i=0;i<adapterData.size();i++) {
                        String pk = adapterData.get(i).getId();
                        if (pk != null && !filterData.contains(pk))
                            filterData.add(pk);
                    }
                }else{
                    is_all = false;
                    for (int i = 0; i < filterJsonArray.length(); i++) {
                        // Ids are copied as given, without duplicate checks and without checking
                        // that they match a listed item.
                        filterData.add(filterJsonArray.getString(i));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
