/*
 * Paints one anti-aliased filled circle, light gray until either setColor replaces the paint
 * color; each setter invalidates so onDraw repaints with the new color.
 */
package com.zenterel.medilink.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * A filled circle, as large as fits inside the padding, centred in the view.
 */
public class CircleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.LTGRAY);
    }

    /**
     * Takes a color resource id, for example R.color.circle_color.
     */
    public void setColor(@ColorRes int colorRes) {
        mPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    /**
     * Takes a color string such as "#3F51B5" or "#803F51B5".
     */
    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, before the
        // paint is touched, so the old color stays.
        mPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller padded side sets the diameter: a 100 by 60 area gives radius 30. Padding
        // wider than the view makes a side negative, so nothing is drawn.
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        // Offsetting by the left and top padding keeps the circle centred in the padded area even
        // when the padding is uneven.
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, mPaint);
    }
}
