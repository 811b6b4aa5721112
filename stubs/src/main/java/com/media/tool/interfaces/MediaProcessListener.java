// Stand-in for the vendor media library com.media.tool (not served): only the members this app calls.
package com.media.tool.interfaces;

import android.graphics.Bitmap;

public interface MediaProcessListener {
    /** msgType 1: progress, value in percent. */
    void MediaProcessCallback(int msgType, int value, Bitmap bmp);
}
