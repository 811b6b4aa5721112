/*
 * Holds one ADAS result as three separately set references, each null until its setter is called.
 * SVDraw reads them on the main thread and checks each for null before drawing, so any part may be
 * absent.
 */
package com.car.control.adas;

import com.drarilio.data.AdasConfig;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;

/**
 * One ADAS result from the device: calibration point, lane departure and forward collision.
 */
public class DrawInfo {
    /**
     * Calibration point with its credibility flag; SVDraw draws it only while calibration mode is
     * on.
     */
    private AdasConfig mConfig;
    private LdwInfo mLdwResults;
    private FcwInfo mFcwResults;

    public DrawInfo() {
    }

    public void setConfig(AdasConfig config) {
        mConfig = config;
    }

    public AdasConfig getConfig() {
        return mConfig;
    }

    public void setLdwResults(LdwInfo ldw) {
        mLdwResults = ldw;
    }

    public LdwInfo getLdwResults() {
        return mLdwResults;
    }

    public void setFcwResults(FcwInfo fcw) {
        mFcwResults = fcw;
    }

    public FcwInfo getFcwResults() {
        return mFcwResults;
    }

    @Override
    public String toString() {
        return "DrawInfo{config=" + mConfig + ",ldw=" + mLdwResults + ",fcw=" + mFcwResults + "}";
    }
}
