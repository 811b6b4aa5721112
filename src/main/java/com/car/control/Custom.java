package com.car.control;

/**
 * Build-flavour switches for the tabs of CarControlActivity.
 */
public class Custom {

    /** Remote monitor as its own tab (otherwise an entry of the cloud tab). */
    public static boolean isTabShowMonitor() {
        return false;
    }

    /** CarLife forum as its own tab. */
    public static boolean isTabShowCarlife() {
        return true;
    }
}
