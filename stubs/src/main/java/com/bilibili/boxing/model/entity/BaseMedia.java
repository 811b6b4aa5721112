// Stand-in for the Bilibili Boxing image picker (not served): only the members this app calls.
package com.bilibili.boxing.model.entity;

import java.io.Serializable;

/** One picked file. */
public class BaseMedia implements Serializable {
    private final String mPath;

    public BaseMedia(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
