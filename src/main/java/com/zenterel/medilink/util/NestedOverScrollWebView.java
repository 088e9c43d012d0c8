package com.zenterel.medilink.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;

import com.zenterel.medilink.overscroll.OverScrollDelegate;

/**
 * NestedWebView with an OverScrollDelegate: pulling past the top or bottom of the page is drawn by
 * the delegate's style. While marker mode is on, text selection starts no action mode (no copy
 * toolbar), so the selection is left to the page's marker script.
 */
public class NestedOverScrollWebView extends NestedWebView {

    private final OverScrollDelegate mOverScrollDelegate;
    private boolean mMarkerActionMode;

    public NestedOverScrollWebView(Context context) {
        this(context, null);
    }

    public NestedOverScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedOverScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOverScrollDelegate = new OverScrollDelegate(this);
        // The delegate's style draws the over-scroll in place of the edge glow.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public OverScrollDelegate getOverScrollDelegate() {
        return mOverScrollDelegate;
    }

    public void setMarkerActionMode(boolean markerActionMode) {
        mMarkerActionMode = markerActionMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mOverScrollDelegate.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        mOverScrollDelegate.draw(canvas, () -> super.draw(canvas));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return mMarkerActionMode ? null : super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return mMarkerActionMode ? null : super.startActionMode(callback, type);
    }
}
