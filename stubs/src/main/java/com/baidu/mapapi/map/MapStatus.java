// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** Camera of a map: centre, zoom level (3..21), rotation and the visible bounds. */
public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    /** Visible area; null while the map view has no size. */
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float rotate, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.bound = bound;
    }

    @Override
    public String toString() {
        return "target: " + target + ", zoom: " + zoom + ", rotate: " + rotate;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;
        private float rotate = Float.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        /** Unset parts are taken from the map's current status when applied. */
        public MapStatus build() {
            return new MapStatus(target, zoom, rotate, null);
        }
    }
}
