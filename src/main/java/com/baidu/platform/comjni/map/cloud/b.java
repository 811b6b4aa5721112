package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

/**
 * Callback for one request. A network error maps to -3 and any other failure to 1.
 */
class b extends HttpClient.ProtoResultCallback {
    final a_2 a;

    b(a_2 client) {
        this.a = client;
    }

    @Override
    public void onFailed(HttpClient.HttpStateError error) {
        if (error == HttpClient.HttpStateError.NETWORK_ERROR) {
            this.a.a(-3);
        } else {
            this.a.a(1);
        }

    }

    @Override
    public void onSuccess(String response) {
        // Keeps the raw response on the client before it is parsed.
        this.a.h = response;
        if (this.a.a()) {
            this.a.f(response);
        } else {
            // deliver the result on the main thread
            this.a.g.post(new c(this, response));
        }

    }
}
