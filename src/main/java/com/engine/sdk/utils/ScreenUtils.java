package com.engine.sdk.utils;

import android.content.res.Resources;

/**
 * dp/px conversion with the density the app chose (BaseActivity sets it); the system density
 * until then.
 */
public class ScreenUtils {
    private static float density = Resources.getSystem().getDisplayMetrics().density;
    private static float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;

    public static void setDensity(float d) {
        density = d;
    }

    public static void setScaledDensity(float d) {
        scaledDensity = d;
    }

    public static int dip2px(int dp) {
        return (int) (dp * density + 0.5f);
    }

    public static int sp2px(int sp) {
        return (int) (sp * scaledDensity + 0.5f);
    }
}
