// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    static Context sContext;

    /** The context given to SDKInitializer.initialize (null before it). */
    public static Context getContext() {
        return sContext;
    }
}
