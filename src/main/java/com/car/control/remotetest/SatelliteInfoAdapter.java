package com.car.control.remotetest;

import java.util.List;

/**
 * A source of satellite status.
 */
public interface SatelliteInfoAdapter {
    List<SatelliteInfo> getSatelliteInfoList();
}
