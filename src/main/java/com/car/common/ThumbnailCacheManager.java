/*
 * Holds thumbnails in a memory LRU cache keyed by the caller's key and builds missing ones on a
 * two-thread pool. getThumbnail checks the cache first, then uses mLoading to queue at most one
 * load per key, and never retries a key listed in mFailed. load either downloads over http or
 * reads a local video or image file, and scale fits the result within 320 pixels. Each finished
 * load, including a failed one with a null bitmap, goes to a copy of the listener list on the main
 * thread. One shared instance comes from instance().
 */
package com.car.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import com.car.common.util.FileMediaType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Memory cache of thumbnails keyed by the caller's key. getThumbnail returns a cached bitmap, or
 * null while it loads the source (a local image/video file or an http url) in the background;
 * listeners then get onThumbnailCacheDone(url, key, type, bitmap) on the main thread.
 */
public class ThumbnailCacheManager {
    private static final String TAG = "Car_ThumbnailCache";
    /**
     * Longest side of a thumbnail, in pixels.
     */
    private static final int THUMB_SIZE = 320;

    public interface ThumbnailCacheListener {
        void onThumbnailCacheDone(String url, String key, int type, Bitmap bitmap);
    }

    private static ThumbnailCacheManager sIns;

    /**
     * The budget is 16 << 20 = 16,777,216 bytes, and sizeOf counts bytes, so eviction follows
     * memory use rather than entry count. A 320x240 ARGB_8888 thumbnail takes 307,200 bytes, so
     * about 54 of them fit.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(16 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Keys with a load queued or running. The mLoading lock also guards mFailed.
     */
    private final HashSet<String> mLoading = new HashSet<String>();
    // keys whose source could not be loaded: not tried again, so a refresh on failure cannot loop
    private final HashSet<String> mFailed = new HashSet<String>();
    private final ArrayList<ThumbnailCacheListener> mListeners = new ArrayList<ThumbnailCacheListener>();
    /**
     * At most two loads run at once; the rest wait in the queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ThumbnailCacheManager instance() {
        if (sIns == null) {
            sIns = new ThumbnailCacheManager();
        }
        return sIns;
    }

    public void addThumbnailCacheListener(ThumbnailCacheListener l) {
        synchronized (mListeners) {
            // Adding the same listener twice has no effect.
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    public void removeThumbnailCacheListener(ThumbnailCacheListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /**
     * Both url and key are required; type is only passed back to the listeners.
     */
    public Bitmap getThumbnail(final String url, final String key, final int type) {
        if (url == null || key == null) {
            return null;
        }
        Bitmap bmp = mCache.get(key);
        if (bmp != null) {
            return bmp;
        }
        synchronized (mLoading) {
            // The check and the add share one lock, so a second call for a key already loading, or
            // for one that failed, returns null without queuing anything.
            if (mFailed.contains(key) || !mLoading.add(key)) {
                return null;
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap b = load(url);
                if (b != null) {
                    // Cached before the key leaves mLoading, so a caller arriving between the two
                    // steps finds the bitmap instead of starting a second load.
                    mCache.put(key, b);
                }
                synchronized (mLoading) {
                    mLoading.remove(key);
                    if (b == null) {
                        mFailed.add(key);
                    }
                }
                // Listeners hear about failures as well, with a null bitmap.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ThumbnailCacheListener> list;
                        synchronized (mListeners) {
                            // The list is copied so a callback can add or remove listeners while
                            // the loop runs.
                            list = new ArrayList<ThumbnailCacheListener>(mListeners);
                        }
                        for (ThumbnailCacheListener l : list) {
                            l.onThumbnailCacheDone(url, key, type, b);
                        }
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap load(String url) {
        try {
            // Matches both http and https urls.
            if (url.startsWith("http")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                try {
                    // Any status other than 200 gives null, which marks the key as failed.
                    if (conn.getResponseCode() != 200) {
                        return null;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    in.close();
                    byte[] data = bos.toByteArray();
                    // decodeByteArray gives null for data that is not an image, and scale passes
                    // null through.
                    return scale(BitmapFactory.decodeByteArray(data, 0, data.length));
                } finally {
                    conn.disconnect();
                }
            }
            // Only files of video type try the video thumbnail; a null result falls through to
            // decoding the file as an image.
            Bitmap video = FileMediaType.getMediaType(url) != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? null
                    : ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
            if (video != null) {
                return video;
            }
            // else a picture, or a video whose first frame is a picture of its own (motion JPEG)
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Reads only the image size; no pixels are decoded.
            BitmapFactory.decodeFile(url, opts);
            int sample = 1;
            // Doubles the sample size while the next halving still leaves both sides at least 320.
            // For example, 4000x3000 gives sample 8 and a 500x375 decode, which scale then turns
            // into 320x240.
            while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            // New options, so the pixel decode is not bounds-only.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return scale(BitmapFactory.decodeFile(url, opts));
        } catch (Exception e) {
            Log.w(TAG, "thumbnail of " + url + " failed", e);
            return null;
        }
    }

    /**
     * Keeps the aspect ratio with integer division, so 500x375 becomes 320 by 375*320/500 = 240.
     */
    private static Bitmap scale(Bitmap b) {
        if (b == null || (b.getWidth() <= THUMB_SIZE && b.getHeight() <= THUMB_SIZE)) {
            return b;
        }
        int w = THUMB_SIZE, h = THUMB_SIZE;
        if (b.getWidth() > b.getHeight()) {
            h = b.getHeight() * THUMB_SIZE / b.getWidth();
        } else {
            w = b.getWidth() * THUMB_SIZE / b.getHeight();
        }
        return Bitmap.createScaledBitmap(b, w, h, true);
    }
}
