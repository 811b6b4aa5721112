package com.car.control.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the dashcam's Wi-Fi network; cancelAddNetwork forgets a network added and not yet used.
 */
public class WifiAdmin {
    private final WifiManager mWifiManager;
    private int mAddedNetworkId = -1;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Adds and enables a WPA network; false when it could not be added. */
    public boolean addNetwork(String ssid, String password) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = "\"" + password + "\"";
        mAddedNetworkId = mWifiManager.addNetwork(c);
        return mAddedNetworkId != -1 && mWifiManager.enableNetwork(mAddedNetworkId, true);
    }

    public void cancelAddNetwork() {
        if (mAddedNetworkId != -1) {
            mWifiManager.removeNetwork(mAddedNetworkId);
            mAddedNetworkId = -1;
        }
    }
}
