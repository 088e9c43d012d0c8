package com.zenterel.medilink.multilevelview;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

import java.util.List;

/**
 * Base adapter for MultiLevelRecyclerView. It works on the very list given to the constructor:
 * expanding a row inserts its children into that list and collapsing removes them, so a subclass
 * that keeps its own reference to the list always sees the rows on screen.
 */
public abstract class MultiLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerViewItem> mRecyclerViewItems;

    @SuppressWarnings("unchecked")
    public MultiLevelAdapter(List<? extends RecyclerViewItem> recyclerViewItems) {
        mRecyclerViewItems = (List<RecyclerViewItem>) recyclerViewItems;
        renumber(0);
    }

    public List<RecyclerViewItem> getRecyclerViewItemList() {
        return mRecyclerViewItems;
    }

    @Override
    public int getItemCount() {
        return mRecyclerViewItems == null ? 0 : mRecyclerViewItems.size();
    }

    /**
     * Shows the children of the row at position right after it. A row without children is left
     * as it is.
     */
    void expand(int position) {
        RecyclerViewItem item = mRecyclerViewItems.get(position);
        if (item.isExpanded() || !item.hasChildren() || item.getChildren().isEmpty()) {
            return;
        }
        List<RecyclerViewItem> children = item.getChildren();
        item.setExpanded(true);
        mRecyclerViewItems.addAll(position + 1, children);
        renumber(position + 1);
        notifyItemRangeInserted(position + 1, children.size());
    }

    /**
     * Removes every shown descendant of the row at position. Descendants are collapsed too, so the
     * next expand shows only the direct children.
     */
    void collapse(int position) {
        int count = closeAll(mRecyclerViewItems.get(position));
        if (count > 0) {
            mRecyclerViewItems.subList(position + 1, position + 1 + count).clear();
            renumber(position + 1);
            notifyItemRangeRemoved(position + 1, count);
        }
    }

    /**
     * Marks item and its shown descendants collapsed and returns how many rows they took.
     */
    private static int closeAll(RecyclerViewItem item) {
        int count = 0;
        if (item.isExpanded() && item.hasChildren()) {
            for (RecyclerViewItem child : item.getChildren()) {
                count += 1 + closeAll(child);
            }
        }
        item.setExpanded(false);
        return count;
    }

    private void renumber(int from) {
        if (mRecyclerViewItems == null) {
            return;
        }
        for (int i = from; i < mRecyclerViewItems.size(); i++) {
            mRecyclerViewItems.get(i).setPosition(i);
        }
    }
}
