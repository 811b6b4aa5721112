package com.baidu.platform.comjni.map.cloud;

/**
 * Parses one response on the main thread, posted by b when it arrived elsewhere.
 */
class c implements Runnable {
    final String a;
    final b b;

    c(b callback, String response) {
        this.b = callback;
        this.a = response;
    }

    @Override
    public void run() {
        this.b.a.f(this.a);
    }
}
