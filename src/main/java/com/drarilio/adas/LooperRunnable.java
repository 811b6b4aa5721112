/*
 * Turns UploadManager's worker thread into a looper thread and publishes an OssInitHandler bound
 * to it as uploader.handler.
 */
package com.drarilio.adas;

import android.os.Looper;

class LooperRunnable implements Runnable {
    final UploadManager uploader;

    LooperRunnable(UploadManager uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        Looper.prepare();
        uploader.handler = new OssInitHandler(this);
        Looper.loop();
    }
}
