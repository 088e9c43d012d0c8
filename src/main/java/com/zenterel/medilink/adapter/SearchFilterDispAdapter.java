/*
 * Shows the committed search-filter settings as plain text cells, one per item. For the
 * "search_filter_and_or" and "search_filter_contain_purchase" keys, the item title is replaced by
 * displabel entry 0 or 1, chosen from MLSessionActivity's committed values rather than the
 * temporary ones. Any other item shows its title.
 */
package com.zenterel.medilink.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.MLSessionActivity;
import com.zenterel.medilink.R;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.SearchFilterItem;

import java.util.ArrayList;

public class SearchFilterDispAdapter extends RecyclerView.Adapter<SearchFilterDispAdapter.ViewHolder> {

    private final static String TAG = "SearchFilterArray";

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.textView6);
        }
    }

    private ArrayList<SearchFilterItem> adapterData;

    public SearchFilterDispAdapter(ArrayList<SearchFilterItem> adapterData) {
        this.adapterData = adapterData;
    }

    @NonNull
    @Override
    public SearchFilterDispAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_filter_item, parent, false);
        return new SearchFilterDispAdapter.ViewHolder(view);
    }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * The category becomes the view type, which keeps holders from being shared across categories;
     * the layout is the same for all of them.
     */
    @Override
    public int getItemViewType(int position) { return adapterData.get(position).getCategory(); }

    @Override
    public int getItemCount() { return adapterData.size(); }

    @Override
    public void onBindViewHolder(SearchFilterDispAdapter.ViewHolder holder, final int position) {
        final SearchFilterItem item = adapterData.get(position);
        try {
            holder.title.setText(item.getTitle());

            if (item.getMessage().equals("search_filter_and_or")) {
                String search_filter = MLSessionActivity.getSearchFilter();
                // Any filter other than "AND" shows entry 1 here, whereas the editable list leaves
                // the switch untouched for such a value.
                if (search_filter.equals("AND")) {
                    holder.title.setText(item.getDisplabel().getString(0));
                } else {
                    holder.title.setText(item.getDisplabel().getString(1));
                }
            } else if (item.getMessage().equals("search_filter_contain_purchase")) {
                if (MLSessionActivity.getOnlineSearchPurchase()) {
                    holder.title.setText(item.getDisplabel().getString(0));
                } else {
                    holder.title.setText(item.getDisplabel().getString(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int indexOf(BookShelfItem item) {
        return adapterData.indexOf(item);
    }
}
