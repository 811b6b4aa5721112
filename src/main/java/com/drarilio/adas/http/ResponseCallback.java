/*
 * Adapts OkHttp's Callback to HttpCallback, wrapping a successfully read body string in a Result
 * as its data.
 */
package com.drarilio.adas.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ResponseCallback implements Callback {
    final HttpClient2 client;
    final HttpCallback callback;

    ResponseCallback(HttpClient2 client, HttpCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onError(e.getMessage());
        callback.onFinish();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Here onFinish fires before the body is read, so it precedes onSuccess or onError,
        // whereas in onFailure it follows onError.
        callback.onFinish();
        // If reading the body fails, onError is called instead of onSuccess.
        String data;
        try {
            data = response.body().string();
        } catch (IOException e) {
            callback.onError(e.getMessage());
            return;
        }
        // The HTTP status is not inspected, so any response whose body reads without error reaches
        // onSuccess.
        Result temp = new Result<>();
        temp.setData(data);
        callback.onSuccess(temp);
    }
}
