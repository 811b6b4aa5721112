/*
 * Holds GPS fixes ready for drawing: every usable fix in one list, plus fixes split into segments,
 * each of which onDrawInfoReady draws as one polyline.
 */
package com.car.common.map;

import com.media.tool.GPSData;

import java.util.ArrayList;

final class GPSDrawInfo {
	// all available gps
	public final ArrayList<GPSData> avaliableGPS = new ArrayList<GPSData>();
	// gps split into segements
	public final ArrayList<ArrayList<GPSData>> segements = new ArrayList<ArrayList<GPSData>>();
	
	@Override
	public String toString() {
		return "segs:"  + segements.size() + ",total:" + avaliableGPS.size();
	}
}
