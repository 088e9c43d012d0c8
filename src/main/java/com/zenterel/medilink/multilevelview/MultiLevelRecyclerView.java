package com.zenterel.medilink.multilevelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView for a tree of rows held by a MultiLevelAdapter. Expanding a row shows its children
 * right below it; collapsing hides all of its descendants.
 */
public class MultiLevelRecyclerView extends RecyclerView {

    /**
     * When true (the default) and toggle-on-click is set, a tap on a row toggles its group here.
     * Screens whose rows toggle the group from their own click handlers set this to false, so a
     * tap is not toggled twice.
     */
    public boolean is_enable_inter_cept = true;

    private boolean mToggleItemOnClick;

    /**
     * When true, expanding a row collapses its expanded siblings.
     */
    private boolean mAccordion;

    private final GestureDetector mTapDetector;

    public MultiLevelRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public MultiLevelRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiLevelRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onRowTapped(e);
                return false;
            }
        });
        // Only watches the touches: returning false leaves every event to the rows, and the tap is
        // seen here before the row's own click runs.
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                mTapDetector.onTouchEvent(e);
                return false;
            }
        });
    }

    public void setToggleItemOnClick(boolean toggleItemOnClick) {
        mToggleItemOnClick = toggleItemOnClick;
    }

    public void setAccordion(boolean accordion) {
        mAccordion = accordion;
    }

    /**
     * Expands the row at position if it is collapsed, otherwise collapses it. Positions outside
     * the list (such as NO_POSITION) are ignored.
     */
    public void toggleItemsGroup(int position) {
        if (!(getAdapter() instanceof MultiLevelAdapter)) {
            return;
        }
        MultiLevelAdapter adapter = (MultiLevelAdapter) getAdapter();
        List<RecyclerViewItem> items = adapter.getRecyclerViewItemList();
        if (position < 0 || position >= items.size()) {
            return;
        }
        RecyclerViewItem item = items.get(position);
        if (item.isExpanded()) {
            adapter.collapse(position);
            return;
        }
        if (mAccordion) {
            for (RecyclerViewItem sibling : siblingsOf(items, item)) {
                if (sibling != item && sibling.isExpanded()) {
                    adapter.collapse(indexOf(items, sibling));
                }
            }
            position = indexOf(items, item);
        }
        adapter.expand(position);
    }

    /**
     * Expands a path from the top: the positions[0]-th top-level row, then the positions[1]-th of
     * its children, and so on. Stops at a row without children or an index out of range.
     */
    public void openTill(int... positions) {
        if (!(getAdapter() instanceof MultiLevelAdapter)) {
            return;
        }
        List<RecyclerViewItem> items = ((MultiLevelAdapter) getAdapter()).getRecyclerViewItemList();
        List<RecyclerViewItem> level = rootsOf(items);
        for (int index : positions) {
            if (index < 0 || index >= level.size()) {
                return;
            }
            RecyclerViewItem item = level.get(index);
            if (!item.hasChildren()) {
                return;
            }
            if (!item.isExpanded()) {
                toggleItemsGroup(indexOf(items, item));
            }
            level = item.getChildren();
        }
    }

    private void onRowTapped(MotionEvent e) {
        if (!is_enable_inter_cept || !mToggleItemOnClick) {
            return;
        }
        View row = findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return;
        }
        // A tap on a clickable view inside the row (an expand button, say) belongs to that view.
        if (hitsClickableChild(row, e.getX() - row.getLeft() - row.getTranslationX(),
                e.getY() - row.getTop() - row.getTranslationY())) {
            return;
        }
        toggleItemsGroup(getChildAdapterPosition(row));
    }

    private static boolean hitsClickableChild(View view, float x, float y) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (child.isClickable() || hitsClickableChild(child, x - child.getLeft(), y - child.getTop())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rows that share item's parent, or the top-level rows when item has none.
     */
    private static List<RecyclerViewItem> siblingsOf(List<RecyclerViewItem> items, RecyclerViewItem item) {
        for (RecyclerViewItem candidate : items) {
            if (candidate.isExpanded() && candidate.hasChildren() && indexOf(candidate.getChildren(), item) != -1) {
                return candidate.getChildren();
            }
        }
        return rootsOf(items);
    }

    /**
     * The shown rows that are not a shown child of another row.
     */
    private static List<RecyclerViewItem> rootsOf(List<RecyclerViewItem> items) {
        Set<RecyclerViewItem> shownChildren = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RecyclerViewItem item : items) {
            if (item.isExpanded() && item.hasChildren()) {
                shownChildren.addAll(item.getChildren());
            }
        }
        List<RecyclerViewItem> roots = new ArrayList<>();
        for (RecyclerViewItem item : items) {
            if (!shownChildren.contains(item)) {
                roots.add(item);
            }
        }
        return roots;
    }

    /**
     * Index by identity, so rows whose classes define equals are still told apart.
     */
    private static int indexOf(List<RecyclerViewItem> items, RecyclerViewItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }
}
