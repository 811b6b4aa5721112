package com.car.control.remotetest;

/**
 * One satellite in view: PRN (BeiDou numbered from 201), signal to noise ratio in dB-Hz,
 * elevation and azimuth in degrees, and whether it is used in the fix.
 */
public class SatelliteInfo {
    public int prn;
    public float snr;
    public float elevation;
    public float azimuth;
    public boolean usedInFix;

    public SatelliteInfo(int prn) {
        this.prn = prn;
    }

    @Override
    public String toString() {
        return "[" + prn + " snr=" + snr + " el=" + elevation + " az=" + azimuth + (usedInFix ? " fix" : "") + "]";
    }
}
