package com.zenterel.medilink.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that pages up and down. Touches are handed to ViewPager with x and y swapped, and a
 * page transformer lays the pages out vertically.
 */
public class VerticalViewPager extends ViewPager {

    /**
     * Id of a view inside the pages that scrolls vertically itself (set through setChildId). While
     * it can still scroll in the drag direction, the drag is left to it.
     */
    private int mChildId;
    private float mDownY;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setChildId(int childId) {
        mChildId = childId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && childCanScroll(mDownY - ev.getY())) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    private boolean childCanScroll(float dy) {
        if (mChildId == 0 || dy == 0) {
            return false;
        }
        View child = findViewById(mChildId);
        return child != null && child != this && child.canScrollVertically(dy > 0 ? 1 : -1);
    }

    /**
     * Maps the event's y on the width and its x on the height, so a vertical drag reads as a
     * horizontal one. Applying it twice restores the event.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0f);
                return;
            }
            page.setAlpha(1f);
            // Undo the horizontal slide and move the page vertically instead.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(position * page.getHeight());
        }
    }
}
