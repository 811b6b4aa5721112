// Stand-in for the AMap map SDK (not served): only the members this app calls.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

/**
 * A plain map: a grid in Web-Mercator projection with the lines, markers and own-location dot it
 * was given. Dragging pans. The own location comes from the host's LocationManager.
 */
public class MapView extends View implements LocationListener {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean resumed, listening;
    private float lastX, lastY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("amap.zoom")) {
            map.centerLat = savedInstanceState.getDouble("amap.lat");
            map.centerLng = savedInstanceState.getDouble("amap.lng");
            map.zoom = savedInstanceState.getDouble("amap.zoom");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("amap.lat", map.centerLat);
        outState.putDouble("amap.lng", map.centerLng);
        outState.putDouble("amap.zoom", map.zoom);
    }

    public void onResume() {
        resumed = true;
        updateLocationUpdates();
    }

    public void onPause() {
        resumed = false;
        updateLocationUpdates();
    }

    /**
     * In this stub onDestroy only stops location updates, while the library's MapView releases the
     * map's resources.
     */
    public void onDestroy() {
        onPause();
    }

    void updateLocationUpdates() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        boolean want = resumed && map.isMyLocationEnabled();
        try {
            if (want && !listening) {
                listening = true;
                Location last = null;
                for (String provider : lm.getProviders(true)) {
                    lm.requestLocationUpdates(provider, 2000, 0, this, Looper.getMainLooper());
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                }
                if (last != null) onLocationChanged(last);
            } else if (!want && listening) {
                listening = false;
                lm.removeUpdates(this);
            }
        } catch (SecurityException e) {
            // No location permission yet: the dot stays hidden until the next resume.
            listening = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A copy with every field set (and the city code), so callers may read (or serialise) all of its getters.
        Location l = new com.amap.api.location.AMapLocation(location,
                com.amap.api.services.help.Inputtips.cityCodeAt(location.getLatitude(), location.getLongitude()));
        if (Build.VERSION.SDK_INT >= 34 && !l.hasMslAltitude()) {
            l.setMslAltitudeMeters(l.getAltitude());
            l.setMslAltitudeAccuracyMeters(0);
        }
        map.onLocation(l);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onSized();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) map.touchListener.onTouch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double scale = 256 * Math.pow(2, map.zoom);
            double cx = worldX(map.centerLng) * scale - (event.getX() - lastX);
            double cy = worldY(map.centerLat) * scale - (event.getY() - lastY);
            map.centerLng = cx / scale * 360 - 180;
            map.centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy / scale))));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private float px(double lng) {
        double scale = 256 * Math.pow(2, map.zoom);
        return (float) ((worldX(lng) - worldX(map.centerLng)) * scale + getWidth() / 2.0);
    }

    private float py(double lat) {
        double scale = 256 * Math.pow(2, map.zoom);
        return (float) ((worldY(lat) - worldY(map.centerLat)) * scale + getHeight() / 2.0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(0xDD, 0xD8, 0xCF));
        for (int x = 0; x < getWidth(); x += 64) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (int y = 0; y < getHeight(); y += 64) canvas.drawLine(0, y, getWidth(), y, paint);
        for (PolylineOptions line : map.polylines) {
            Path path = new Path();
            boolean first = true;
            for (LatLng p : line.getPoints()) {
                if (first) path.moveTo(px(p.longitude), py(p.latitude));
                else path.lineTo(px(p.longitude), py(p.latitude));
                first = false;
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        Location me = map.myLocation;
        if (me != null) {
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(px(me.getLongitude()), py(me.getLatitude()), 12, paint);
        }
        for (MarkerOptions m : map.markers) {
            if (m.getPosition() == null) continue;
            float x = px(m.getPosition().longitude), y = py(m.getPosition().latitude);
            Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 10, paint);
            }
        }
    }
}
