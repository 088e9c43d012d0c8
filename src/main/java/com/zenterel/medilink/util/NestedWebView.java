package com.zenterel.medilink.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.ViewCompat;

/**
 * WebView that takes part in nested scrolling, so a CoordinatorLayout parent (an app bar) can
 * collapse and expand with the page. View's own nested scrolling methods (API 21+) serve the
 * NestedScrollingChild interface; this class dispatches the drags to them.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * True when the current touch began at the top of the page. A SwipeRefreshLayout around this
     * view only starts a refresh then, not when a scroll that began lower reaches the top.
     */
    public boolean mEnableSwipeRefresh = true;

    private final int[] mScrollConsumed = new int[2];
    private final int[] mScrollOffset = new int[2];
    /** Finger position in the frame the touch started in (corrected for parent moves). */
    private int mLastY;
    /** Total distance the parent moved this view during the touch. */
    private int mNestedOffsetY;
    /** Position fed to the WebView: it moves only by what the parent did not consume. */
    private float mWebViewY;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        int y = Math.round(ev.getY()) + mNestedOffsetY;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mEnableSwipeRefresh = getScrollY() == 0;
                mLastY = y;
                mWebViewY = ev.getY();
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE: {
                int dy = mLastY - y;
                mLastY = y;
                if (dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset)) {
                    dy -= mScrollConsumed[1];
                    mNestedOffsetY += mScrollOffset[1];
                }
                // The page is taken to scroll by all that is left if it can scroll that way; its
                // own scroll position is updated later, so getScrollY cannot tell yet.
                int consumed = dy != 0 && canScrollVertically(dy > 0 ? 1 : -1) ? dy : 0;
                mWebViewY -= dy;
                if (dispatchNestedScroll(0, consumed, 0, dy - consumed, mScrollOffset)) {
                    mNestedOffsetY += mScrollOffset[1];
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            default:
                break;
        }
        event.setLocation(ev.getX(), mWebViewY);
        boolean handled = super.onTouchEvent(event);
        event.recycle();
        return handled;
    }
}
