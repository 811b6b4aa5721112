/*
 * Sets a drawable on a TextView's left at its own size; the zeros clear the top, right and bottom
 * drawables.
 */
package com.mibevel.rearviewmirror.utils;

import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * TextView 辅助
 */
public class TextviewHelper {

    /** 设置左侧图标(按图片自身大小) */
    public static void setTextViewDrawableLeft(TextView textView, @DrawableRes int drawableId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }
}
