/*
 * Draws a fixed arc and animates it by spinning the whole target view around its centre.
 */
package com.engine.sdk.library.xrecyclerview.progressindicator.indicator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SemiCircleSpinIndicator extends BaseIndicatorController {

    @Override
    public void draw(Canvas canvas, Paint paint) {
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        // Starts at -60 degrees and sweeps 120, so the arc covers the right-hand third of the oval
        // that fills the view.
        canvas.drawArc(rectF, -60f, 120f, false, paint);
    }

    @Override
    public List<Animator> createAnimation() {
        List<Animator> animators = new ArrayList<>();
        // 动画效果，旋转
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(getTarget(),
                "rotation", 0f, 180f, 360f);
        rotateAnim.setDuration(600);
        // -1 is ValueAnimator.INFINITE, so each 600 ms full turn repeats until the animator is
        // cancelled; it is started here before being returned.
        rotateAnim.setRepeatCount(-1);
        rotateAnim.start();
        animators.add(rotateAnim);
        return animators;
    }
}
