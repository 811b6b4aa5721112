// Stand-in for the Baidu location SDK (not served): only the members this app calls.
package com.baidu.location;

public class BDLocation {
    double latitude;
    double longitude;
    float radius;
    float direction;
    String addr;
    String city;
    long time;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    /** Heading in degrees, from the host's bearing. */
    public float getDirection() {
        return direction;
    }

    public boolean hasAddr() {
        return addr != null;
    }

    public String getAddrStr() {
        return addr;
    }

    public String getCity() {
        return city;
    }
}
