// Stand-in for the vendor media library com.media.tool (not served): only the members this app calls.
package com.media.tool;

import java.nio.ByteBuffer;

/**
 * Frames of the dashcam preview stream, as this stand-in reads them:
 * a video frame is "GVID" followed by one JPEG picture; a GPS frame is "GGPS" followed by one
 * 16-byte big-endian record: int time (s), int latitude*1e6, int longitude*1e6, int ex
 * (ex packed as in the cloud "curgps" message: speed bits 0-6, angle bits 7-15, top two bits
 * the coord type, 3 = GPS; altitude in bits 16-29, or the top 16 bits sign-extended for GPS).
 */
public class utils {
    public static final int GPS_RECORD_SIZE = 16;

    private static boolean hasTag(byte[] b, String tag) {
        if (b == null || b.length < 4) return false;
        for (int i = 0; i < 4; i++) {
            if (b[i] != tag.charAt(i)) return false;
        }
        return true;
    }

    public static boolean isValidVideoFrame(byte[] buf) {
        return hasTag(buf, "GVID") && buf.length > 4;
    }

    public static boolean isGPSFrame(byte[] buf) {
        return hasTag(buf, "GGPS") && buf.length >= 4 + GPS_RECORD_SIZE;
    }

    /** From a GPS frame, or from a bare 16-byte record; null when too short. */
    public static GPSData createGPSData(byte[] buf) {
        int off = hasTag(buf, "GGPS") ? 4 : 0;
        if (buf == null || buf.length - off < GPS_RECORD_SIZE) return null;
        return readRecord(ByteBuffer.wrap(buf, off, GPS_RECORD_SIZE));
    }

    /** Reads one 16-byte record at the buffer's position. */
    public static GPSData readRecord(ByteBuffer bb) {
        GPSData d = new GPSData();
        d.time = bb.getInt();
        d.latitude = bb.getInt() / 1e6;
        d.longitude = bb.getInt() / 1e6;
        int ex = bb.getInt();
        if ((ex & 0xC0000000) == 0xC0000000) {
            d.coordType = GPSData.COORD_TYPE_GPS;
            d.altitude = ex >> 16;
        } else {
            d.coordType = ex >>> 30;
            d.altitude = (ex << 2) >> 18;
        }
        d.angle = (ex & 0xFFFF) >>> 7;
        d.speed = ex & 0x7F;
        return d;
    }
}
