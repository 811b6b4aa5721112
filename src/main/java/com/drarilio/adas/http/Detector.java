package com.drarilio.adas.http;

import com.drarilio.adas.AppUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and the status of its response (when logging is enabled).
 */
public class Detector implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        AppUtils.debug(request.method() + " " + request.url());
        Response response = chain.proceed(request);
        AppUtils.debug(response.code() + " " + request.url());
        return response;
    }
}
