package com.zenterel.medilink.multilevelview.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a MultiLevelRecyclerView. It keeps its depth, its index in the shown list, whether
 * its children are shown below it, and the children themselves.
 */
public class RecyclerViewItem {

    private final int level;

    /**
     * Index of this row in the adapter's flat list, kept up to date by MultiLevelAdapter. -1 until
     * the row is first shown.
     */
    private int position = -1;

    private boolean expanded;

    /**
     * null until addChildren is called, so hasChildren can be true with an empty list.
     */
    private List<RecyclerViewItem> children;

    public RecyclerViewItem(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasChildren() {
        return children != null;
    }

    public List<RecyclerViewItem> getChildren() {
        return children;
    }

    /**
     * Appends the given rows after any children added before.
     */
    public void addChildren(List<? extends RecyclerViewItem> items) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(items);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
