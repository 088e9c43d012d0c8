package com.zenterel.medilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.R;
import com.zenterel.medilink.fragment.MLSearchInnerFragment;
import com.zenterel.medilink.models.SuggestItem;
import com.zenterel.medilink.util.ItemClickListener;

import java.util.ArrayList;

/**
 * Shows the suggestion API's words, one row per SuggestItem, in the same row layout as the search
 * history but without the delete icon. A tap or long tap puts the word in the search field and
 * submits it.
 */
public class SearchSuggestAdapter extends RecyclerView.Adapter<SearchSuggestAdapter.ViewHolder> {

    private ArrayList<SuggestItem> adapterData;
    private MLSearchInnerFragment mMLSearchInnerFragment;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView title;
        public ImageView history_delete;
        public SuggestItem data;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textView);
            history_delete = (ImageView) itemView.findViewById(R.id.history_delete);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getLayoutPosition(), true);
            return true;
        }
    }

    /**
     * The list is the fragment's own and is read at bind time. The context, activity and list view
     * are not needed here: the rows inflate from their parent and taps go to the fragment.
     */
    public SearchSuggestAdapter(ArrayList<SuggestItem> data, Context context, Activity activity, RecyclerView recyclerView, MLSearchInnerFragment mMLSearchInnerFragment) {
        this.adapterData = data;
        this.mMLSearchInnerFragment = mMLSearchInnerFragment;
    }

    @Override
    public SearchSuggestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_suggestion_item, parent, false);
        return new SearchSuggestAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    @Override
    public void onBindViewHolder(SearchSuggestAdapter.ViewHolder holder, final int position) {
        final SuggestItem data = adapterData.get(position);
        holder.data = data;
        holder.title.setText(data.getValue());
        // Suggestions are not stored, so there is nothing to delete.
        holder.history_delete.setVisibility(View.GONE);

        holder.setClickListener((itemView, position1, isLongClick) ->
                mMLSearchInnerFragment.setmSearchViewText(holder.data.getValue()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
