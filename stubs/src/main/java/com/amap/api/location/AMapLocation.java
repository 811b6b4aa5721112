// Stand-in for the AMap location SDK (not served): only the members this app calls.
package com.amap.api.location;

import android.location.Location;

/** A fix from the host's location service, with the code of the city it lies in. */
public class AMapLocation extends Location {
    private final String cityCode;

    public AMapLocation(Location location, String cityCode) {
        super(location);
        this.cityCode = cityCode;
    }

    public String getCityCode() {
        return cityCode;
    }
}
