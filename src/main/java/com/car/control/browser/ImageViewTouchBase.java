/*
 * Draws the bitmap itself instead of relying on ImageView's own matrix. Each frame fits the bitmap
 * to the view, scales it about the centre by mScale, then shifts it by the pan and swipe offsets.
 * Touch input moves the pan while zoomed past fit size, or the swipe offset at fit size in photo
 * mode. On release, a long enough swipe calls the listener, and a short still touch counts as a
 * click.
 */
package com.car.control.browser;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A picture that fits the view and can be zoomed and dragged. At fit size a horizontal swipe
 * longer than a third of the width moves to the previous or next picture (set beforehand with
 * setPrevImageBitmap / setNextImageBitmap), which slide in beside the current one while dragging.
 */
public class ImageViewTouchBase extends ImageView {

    public interface OnBitmapMoveListener {
        void onMoveToPrev(ImageViewTouchBase view);

        void onMoveToNext(ImageViewTouchBase view);
    }

    /**
     * mPrev and mNext are only drawn during a swipe and only decide whether a swipe in that
     * direction may call the listener.
     */
    private Bitmap mBitmap, mPrev, mNext;
    private float mScale = 1.0f;
    private float mPanX, mPanY;
    /**
     * Horizontal offset of the current swipe from the down point; it is always reset to 0 on
     * release.
     */
    private float mSwipe;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mFromPhoto;
    private OnBitmapMoveListener mListener;
    private final Matrix mMatrix = new Matrix();

    public ImageViewTouchBase(Context context) {
        super(context);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBitmapMoveListener(OnBitmapMoveListener l) {
        mListener = l;
    }

    /** Marks the view as a photo viewer: swipes move between pictures. */
    public void fromPhoto() {
        mFromPhoto = true;
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetScale) {
        mBitmap = bitmap;
        if (resetScale) {
            mScale = 1.0f;
            mPanX = mPanY = 0;
        }
        mSwipe = 0;
        invalidate();
    }

    public void setPrevImageBitmap(Bitmap bitmap) {
        mPrev = bitmap;
    }

    public void setNextImageBitmap(Bitmap bitmap) {
        mNext = bitmap;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * zoomIn and zoomOut both animate to the given absolute scale; the direction comes only from
     * the current and target values.
     */
    public void zoomIn(float scale, float durationMs) {
        zoomTo(scale, durationMs);
    }

    public void zoomOut(float scale, float durationMs) {
        zoomTo(scale, durationMs);
    }

    private void zoomTo(final float scale, float durationMs) {
        ValueAnimator a = ValueAnimator.ofFloat(mScale, scale);
        a.setDuration((long) durationMs);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScale = (Float) animation.getAnimatedValue();
                // Pan is dropped at or below fit size, so a zoomed-out picture always returns to
                // the centre.
                if (mScale <= 1.0f) {
                    mPanX = mPanY = 0;
                }
                invalidate();
            }
        });
        a.start();
        // Set right after start so getScale reports the target at once; the animator's updates
        // rewrite it frame by frame until they end on the same value.
        mScale = scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging pans while zoomed; at fit size it only sets the swipe offset, which is
                // measured from the down point rather than accumulated.
                if (mScale > 1.0f) {
                    mPanX += x - mLastX;
                    mPanY += y - mLastY;
                } else if (mFromPhoto) {
                    mSwipe = x - mDownX;
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = x - mDownX;
                mSwipe = 0;
                invalidate();
                // ACTION_CANCEL never moves pictures. Example: a 900 px wide view needs a release
                // more than 300 px from the down point, rightwards to the previous picture or
                // leftwards to the next, and only if that neighbour is set.
                if (mFromPhoto && mScale <= 1.0f && Math.abs(dx) > getWidth() / 3f && mListener != null
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (dx > 0 && mPrev != null) {
                        mListener.onMoveToPrev(this);
                    } else if (dx < 0 && mNext != null) {
                        mListener.onMoveToNext(this);
                    }
                } else if (Math.abs(dx) < 10 && Math.abs(y - mDownY) < 10) {
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        drawFitted(canvas, mBitmap, mSwipe + mPanX, mPanY, mScale);
        if (mSwipe > 0 && mPrev != null) {
            // A neighbour is drawn one view width beside the current picture, at fit size, so the
            // two move together during a swipe.
            drawFitted(canvas, mPrev, mSwipe - getWidth(), 0, 1.0f);
        } else if (mSwipe < 0 && mNext != null) {
            drawFitted(canvas, mNext, mSwipe + getWidth(), 0, 1.0f);
        }
    }

    private void drawFitted(Canvas canvas, Bitmap bmp, float dx, float dy, float scale) {
        if (bmp.isRecycled() || bmp.getWidth() == 0 || bmp.getHeight() == 0) {
            return;
        }
        RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio. Example: a 2000x1000 bitmap in a 1000x1000 view becomes
        // 1000x500 at y 250; zoom then scales about the view centre, and the translation is
        // applied last in view pixels.
        mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        mMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        mMatrix.postTranslate(dx, dy);
        canvas.drawBitmap(bmp, mMatrix, null);
    }
}
