/*
 * Draws a ring gauge: setValue stores a clamped value and requests a redraw, and onDraw paints a
 * grey track, then a gold arc over it.
 */
package com.mibevel.rearviewmirror.ui.map.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Score ring: a grey circle with a gold arc for value out of 100, starting at the top.
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValue(float value) {
        // Clamped to 0..100, so 150 draws a full ring and -5 an empty one.
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 120 px square view gives a 10 px stroke, and the oval is inset by the stroke so the
        // ring stays inside the bounds.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.parseColor("#EEEEEE"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#BCA061"));
        // Starts at -90 degrees, the top, and sweeps clockwise: a value of 25 gives 90 degrees.
        canvas.drawArc(oval, -90, 360 * value / 100f, false, paint);
    }
}
