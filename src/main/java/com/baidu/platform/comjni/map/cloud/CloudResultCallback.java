/*
 * Carries an HTTP outcome back to the a_2 client that started the request; failures become error
 * codes, and a successful response is parsed for the listener on the main thread.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class CloudResultCallback extends HttpClient.ProtoResultCallback {
    final a_2 client;

    CloudResultCallback(a_2 client) {
        this.client = client;
    }

    @Override
    public void onFailed(HttpClient.HttpStateError error) {
        // A network error reports -3 and any other failure state reports 1.
        if (error == HttpClient.HttpStateError.NETWORK_ERROR) {
            this.client.reportError(-3);
        } else {
            this.client.reportError(1);
        }

    }

    @Override
    public void onSuccess(String response) {
        this.client.lastResponse = response;
        if (this.client.isMainThread()) {
            this.client.parse(response);
        } else {
            // deliver the result on the main thread
            this.client.mainHandler.post(new ParseTask(this, response));
        }

    }
}
