// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay createOverlay();
}
