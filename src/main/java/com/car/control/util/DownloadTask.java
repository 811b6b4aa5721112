package com.car.control.util;

/**
 * One file to fetch from url into saveDir. A name ending in ".tstmp" (a TS stream fetched for
 * playback) is saved as ".mp4"; the data goes to "<path>.part" and is renamed when complete.
 */
public class DownloadTask {
    private final String mFileName;
    private final HttpDownloadManager.OnDownloadListener mListener;
    private final String mUrl;
    private final String mSaveDir;
    volatile boolean mCancelled;

    public DownloadTask(String fileName, HttpDownloadManager.OnDownloadListener listener, String url, String saveDir) {
        mFileName = fileName;
        mListener = listener;
        mUrl = url;
        mSaveDir = saveDir;
    }

    /** The bare file name as requested. */
    public String getFilePath() {
        return mFileName;
    }

    /** The full local path of the finished file. */
    public String getPathName() {
        String name = mFileName.endsWith(".tstmp")
                ? mFileName.substring(0, mFileName.length() - ".tstmp".length()) + ".mp4" : mFileName;
        return mSaveDir + "/" + name;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSaveDir() {
        return mSaveDir;
    }

    public HttpDownloadManager.OnDownloadListener getListener() {
        return mListener;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /** A fresh, not cancelled task for the same file, for a retry. */
    public DownloadTask cloneTask() {
        return new DownloadTask(mFileName, mListener, mUrl, mSaveDir);
    }

    @Override
    public String toString() {
        return "DownloadTask{" + mFileName + " <- " + mUrl + "}";
    }
}
