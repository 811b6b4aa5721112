/*
 * A GridView subclass with the three standard view constructors, so it can be built in code or
 * inflated from a layout, with or without a default style.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of file thumbnails.
 */
public class FileGridView extends GridView {
    public FileGridView(Context context) {
        super(context);
    }

    public FileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
