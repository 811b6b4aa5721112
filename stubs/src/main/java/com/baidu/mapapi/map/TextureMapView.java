// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A plain map renderer: a light background with a graticule, the polylines and markers added to
 * its BaiduMap (in zIndex order) and the my-location dot. Dragging pans; a long press reports the
 * point under the finger.
 */
public class TextureMapView extends View {
    private final BaiduMap mMap = new BaiduMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    private boolean mLoaded;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mMap.gestureStart();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mMap.panBy(dx, dy);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mMap.apply(MapStatusUpdateFactory.zoomIn(), BaiduMap.OnMapStatusChangeListener.REASON_GESTURE);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mMap.mLongClickListener != null) {
                    mMap.mLongClickListener.onMapLongClick(mMap.fromScreen(e.getX(), e.getY()));
                }
            }
        });
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void showZoomControls(boolean show) {
        // no zoom buttons are drawn by this renderer
    }

    /**
     * The body is empty, while the SDK's map view resumes its map rendering here.
     */
    public void onResume() {
    }

    /**
     * The body is empty, while the SDK's map view pauses its map rendering here.
     */
    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
    }

    void notifyLoadedIfReady() {
        if (mLoaded && mMap.mLoadedCallback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mMap.mLoadedCallback != null) {
                        mMap.mLoadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mLoaded && w > 0 && h > 0) {
            mLoaded = true;
            notifyLoadedIfReady();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap.mTouchListener != null) {
            mMap.mTouchListener.onTouch(event);
        }
        boolean r = mGestures.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mMap.gestureEnd();
        }
        return r || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(0xFFD8D4CC);
        // graticule, one line per 2^(6-zoom/2) degrees or so, to show movement
        double step = Math.max(0.001, 360 / Math.pow(2, Math.floor(mMap.mZoom)));
        LatLng tl = mMap.fromScreen(0, 0), br = mMap.fromScreen(getWidth(), getHeight());
        for (double lng = Math.floor(tl.longitude / step) * step; lng <= br.longitude && step > 0; lng += step) {
            float x = mMap.toScreen(new LatLng(tl.latitude, lng)).x;
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (double lat = Math.floor(br.latitude / step) * step; lat <= tl.latitude && step > 0; lat += step) {
            float y = mMap.toScreen(new LatLng(lat, tl.longitude)).y;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }

        List<Overlay> overlays = new ArrayList<Overlay>(mMap.mOverlays);
        Collections.sort(overlays, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return Integer.compare(a.zIndex, b.zIndex);
            }
        });
        for (Overlay o : overlays) {
            if (o instanceof Polyline) {
                Polyline p = (Polyline) o;
                Path path = new Path();
                for (int i = 0; i < p.points.size(); i++) {
                    PointF s = mMap.toScreen(p.points.get(i));
                    if (i == 0) {
                        path.moveTo(s.x, s.y);
                    } else {
                        path.lineTo(s.x, s.y);
                    }
                }
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(p.width);
                mPaint.setColor(p.color);
                canvas.drawPath(path, mPaint);
            }
        }
        MyLocationData me = mMap.mMyLocationData;
        if (mMap.mMyLocationEnabled && me != null) {
            PointF s = mMap.toScreen(new LatLng(me.latitude, me.longitude));
            double metresPerPx = 40075016.0 * Math.cos(Math.toRadians(me.latitude)) / (256 * Math.pow(2, mMap.mZoom));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x302D7FF9);
            canvas.drawCircle(s.x, s.y, (float) Math.max(8, me.accuracy / metresPerPx), mPaint);
            mPaint.setColor(0xFF2D7FF9);
            canvas.drawCircle(s.x, s.y, 8, mPaint);
        }
        for (Overlay o : overlays) {
            if (o instanceof Marker) {
                Marker m = (Marker) o;
                Bitmap b = m.icon.getBitmap(getContext());
                PointF s = mMap.toScreen(m.position);
                if (b == null) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(Color.RED);
                    canvas.drawCircle(s.x, s.y, 10, mPaint);
                    continue;
                }
                canvas.save();
                canvas.rotate(-m.rotate, s.x, s.y);
                // The icon is centred on the marker's point, while the SDK's default anchor puts
                // the bottom centre of the icon on that point.
                canvas.drawBitmap(b, s.x - b.getWidth() / 2f, s.y - b.getHeight() / 2f, null);
                canvas.restore();
            }
        }
    }
}
