/*
 * Resource-based front end to StatusBarUtil: it resolves a color resource through ContextCompat,
 * then hands the int color over. The light-mode method passes straight through.
 */
package com.mibevel.rearviewmirror.utils;

import android.app.Activity;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.mibevel.rearviewmirror.base.StatusBarUtil;

/**
 * 状态栏工具(按颜色资源)
 */
public class StatusBarUtils {

    /** 状态栏颜色取自颜色资源 */
    public static void setStatusBarColor(Activity activity, @ColorRes int colorId) {
        StatusBarUtil.setColor(activity, ContextCompat.getColor(activity, colorId));
    }

    /** 浅色状态栏配深色图标 */
    public static void setStatusBarLightMode(Activity activity) {
        StatusBarUtil.setStatusBarLightMode(activity);
    }
}
