/*
 * Draws a draggable selection over a timeline and converts it into a start/end time in
 * milliseconds. Pixel sizes come from dp constants the first time onDraw sees a nonzero size.
 * setTimeLength turns the 3 to 30 second span limits into pixel lengths for the current width.
 * onTouch drags either handle, keeps the span within those limits and reports the new times
 * through OnTimeChangeListener, plus a release callback for each handle. setProgressTime places a
 * red marker at the playback position.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ClipBarView extends View implements View.OnTouchListener {
    private static final String TAG = "CarSvc_ClipBarView";

    private static final int HORIZONTALWIDTH_WIDTH = 10;
    private static final int VERTICALWIDTH_WIDTH = 2;
    private static final int PROGRESS_WIDTH = 2;

    /**
     * Limits for the selected span. setTimeLength converts them into mMaxLength and mMinLength in
     * pixels.
     */
    private static final long MAX_INTERVAL_TIME = 30 * 1000;
    private static final long MIN_INTERVAL_TIME = 3 * 1000;

    private int mHorizontalWidth = 0;
    private int mVerticalWidth = 0;
    private int mProgressWidth = 0;

    /**
     * mBarLeft and mBarRight are the inner x edges of the left and right handles. Each handle is
     * mHorizontalWidth wide and sits outside the selection.
     */
    private int mProgressPostion = 0;

    private int mBarLeft = 0;
    private int mBarRight = 0;
    private boolean mDownLeft = false;
    private boolean mDownRight = false;

    private int mLastX;

    private Paint mPaint;

    private long mTime = 0;
    private int mMaxLength = 0;
    private int mMinLength = 0;

    /**
     * Receives the selected range in milliseconds on every drag step, and a call when the left or
     * right handle is released.
     */
    interface OnTimeChangeListener {
        void onTimeChange(long start, long end);
        void onBarLeftUp();
        void onBarRightUp();
    }

    private OnTimeChangeListener mOnTimeChangeListener;

    public ClipBarView(Context context) {
        super(context);

        initView();
    }

    public ClipBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ClipBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setOnTimeChangeListener(OnTimeChangeListener l) {
        mOnTimeChangeListener = l;
    }

    /**
     * Until onDraw has set the dp sizes this only stores the time, and onDraw calls back here once
     * they exist. The usable track is the width minus both handles. Example: width 1000 px,
     * handles 30 px, time 60000 ms gives track 940, max span 940*30000/60000 = 470 px and min span
     * 47 px. A clip shorter than 30 s caps the max span at the whole track. The selection then
     * resets to the maximum span from the left edge and is reported.
     */
    public void setTimeLength(long time) {
        mTime = time;
        if (mHorizontalWidth != 0 && mVerticalWidth != 0) {
            int length = getWidth() - mHorizontalWidth * 2;
            mMaxLength = (int) (length * MAX_INTERVAL_TIME * 1.0f / mTime);
            mMinLength = (int) (length * MIN_INTERVAL_TIME * 1.0f / mTime);

            if (mMaxLength > length) mMaxLength = length;
            if (mMinLength > length) mMinLength = length;

            mBarLeft = mHorizontalWidth;
            mBarRight = mBarLeft + mMaxLength;

            callOnTimeChangeListener();

            invalidate();
        }
    }

    /**
     * The marker's own width is taken off the track so the marker stays inside it. Example: width
     * 1000, handles 30, marker 4, time 30000 of 60000 gives 936*0.5 + 30 = 498.
     */
    public void setProgressTime(long time) {
        if (mHorizontalWidth != 0 && mVerticalWidth != 0) {
            int length = getWidth() - mHorizontalWidth * 2 - mProgressWidth;
            mProgressPostion = (int) (length * time * 1.0f / mTime) + mHorizontalWidth;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Sizes are worked out here because the view has no width before layout. A time set
        // earlier is applied as soon as the sizes exist.
        if (w != 0 && h != 0) {
            if (mHorizontalWidth == 0 && mVerticalWidth == 0) {
                mHorizontalWidth = dip2px(getContext(), HORIZONTALWIDTH_WIDTH);
                mVerticalWidth = dip2px(getContext(), VERTICALWIDTH_WIDTH);
                mProgressWidth = dip2px(getContext(), PROGRESS_WIDTH);
                if (mTime != 0) setTimeLength(mTime);
            }

            // Without a time, the selection spans the whole track.
            if (mBarLeft == 0 && mBarRight == 0) {
                mBarLeft = mHorizontalWidth;
                mBarRight = w - mBarLeft;
            }

            // Draws a yellow frame (left handle, top edge, right handle, bottom edge), then the
            // red playback marker, then translucent black over the unselected parts outside the
            // handles.
            mPaint.setColor(0xffffe400);
            Rect lRect = new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft, h);
            canvas.drawRect(lRect, mPaint);

            Rect tRect = new Rect(mBarLeft - mHorizontalWidth, 0, mBarRight + mHorizontalWidth, mVerticalWidth);
            canvas.drawRect(tRect, mPaint);

            Rect rRect = new Rect(mBarRight, 0, mBarRight + mHorizontalWidth, h);
            canvas.drawRect(rRect, mPaint);

            Rect bRect = new Rect(mBarLeft - mHorizontalWidth, h - mVerticalWidth, mBarRight + mHorizontalWidth, h);
            canvas.drawRect(bRect, mPaint);

            mPaint.setColor(Color.RED);
            Rect fRect = new Rect(mProgressPostion, mVerticalWidth, mProgressPostion + mProgressWidth, h - mVerticalWidth);
            canvas.drawRect(fRect, mPaint);

            if (mBarLeft > mHorizontalWidth) {
                mPaint.setColor(0x9f000000);
                Rect llRect = new Rect(0, 0, mBarLeft - mHorizontalWidth, h);
                canvas.drawRect(llRect, mPaint);
            }

            if (mBarRight < w - mHorizontalWidth) {
                mPaint.setColor(0x9f000000);
                Rect lrRect = new Rect(mBarRight + mHorizontalWidth, 0, w, h);
                canvas.drawRect(lrRect, mPaint);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event, so the move and up events of the gesture keep
        // arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The left handle wins when both widened hit zones contain the touch, e.g. when a
                // short span puts the handles close together.
                if (isInLeftRect((int) event.getX(), (int) event.getY())) {
                    mDownLeft = true;
                } else if (isInRightRect((int) event.getX(), (int) event.getY())) {
                    mDownRight = true;
                }

                mLastX = (int) event.getX();

                Log.i(TAG, "mDownLeft = " + mDownLeft);
                Log.i(TAG, "mDownRight = " + mDownRight);
                break;

            case MotionEvent.ACTION_MOVE:
                // Before a time is known the span limits are not in pixels yet, so dragging is
                // ignored.
                if (mTime == 0) break;

                if (mDownLeft) {
                    // Moves the left edge by the delta since the previous event. It is clamped so
                    // at least the minimum span fits before the right end of the track, and the
                    // right handle is dragged along to keep the span between mMinLength and
                    // mMaxLength.
                    int x = (int) event.getX() - mLastX;
                    mBarLeft += x;

                    if (mBarLeft < mHorizontalWidth) {
                        mBarLeft = mHorizontalWidth;
                    }

                    if (mBarLeft > getWidth() - mMinLength - mHorizontalWidth) {
                        mBarLeft = getWidth() - mMinLength - mHorizontalWidth;
                    }

                    if (mBarRight - mBarLeft > mMaxLength) {
                        mBarRight = mBarLeft + mMaxLength;
                    } else if (mBarRight - mBarLeft < mMinLength) {
                        mBarRight = mBarLeft + mMinLength;
                    }

                    callOnTimeChangeListener();
                    invalidate();
                } else if (mDownRight) {
                    // Mirrors the left case. The right edge stays within the track and at least
                    // the minimum span from its left end, and the left handle follows to keep the
                    // span within limits.
                    int x = (int) event.getX() - mLastX;
                    mBarRight += x;

                    if (mBarRight > getWidth() - mHorizontalWidth) {
                        mBarRight = getWidth() - mHorizontalWidth;
                    }

                    if (mBarRight < mMinLength + mHorizontalWidth) {
                        mBarRight = mMinLength + mHorizontalWidth;
                    }

                    if (mBarRight - mBarLeft > mMaxLength) {
                        mBarLeft = mBarRight - mMaxLength;
                    } else if (mBarRight - mBarLeft < mMinLength) {
                        mBarLeft = mBarRight - mMinLength;
                    }

                    callOnTimeChangeListener();
                    invalidate();
                }

                mLastX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the handle that was dragged gets a release callback. Both flags are then
                // cleared for the next gesture.
                if (mDownLeft ) {
                    if (mOnTimeChangeListener != null) mOnTimeChangeListener.onBarLeftUp();
                } else if (mDownRight) {
                    if (mOnTimeChangeListener != null) mOnTimeChangeListener.onBarRightUp();
                }

                mDownLeft = false;
                mDownRight = false;
                break;
        }

        return true;
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        setOnTouchListener(this);
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private boolean isInLeftRect(int x, int y) {
        Rect rect = new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft, getHeight());
        return isInRect(rect, x, y);
    }

    private boolean isInRightRect(int x, int y) {
        Rect rect = new Rect(mBarRight, 0, mBarRight + mHorizontalWidth, getHeight());
        return isInRect(rect, x, y);
    }

    /**
     * The hit zone grows by one handle width on every side, so the thin handles are easier to
     * grab.
     */
    private boolean isInRect(Rect rect, int x, int y) {
        return x >= rect.left - mHorizontalWidth
                && x <= rect.right + mHorizontalWidth
                && y >= rect.top - mHorizontalWidth
                && y <= rect.bottom + mHorizontalWidth;
    }

    /**
     * Inverts the pixel mapping in setTimeLength. Example: track 940 px, time 60000 ms, mBarLeft
     * 30 and mBarRight 500 give start 0 and end 470*60000/940 = 30000.
     */
    private void callOnTimeChangeListener() {
        long start;
        long end;
        int length = getWidth() - mHorizontalWidth * 2;

        start = (long) ((mBarLeft - mHorizontalWidth) * mTime * 1.0f / length);
        end = (long) ((mBarRight - mHorizontalWidth) * mTime * 1.0f / length);

        if (mOnTimeChangeListener != null) mOnTimeChangeListener.onTimeChange(start, end);
    }
}
