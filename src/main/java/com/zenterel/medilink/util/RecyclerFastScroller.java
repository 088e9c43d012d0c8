package com.zenterel.medilink.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroller drawn beside a RecyclerView: a handle on the right edge that follows the list and
 * can be dragged to jump through it. While dragging, a bubble left of the handle shows the text
 * the adapter gives for the row reached, when the adapter is FastScrollable. Place it over the
 * right side of the list, as tall as the list.
 */
public class RecyclerFastScroller extends View {

    /**
     * Implemented by an adapter to label the bubble with a row's text (its initial, say).
     */
    public interface FastScrollable {
        String setBubbleText(int position);
    }

    private static final int HANDLE_COLOR = 0xFF9E9E9E;
    private static final int BUBBLE_COLOR = 0xFF3F51B5;

    private final float mDensity;
    private final float mHandleWidth;
    private final float mHandleHeight;
    private final float mTouchWidth;
    private final float mBubbleRadius;
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private RecyclerView mRecyclerView;
    private boolean mDragging;
    /** Handle position from 0 (top) to 1 (bottom) while dragging. */
    private float mDragFraction;
    private String mBubbleText = "";

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        mHandleWidth = 6 * mDensity;
        mHandleHeight = 48 * mDensity;
        mTouchWidth = 24 * mDensity;
        mBubbleRadius = 28 * mDensity;
        mHandlePaint.setColor(HANDLE_COLOR);
        mBubblePaint.setColor(BUBBLE_COLOR);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(24 * mDensity);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(mScrollListener);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wide enough for the bubble and the handle when wrap_content.
        int width = resolveSize((int) (2 * mBubbleRadius + mTouchWidth), widthMeasureSpec);
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * How far the list is scrolled, from 0 to 1, or -1 when it does not scroll.
     */
    private float scrollFraction() {
        if (mRecyclerView == null) {
            return -1;
        }
        int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return -1;
        }
        return Math.min(1f, Math.max(0f, mRecyclerView.computeVerticalScrollOffset() / (float) range));
    }

    private float handleTop(float fraction) {
        return fraction * (getHeight() - mHandleHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fraction = mDragging ? mDragFraction : scrollFraction();
        if (fraction < 0) {
            return;
        }
        float top = handleTop(fraction);
        float right = getWidth() - mDensity * 2;
        mRect.set(right - mHandleWidth, top, right, top + mHandleHeight);
        canvas.drawRoundRect(mRect, mHandleWidth / 2, mHandleWidth / 2, mHandlePaint);
        if (mDragging && !mBubbleText.isEmpty()) {
            float centerX = right - mTouchWidth - mBubbleRadius;
            float centerY = Math.max(mBubbleRadius, Math.min(getHeight() - mBubbleRadius, top + mHandleHeight / 2));
            canvas.drawCircle(centerX, centerY, mBubbleRadius, mBubblePaint);
            canvas.drawText(mBubbleText, centerX, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float fraction = scrollFraction();
                float top = handleTop(Math.max(fraction, 0));
                // Only a touch on the handle strip starts a drag; other touches pass to the list.
                if (fraction < 0 || event.getX() < getWidth() - mTouchWidth
                        || event.getY() < top - mTouchWidth || event.getY() > top + mHandleHeight + mTouchWidth) {
                    return false;
                }
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                mRecyclerView.stopScroll();
                scrollTo(event.getY());
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    scrollTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                    return true;
                }
                return false;
            default:
                return mDragging;
        }
    }

    /**
     * Moves the handle under the finger and the list to the matching row.
     */
    private void scrollTo(float y) {
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        mDragFraction = Math.min(1f, Math.max(0f, (y - mHandleHeight / 2) / (getHeight() - mHandleHeight)));
        int position = Math.round(mDragFraction * (count - 1));
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
        mBubbleText = "";
        if (adapter instanceof FastScrollable) {
            String text = ((FastScrollable) adapter).setBubbleText(position);
            mBubbleText = text == null ? "" : text;
        }
        invalidate();
    }
}
