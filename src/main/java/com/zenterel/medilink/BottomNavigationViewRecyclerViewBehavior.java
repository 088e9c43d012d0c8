/*
 * Keeps the parent's sliding but reverses the direction: a positive consumed dy pushes the child
 * down by its height, and a negative one brings it back to 0.
 */
package com.zenterel.medilink;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class BottomNavigationViewRecyclerViewBehavior extends BottomNavigationViewBehavior {
    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        if (dyConsumed > 0) {
            this.slideDown(child);
        } else {
            if (dyConsumed < 0) {
                this.slideUp(child);
            }
        }
    }
}
