// Stand-in for the Baidu search SDK (not served): only the members this app calls.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng mLocation;

    public ReverseGeoCodeOption location(LatLng ll) {
        mLocation = ll;
        return this;
    }
}
