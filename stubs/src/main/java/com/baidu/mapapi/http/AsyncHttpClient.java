// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP GET on a background thread. */
public class AsyncHttpClient {
    public void get(final String url, final HttpClient.ProtoResultCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() != 200) {
                        cb.onFailed(HttpClient.HttpStateError.SERVER_ERROR);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    in.close();
                    cb.onSuccess(bos.toString("UTF-8"));
                } catch (IOException e) {
                    cb.onFailed(HttpClient.HttpStateError.NETWORK_ERROR);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "baidu http").start();
    }
}
