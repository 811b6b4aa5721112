// Stand-in for the Bilibili Boxing image picker (not served): only the members this app calls.
package com.bilibili.boxing.model.config;

import android.net.Uri;

/** The file the picked image is written to. */
public class BoxingCropOption {
    private final Uri mDestination;

    public BoxingCropOption(Uri destination) {
        mDestination = destination;
    }

    public Uri getDestination() {
        return mDestination;
    }
}
