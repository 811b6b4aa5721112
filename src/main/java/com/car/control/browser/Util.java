/*
 * Decodes pictures from local paths or http(s) urls with bounded memory. makeBitmap first reads
 * only the picture bounds, then picks a power-of-two sample size and decodes again. Remote data is
 * downloaded once into memory and decoded from the same bytes both times. Failures, including
 * out-of-memory, come back as null.
 */
package com.car.control.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture helpers for the file browsers.
 */
public class Util {
    private static final String TAG = "CarSvc_browser_Util";

    /** Stands for a picture that could not be decoded. */
    public static final Bitmap sNullBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * Decodes a local file or an http(s) url, sampled down so that the picture has at most
     * maxNumOfPixels pixels (-1: no limit) and its short side is not much below minSideLength
     * (-1: no limit). Null when it cannot be decoded.
     */
    public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, String pathOrUrl) {
        try {
            byte[] data = null;
            // A remote picture is fetched in full first, because the bytes are decoded twice and a
            // stream could not be reread.
            if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                data = download(pathOrUrl);
                if (data == null) {
                    return null;
                }
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight and returns no bitmap.
            opts.inJustDecodeBounds = true;
            decode(data, pathOrUrl, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            opts.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, minSideLength, maxNumOfPixels);
            opts.inJustDecodeBounds = false;
            return decode(data, pathOrUrl, opts);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "makeBitmap oom " + pathOrUrl);
            return null;
        }
    }

    private static Bitmap decode(byte[] data, String path, BitmapFactory.Options opts) {
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, opts) : BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Example: 4000x3000 with a cap of 2048*2048 = 4194304 gives 12000000 pixels at sample 1 but
     * 2000x1500 = 3000000 at sample 2, so 2. With minSideLength 500 it then doubles to 4, since
     * 3000/4 = 750 is still at least 500, and stops there because 3000/8 = 375 is less.
     */
    static int computeSampleSize(int w, int h, int minSideLength, int maxNumOfPixels) {
        int sample = 1;
        // The long product keeps large dimensions from overflowing int.
        while (maxNumOfPixels != -1 && (long) (w / sample) * (h / sample) > maxNumOfPixels) {
            sample *= 2;
        }
        while (minSideLength != -1 && Math.min(w, h) / (sample * 2) >= minSideLength) {
            sample *= 2;
        }
        return sample;
    }

    public static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status outside 200 to 299 yields null without reading the body.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "download " + url + ": " + e);
            return null;
        } finally {
            // The connection is closed on every path, including early returns and errors.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
