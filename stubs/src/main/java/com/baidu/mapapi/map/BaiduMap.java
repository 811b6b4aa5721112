// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one map view: camera, overlays, my-location dot and listeners. Positions are
 * projected with Web Mercator, 256 << zoom pixels around the world. Camera changes are applied at
 * once (animate = set) and reported to the status listener.
 */
public class BaiduMap {
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    static final float MIN_ZOOM = 3f, MAX_ZOOM = 21f;

    private final TextureMapView mView;
    final List<Overlay> mOverlays = new ArrayList<Overlay>();
    LatLng mTarget = new LatLng(39.915, 116.404);
    float mZoom = 12f;
    float mRotate = 0f;
    boolean mMyLocationEnabled;
    MyLocationData mMyLocationData;
    OnMapTouchListener mTouchListener;
    OnMapLoadedCallback mLoadedCallback;
    OnMapLongClickListener mLongClickListener;
    private OnMapStatusChangeListener mStatusListener;

    BaiduMap(TextureMapView view) {
        mView = view;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        mTouchListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback cb) {
        mLoadedCallback = cb;
        mView.notifyLoadedIfReady();
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
        mLongClickListener = l;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        mStatusListener = l;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        redraw();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
        redraw();
    }

    public MyLocationData getLocationData() {
        return mMyLocationData;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.createOverlay();
        o.map = this;
        mOverlays.add(o);
        redraw();
        return o;
    }

    void removeOverlay(Overlay o) {
        mOverlays.remove(o);
        o.map = null;
        redraw();
    }

    public void clear() {
        for (Overlay o : mOverlays) {
            o.map = null;
        }
        mOverlays.clear();
        redraw();
    }

    public MapStatus getMapStatus() {
        return new MapStatus(mTarget, mZoom, mRotate, visibleBounds());
    }

    public void setMapStatus(MapStatusUpdate u) {
        apply(u, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateMapStatus(MapStatusUpdate u) {
        apply(u, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The durationMs argument is ignored, so the change takes effect at once, while the Baidu SDK
     * animates the camera over that many milliseconds.
     */
    public void animateMapStatus(MapStatusUpdate u, int durationMs) {
        apply(u, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Draws the map into a bitmap and hands it over on the UI thread. */
    public void snapshot(final SnapshotReadyCallback cb) {
        final Bitmap b = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(b));
        mView.post(new Runnable() {
            @Override
            public void run() {
                cb.onSnapshotReady(b);
            }
        });
    }

    void apply(MapStatusUpdate u, int reason) {
        if (mStatusListener != null) {
            MapStatus s = getMapStatus();
            mStatusListener.onMapStatusChangeStart(s);
            mStatusListener.onMapStatusChangeStart(s, reason);
        }
        if (u.bounds != null) {
            mTarget = u.bounds.getCenter();
            double dx = Math.abs(worldX(u.bounds.northeast.longitude) - worldX(u.bounds.southwest.longitude));
            double dy = Math.abs(worldY(u.bounds.northeast.latitude) - worldY(u.bounds.southwest.latitude));
            double w = mView.getWidth() > 0 ? mView.getWidth() : 480, h = mView.getHeight() > 0 ? mView.getHeight() : 800;
            double scale = Math.min(dx > 0 ? w * 0.9 / dx : Double.MAX_VALUE, dy > 0 ? h * 0.9 / dy : Double.MAX_VALUE);
            mZoom = scale == Double.MAX_VALUE ? MAX_ZOOM - 3 : (float) (Math.log(scale / 256) / Math.log(2));
        } else {
            if (u.target != null) {
                mTarget = u.target;
            }
            if (!Float.isNaN(u.zoom)) {
                mZoom = u.zoom;
            }
            mZoom += u.zoomBy;
            if (!Float.isNaN(u.rotate)) {
                mRotate = u.rotate;
            }
        }
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom));
        redraw();
        if (mStatusListener != null) {
            MapStatus s = getMapStatus();
            mStatusListener.onMapStatusChange(s);
            mStatusListener.onMapStatusChangeFinish(s);
        }
    }

    void panBy(float dxPx, float dyPx) {
        double scale = 256 * Math.pow(2, mZoom);
        double x = worldX(mTarget.longitude) * scale + dxPx;
        double y = worldY(mTarget.latitude) * scale + dyPx;
        mTarget = fromWorld(x / scale, y / scale);
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom));
        redraw();
        if (mStatusListener != null) {
            mStatusListener.onMapStatusChange(getMapStatus());
        }
    }

    void gestureStart() {
        if (mStatusListener != null) {
            MapStatus s = getMapStatus();
            mStatusListener.onMapStatusChangeStart(s);
            mStatusListener.onMapStatusChangeStart(s, OnMapStatusChangeListener.REASON_GESTURE);
        }
    }

    void gestureEnd() {
        if (mStatusListener != null) {
            mStatusListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    void redraw() {
        mView.postInvalidate();
    }

    // Web Mercator in world units 0..1
    static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double lng = x * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lng);
    }

    /** Screen position of a point in the view. */
    PointF toScreen(LatLng p) {
        double scale = 256 * Math.pow(2, mZoom);
        float x = (float) ((worldX(p.longitude) - worldX(mTarget.longitude)) * scale + mView.getWidth() / 2.0);
        float y = (float) ((worldY(p.latitude) - worldY(mTarget.latitude)) * scale + mView.getHeight() / 2.0);
        return new PointF(x, y);
    }

    LatLng fromScreen(float x, float y) {
        double scale = 256 * Math.pow(2, mZoom);
        return fromWorld(worldX(mTarget.longitude) + (x - mView.getWidth() / 2.0) / scale,
                worldY(mTarget.latitude) + (y - mView.getHeight() / 2.0) / scale);
    }

    private LatLngBounds visibleBounds() {
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            return null;
        }
        return new LatLngBounds.Builder().include(fromScreen(0, 0))
                .include(fromScreen(mView.getWidth(), mView.getHeight())).build();
    }
}
