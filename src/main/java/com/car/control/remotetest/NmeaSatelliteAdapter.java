/*
 * Hands a fixed satellite list to SatelliteInfoManager.updateSatelliteInfo, using an empty list in
 * place of null.
 */
package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.List;

/**
 * Satellite status read from NMEA sentences.
 */
public class NmeaSatelliteAdapter implements SatelliteInfoAdapter {
    private final List<SatelliteInfo> mList;

    public NmeaSatelliteAdapter(List<SatelliteInfo> list) {
        // The list is kept as given, not copied, so later changes by its owner show through.
        mList = list == null ? new ArrayList<SatelliteInfo>() : list;
    }

    @Override
    public List<SatelliteInfo> getSatelliteInfoList() {
        return mList;
    }
}
