package jp.s64.android.nestedscrollingviews.support25;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

/**
 * `NestedScrollingChild` support.
 */
public class NestedCoordinatorLayout extends CoordinatorLayout implements NestedScrollingChild {

    /**
     * Every nested scrolling override below dereferences this, so it must be set before any of
     * them run.
     */
    private NestedScrollingChildHelper mHelper;

    /*
     * LIFECYCLE
     */

    public NestedCoordinatorLayout(Context context) {
        this(context, null);
    }

    public NestedCoordinatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, so this is the only place the helper is created.
     */
    public NestedCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must come before setNestedScrollingEnabled below, which calls into mHelper.
        this.mHelper = new NestedScrollingChildHelper(this);

        // Enabled by default, so scroll from children is passed upward without extra setup.
        this.setNestedScrollingEnabled(true);
    }

    /*
     * OVERRIDDEN METHODS
     */

    /*
     * Handles the event as a CoordinatorLayout, then forwards it to the nested scrolling parent
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // The coordinator's behaviors see the event first. The outer parent is asked whatever they
        // answered.
        boolean result = super.onStartNestedScroll(child, target, nestedScrollAxes);
        return this.startNestedScroll(nestedScrollAxes) || result;
    }

    /*
     * Handles the event as a CoordinatorLayout, then forwards it to the nested scrolling parent
     */
    @Override
    public void onStopNestedScroll(View target) {
        super.onStopNestedScroll(target);
        this.stopNestedScroll();
    }

    /*
     * Handles the event as a CoordinatorLayout, then forwards it to the nested scrolling parent
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Separate buffers keep the behaviors' and the outer parent's consumption apart. The
        // parent is offered the full dx/dy, not what is left. Example: dy 30, behaviors take 20
        // and the parent takes 5, so consumed[1] becomes 25.
        int[] temp = new int[2];
        int[] consumedChildWindow = new int[2];
        super.onNestedPreScroll(target, dx, dy, temp);
        // NOTE: reports what this layout and the parent consumed together
        this.dispatchNestedPreScroll(dx, dy, consumedChildWindow, null);
        // The caller's array is overwritten, not added to.
        consumed[0] = temp[0] + consumedChildWindow[0];
        consumed[1] = temp[1] + consumedChildWindow[1];
    }

    /*
     * Handles the event as a CoordinatorLayout, then forwards it to the nested scrolling parent
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The parent gets the child's original figures. What the behaviors took is not subtracted.
        this.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null);
    }

    /*
     * Handles the event as a CoordinatorLayout, then forwards it to the nested scrolling parent
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        boolean consumed = super.onNestedPreFling(target, velocityX, velocityY);
        // Both sides always see the pre-fling, and it counts as consumed if either claims it.
        return this.dispatchNestedPreFling(velocityX, velocityY) || consumed;
    }

    /*
     * Handles the event as a CoordinatorLayout, then forwards it to the nested scrolling parent
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY,
                                 boolean consumed) {
        boolean result = super.onNestedFling(target, velocityX, velocityY, consumed);
        // The child's consumed flag is passed on, not this layout's result.
        return this.dispatchNestedFling(velocityX, velocityY, consumed) || result;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // The framework call exists only from API 21. The helper is updated at every API level, so
        // the two stay in step.
        if (Build.VERSION.SDK_INT >= 21) {
            super.setNestedScrollingEnabled(enabled);
        }
        this.mHelper.setNestedScrollingEnabled(enabled);
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= 21) {
            enabled = super.isNestedScrollingEnabled();
        }
        // Reports enabled if either side is.
        return this.mHelper.isNestedScrollingEnabled() || enabled;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 21) {
            result = super.startNestedScroll(axes);
        }
        // The framework result is taken before the ||, so both paths always run. The result is
        // true if either started.
        return this.mHelper.startNestedScroll(axes) || result;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= 21) {
            super.stopNestedScroll();
        }
        this.mHelper.stopNestedScroll();
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean hasNestedScrollingParent() {
        boolean has = false;
        if (Build.VERSION.SDK_INT >= 21) {
            has = super.hasNestedScrollingParent();
        }
        return this.mHelper.hasNestedScrollingParent() || has;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        boolean dispatched = false;
        if (Build.VERSION.SDK_INT >= 21) {
            dispatched = super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
        }
        // The helper runs even when the framework already dispatched, because its result is
        // computed before the ||.
        return this.mHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
                || dispatched;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        boolean dispatched = false;
        if (Build.VERSION.SDK_INT >= 21) {
            dispatched = super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        }
        return this.mHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow) || dispatched;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        boolean dispatched = false;
        if (Build.VERSION.SDK_INT >= 21) {
            dispatched = super.dispatchNestedFling(velocityX, velocityY, consumed);
        }
        return this.mHelper.dispatchNestedFling(velocityX, velocityY, consumed) || dispatched;
    }

    /*
     * Combines the framework implementation (SDK 21+) with the support helper.
     */
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        boolean dispatched = false;
        if (Build.VERSION.SDK_INT >= 21) {
            dispatched = super.dispatchNestedPreFling(velocityX, velocityY);
        }
        return this.mHelper.dispatchNestedPreFling(velocityX, velocityY) || dispatched;
    }
}
