// Stand-in for the vendor media library com.media.tool (not served): only the members this app calls.
package com.media.tool;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/** One GPS fix: seconds since epoch, degrees, metres, degrees, m/s. */
public class GPSData {
    public static final int COORD_TYPE_AMAP = 1;
    public static final int COORD_TYPE_BD0911 = 2;
    public static final int COORD_TYPE_GPS = 3;

    /** A jump faster than this (m/s) between two fixes is not a good next point. */
    private static final double MAX_SPEED = 100;
    /** Fixes further apart than this (s) are not continuous. */
    private static final int MAX_GAP = 10;

    public int time;
    public double latitude;
    public double longitude;
    public int altitude;
    public int angle;
    public int speed;
    public int coordType = COORD_TYPE_GPS;

    public GPSData() {
    }

    public GPSData(GPSData o) {
        time = o.time;
        latitude = o.latitude;
        longitude = o.longitude;
        altitude = o.altitude;
        angle = o.angle;
        speed = o.speed;
        coordType = o.coordType;
    }

    public boolean isValid() {
        return !(latitude == 0 && longitude == 0) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /** Metres between two fixes (haversine). */
    public double distanceTo(GPSData o) {
        double r = Math.PI / 180, dLat = (o.latitude - latitude) * r, dLon = (o.longitude - longitude) * r;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(latitude * r) * Math.cos(o.latitude * r) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** False when reaching next would need an impossible speed. */
    public boolean isGoodNextPoint(GPSData next) {
        if (next == null || !next.isValid()) return false;
        int dt = Math.max(1, Math.abs(next.time - time));
        return distanceTo(next) / dt <= MAX_SPEED;
    }

    public boolean isContinue(GPSData next) {
        return next != null && next.time >= time && next.time - time <= MAX_GAP && isGoodNextPoint(next);
    }

    /**
     * The GPS track stored in an MP4: the payload of the first top-level box of type "gps "
     * (records as read by com.car.control.util.GPSFile), or null when there is none.
     */
    public static byte[] findMP4GPSData(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (size != 0 && size < header) return null;
                if ("gps ".equals(new String(type, "ISO-8859-1"))) {
                    if (size == 0 || size - header > Integer.MAX_VALUE) return null;
                    byte[] data = new byte[(int) (size - header)];
                    in.readFully(data);
                    return data;
                }
                if (size == 0) return null;
                long skip = size - header;
                while (skip > 0) {
                    long n = in.skip(skip);
                    if (n <= 0) return null;
                    skip -= n;
                }
            }
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "GPSData{time=" + time + ",lat=" + latitude + ",lng=" + longitude + ",alt=" + altitude
                + ",angle=" + angle + ",speed=" + speed + ",coordType=" + coordType + "}";
    }
}
