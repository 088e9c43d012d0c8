package com.zenterel.medilink.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical GridLayoutManager whose span count is as many columns of the given width (in px) as fit
 * in the list's width, at least 1. Until the list has been laid out with a width the span count
 * is 1; it is worked out again whenever the width changes.
 */
public class AutoColumnGridLayoutManager extends GridLayoutManager {

    private final int columnWidth;
    private int lastWidth = -1;

    public AutoColumnGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = Math.max(1, columnWidth);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        if (width > 0 && width != lastWidth) {
            lastWidth = width;
            int space = width - getPaddingLeft() - getPaddingRight();
            setSpanCount(Math.max(1, space / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
