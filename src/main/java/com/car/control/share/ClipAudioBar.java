/*
 * Horizontal trim bar: two draggable handles select a span of a timeline mTime long, and a red
 * marker shows playback progress. Handle positions are pixel x values. setTimeLength turns the
 * interval limits into pixel gaps, onTouch drags handles within them, and callOnTimeChangeListener
 * maps pixels back to times for the listener. Pixel widths are computed on the first draw with a
 * real size, and a length set earlier is applied then.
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

import com.mibevel.rearviewmirror.R;

public class ClipAudioBar extends View implements View.OnTouchListener {
    
    private final static String TAG = "CarSvc_ClipBarView";
    
    /**
     * Longest and shortest selectable span, in the unit of the time given to setTimeLength; they
     * bound the gap between the handles.
     */
    private static final long MAX_INTERVAL_TIME = 1000 * 1000 * 1000;
    private static final long MIN_INTERVAL_TIME = 1 * 10 * 1000;
    /**
     * Sizes in dp, converted to pixels on the first draw; the handle width also serves as the
     * margin at each end of the track.
     */
    private static final int HORIZONTALWIDTH_WIDTH = 10;
    private static final int VERTICALWIDTH_WIDTH   = 2;
    private static final int PROGRESS_WIDTH = 2;
    
    private Paint mPaint;
    private int mHorizontalWidth = 0;
    private int mVerticalWidth   = 0;
    private int mProgressWidth   = 0;
    /**
     * Left x of the red progress marker, in pixels.
     */
    private int mProgressPostion = 0;
    /**
     * Pixel x of the inner edges of the left and right handles; both 0 means the selection has not
     * been laid out yet.
     */
    private int mBarLeft  = 0;
    private int mBarRight = 0;
    private boolean mDownLeft  = false;
    private boolean mDownRight = false;
    /**
     * Last touch x, so a move shifts a handle by the finger's delta rather than jumping to it.
     */
    private int mLastX;
    private long mTime = 0;
    /**
     * Pixel gap limits between the handles, derived by setTimeLength from the interval limits.
     */
    private int mMaxLength = 0;
    private int mMinLength = 0;
    private OnTimeChangeListener mOnTimeChangeListener;
    
    public ClipAudioBar(Context context) 
    {
        super(context);
        initView();
    }

    public ClipAudioBar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initView();
    }
    
    public ClipAudioBar(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initView();
    }
    
    public void setOnTimeChangeListener(OnTimeChangeListener listener){
        mOnTimeChangeListener = listener;
    }
    
    /**
     * Stores the total length and, once pixel widths exist, scales the interval limits to the
     * track between the two margins. It then resets the selection to start at the left margin with
     * the maximum span. For example, a width of 1000 with 10 px handles gives a 980 px track; with
     * time 2,000,000,000, mMaxLength = 980*1e9/2e9 = 490 and mMinLength = 0.0049, cast to 0.
     */
    public void setTimeLength(long time)
    {
        mTime = time;
        if (0 == mHorizontalWidth || 0 == mVerticalWidth)
        {
            return ;
        }
        int BarWidth = this.getWidth() - (mHorizontalWidth * 2);
        long MaxTime = MAX_INTERVAL_TIME;
        long MinTIme = MIN_INTERVAL_TIME;
        mMaxLength = (int)(BarWidth * MaxTime * 1.0f / mTime);
        mMinLength = (int)(BarWidth * MinTIme * 1.0f / mTime);
        
        // A total length under MAX_INTERVAL_TIME would give a limit beyond the track; clamping
        // makes the whole track selectable instead.
        if (mMaxLength > BarWidth)
        {
            mMaxLength = BarWidth;
        }
        if (mMinLength > BarWidth)
        {
            mMinLength = BarWidth;
        }
        mBarLeft = mHorizontalWidth;
        mBarRight = mBarLeft + mMaxLength;
        callOnTimeChangeListener();
        invalidate();
    }
    
    /**
     * Maps a time onto the track minus the marker width, so time == mTime puts the marker's left
     * edge one margin plus one marker width from the right. Before pixel widths exist it only
     * requests a redraw, and the time is not kept.
     */
    public void setProgressTime(long time)
    {
        if (0 == mHorizontalWidth || 0 == mVerticalWidth)
        {
            invalidate();
            return ;
        }
        int BarWidth = this.getWidth() - (mHorizontalWidth * 2) - mProgressWidth;
        mProgressPostion = (int)(BarWidth * time * 1.0f / mTime) + mHorizontalWidth;
        invalidate();
    }
    
    /**
     * Draws the two handles, a track line and the progress marker in that order, so the marker is
     * painted over the others.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int BarWidth = this.getWidth();
        int BarHeight = this.getHeight();
        if (0 == BarWidth || 0 == BarHeight)
        {
            return ;
        }
        // First draw with a real size: dp sizes become pixels, and a length set before layout is
        // applied now.
        if (0 == mHorizontalWidth && 0 == mVerticalWidth)
        {
            mHorizontalWidth = dip2px(getContext(), HORIZONTALWIDTH_WIDTH);
            mVerticalWidth  = dip2px(getContext(), VERTICALWIDTH_WIDTH);
            mProgressWidth  = dip2px(getContext(), PROGRESS_WIDTH);
            if (mTime != 0) setTimeLength(mTime);
        }
        // With no length applied, the selection defaults to the full track.
        if (0 == mBarLeft && 0 == mBarRight)
        {
            mBarLeft = mHorizontalWidth;
            mBarRight = BarWidth - mBarLeft;
        }        
        
        Rect r;
       
        mPaint.setColor(getResources().getColor(R.color.photo_color));
        r = new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft, BarHeight);
        canvas.drawRect(r, mPaint);
        
        r = new Rect(mBarRight, 0, mBarRight + mHorizontalWidth, BarHeight);
        canvas.drawRect(r, mPaint);
        
        // The line runs from x 0 to one margin short of the right edge, centred vertically,
        // mVerticalWidth thick.
        r = new Rect(0, (BarHeight / 2) - (mVerticalWidth / 2), BarWidth - mHorizontalWidth, (BarHeight / 2) + (mVerticalWidth / 2));
        canvas.drawRect(r, mPaint);
        
        mPaint.setColor(Color.RED);
        r = new Rect(mProgressPostion, mVerticalWidth, mProgressPostion + mProgressWidth, BarHeight - mVerticalWidth);
        canvas.drawRect(r, mPaint);
    }
    
    /**
     * Down picks the handle under the finger, move shifts and clamps it, and up or cancel reports
     * the release of the grabbed handle. Always returns true so the view keeps receiving the
     * gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) 
    {
        switch (event.getAction()) 
        {
        case MotionEvent.ACTION_DOWN:
            mDownRight = false;
            // The left handle is tested first, so where the widened hit areas of both handles
            // overlap, the left one wins.
            if (isInLeftRect((int)event.getX(), (int)event.getY()))
            {
                mDownLeft = true;
            } 
            else if (isInRightRect((int)event.getX(), (int)event.getY()))
            {
                mDownRight = true;
            }
            mLastX = (int)event.getX();
            Log.i(TAG, "mDownLeft = " + mDownLeft);
            Log.i(TAG, "mDownRight = " + mDownRight);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDownLeft)
            {
                if (mOnTimeChangeListener != null){
                    mOnTimeChangeListener.onBarLeftUp();
                }
            } 
            else if (mDownRight)
            {
                if (mOnTimeChangeListener != null){
                    mOnTimeChangeListener.onBarRightUp();
                }
            }
            mDownLeft = false;
            mDownRight = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Without a length there are no pixel limits, so drags are ignored.
            if (0 == mTime)
            {
                break;
            }
            if (mDownLeft)
            {
                // The left handle is kept between the left margin and the point that still leaves
                // mMinLength before the right margin. The right handle then moves to keep the gap
                // within the limits: with the right handle at 500 and a minimum of 50, dragging
                // left to 480 pushes the right handle to 530.
                int move = (int)event.getX() - mLastX;
                mBarLeft += move;
                if (mBarLeft < mHorizontalWidth)
                {
                    mBarLeft = mHorizontalWidth;
                }
                if (mBarLeft > (this.getWidth() - mMinLength - mHorizontalWidth))
                {
                    mBarLeft = this.getWidth() - mMinLength - mHorizontalWidth;
                }
                
                if (mBarRight - mBarLeft > mMaxLength)
                {
                    mBarRight = mBarLeft + mMaxLength;
                } 
                else if (mBarRight - mBarLeft < mMinLength)
                {
                    mBarRight = mBarLeft + mMinLength;
                }
                callOnTimeChangeListener();
                invalidate();
            } 
            else if (mDownRight)
            {
                // Mirrors the left-handle case: the right handle is clamped, then the left handle
                // moves if the gap leaves the min/max range.
                int move = (int)event.getX() - mLastX;
                mBarRight += move;
                if (mBarRight > (this.getWidth() - mHorizontalWidth))
                {
                    mBarRight = this.getWidth() - mHorizontalWidth;
                }
                if (mBarRight < (mMinLength + mHorizontalWidth))
                {
                    mBarRight = mMinLength + mHorizontalWidth;
                }
                
                if (mBarRight - mBarLeft > mMaxLength)
                {
                    mBarLeft = mBarRight - mMaxLength;
                } 
                else if (mBarRight - mBarLeft < mMinLength)
                {
                    mBarLeft = mBarRight - mMinLength;
                }
                callOnTimeChangeListener();
                invalidate();
            }
            // Updated after every move, even when no handle is grabbed.
            mLastX = (int)event.getX();
            break;
        default:
            break;
        }
        return true;
    }
    
    private void initView() 
    {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        this.setOnTouchListener(this);
    }
    
    /**
     * Rounds to the nearest pixel; for example, 10 dp at density 2.0 gives 20.
     */
    private int dip2px(Context context, float dpValue) 
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    private boolean isInLeftRect(final int x, final int y)
    {
        Rect r = new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft, this.getHeight());
        return isInRect(r, x, y);
    }
    
    private boolean isInRightRect(final int x, final int y)
    {
        Rect r = new Rect(mBarRight, 0, mBarRight + mHorizontalWidth, this.getHeight());
        return isInRect(r, x, y);
    }
    
    /**
     * Widens the rectangle by one handle width on every side to make handles easier to grab; a 20
     * px handle gets a 60 px-wide touch zone.
     */
    private boolean isInRect(Rect r, final int x, final int y)
    {
        if (x >= r.left - mHorizontalWidth && 
            x <= r.right + mHorizontalWidth &&
            y >= r.top - mHorizontalWidth &&
            y <= r.bottom + mHorizontalWidth)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Converts handle pixels back to times as the offset from the left margin over the track
     * width, times mTime. For example, with a 980 px track and mTime 2e9, the left handle at 10
     * gives 0 and the right at 500 gives 490/980*2e9 = 1e9.
     */
    private void callOnTimeChangeListener(){
        int BarWidth = getWidth() - (mHorizontalWidth * 2);
        float left = ((mBarLeft - mHorizontalWidth) * mTime * 1.0f) / BarWidth;
        float right = ((mBarRight - mHorizontalWidth) * mTime * 1.0f) / BarWidth;
        long LeftTime = (long)left;
        long RightTime = (long)right;
        
        if (mOnTimeChangeListener != null){
            mOnTimeChangeListener.onTimeChange(LeftTime, RightTime);
        }
    }
    
    /**
     * onTimeChange fires during drags and from setTimeLength; the Up callbacks fire once, when the
     * grabbed handle is released.
     */
    interface OnTimeChangeListener {
        void onTimeChange(long leftTime,long rightTime);
        void onBarLeftUp();
        void onBarRightUp();
    }
    
}
