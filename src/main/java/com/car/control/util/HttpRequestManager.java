/*
 * Sends control texts over the dashcam's WebSocket and runs HTTP(S) GETs in the background. Each
 * requestHttp call becomes its own task on a cached thread pool. Requests therefore run
 * concurrently, and their listeners are called on pool threads in whatever order responses finish.
 * get applies optional headers, requires a 2xx status and reads the whole body as UTF-8, turning
 * every failure into null.
 */
package com.car.control.util;

import android.util.Log;

import com.car.control.CarWebSocketClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the dashcam and to web servers. HTTP(S) GETs run on worker threads and answer the
 * body (null on failure) on that thread; requestWebSocket sends a text over the control socket.
 */
public class HttpRequestManager {
    private static final String TAG = "CarSvc_HttpRequestManager";
    private static HttpRequestManager sIns;

    /**
     * Cached pool: idle threads are reused, and a new thread is started when all are busy.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public interface OnHttpResponseListener {
        void onHttpResponse(String result);
    }

    public static synchronized HttpRequestManager instance() {
        if (sIns == null) {
            sIns = new HttpRequestManager();
        }
        return sIns;
    }

    /**
     * Fire-and-forget: when the socket is missing or closed, the text is only logged and the
     * caller is not told.
     */
    public void requestWebSocket(String text) {
        CarWebSocketClient client = CarWebSocketClient.instance();
        if (client != null && client.isOpen()) {
            client.send(text);
        } else {
            Log.w(TAG, "control socket not open, dropped: " + text);
        }
    }

    public void requestHttp(String url, OnHttpResponseListener listener) {
        requestHttp(url, null, listener);
    }

    /**
     * Same path as requestHttp; HttpURLConnection picks HTTPS from the URL's scheme.
     */
    public void requestHttps(String url, OnHttpResponseListener listener) {
        requestHttp(url, null, listener);
    }

    public void requestHttp(final String url, final Map<String, String> headers, final OnHttpResponseListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = get(url, headers);
                // With a null listener the request still runs, but its result is discarded.
                if (listener != null) {
                    listener.onHttpResponse(result);
                }
            }
        });
    }

    private static String get(String url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // Non-2xx answers, e.g. 404 or 500, give null just like network errors, so listeners
            // cannot tell them apart.
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, url + " -> http " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
