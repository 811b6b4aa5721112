/*
 * Receives the stages of one asynchronous POST made through HttpClient2.
 */
package com.drarilio.adas.http;

public interface HttpCallback<T> {
    void onStart();

    void onSuccess(Result<T> result);

    void onError(String s);

    void onNoNetwork(String s);

    void onFinish();
}
