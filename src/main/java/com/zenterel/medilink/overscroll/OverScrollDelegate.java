package com.zenterel.medilink.overscroll;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Over-scroll for a vertically scrolling view. A drag past the top (or bottom) is tracked as a
 * distance in pixels, positive at the top and negative at the bottom, which the style turns into
 * drawing. On release the distance springs back to 0.
 *
 * The view feeds its touch events to onTouchEvent and draws through draw.
 */
public class OverScrollDelegate {

    private static final long SPRING_BACK_DURATION = 250;

    private final View mView;
    private OverScrollStyle mStyle = new OverScrollStyle();
    private float mOverScroll;
    private float mLastY;
    private ValueAnimator mSpringBack;

    public OverScrollDelegate(View view) {
        mView = view;
    }

    public void setOverScrollStyle(OverScrollStyle style) {
        mStyle = style != null ? style : new OverScrollStyle();
        mView.invalidate();
    }

    /**
     * Tracks a drag beyond either end. The event is only read, never consumed.
     */
    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSpringBack != null) {
                    mSpringBack.cancel();
                }
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                float next = mOverScroll;
                if (mOverScroll > 0 || (mOverScroll == 0 && dy > 0 && !mView.canScrollVertically(-1))) {
                    next = Math.max(0, mOverScroll + dy);
                } else if (mOverScroll < 0 || (mOverScroll == 0 && dy < 0 && !mView.canScrollVertically(1))) {
                    next = Math.min(0, mOverScroll + dy);
                }
                setOverScroll(next);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                springBack();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the view through drawView with the style's transform, then lets the style draw over
     * the top or bottom edge while there is over-scroll.
     */
    public void draw(Canvas canvas, Runnable drawView) {
        if (mOverScroll == 0) {
            drawView.run();
            return;
        }
        float overScroll = mOverScroll;
        int saveCount = canvas.save();
        mStyle.transformOverScrollCanvas(overScroll, canvas, mView);
        drawView.run();
        canvas.restoreToCount(saveCount);
        if (overScroll > 0) {
            mStyle.drawOverScrollTop(overScroll, canvas, mView);
        } else {
            mStyle.drawOverScrollBottom(overScroll, canvas, mView);
        }
    }

    private void setOverScroll(float overScroll) {
        if (overScroll != mOverScroll) {
            mOverScroll = overScroll;
            mView.invalidate();
        }
    }

    private void springBack() {
        if (mOverScroll == 0) {
            return;
        }
        mSpringBack = ValueAnimator.ofFloat(mOverScroll, 0);
        mSpringBack.setDuration(SPRING_BACK_DURATION);
        mSpringBack.setInterpolator(new DecelerateInterpolator());
        mSpringBack.addUpdateListener(animation -> setOverScroll((float) animation.getAnimatedValue()));
        mSpringBack.start();
    }

    /**
     * How over-scroll looks. The default moves the content by the full distance and draws nothing
     * at the edges.
     */
    public static class OverScrollStyle {

        public void transformOverScrollCanvas(float overScroll, Canvas canvas, View target) {
            canvas.translate(0, overScroll);
        }

        public void drawOverScrollTop(float overScroll, Canvas canvas, View target) {
        }

        public void drawOverScrollBottom(float overScroll, Canvas canvas, View target) {
        }
    }
}
