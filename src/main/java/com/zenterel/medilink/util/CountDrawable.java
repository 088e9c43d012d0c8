package com.zenterel.medilink.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Badge layer for a menu icon: a red circle in the top right corner with the count in white. A
 * blank count (" ") draws a plain dot; an empty count or "0" draws nothing, and so does a badge
 * made invisible with setVisible(false, …).
 */
public class CountDrawable extends Drawable {

    private static final int BADGE_COLOR = 0xFFF44336;

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextRect = new Rect();
    private String mCount = "";

    public CountDrawable(Context context) {
        mBadgePaint.setColor(BADGE_COLOR);
        mBadgePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9,
                context.getResources().getDisplayMetrics()));
    }

    public void setCount(String count) {
        mCount = count == null ? "" : count;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (!isVisible() || mCount.isEmpty() || mCount.equals("0")) {
            return;
        }
        Rect bounds = getBounds();
        // The badge covers the top right quarter of the icon; a dot is a little smaller.
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        String text = mCount.trim();
        if (text.isEmpty()) {
            radius *= 0.7f;
        }
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, mBadgePaint);
        if (!text.isEmpty()) {
            mTextPaint.getTextBounds(text, 0, text.length(), mTextRect);
            canvas.drawText(text, centerX, centerY + mTextRect.height() / 2f, mTextPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mBadgePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mBadgePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
