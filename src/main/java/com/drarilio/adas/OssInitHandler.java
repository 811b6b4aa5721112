/*
 * Runs on the worker thread: message 1 builds the OSSClient with credentials from
 * FederationTokenProvider and at once uploads pending files from the files directory, while other
 * message codes are ignored.
 */
package com.drarilio.adas;

import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;

class OssInitHandler extends Handler {
    final LooperRunnable runner;

    OssInitHandler(LooperRunnable runner) {
        this.runner = runner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            FederationTokenProvider credentialProvider = new FederationTokenProvider(this);//注册sts 按需用
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
            conf.setMaxErrorRetry(2); // 失败后最大重试2次
            OSSLog.enableLog(); // 开启OSS日志
            // uploadFiles uses ossClient, so the client must be assigned before the call; the
            // upload then runs synchronously on this looper thread.
            runner.uploader.ossClient = new OSSClient(runner.uploader.mContext, "https://oss-cn-beijing.aliyuncs.com", credentialProvider, conf);
            runner.uploader.uploadFiles(runner.uploader.mContext.getFilesDir().toString());
        }
    }
}
