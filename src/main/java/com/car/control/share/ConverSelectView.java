/*
 * Draws a red vertical marker that the user can drag or tap into place, and reports its position
 * as a percentage through OnConverSelectListener. A touch near the marker grabs it, while a touch
 * elsewhere first jumps it to the touch point. Moves shift it by the finger's change in x, and
 * each new position is reported as 0 to 100. Down and up callbacks bracket the gesture.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ConverSelectView extends View implements View.OnTouchListener {
    private static final int PROGRESS_WIDTH = 2;

    /**
     * Progress runs from 0 at the left edge to this value when the marker touches the right edge.
     */
    private static final int PROGRESS_MAX = 100;

    private int mProgressWidth = 0;

    private int mProgressPostion = 0;

    interface OnConverSelectListener {
        void onProgressDown();
        void onProgressUp();
        void onProgress(int progress);
    }

    private OnConverSelectListener mOnConverSelectListener;

    private boolean mProgressDown = false;

    private int mLastX;

    private Paint mPaint;

    public ConverSelectView(Context context) {
        super(context);

        initView();
    }

    public ConverSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ConverSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setOnConverSelectListener(OnConverSelectListener l) {
        mOnConverSelectListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        if (w != 0 && h != 0) {
            // The marker width in pixels depends on the display density, so it is set on the first
            // draw. Until then the marker has zero width.
            if (mProgressWidth == 0) {
                mProgressWidth = dip2px(PROGRESS_WIDTH);
            }

            Rect fRect = new Rect(mProgressPostion, 0, mProgressPostion + mProgressWidth, h);
            canvas.drawRect(fRect, mPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit-tests the marker, widened by 10 dp on each side by isInRect. A grab here
                // sends onProgressDown but no progress value, since the marker has not moved.
                Rect dRect = new Rect(mProgressPostion, 0, mProgressPostion + mProgressWidth, getHeight());

                if (isInRect(dRect, (int) event.getX(), (int) event.getY())) {
                    mProgressDown = true;

                    if (mOnConverSelectListener != null) {
                        mOnConverSelectListener.onProgressDown();
                    }
                } else {
                    // Jump: the marker's left edge goes to the touch x, clamped so the whole
                    // marker stays inside the view, and the new progress is reported at once.
                    mProgressPostion = (int) event.getX();
                    if (mProgressPostion < 0) {
                        mProgressPostion = 0;
                    }

                    if (mProgressPostion > getWidth() - mProgressWidth) {
                        mProgressPostion = getWidth() - mProgressWidth;
                    }

                    mProgressDown = true;

                    if (mOnConverSelectListener != null) {
                        mOnConverSelectListener.onProgressDown();

                        // Example: width 500 px, marker 4 px, position 248 gives 100*248/496 = 50.
                        int progress = (int) (PROGRESS_MAX * mProgressPostion * 1.0f / (getWidth() - mProgressWidth));
                        mOnConverSelectListener.onProgress(progress);
                    }

                    invalidate();
                }

                mLastX = (int) event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mProgressDown) {
                    // Moves by the change since the previous event and clamps the same way as a
                    // jump.
                    int x = (int) event.getX() - mLastX;
                    mProgressPostion += x;
                    if (mProgressPostion < 0) {
                        mProgressPostion = 0;
                    }

                    if (mProgressPostion > getWidth() - mProgressWidth) {
                        mProgressPostion = getWidth() - mProgressWidth;
                    }

                    if (mOnConverSelectListener != null) {
                        int progress = (int) (PROGRESS_MAX * mProgressPostion * 1.0f / (getWidth() - mProgressWidth));
                        mOnConverSelectListener.onProgress(progress);
                    }

                    invalidate();
                }

                mLastX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onProgressUp fires only if this gesture set mProgressDown.
                if (mProgressDown) {
                    if (mOnConverSelectListener != null) {
                        mOnConverSelectListener.onProgressUp();
                    }
                }

                mProgressDown = false;
                break;
        }

        return true;
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);

        setOnTouchListener(this);
    }

    private boolean isInRect(Rect rect, int x, int y) {
        return x >= rect.left - dip2px(10)
                && x <= rect.right + dip2px(10)
                && y >= rect.top - dip2px(10)
                && y <= rect.bottom + dip2px(10);
    }

    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
