/*
 * Wraps one shared OkHttpClient for form-encoded POST requests. getInstance lazily builds the
 * single instance with a 16 MiB disk cache, 30-second timeouts, a per-host in-memory cookie jar
 * and a Detector interceptor. postAsync checks connectivity and reports through HttpCallback via
 * ResponseCallback, while postSync blocks and returns the body text. Both build their request with
 * buildCall, so every call shares the same cache and cookies.
 */
package com.drarilio.adas.http;

import android.content.Context;
import android.util.Log;

import com.drarilio.adas.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient2 {

    private Context mContext;
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built client to other
     * threads.
     */
    private static volatile HttpClient2 instance;
    private OkHttpClient okHttpClient;

    private HttpClient2(final Context context) {
        this.mContext = context;

        Cache cache = new Cache(new File(context.getCacheDir(), "HttpCache"), 1024 * 1024 * 16);

        //初始化配置
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .cache(cache)
                .cookieJar(new MemoryCookieJar(this))
                .addInterceptor(new Detector())
                .build();
    }

    /**
     * The unlocked check skips the lock once the client exists; the second check stops two racing
     * threads from each creating one. Only the first caller's context is kept.
     */
    public static HttpClient2 getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpClient2.class) {
                if (instance == null) {
                    instance = new HttpClient2(context);
                }
            }
        }
        return instance;
    }

    public void postAsync(String url, final HttpCallback<String> callback, Map<String, String> params) {
        if ((!AppUtils.isNetworkAvailable(mContext))) {
            // With no network only onNoNetwork fires; onStart and onFinish are both skipped.
            callback.onNoNetwork("");
            return;
        }
        AppUtils.debug(params.toString());
        callback.onStart();

        Call call = buildCall(url, params);
        // OkHttp runs the call on its own worker thread, and ResponseCallback reports from there.
        call.enqueue(new ResponseCallback(this, callback));
    }


    public String postSync(String url, Map<String, String> params) {

        Log.i("Debug", params.toString());


        Call call = buildCall(url, params);
        try {
            // Blocks the calling thread; any IOException, including a network failure, yields null
            // instead of an exception.
            Response response = call.execute();
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    //根据url和参数生成请求call对象
    private Call buildCall(String url, Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        // Null or empty params still produce a POST, with an empty form body.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                builder.add(item.getKey(), item.getValue());
            }
        }
        FormBody formBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        return okHttpClient.newCall(request);
    }


}
