/*
 * Draws the scanning overlay from the camera manager's framing square. It shows a dim mask around
 * the square, corner marks, a sweeping line and the candidate points collected from the decoder,
 * mapped from preview-frame to view coordinates. It pushes its size into the manager when the
 * manager is attached and on every size change, and draws nothing until a manager and a non-zero
 * size exist. Each draw schedules the next redraw of the square after a short delay, which
 * animates the line.
 */
package com.engine.sdk.library.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.engine.sdk.library.zxing.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan overlay: darkens everything outside the framing square, marks its corners, sweeps a
 * line through it and shows the points the decoder reports.
 */
public class FinderViewStyle2 extends View implements QRCodeFindView {
    /**
     * Redraw period in milliseconds for the sweep animation.
     */
    private static final long ANIMATION_DELAY = 20L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written from the point callback and read in onDraw, so both sides lock on the list.
     */
    private final List<ResultPoint> possiblePoints = new ArrayList<>();
    private CameraManager cameraManager;
    /**
     * Distance of the sweep line below the square's top, advanced on each draw.
     */
    private int laserOffset;
    private final float density;

    public FinderViewStyle2(Context context) {
        this(context, null);
    }

    public FinderViewStyle2(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setCamanerManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // The view may not be laid out yet, so this can pass 0x0; onSizeChanged then supplies the
        // real size.
        cameraManager.setViewSize(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cameraManager != null) cameraManager.setViewSize(w, h);
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        synchronized (possiblePoints) {
            possiblePoints.add(point);
            // Keeps only the 20 most recent points by dropping the oldest.
            if (possiblePoints.size() > 20) possiblePoints.remove(0);
        }
        // Uses postInvalidate because this may be called off the main thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) return;
        Rect frame = cameraManager.getFramingRect();
        // There is no square until the view has a non-zero size.
        if (frame == null) return;
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        // Translucent black over the four bands above, left of, right of and below the square.
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(0xFF4EA779);
        // Corner marks are 20dp long and 4dp thick, for example 60px and 12px at density 3.
        int len = (int) (20 * density);
        int thick = (int) (4 * density);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, paint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, paint);

        laserOffset = (laserOffset + (int) (3 * density)) % Math.max(1, frame.height());
        canvas.drawRect(frame.left + thick, frame.top + laserOffset, frame.right - thick,
                frame.top + laserOffset + Math.max(1, (int) (2 * density)), paint);

        // Decoder points are in preview-frame coordinates, turned by the display orientation.
        Point preview = cameraManager.getPreviewSize();
        if (preview != null) {
            // At 90 or 270 degrees the preview is shown turned, so its width and height swap.
            boolean turned = cameraManager.getDisplayOrientation() % 180 != 0;
            float frameW = turned ? preview.y : preview.x;
            float frameH = turned ? preview.x : preview.y;
            paint.setColor(0xC0FFFF00);
            synchronized (possiblePoints) {
                for (ResultPoint p : possiblePoints) {
                    // When turned, a frame point (x, y) maps to (frameW - y, x) before scaling.
                    // With a 1920x1080 preview frameW is 1080, so point (100, 200) becomes (880,
                    // 100), then is scaled by width/1080 and height/1920.
                    float x = turned ? preview.y - p.getY() : p.getX();
                    float y = turned ? p.getX() : p.getY();
                    canvas.drawCircle(x * width / frameW, y * height / frameH, 3 * density, paint);
                }
            }
        }
        // Invalidates only the square; the animation keeps going for as long as the view keeps
        // drawing.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
