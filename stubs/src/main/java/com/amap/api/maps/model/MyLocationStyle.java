// Stand-in for the AMap map SDK (not served): only the members this app calls.
package com.amap.api.maps.model;

public class MyLocationStyle {
    private int myLocationType = 4;

    /** How the camera treats the own location; the plain map only draws the dot and reports fixes. */
    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }
}
