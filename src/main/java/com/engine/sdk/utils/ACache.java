/*
 * Stores strings as files in an ACache folder under the context's cache directory, one file per
 * key, named from the key's hashCode. get hands out one shared instance per directory path. put,
 * getAsString and remove are synchronized on that instance, so callers sharing it do not
 * interleave reads and writes of a file.
 */
package com.engine.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Small string cache kept as files under the app's cache directory, one file per key.
 */
public class ACache {
    /**
     * Keyed by absolute path, so contexts that share a cache directory get the same instance.
     */
    private static final Map<String, ACache> instances = new HashMap<>();
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    public static ACache get(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ACache");
        synchronized (instances) {
            ACache cache = instances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                instances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    private File fileOf(String key) {
        // The name is the key's hashCode in decimal; a null key throws NullPointerException.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        // Recreates the folder if it was removed after construction.
        cacheDir.mkdirs();
        // Overwrites any earlier value. On IOException the stack trace is printed and the value is
        // not stored, with no signal to the caller.
        try (FileOutputStream out = new FileOutputStream(fileOf(key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The stored text, or null when the key has none. */
    public synchronized String getAsString(String key) {
        File file = fileOf(key);
        if (!file.exists()) return null;
        // Sized from the file length; the loop refills it because one read may return fewer bytes.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // If the stream ends before the buffer is full, only the bytes read so far are
                // returned.
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error looks the same as a missing key.
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // False when no file existed for the key or it could not be deleted.
        return fileOf(key).delete();
    }
}
