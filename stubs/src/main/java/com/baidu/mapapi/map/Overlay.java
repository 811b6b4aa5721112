// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

/** Something added to a BaiduMap; drawn in zIndex order. */
public abstract class Overlay {
    int zIndex;
    BaiduMap map;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }

    void changed() {
        if (map != null) {
            map.redraw();
        }
    }
}
