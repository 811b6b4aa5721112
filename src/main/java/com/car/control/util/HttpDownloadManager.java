/*
 * Runs HTTP downloads one at a time on a single worker thread, writing each to "<target>.part" and
 * renaming it to the target only when complete. requestMultiDownload also lists the task in
 * mTasks, where getDownloadTask can find it and cancelDownload can flag it; the worker removes it
 * once download returns. Cancellation is a flag checked before starting and after each read chunk,
 * and a cancelled task gets no onDownloadEnd. The listener's start, progress and end calls all run
 * on the worker thread.
 */
package com.car.control.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP(S), one after another on a worker thread; listeners are called on it.
 * Tasks requested with requestMultiDownload are listed until they end, so they can be found
 * by file name and cancelled.
 */
public class HttpDownloadManager {
    private static final String TAG = "CarSvc_HttpDownloadManager";
    private static HttpDownloadManager sIns;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();  // one at a time: listeners never race
    /**
     * Guarded by its own monitor because callers search and cancel from other threads while the
     * worker removes finished tasks.
     */
    private final List<DownloadTask> mTasks = new ArrayList<DownloadTask>();

    public interface OnDownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadEnd(DownloadTask task, boolean succeed);

        void onDownloadProgress(DownloadTask task, int progress);
    }

    public static synchronized HttpDownloadManager instance() {
        if (sIns == null) {
            sIns = new HttpDownloadManager();
        }
        return sIns;
    }

    public DownloadTask getDownloadTask(String fileName) {
        synchronized (mTasks) {
            for (DownloadTask t : mTasks) {
                // Compared with getFilePath, and the first match wins.
                if (t.getFilePath().equals(fileName)) {
                    return t;
                }
            }
        }
        return null;
    }

    public void cancelDownload(DownloadTask task) {
        if (task == null) {
            return;
        }
        // Set before removal so a running download stops at its next chunk and its end callback is
        // skipped.
        task.mCancelled = true;
        synchronized (mTasks) {
            mTasks.remove(task);
        }
    }

    public void requestMultiDownload(DownloadTask task) {
        synchronized (mTasks) {
            mTasks.add(task);
        }
        submit(task);
    }

    /**
     * The task is never listed, so getDownloadTask cannot find it; it can be cancelled only
     * through the task object.
     */
    public void requestDownloadWithNoAddToList(DownloadTask task) {
        submit(task);
    }

    private void submit(final DownloadTask task) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(task);
                // Removed whatever the outcome; this does nothing if cancelDownload already took
                // it out.
                synchronized (mTasks) {
                    mTasks.remove(task);
                }
                if (!task.isCancelled() && task.getListener() != null) {
                    task.getListener().onDownloadEnd(task, ok);
                }
            }
        });
    }

    private boolean download(DownloadTask task) {
        if (task.isCancelled()) {
            return false;
        }
        OnDownloadListener l = task.getListener();
        if (l != null) {
            l.onDownloadStart(task);
        }
        File dest = new File(task.getPathName());
        // Data goes to a side file so a partial download never replaces an existing destination.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            dest.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, "download " + task + " http " + conn.getResponseCode());
                return false;
            }
            // -1 when the server sends no length; then no progress is reported and the
            // completeness check below is skipped.
            long total = conn.getContentLength();
            long done = 0;
            int last = -1;
            byte[] buf = new byte[16 * 1024];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (task.isCancelled()) {
                        break;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // E.g. 16,384 of 1,000,000 bytes gives 1; progress fires only when this value
                    // changes.
                    int p = total > 0 ? (int) (done * 100 / total) : -1;
                    if (p != last && p >= 0 && l != null) {
                        l.onDownloadProgress(task, p);
                    }
                    last = p;
                }
            }
            // A cancelled or short download deletes its .part file and counts as failure.
            if (task.isCancelled() || (total > 0 && done != total)) {
                part.delete();
                return false;
            }
            // The old destination is removed first because renameTo may not overwrite; the rename
            // result is the success value.
            dest.delete();
            return part.renameTo(dest);
        } catch (Exception e) {
            Log.w(TAG, "download " + task + " failed: " + e);
            part.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
