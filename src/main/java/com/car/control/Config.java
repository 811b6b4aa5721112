package com.car.control;

import android.os.Environment;

/**
 * Folders on the phone's storage where the app keeps device files.
 */
public class Config {
    public static final String CARDVR_PATH = Environment.getExternalStorageDirectory().getPath() + "/CarDVR";
    public static final String CARDVR_CACHE_PATH = CARDVR_PATH + "/cache";
    public static final String CARDVR_CAPTURE_PATH = CARDVR_PATH + "/capture";
    public static final String CARDVR_EDIT_PATH = CARDVR_PATH + "/edit";
    public static final String CARDVR_LOCK_PATH = CARDVR_PATH + "/lock";
    public static final String CARDVR_MONITOR_CAPTURE_PATH = CARDVR_PATH + "/monitor";
}
