/*
 * Draws a SemiCircleSpinIndicator into this view with a grey anti-aliased stroke and runs its
 * animation only while the view is attached and shown. The attach, detach and visibility callbacks
 * all call setAnimating, which starts the animators once and cancels them when they are no longer
 * needed.
 */
package com.engine.sdk.library.xrecyclerview.progressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.engine.sdk.library.xrecyclerview.progressindicator.indicator.BaseIndicatorController;
import com.engine.sdk.library.xrecyclerview.progressindicator.indicator.SemiCircleSpinIndicator;

/**
 * Shows the spinning indicator of the refresh header and the load-more footer while visible.
 */
public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BaseIndicatorController controller = new SemiCircleSpinIndicator();

    public IndicatorView(Context context) {
        super(context);
        paint.setColor(0xFFB5B5B5);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3dp wide.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        controller.setTarget(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        controller.draw(canvas, paint);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown checks the whole parent chain, so hiding the header or footer also stops the
        // spin.
        controller.setAnimating(isAttachedToWindow() && isShown());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts only if the view is already visible when it is attached.
        controller.setAnimating(isShown());
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.setAnimating(false);
        super.onDetachedFromWindow();
    }
}
