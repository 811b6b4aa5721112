/*
 * Loads an image URL into a view, with Glide bound to the view's context for its lifecycle.
 */
package com.mibevel.rearviewmirror.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * 图片加载
 */
public class GlideUtils {

    public static void load(String url, ImageView imageView) {
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }
}
