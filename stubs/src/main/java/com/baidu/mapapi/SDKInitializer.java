// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi;

import android.content.Context;

/** Records the application context the map, search and location stand-ins use. */
public class SDKInitializer {
    public static void initialize(Context context) {
        BMapManager.sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
