/*
 * Keeps each downloaded trace as one file under cache/trace, named after its key, and reads it
 * back whole. Every read touches the file's modified time, and every write then deletes files
 * oldest-modified first until the total fits maxBytes, which gives least-recently-used trimming.
 * create must run before instance(), which returns null until then. Reads and writes are
 * synchronized on the single instance.
 */
package com.car.common.map;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of downloaded GPS trace files (key = serial + day), kept under the app cache dir and
 * trimmed to maxBytes, least recently used first.
 */
public class TraceCacheManager {
    private static final String TAG = "CarSvc_TraceCache";
    private static TraceCacheManager sIns;

    private final File mDir;
    private final long mMaxBytes;

    private TraceCacheManager(Context context, int maxBytes) {
        mDir = new File(context.getCacheDir(), "trace");
        mDir.mkdirs();
        mMaxBytes = maxBytes;
    }

    /**
     * Only the first call creates the instance; later calls, even with another maxBytes, are
     * ignored.
     */
    public static synchronized void create(Context context, int maxBytes) {
        if (sIns == null) {
            sIns = new TraceCacheManager(context, maxBytes);
        }
    }

    public static TraceCacheManager instance() {
        return sIns;
    }

    private File fileOf(String key) {
        // Characters outside letters, digits, dot, underscore and dash become "_", so "ab/c d"
        // maps to "ab_c_d"; different keys can therefore share a file.
        return new File(mDir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public synchronized byte[] getTraceByKey(String key) {
        File f = fileOf(key);
        if (!f.isFile()) {
            return null;
        }
        // The whole file is read into one array sized from its length.
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                // A file shorter than its reported length gives null.
                if (n < 0) {
                    return null;
                }
                off += n;
            }
        } catch (IOException e) {
            Log.w(TAG, "read " + f, e);
            return null;
        }
        // Touching the file marks it as recently used for trimming.
        f.setLastModified(System.currentTimeMillis());
        return data;
    }

    public synchronized void putTraceToCache(String key, byte[] data) {
        if (data == null) {
            return;
        }
        File f = fileOf(key);
        // Overwrites any earlier file for the same key.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "write " + f, e);
            // A partly written file is removed rather than kept in the cache.
            f.delete();
            return;
        }
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File i : files) {
            total += i.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // The file just written is never deleted, even if it alone exceeds the limit. For example,
        // with a 100-byte limit and files of 60 (oldest), 50 and 30 (new) bytes, the 60-byte file
        // is deleted, leaving 80.
        for (int i = 0; i < files.length && total > mMaxBytes; i++) {
            if (!files[i].equals(f)) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }
}
