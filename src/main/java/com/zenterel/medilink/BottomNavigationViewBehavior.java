/*
 * Slides the attached child along Y in response to vertical nested scrolling inside a
 * CoordinatorLayout. A positive consumed dy returns the child to translation 0, and a negative one
 * pushes it down by its own height.
 */
package com.zenterel.medilink;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View> {
    protected int height;

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        // Refreshed on every layout, so slideDown moves the child by its current height, for
        // example 56 px for a 56 px child; the value is 0 before the first layout.
        height = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        if (dyConsumed > 0) {
            this.slideUp(child);
        } else {
            if (dyConsumed < 0) {
                this.slideDown(child);
            }
        }
    }

    protected void slideUp(View child) {
        child.clearAnimation();
        child.animate().translationY((float) 0).setDuration(200L);
    }

    protected void slideDown(View child) {
        child.clearAnimation();
        child.animate().translationY((float) this.height).setDuration(200L);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // 2 is the vertical scroll-axis flag, so scrolls that are only horizontal never reach
        // onNestedScroll; a dyConsumed of 0 there leaves the child in place.
        return (axes == 2);
    }
}
