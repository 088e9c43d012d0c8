package com.zenterel.medilink.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * ProgressBar whose setProgress(int) slides from the current value to the new one. getProgress
 * reports the value shown, so it reaches the new value when the animation ends.
 */
public class AnimatingProgressBar extends ProgressBar {

    private static final long DURATION = 500;

    private ValueAnimator mAnimator;

    /**
     * False while ProgressBar's constructor applies the XML values, which are set at once.
     */
    private boolean mAnimate;

    public AnimatingProgressBar(Context context) {
        this(context, null);
    }

    public AnimatingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public AnimatingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAnimate = true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (!mAnimate) {
            super.setProgress(progress);
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(getProgress(), progress);
        mAnimator.setDuration(DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> super.setProgress((int) animation.getAnimatedValue()));
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Jumps to the final value rather than leaving the bar half way.
        if (mAnimator != null) {
            mAnimator.end();
        }
        super.onDetachedFromWindow();
    }
}
