// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private int mZIndex;
    private boolean mDraggable;

    public MarkerOptions position(LatLng ll) {
        mPosition = ll;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions zIndex(int z) {
        mZIndex = z;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    @Override
    Overlay createOverlay() {
        if (mPosition == null || mIcon == null) {
            throw new IllegalArgumentException("marker needs a position and an icon");
        }
        Marker m = new Marker();
        m.position = mPosition;
        m.icon = mIcon;
        m.zIndex = mZIndex;
        m.draggable = mDraggable;
        return m;
    }
}
