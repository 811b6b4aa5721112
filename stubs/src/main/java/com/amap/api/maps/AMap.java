// Stand-in for the AMap map SDK (not served): only the members this app calls.
package com.amap.api.maps;

import android.location.Location;
import android.view.MotionEvent;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** What the map shows: camera, markers, lines and the own location. MapView draws it. */
public class AMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private OnMyLocationChangeListener myLocationListener;
    OnMapTouchListener touchListener;
    final List<MarkerOptions> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    Location myLocation;
    double centerLat = 39.909, centerLng = 116.397, zoom = 10;
    private CameraUpdate pending;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.updateLocationUpdates();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationListener = listener; }
    public void setOnMapTouchListener(OnMapTouchListener listener) { touchListener = listener; }

    /**
     * Applies the move at once in this stub, unlike AMap, whose animateCamera moves the camera in
     * an animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Applied at once; a box fit waits until the view has a size. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            centerLat = update.target.latitude;
            centerLng = update.target.longitude;
        } else if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                pending = update;
                return;
            }
            fit(update);
        }
        pending = null;
        view.invalidate();
    }

    /**
     * Returns nothing here, unlike AMap, whose addMarker returns the added Marker.
     */
    public void addMarker(MarkerOptions o) {
        markers.add(new MarkerOptions().position(o.getPosition()).snippet(o.getSnippet())
                .draggable(o.isDraggable()).icon(o.getIcon()).setFlat(o.isFlat()));
        view.invalidate();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    /** Removes markers and lines; the own-location dot stays. */
    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    void onSized() {
        if (pending != null) moveCamera(pending);
    }

    void onLocation(Location location) {
        myLocation = location;
        view.invalidate();
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    }

    private void fit(CameraUpdate u) {
        LatLngBounds b = u.bounds;
        double x0 = MapView.worldX(b.southwest.longitude), x1 = MapView.worldX(b.northeast.longitude);
        double y0 = MapView.worldY(b.northeast.latitude), y1 = MapView.worldY(b.southwest.latitude);
        // Paddings that leave less than half the view (a phone's pixels on a smaller screen) shrink to half of it.
        double fx = Math.min(1, view.getWidth() / 2.0 / Math.max(1, u.left + u.right));
        double fy = Math.min(1, view.getHeight() / 2.0 / Math.max(1, u.top + u.bottom));
        double left = u.left * fx, right = u.right * fx, top = u.top * fy, bottom = u.bottom * fy;
        double w = Math.max(1, view.getWidth() - left - right), h = Math.max(1, view.getHeight() - top - bottom);
        double span = Math.max((x1 - x0) / w, (y1 - y0) / h);
        zoom = span <= 0 ? 17 : Math.max(3, Math.min(19, Math.log(1 / span / 256) / Math.log(2)));
        // Centre of the padded rectangle, moved back to the view centre.
        double scale = 256 * Math.pow(2, zoom);
        double cx = (x0 + x1) / 2 * scale + (right - left) / 2.0;
        double cy = (y0 + y1) / 2 * scale + (bottom - top) / 2.0;
        centerLng = cx / scale * 360 - 180;
        centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy / scale))));
    }
}
