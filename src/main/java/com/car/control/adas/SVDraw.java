/*
 * Draws ADAS results as an overlay. DrawInfo objects posted to the main-looper handler replace the
 * current result and trigger a redraw. onDraw then scales each device coordinate by view size over
 * source frame size. Lanes, car boxes with distances and, in calibration mode, the calibration
 * cross are drawn in that order with one shared Paint.
 */
package com.car.control.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.drarilio.data.CarInfo;
import com.drarilio.data.LaneInfo;
import com.drarilio.data.RectInt;

/**
 * Overlay drawn over the preview: the lanes (green, red when a departure is signalled), the cars
 * ahead with their distance, and while calibrating the calibration point. Results come as
 * DrawInfo messages: what 1 draws it, what 2 (overlay not drawing) clears it.
 * Device coordinates are scaled from the source frame size to the view.
 */
public class SVDraw extends View {
    public boolean mIsDraw = true;
    private boolean mCalibration;
    private DrawInfo mDrawInfo;
    /**
     * Frame size the device coordinates refer to; setSourceSize should match the real stream, or
     * every shape lands scaled wrongly.
     */
    private int mSourceWidth = 1280, mSourceHeight = 720;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the main looper, so messages may be sent from any thread while mDrawInfo is only
     * written and read on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any what other than 1 clears the overlay, whatever obj carries; a null obj with what
            // 1 also clears it.
            mDrawInfo = msg.what == 1 ? (DrawInfo) msg.obj : null;
            invalidate();
        }
    };

    public SVDraw(Context context) {
        super(context);
    }

    public SVDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overrides View.getHandler so senders get this result handler even before the view is
     * attached to a window.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public Handler getHandlerNoWait() {
        return mHandler;
    }

    public void setSourceSize(int w, int h) {
        mSourceWidth = w;
        mSourceHeight = h;
    }

    public void setAdasCalibration(boolean cal) {
        mCalibration = cal;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DrawInfo info = mDrawInfo;
        if (info == null) {
            return;
        }
        // Example: a 640x360 view over a 1280x720 source gives sx = sy = 0.5, so a device point
        // (200, 400) is drawn at (100, 200).
        float sx = (float) getWidth() / mSourceWidth, sy = (float) getHeight() / mSourceHeight;
        mPaint.setStrokeWidth(4);
        mPaint.setStyle(Paint.Style.STROKE);
        if (info.getLdwResults() != null) {
            // A non-zero LDW state marks a departure and turns both lanes red.
            mPaint.setColor(info.getLdwResults().getState() != 0 ? Color.RED : Color.GREEN);
            drawLane(canvas, info.getLdwResults().getLeft(), sx, sy);
            drawLane(canvas, info.getLdwResults().getRight(), sx, sy);
        }
        if (info.getFcwResults() != null && info.getFcwResults().getCar() != null) {
            mPaint.setColor(info.getFcwResults().getState() != 0 ? Color.RED : Color.YELLOW);
            mPaint.setTextSize(28);
            // Bounded by both the reported car count and the array length, so a count larger than
            // the array cannot index past its end.
            for (int i = 0; i < info.getFcwResults().getCarNum() && i < info.getFcwResults().getCar().length; i++) {
                CarInfo car = info.getFcwResults().getCar()[i];
                RectInt r = car.getCarRect();
                if (r == null) {
                    continue;
                }
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(r.getX() * sx, r.getY() * sy, (r.getX() + r.getW()) * sx, (r.getY() + r.getH()) * sy, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                // Distance text sits 4 px above the box's top edge; the style switches to FILL for
                // the text and back to STROKE for the next box.
                canvas.drawText(car.getDis() + "m", r.getX() * sx, r.getY() * sy - 4, mPaint);
            }
        }
        // The cross is green when the calibration is reported credible, red otherwise.
        if (mCalibration && info.getConfig() != null) {
            mPaint.setColor(info.getConfig().getIsCalibCredible() != 0 ? Color.GREEN : Color.RED);
            float x = info.getConfig().getX() * sx, y = info.getConfig().getY() * sy;
            // A horizontal line across the whole view at the calibration height, crossed by a 60
            // px vertical tick at the calibration x.
            canvas.drawLine(0, y, getWidth(), y, mPaint);
            canvas.drawLine(x, y - 30, x, y + 30, mPaint);
        }
    }

    private void drawLane(Canvas canvas, LaneInfo lane, float sx, float sy) {
        // Lanes flagged as not credible are skipped, and only the first two points are drawn, as
        // one straight segment.
        if (lane == null || lane.getPoints() == null || lane.getPoints().length < 2 || lane.getIsCredible() == 0) {
            return;
        }
        Point a = lane.getPoints()[0], b = lane.getPoints()[1];
        canvas.drawLine(a.x * sx, a.y * sy, b.x * sx, b.y * sy, mPaint);
    }
}
