/*
 * Hosts a CircularProgressDrawable: the view sizes it to its bounds, runs its animation only while
 * attached to a window and draws it in onDraw.
 */
package com.engine.sdk.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * A view that draws a spinning CircularProgressDrawable centred in its bounds.
 */
public class CircularProgressView extends View {
    private final CircularProgressDrawable progressDrawable;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressDrawable = new CircularProgressDrawable(context);
        // With the view as callback, the drawable's animation frames invalidate this view.
        progressDrawable.setCallback(this);
    }

    public CircularProgressDrawable getProgressDrawable() {
        // Exposed so callers can set colours, stroke width or style on the drawable.
        return progressDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts invalidation from the progress drawable, which is neither background nor
        // foreground.
        return who == progressDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable fills the whole view, so it scales with the view size.
        progressDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        progressDrawable.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation so it does not keep running while detached.
        progressDrawable.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        progressDrawable.draw(canvas);
    }
}
