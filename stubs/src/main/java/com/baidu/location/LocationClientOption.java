// Stand-in for the Baidu location SDK (not served): only the members this app calls.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    /** "bd09ll" (Baidu), "gcj02" or anything else for plain WGS-84. */
    String coorType = "gcj02";
    /** Milliseconds between fixes; below 1000 means a single fix. */
    int scanSpan;
    /** Fixes carry an address only when this is asked for. */
    boolean isNeedAddress;

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    public void setCoorType(String type) {
        coorType = type;
    }

    public void setScanSpan(int ms) {
        scanSpan = ms;
    }

    public void setIsNeedAddress(boolean need) {
        isNeedAddress = need;
    }
}
