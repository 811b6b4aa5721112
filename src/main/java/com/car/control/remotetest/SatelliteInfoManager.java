/*
 * Holds the satellite list last copied from an adapter. Every method is synchronized, so the
 * parser side and the chart can use it from different threads.
 */
package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.List;

/**
 * The satellites last reported.
 */
public class SatelliteInfoManager {
    private final List<SatelliteInfo> mList = new ArrayList<SatelliteInfo>();

    public synchronized void clearSatelInfos() {
        mList.clear();
    }

    public synchronized void updateSatelliteInfo(SatelliteInfoAdapter adapter) {
        mList.clear();
        // The references are copied, so entries are the same objects the adapter holds.
        mList.addAll(adapter.getSatelliteInfoList());
    }

    /** Whether satellite prn is used in the fix; prn -1 asks whether any is. */
    public synchronized boolean isUsedInFix(int prn) {
        // Example: prn -1 returns true if any entry is used, while prn 205 checks only that
        // satellite.
        for (SatelliteInfo s : mList) {
            if (s.usedInFix && (prn == -1 || s.prn == prn)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<SatelliteInfo> getSatelInfoList() {
        // Callers get a copy and can iterate it without holding the lock.
        return new ArrayList<SatelliteInfo>(mList);
    }

    @Override
    public synchronized String toString() {
        return "SatelliteInfoManager" + mList;
    }
}
