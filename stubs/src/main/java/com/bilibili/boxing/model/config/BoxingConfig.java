// Stand-in for the Bilibili Boxing image picker (not served): only the members this app calls.
package com.bilibili.boxing.model.config;

/** What the picker picks (one image here), where a crop goes, and the placeholder shown while loading. */
public class BoxingConfig {
    public enum Mode { SINGLE_IMG }

    private final Mode mMode;
    private BoxingCropOption mCropOption;
    private int mMediaPlaceHolderRes;

    public BoxingConfig(Mode mode) {
        mMode = mode;
    }

    public BoxingConfig withCropOption(BoxingCropOption cropOption) {
        mCropOption = cropOption;
        return this;
    }

    public BoxingConfig withMediaPlaceHolderRes(int res) {
        mMediaPlaceHolderRes = res;
        return this;
    }

    public Mode getMode() {
        return mMode;
    }

    public BoxingCropOption getCropOption() {
        return mCropOption;
    }

    public int getMediaPlaceHolderRes() {
        return mMediaPlaceHolderRes;
    }
}
