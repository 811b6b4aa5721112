/*
 * Base for indicator drawings that hold a target view and a list of running animators. Subclasses
 * draw into the given canvas using the target's size and return started animators from
 * createAnimation. setAnimating creates that list on demand and cancels it.
 */
package com.engine.sdk.library.xrecyclerview.progressindicator.indicator;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * Draws one loading-indicator style into a target view and animates it.
 */
public abstract class BaseIndicatorController {
    private View mTarget;
    private List<Animator> mAnimators;

    public void setTarget(View target) {
        mTarget = target;
    }

    public View getTarget() {
        return mTarget;
    }

    /**
     * The size getters and postInvalidate all use the target, so setTarget has to come first.
     */
    public int getWidth() {
        return mTarget.getWidth();
    }

    public int getHeight() {
        return mTarget.getHeight();
    }

    public void postInvalidate() {
        mTarget.postInvalidate();
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimation();

    /** Starts the animation (createAnimation starts its animators) or cancels it. */
    public void setAnimating(boolean animating) {
        if (animating) {
            // Repeated true calls keep the existing animators, so both attach and visibility
            // callbacks can ask for the animation without doubling it.
            if (mAnimators == null) mAnimators = createAnimation();
        } else if (mAnimators != null) {
            for (Animator animator : mAnimators) animator.cancel();
            // Cleared so the next start builds fresh animators.
            mAnimators = null;
        }
    }
}
