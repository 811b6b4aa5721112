// Stand-in for the vendor media library com.media.tool (not served): only the members this app calls.
package com.media.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.media.tool.interfaces.Callback;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A push-mode player view: frames written with writeBuffer (see {@link utils} for the frame
 * form) are decoded as JPEG pictures and the newest one is drawn scaled into the view.
 * The stream counts as prepared at its first frame (onMediaPrepared, then onFirstFrame, on the
 * main thread). A recording writes the frames, each preceded by its int length, to the file.
 */
public class GLMediaPlayer extends View {
    private static final long MAX_PREROLL_MS = 30000;

    private final List<Callback> mCallbacks = new ArrayList<>();
    private final Map<String, String> mParameters = new HashMap<>();
    private final ArrayDeque<Object[]> mRecent = new ArrayDeque<>();
    private Bitmap mFrame;
    private boolean mPlaying;
    private boolean mMuted;
    private boolean mFirstFrameSeen;
    private long mStartTime;
    private int mShowNumber;
    private int mDataSourceType;
    private boolean mDataSourceFlag;
    private DataOutputStream mRecordOut;
    private long mRecordStart;
    private int mRecordSeconds;

    public GLMediaPlayer(Context context) {
        super(context);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void registerCallback(Callback cb) {
        if (!mCallbacks.contains(cb)) mCallbacks.add(cb);
    }

    public synchronized void unregisterCallback(Callback cb) {
        mCallbacks.remove(cb);
    }

    private synchronized List<Callback> callbacks() {
        return new ArrayList<>(mCallbacks);
    }

    public void mute(boolean mute) {
        mMuted = mute;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setParameter(String key, String value) {
        mParameters.put(key, value);
    }

    /** type 0 with false: frames are pushed with writeBuffer. */
    public void setDataSource(int type, boolean flag) {
        mDataSourceType = type;
        mDataSourceFlag = flag;
    }

    public void start() {
        synchronized (this) {
            mPlaying = true;
            mFirstFrameSeen = false;
            mShowNumber = 0;
            mStartTime = System.currentTimeMillis();
        }
    }

    public void stop() {
        stopRecord();
        synchronized (this) {
            mPlaying = false;
            mRecent.clear();
        }
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    /** Milliseconds played since start(). */
    public synchronized int getCurrentPosition() {
        return mPlaying ? (int) (System.currentTimeMillis() - mStartTime) : 0;
    }

    /** Number of frames shown since start(). */
    public synchronized int getVideoShowNumber() {
        return mShowNumber;
    }

    public void writeBuffer(byte[] buf) {
        if (!isPlaying() || !utils.isValidVideoFrame(buf)) return;
        Bitmap bmp = BitmapFactory.decodeByteArray(buf, 4, buf.length - 4);
        boolean first;
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (bmp != null) mFrame = bmp;
            mShowNumber++;
            first = !mFirstFrameSeen;
            mFirstFrameSeen = true;
            mRecent.addLast(new Object[]{now, buf});
            while (now - (Long) mRecent.peekFirst()[0] > MAX_PREROLL_MS) mRecent.removeFirst();
        }
        int seconds = writeRecord(buf, now);
        postInvalidate();
        if (first) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (Callback cb : callbacks()) cb.onMediaPrepared();
                    for (Callback cb : callbacks()) cb.onFirstFrame();
                }
            });
        }
        if (seconds >= 0) {
            for (Callback cb : callbacks()) cb.onInfo(30, seconds, 0, null);
        }
    }

    /** Starts writing to path, beginning with the frames of the last preRollSec seconds. */
    public void startRecord(String path, int preRollSec, int maxSec) {
        stopRecord();
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
            long now = System.currentTimeMillis();
            synchronized (this) {
                for (Object[] f : mRecent) {
                    if (now - (Long) f[0] <= preRollSec * 1000L) writeFrame(out, (byte[]) f[1]);
                }
                mRecordOut = out;
                mRecordStart = now - preRollSec * 1000L;
                mRecordSeconds = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecord() {
        DataOutputStream out;
        synchronized (this) {
            out = mRecordOut;
            mRecordOut = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean isRecording() {
        return mRecordOut != null;
    }

    /** Returns the recorded seconds when a new whole second was reached, else -1. */
    private synchronized int writeRecord(byte[] buf, long now) {
        if (mRecordOut == null) return -1;
        try {
            writeFrame(mRecordOut, buf);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        int sec = (int) ((now - mRecordStart) / 1000);
        if (sec == mRecordSeconds) return -1;
        mRecordSeconds = sec;
        return sec;
    }

    private static void writeFrame(DataOutputStream out, byte[] buf) throws IOException {
        out.writeInt(buf.length);
        out.write(buf);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bmp;
        synchronized (this) {
            bmp = mFrame;
        }
        if (bmp != null && !bmp.isRecycled()) {
            canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
