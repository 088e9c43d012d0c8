/*
 * Renders ReferenceItem objects with one of three cell layouts, chosen by each item's category,
 * and shows a plain title and an HTML-formatted message. getItemViewType returns the category, and
 * RecyclerView passes it to onCreateViewHolder to pick the layout. The holder then finds title and
 * message by the same ids in whichever layout was inflated.
 */
package com.zenterel.medilink.adapter;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.ReferenceItem;

import java.util.ArrayList;

public class ReferenceArrayAdapter extends RecyclerView.Adapter<ReferenceArrayAdapter.ViewHolder> {

    private ArrayList<ReferenceItem> adapterData;
    public static class ViewHolder extends  RecyclerView.ViewHolder {

        public TextView title;
        public TextView message;
        public int category;

        public ViewHolder(View itemView) {

            super(itemView);

            title = (TextView)itemView.findViewById(R.id.title);
            message = (TextView)itemView.findViewById(R.id.message);

        }

    }

    /**
     * Keeps the caller's list as is; later changes to it show only after the caller notifies the
     * adapter.
     */
    public ReferenceArrayAdapter(ArrayList<ReferenceItem> data) {

        adapterData = data;
    }

    @NonNull
    @Override
    public ReferenceArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = null;

        // Only categories 0, 1 and 2 are mapped to a layout, so every item's category must be one
        // of these.
        switch(viewType) {

            case 0:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_referense, parent, false);
                break;


            case 1:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_referense_1, parent, false);
                break;


            case 2:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_referense_2, parent, false);
                break;

        }

        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;

    }

    @Override
    public int getItemViewType(int position) {

        // This is the value onCreateViewHolder switches on.
        ReferenceItem reference = adapterData.get(position);

        return reference.getCategory();

    }

    @Override
    public int getItemCount() {

        return adapterData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReferenceArrayAdapter.ViewHolder holder, int position) {

        ReferenceItem item = adapterData.get(position);

        try {

            holder.title.setText(item.getTitle());

            // FROM_HTML_MODE_LEGACY exists from API 24 (N); older versions use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.message.setText(Html.fromHtml(item.getMessage(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.message.setText(Html.fromHtml(item.getMessage()));
            }

        } catch (Exception e) {

            // Errors while filling the row are only logged, so the row can be left half filled.
            e.printStackTrace();

        }

    }

    public int indexOf(BookShelfItem obj) {
        // List.indexOf compares with equals and returns -1 when no element matches.
        return adapterData.indexOf(obj);
    }

    //Return item id as the item position
    @Override
    public long getItemId(int position) {

        // The position doubles as the item id.
        return position;
    }
}
