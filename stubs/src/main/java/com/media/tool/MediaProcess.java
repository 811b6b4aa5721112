// Stand-in for the vendor media library com.media.tool (not served): only the members this app calls.
package com.media.tool;

import com.media.tool.interfaces.MediaProcessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clip job. This plain stand-in cannot transcode: start() copies the input file to the output
 * file unchanged, reporting progress in percent (msgType 1); the clip range, resolution and
 * audio settings are kept but not applied.
 */
public class MediaProcess {
    private final int mMode;
    private String mInput;
    private String mOutput;
    private int mClipStart, mClipEnd, mWidth, mHeight;
    private boolean mKeepAudio;
    private String mMixFile;
    private int mMixStart, mMixEnd;
    private MediaProcessListener mListener;
    private volatile boolean mStopped;

    public MediaProcess(int mode) {
        mMode = mode;
    }

    public void setInputFile(String path) {
        mInput = path;
    }

    public void setOutFile(String path) {
        mOutput = path;
    }

    public void setOutClip(int startMs, int endMs) {
        mClipStart = startMs;
        mClipEnd = endMs;
    }

    public void setOutResolution(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public void setOutAudio(boolean keep, String mixFile, int mixStartMs, int mixEndMs) {
        mKeepAudio = keep;
        mMixFile = mixFile;
        mMixStart = mixStartMs;
        mMixEnd = mixEndMs;
    }

    public void setListener(MediaProcessListener l) {
        mListener = l;
    }

    /** Blocking; 0 when done, -1 on failure or stop(). */
    public int start() {
        if (mInput == null || mOutput == null) return -1;
        File in = new File(mInput);
        long total = Math.max(1, in.length()), done = 0;
        int last = -1;
        byte[] buf = new byte[64 * 1024];
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(mOutput)) {
            int n;
            while ((n = is.read(buf)) > 0) {
                if (mStopped) break;
                os.write(buf, 0, n);
                done += n;
                int p = (int) (done * 100 / total);
                if (p != last && mListener != null) mListener.MediaProcessCallback(1, p, null);
                last = p;
            }
        } catch (IOException e) {
            e.printStackTrace();
            new File(mOutput).delete();
            return -1;
        }
        if (mStopped) {
            new File(mOutput).delete();
            return -1;
        }
        return 0;
    }

    public void stop() {
        mStopped = true;
    }

    public void destroy() {
        mListener = null;
    }
}
