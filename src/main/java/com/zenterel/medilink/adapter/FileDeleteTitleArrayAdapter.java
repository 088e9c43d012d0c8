/*
 * Drives a RecyclerView of bookshelf items with a checkbox in each row, for picking files to
 * delete or for toggling whether items are displayed. The constructor resets the static selection
 * list MLBookshelfInnerFileDeleteFragment.mBookshelfDelete and, in mode 3, selects every row.
 * onBindViewHolder draws each row from that list or from the item's display flag. The checkbox and
 * the whole row both route through changestatus, which updates the list or writes the flag to
 * Realm. In modes 0 and 3 it then asks the hosting MLEditBookshelfActivity to refresh its graph.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.MLEditBookshelfActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLBookshelfInnerFileDeleteFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.util.GlideApp;
import com.zenterel.medilink.util.ItemClickListener;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONObject;

public class FileDeleteTitleArrayAdapter extends RecyclerView.Adapter<FileDeleteTitleArrayAdapter.ViewHolder> {

    private ArrayList<BookShelfItem> adapterData;
    private Context context;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    /**
     * Chooses how rows behave. In modes 0 and 3, rows keep the delete selection and show the file
     * size. In mode 2, rows toggle the item's display flag. With any other value, only the title,
     * thumbnail and option are bound, and clicks leave everything unchanged.
     */
    private int mode;

    /**
     * Appended to the stored size text, so a size of "12.5" is shown as "12.5 MB".
     */
    private final static String file_size = " MB";

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imgThumbnail;
        public TextView tvSpecies;
        public CheckBox mCheckBox;
        public TextView bookSize;
        public View coverLayout;
        public TextView bookSizeLabel;
        public long downmload_id;
        public JSONObject option;
        public String contents_id;
        private ItemClickListener clickListener;

        public ViewHolder(final View itemView) {
            super(itemView);

            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.imgView);
            tvSpecies = (TextView) itemView.findViewById(R.id.bookTitle1);
            bookSize = (TextView)itemView.findViewById(R.id.bookSize);
            coverLayout = (View)itemView.findViewById(R.id.masking);
            // This looks up the same view id as bookSize, so bookSizeLabel and bookSize refer to
            // one TextView.
            bookSizeLabel = (TextView)itemView.findViewById(R.id.bookSize);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // Depends on onBindViewHolder having set clickListener before the row can be tapped.
            // The position is read at click time, so it reflects the row's current layout slot.
            clickListener.onClick(v, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getLayoutPosition(), true);
            return true;
        }
    }

    public FileDeleteTitleArrayAdapter(ArrayList<BookShelfItem> adapterData, Context context, Activity activity, RecyclerView recyclerView, int mode) {
        this.adapterData = adapterData;
        this.context = context;
        this.mActivity = activity;
        this.mRecyclerView = recyclerView;
        this.mode = mode;

        // Every new adapter empties the shared selection list, dropping any ids selected earlier,
        // before mode 3 refills it.
        MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.clear();

        // Mode 3 starts with every row selected. The contains check keeps an id from being added
        // twice when two items share it.
        if(mode == 3){
            for(int idx=0;idx<adapterData.size();idx++) {
                BookShelfItem item = adapterData.get(idx);
                if (!MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.contains(item.getId())) {
                    MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.add(item.getId());
                }
            }
        }
    }

    @Override
    public FileDeleteTitleArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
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
        // Everything inside the try is best-effort: an exception is only logged, so a row can be
        // left partly bound.
        final BookShelfItem item = adapterData.get(position);
        try {
            holder.tvSpecies.setText(item.getTitle());
            holder.contents_id = item.getId();
            switch (mode){
                case 0:{
                    holder.bookSize.setVisibility(View.VISIBLE);
                    if(item.getFile_size() != null && !item.getFile_size().equals("")) {
                        String filesize = item.getFile_size()+file_size;
                        holder.bookSize.setText(filesize);
                    }else{
                        // The text is cleared explicitly because holders are recycled; without
                        // this, a row without a size would show the previous row's size.
                        holder.bookSize.setText("");
                    }

                    // The masking overlay marks rows already chosen for deletion, and it stays in
                    // step with the checkbox set just below.
                    if (MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.contains(item.getId())){
                        holder.coverLayout.setVisibility(View.VISIBLE);
                    }else{
                        holder.coverLayout.setVisibility(View.GONE);
                    }

                    if(MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.indexOf(item.getId()) != -1){
                        holder.mCheckBox.setChecked(true);
                    }else {
                        holder.mCheckBox.setChecked(false);
                    }

                    break;
                }

                case 2:{
                    holder.bookSize.setVisibility(View.GONE);
                    // The checkbox is inverted against the flag: checked means the item is not
                    // displayed (isIs_display false).
                    if(!item.isIs_display()){
                        holder.mCheckBox.setChecked(true);
                    }else{
                        holder.mCheckBox.setChecked(false);
                    }
                    break;
                }

                case 3:{
                    holder.bookSize.setVisibility(View.VISIBLE);
                    if(item.getFile_size() != null && !item.getFile_size().equals("")) {
                        String filesize = item.getFile_size()+file_size;
                        holder.bookSize.setText(filesize);
                    }else{
                        holder.bookSize.setText("");
                    }

                    if(MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.indexOf(item.getId()) == -1){
                        holder.mCheckBox.setChecked(false);
                    }else {
                        holder.mCheckBox.setChecked(true);
                    }

                    break;
                }
            }


            GlideApp.with(context.getApplicationContext()).load(item.getThumbnail_url())
                    .transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgThumbnail);
            // Parsed last: if getOption is not valid JSON, this throws after the title, size,
            // checkbox and thumbnail have already been bound.
            holder.option = new JSONObject(item.getOption());
        } catch (Exception e) {

            e.printStackTrace();
        }


        // Set outside the try so the download id is recorded even when binding above threw.
        holder.downmload_id = item.getDownload_id();
        // A CheckBox toggles itself before its click listener runs, so changestatus reads the new
        // checked state.
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changestatus(holder,item,1);
            }
        });

        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                // A tap elsewhere on the row flips the checkbox by hand first, so both paths reach
                // changestatus with the same meaning of isChecked.
                if(holder.mCheckBox.isChecked())
                    holder.mCheckBox.setChecked(false);
                else
                    holder.mCheckBox.setChecked(true);
                changestatus(holder,item,0);
            }
        });

    }

    /**
     * Realm only accepts changes to managed objects inside a write transaction, so the flag is set
     * between begin and commit on the default instance, which is then closed.
     */
    private void setDisplayChange(BookShelfItem item,boolean isDisplay){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        item.setIs_display(isDisplay);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Mirrors the checkbox into state. In modes 0 and 3 it adds or removes the id in the shared
     * list and calls updateGraph, which needs mActivity to be an MLEditBookshelfActivity or the
     * cast throws. In mode 2, unchecked writes displayed true and checked writes false.
     */
    private void changestatus(ViewHolder holder,BookShelfItem item,int type){
        switch (mode){
            case 0:{
                if(holder.mCheckBox.isChecked()){
                    holder.coverLayout.setVisibility(View.VISIBLE);
                    MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.add(item.getId());
                }else{
                    holder.coverLayout.setVisibility(View.GONE);
                    MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.remove(item.getId());
                }

                ((MLEditBookshelfActivity)mActivity).updateGraph();
                break;
            }

            case 2:{
                if(!holder.mCheckBox.isChecked()){
                    setDisplayChange(item, true);
                }else{
                    setDisplayChange(item, false);
                }
                break;
            }
            case 3:{
                if(holder.mCheckBox.isChecked()){
                    MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.add(item.getId());
                }else{
                    MLBookshelfInnerFileDeleteFragment.mBookshelfDelete.remove(item.getId());
                }

                ((MLEditBookshelfActivity)mActivity).updateGraph();

                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
