/*
 * Reports whether location can be obtained by checking the system's GPS and network providers;
 * either one being on is enough.
 */
package com.mibevel.rearviewmirror.ui.map.utils;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtils {
    /**
     * True when satellite or network positioning is switched on.
     */
    public static boolean isOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
