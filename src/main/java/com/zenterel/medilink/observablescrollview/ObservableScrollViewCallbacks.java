package com.zenterel.medilink.observablescrollview;

/**
 * Receives the scroll and touch events of a scrolling view.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * Called on every scroll. firstScroll is true for the first scroll after a down event, and
     * dragging is true while the finger is on the view.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    /**
     * Called when the finger is lifted or the touch is cancelled, with the direction scrolled.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
