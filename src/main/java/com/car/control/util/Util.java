package com.car.control.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Locale;

/**
 * Small helpers.
 */
public class Util {

    /** The versionCode of an APK file, or -1 when it cannot be read. */
    public static int getCarControlVersion(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info != null ? info.versionCode : -1;
    }

    public static boolean isChineseLanguage() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
