/*
 * Polls connectivity from UploadManager's timer. Once the network is connected or connecting, it
 * sends message 1 to the worker handler to start OSS setup and cancels its own timer, so setup is
 * triggered only once.
 */
package com.drarilio.adas;

import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

class NetworkCheckTask extends TimerTask {
    final UploadManager uploader;
    final Timer timer;

    NetworkCheckTask(UploadManager uploader, Timer timer) {
        this.uploader = uploader;
        this.timer = timer;
    }

    @Override
    public void run() {
        AppUtils.logDebug(uploader.TAG, "isNetworkConnected = " + uploader.isNetworkConnected());
        // The first tick moves uploadStatus from its initial -1 to 0, the value uploadFiles needs
        // before it can mark zd_ files as held back.
        if (uploader.uploadStatus == -1) {
            uploader.uploadStatus = 0;
        }
        // 网络连接才请求
        if (uploader.isNetworkConnected()) {
            Message msg = new Message();
            msg.what = 1;
            //when network connected, try to request oss info.
            uploader.handler.sendMessage(msg);
            // 关闭该定时器
            timer.cancel();
        }
    }
}
