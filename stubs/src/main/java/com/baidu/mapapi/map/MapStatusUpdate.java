// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** A camera change, applied by BaiduMap.setMapStatus/animateMapStatus. */
public final class MapStatusUpdate {
    final LatLng target;
    final float zoom;       // NaN: keep
    final float zoomBy;     // 0: none
    final float rotate;     // NaN: keep
    final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, float zoomBy, float rotate, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.rotate = rotate;
        this.bounds = bounds;
    }
}
