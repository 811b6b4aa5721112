/*
 * A radio button that can draw a red dot beside its centered label; notify(boolean) sets the flag
 * and invalidates so onDraw adds or drops the dot.
 */
package com.car.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

public class NotifyRadioButton extends RadioButton
{
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean notify;
    float radius;
    
    public NotifyRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.RED);
        // COMPLEX_UNIT_PX returns the value unchanged, so the radius is 12 pixels on every screen
        // density.
        radius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_PX, 12.0f, context.getResources().getDisplayMetrics());
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (notify) {
            // Draw the dot just to the right of the centered label text
            float textLen = this.getPaint().measureText(getText().toString());
            // For a width of 200 and text width of 60: (200 - 60) / 2 + 60 + 12 + 10 = 152.
            float left = (this.getWidth() - textLen)/2 + textLen + radius + 10;
            float top = (getHeight()/2) - 10;
            canvas.drawCircle(left, top, radius, paint);
        }
    }
    
    public void notify(boolean isNeedNotify) {
        notify = isNeedNotify;
        invalidate();
    }
    
}
