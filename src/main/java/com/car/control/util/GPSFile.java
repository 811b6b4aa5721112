package com.car.control.util;

import com.media.tool.GPSData;
import com.media.tool.utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * GPS tracks (cloud day traces, tracks stored in MP4 files): a run of 16-byte big-endian
 * records (int time, int latitude*1e6, int longitude*1e6, int ex), as read by
 * com.media.tool.utils.readRecord.
 */
public class GPSFile {

    /**
     * @param validOnly  drop fixes without a position
     * @param firstOnly  stop after the first fix kept
     * @param sortByTime order the list by time
     * @return the fixes, or null when data is null or holds none
     */
    public static List<GPSData> parseGPSList(byte[] data, boolean validOnly, boolean firstOnly, boolean sortByTime) {
        if (data == null) {
            return null;
        }
        List<GPSData> list = new ArrayList<GPSData>();
        ByteBuffer bb = ByteBuffer.wrap(data);
        while (bb.remaining() >= utils.GPS_RECORD_SIZE) {
            GPSData d = utils.readRecord(bb);
            if (validOnly && !d.isValid()) {
                continue;
            }
            list.add(d);
            if (firstOnly) {
                break;
            }
        }
        if (sortByTime) {
            Collections.sort(list, new Comparator<GPSData>() {
                @Override
                public int compare(GPSData a, GPSData b) {
                    return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
                }
            });
        }
        return list.isEmpty() ? null : list;
    }
}
