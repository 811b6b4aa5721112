/*
 * Reads the channel name from the app's manifest meta-data. It returns null when there is no
 * meta-data, no such key, or the package lookup fails.
 */
package com.mibevel.rearviewmirror.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取 AndroidManifest 中的渠道号 (meta-data UMENG_CHANNEL)
 */
public class AppMetaDataUtils {
    public static final String CHANNEL_KEY = "UMENG_CHANNEL";

    public static String getAppMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(CHANNEL_KEY);
                // toString covers values the system parsed as numbers, so a numeric channel still
                // comes back as text.
                return value == null ? null : value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
