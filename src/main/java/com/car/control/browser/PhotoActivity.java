/*
 * Builds two parallel lists of sources and titles, from either a JSON array or a folder listing,
 * and shows one index of them. Bitmaps are decoded on worker threads into a map keyed by source. A
 * null entry marks a decode still running, so each source is decoded at most once while cached.
 * show() sets the current picture and its two neighbours, then evicts cached entries outside that
 * three-picture window. When a decode finishes, the main thread places it wherever its index now
 * sits.
 */
package com.car.control.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mibevel.rearviewmirror.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows photos one at a time; swipe for the neighbours.
 * Local: extras key_photo_path (folder) and key_photo_current (file name); the pictures of the
 * folder are shown. Remote: key_remote true, key_json_string (a JSON array of {name,url,...})
 * and key_photo_current (the url shown first).
 */
public class PhotoActivity extends Activity implements ImageViewTouchBase.OnBitmapMoveListener {
    /**
     * Decode cap of about 4.2 million pixels, passed to Util.makeBitmap so large photos are
     * sampled down.
     */
    private static final int MAX_PIXELS = 2048 * 2048;

    /**
     * mUrls and mNames are filled pairwise and share indices; mUrls holds http(s) urls or local
     * file paths.
     */
    private final List<String> mUrls = new ArrayList<String>();
    private final List<String> mNames = new ArrayList<String>();
    /**
     * Guarded by its own monitor since decode threads write it; a null value means decoding is in
     * progress.
     */
    private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageViewTouchBase mImageView;
    private TextView mTitle;
    private int mCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        mImageView = (ImageViewTouchBase) findViewById(R.id.photo_image);
        mTitle = (TextView) findViewById(R.id.photo_title);
        mImageView.fromPhoto();
        mImageView.setOnBitmapMoveListener(this);
        findViewById(R.id.photo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String current = getIntent().getStringExtra("key_photo_current");
        if (getIntent().getBooleanExtra("key_remote", false)) {
            try {
                // A parse failure part way keeps the entries read so far; entries with no url or
                // name add empty strings.
                JSONArray arr = new JSONArray(getIntent().getStringExtra("key_json_string"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    mUrls.add(o.optString("url"));
                    mNames.add(o.optString("name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With nothing parsed, the current url alone is shown, with the url as its title.
            if (mUrls.isEmpty() && current != null) {
                mUrls.add(current);
                mNames.add(current);
            }
            // indexOf gives -1 when the requested item is absent, so the viewer opens at the first
            // picture instead.
            mCurrent = Math.max(0, mUrls.indexOf(current));
        } else {
            String dir = getIntent().getStringExtra("key_photo_path");
            // list() gives null for a missing or unreadable folder, leaving the lists empty and
            // show() doing nothing.
            String[] names = dir == null ? null : new File(dir).list();
            if (names != null) {
                // Sorting by name gives a stable order, so swiping walks the folder
                // alphabetically.
                Arrays.sort(names);
                for (String n : names) {
                    String l = n.toLowerCase();
                    // Only .jpg, .jpeg and .png files are shown, matched case-insensitively.
                    if (l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png")) {
                        mUrls.add(dir + "/" + n);
                        mNames.add(n);
                    }
                }
            }
            mCurrent = Math.max(0, mNames.indexOf(current));
        }
        show();
    }

    private void show() {
        if (mUrls.isEmpty()) {
            return;
        }
        mTitle.setText(mNames.get(mCurrent));
        // Moving to another picture always resets zoom and pan.
        mImageView.setImageBitmapResetBase(bitmap(mCurrent), true);
        mImageView.setPrevImageBitmap(mCurrent > 0 ? bitmap(mCurrent - 1) : null);
        mImageView.setNextImageBitmap(mCurrent + 1 < mUrls.size() ? bitmap(mCurrent + 1) : null);
        synchronized (mBitmaps) {
            Iterator<Map.Entry<String, Bitmap>> it = mBitmaps.entrySet().iterator();
            while (it.hasNext()) {
                int i = mUrls.indexOf(it.next().getKey());
                // Keeps only the current index and its immediate neighbours; an evicted entry
                // whose decode is still running is dropped when it finishes.
                if (i < mCurrent - 1 || i > mCurrent + 1) {
                    it.remove();
                }
            }
        }
    }

    /** The decoded picture, or a placeholder while it is decoded on a worker thread. */
    private Bitmap bitmap(int index) {
        final String url = mUrls.get(index);
        synchronized (mBitmaps) {
            if (mBitmaps.containsKey(url)) {
                Bitmap b = mBitmaps.get(url);
                return b != null ? b : Util.sNullBitmap;
            }
            // Marks the decode as started before the lock is released, so a second call for the
            // same source returns the placeholder instead of starting another thread.
            mBitmaps.put(url, null);
        }
        new Thread("photo decode") {
            @Override
            public void run() {
                final Bitmap b = Util.makeBitmap(-1, MAX_PIXELS, url);
                synchronized (mBitmaps) {
                    if (mBitmaps.containsKey(url)) {
                        // A failed decode is stored as the placeholder, so it is not retried while
                        // it stays cached.
                        mBitmaps.put(url, b != null ? b : Util.sNullBitmap);
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            int i = mUrls.indexOf(url);
                            // The index is looked up again on the main thread, since the user may
                            // have swiped while decoding ran; a picture no longer next to the
                            // current one is ignored.
                            if (i == mCurrent) {
                                show();
                            } else if (i == mCurrent - 1) {
                                mImageView.setPrevImageBitmap(bitmap(i));
                            } else if (i == mCurrent + 1) {
                                mImageView.setNextImageBitmap(bitmap(i));
                            }
                        }
                    }
                });
            }
        }.start();
        return Util.sNullBitmap;
    }

    public int getCurrentIndex() {
        return mCurrent;
    }

    @Override
    public void onMoveToPrev(ImageViewTouchBase view) {
        if (mCurrent > 0) {
            mCurrent--;
            show();
        }
    }

    @Override
    public void onMoveToNext(ImageViewTouchBase view) {
        if (mCurrent + 1 < mUrls.size()) {
            mCurrent++;
            show();
        }
    }
}
