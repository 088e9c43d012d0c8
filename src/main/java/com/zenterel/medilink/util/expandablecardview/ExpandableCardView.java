package com.zenterel.medilink.util.expandablecardview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * Card whose content view (inner_height, a TextView for a description, say) is cut to a few lines
 * until the card is tapped; a tap slides the card open to the full content and another tap closes
 * it again. The title and content views come from the layout inside the card.
 */
public class ExpandableCardView extends CardView {

    private static final int COLLAPSED_LINES = 3;
    private static final int COLLAPSED_DP = 64;
    private static final long DURATION = 300;

    /**
     * The view that is cut while collapsed and shown in full when expanded. Without it the card
     * is always shown in full.
     */
    public View inner_height;

    private boolean mExpanded;
    /** 0 when collapsed, 1 when expanded, in between while animating. */
    private float mFraction;
    private ValueAnimator mAnimator;

    public ExpandableCardView(Context context) {
        this(context, null);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(v -> toggle());
    }

    private void toggle() {
        mExpanded = !mExpanded;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mFraction, mExpanded ? 1f : 0f);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(animation -> {
            mFraction = (float) animation.getAnimatedValue();
            requestLayout();
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (inner_height == null || inner_height.getVisibility() == View.GONE || mFraction >= 1f) {
            return;
        }
        int full = inner_height.getMeasuredHeight();
        int collapsed = inner_height instanceof TextView
                ? ((TextView) inner_height).getLineHeight() * COLLAPSED_LINES
                        + inner_height.getPaddingTop() + inner_height.getPaddingBottom()
                : Math.round(COLLAPSED_DP * getResources().getDisplayMetrics().density);
        int hidden = Math.max(0, full - collapsed);
        // The content keeps its full size and is clipped at the card's lower edge.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - Math.round(hidden * (1f - mFraction)));
    }
}
