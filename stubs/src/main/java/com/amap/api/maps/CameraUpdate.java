// Stand-in for the AMap map SDK (not served): only the members this app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** A camera move: either a new centre, or a box to fit inside the view less the given padding. */
public final class CameraUpdate {
    final LatLng target;
    final LatLngBounds bounds;
    final int left, right, top, bottom;

    CameraUpdate(LatLng target, LatLngBounds bounds, int left, int right, int top, int bottom) {
        this.target = target;
        this.bounds = bounds;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
