package com.engine.sdk.utils;

import android.content.Context;

public class DipUtil {

    /**
     * Converts a dp value into pixels for the context's density (callers pass dp sizes).
     */
    public static int dipToPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
