package com.baidu.platform.comjni.map.cloud;

/**
 * Parses one response on the main thread, posted by CloudResultCallback when it arrived elsewhere.
 */
class ParseTask implements Runnable {
    final String response;
    final CloudResultCallback callback;

    ParseTask(CloudResultCallback callback, String response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        this.callback.client.parse(this.response);
    }
}
