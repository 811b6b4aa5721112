/*
 * Downloads one url to a file path: it writes into a sibling .tmp file and renames that into place
 * once the stream ends, reporting start, rising percentages and a success flag to an optional
 * listener. Listener calls run on whatever thread runs run, which blocks on network and disk I/O.
 * If the target file already exists, the connection is still opened but nothing is written and no
 * progress or end callback follows.
 */
package com.car.ad;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ADDownloadTask implements Runnable {
    private static final String TAG = "CarAD_ADDownloadTask";

    interface ADDownloadListener {
        void onDownloadStart(ADDownloadTask task);
        void onDownloadProgress(ADDownloadTask task, int percent);
        void onDownloadEnd(ADDownloadTask task, boolean sucess);
    }

    private String mSavePath;
    private String mUrl;
    private ADDownloadListener mListener;
    ADDownloadTask(String savePath, String url) {
        mSavePath = savePath;
        mUrl = url;
    }

    ADDownloadTask(String savePath, String url, ADDownloadListener listener) {
        mSavePath = savePath;
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void run() {
        if(mListener != null) {
            mListener.onDownloadStart(this);
            // Progress 0 is sent before connecting, so a listener sees a start even when the
            // connection fails right after.
            mListener.onDownloadProgress(this,0);
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // 2 s to connect and 30 s between reads; a timeout surfaces as an IOException and is
            // reported as failure.
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(30000);

            String saveFile = mSavePath;
            String saveTmpFile = mSavePath + ".tmp";

            Log.d(TAG, "pathName = " + saveFile);
            File file = new File(saveFile);
            File tmpFile = new File(saveTmpFile);

            InputStream is = urlConnection.getInputStream();
            if(!file.exists()) {
                // A leftover .tmp from an earlier unfinished run is removed so the new download
                // starts from empty.
                if(tmpFile.exists()) {
                    tmpFile.delete();
                }

                String dir = file.getParentFile().getAbsolutePath();
                Log.i(TAG, "dir = " + dir);
                File dirFile = new File(dir);
                if(!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                tmpFile.createNewFile();

                OutputStream os = new FileOutputStream(tmpFile);
                try {
                int total = 0;
                int responseCode;
                int percent = 0;
                byte[] buf = new byte[1024];

                // Despite its name, responseCode holds the content length, which is -1 when the
                // server sends none; then p is negative and no progress between 0 and 100 is
                // reported.
                responseCode = urlConnection.getContentLength();
                for (int len = is.read(buf); len != -1; len = is.read(buf)) {
                    os.write(buf, 0, len);
                    total += len;
                    // For example, 512 of 2048 bytes gives 25; a callback fires only when the
                    // whole percent rises.
                    int p = (int)((total * 1f/responseCode) * 100);
                    if(p > percent) {
                        percent = p;
                        if(mListener != null) {
                            mListener.onDownloadProgress(this, percent);
                        }
                    }
                }

                os.flush();
                } finally {
                    os.close();
                }
                is.close();

                // A partial download only ever exists under the .tmp name, and the final path
                // appears through this rename.
                tmpFile.renameTo(file);

                if(mListener != null) {
                    mListener.onDownloadProgress(this, 100);
                    mListener.onDownloadEnd(this, true);
                }
                if(tmpFile.exists()) {
                    tmpFile.delete();
                }
            } else {
                Log.i(TAG, "file exists,return");
                is.close();
                return;
            }
        } catch (MalformedURLException e) {
            // A bad url or any I/O failure ends with onDownloadEnd(false), and the finally still
            // disconnects.
            e.printStackTrace();
            if(mListener != null) {
                mListener.onDownloadEnd(this, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(mListener != null) {
                mListener.onDownloadEnd(this, false);
            }
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
