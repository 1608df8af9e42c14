/*
 * Draws a semi-transparent white circle at the view's centre whose radius follows the drag
 * distance given to setRadius; each call redraws the view.
 */
package com.obririo.lockscreen.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The circle that grows in the view's centre while the camera icon is dragged upward.
 */
public class ZoomView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mRadius;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        // An alpha of 160 out of 255 leaves the circle partly see-through.
        mPaint.setAlpha(160);
    }

    /**
     * progress is the drag distance in pixels; the circle grows with it up to radius.
     */
    public void setRadius(int progress, int radius) {
        // The radius is clamped to 0..radius: with radius 200, a drag of 250 gives 200 and a drag
        // of -30 gives 0.
        mRadius = Math.max(0, Math.min(progress, radius));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero radius draws nothing, which is how the circle is hidden.
        if (mRadius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
