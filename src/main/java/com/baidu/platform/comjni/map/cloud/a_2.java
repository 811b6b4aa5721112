package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.mapsdkplatform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends cloud search, detail and reverse-geocoding requests and reports each outcome to one
 * listener. Field b picks which listener callback gets the result.
 */
public class a_2 implements ICloudCenter {
    /**
     * Guards the listener. Every callback runs while holding it, so replacing the listener waits
     * until a running callback returns.
     */
    final protected Lock a = new ReentrantLock();
    private CloudListener c;
    // whether a sign parameter is appended to the request url
    private boolean e = true;
    // whether the auth token is appended to the request url
    private boolean d = true;
    private AsyncHttpClient f;
    // request type: 10001 search, 10002 detail search, 10003 reverse geocoding
    private int b;
    Handler g;
    String h;

    public a_2() {
        this.f = new AsyncHttpClient();
        this.g = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports a failed request as an empty result of the type set in b, with the given code: -4
     * for no auth token, -3 for a network error, 1 for other failures. An unknown b reports
     * nothing.
     */
    void a(int errorCode) {
        Lock lock;
        switch(this.b) {
            case 10001:
                CloudSearchResult searchResult = new CloudSearchResult();
                lock = this.a;
                lock.lock();

                try {
                    this.c.onGetSearchResult(searchResult, errorCode);
                } finally {
                    this.a.unlock();
                }

                return;
            case 10002:
                DetailSearchResult detailResult = new DetailSearchResult();
                lock = this.a;
                lock.lock();

                try {
                    this.c.onGetDetailSearchResult(detailResult, errorCode);
                } finally {
                    this.a.unlock();
                }

                return;
            case 10003:
                CloudRgcResult rgcResult = new CloudRgcResult();
                lock = this.a;
                lock.lock();

                try {
                    this.c.onGetCloudRgcResult(rgcResult, errorCode);
                } finally {
                    this.a.unlock();
                }
            default:
        }
    }

    /**
     * Lets the response callback parse right away on the main thread instead of posting.
     */
    final boolean a() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * False only for a null url, which e returns for null or empty input or a missing token. True
     * means the asynchronous request was started, not that it succeeded.
     */
    private boolean d(String url) {
        if (url == null) {
            return false;
        } else {
            this.f.get(url, new b(this));
            return true;
        }
    }

    /**
     * Appends the token only when d is set, then the phone info, then the sign. The sign is
     * computed over the encoded query built so far, so it must stay the last parameter.
     */
    private String e(String url) {
        if (url != null && !url.equals("")) {
            String authToken = HttpClient.getAuthToken();
            if (authToken == null) {
                // This error reaches the listener synchronously, on the caller's thread.
                this.a(-4);
                return null;
            } else {
                if (this.d) {
                    url = url + "&token=" + AppMD5.encodeUrlParamsValue(authToken);
                }

                url = url + HttpClient.getPhoneInfo();
                if (this.e) {
                    Uri parsed = Uri.parse(url);
                    Uri rebuilt = parsed.buildUpon().build();
                    String query = rebuilt.getEncodedQuery();
                    String sign = AppMD5.getSignMD5String(query);
                    String signKey = "&sign=";
                    url = url + signKey + sign;
                }

                return url;
            }
        } else {
            return null;
        }
    }

    /**
     * If the whole response is not JSON, the listener gets an empty result with code 1. If only result parsing fails,
     * the result is still delivered with whatever status the parse left.
     */
    final void f(String response) {
        try {
            JSONObject json = new JSONObject(response);
            DetailSearchResult detailResult;
            Lock lock;
            switch(this.b) {
                case 10001:
                    CloudSearchResult searchResult = new CloudSearchResult();

                    try {
                        searchResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    lock = this.a;
                    lock.lock();

                    try {
                        this.c.onGetSearchResult(searchResult, searchResult.status);
                        return;
                    } finally {
                        this.a.unlock();
                    }
                case 10002:
                    detailResult = new DetailSearchResult();

                    try {
                        detailResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    lock = this.a;
                    lock.lock();

                    try {
                        this.c.onGetDetailSearchResult(detailResult, detailResult.status);
                    } finally {
                        this.a.unlock();
                    }

                    return;
                case 10003:
                    CloudRgcResult rgcResult = new CloudRgcResult();

                    try {
                        rgcResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Lock rgcLock = this.a;
                    rgcLock.lock();

                    try {
                        this.c.onGetCloudRgcResult(rgcResult, rgcResult.status);
                    } finally {
                        this.a.unlock();
                    }
                default:
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.a(1);
        }
    }

    @Override
    public void a(CloudListener listener) {
        this.a.lock();
        this.c = listener;
        this.a.unlock();
    }

    /**
     * b and d are shared fields set before e, which reads d, and the error path reads b. A new
     * request started before an earlier response arrives changes the callback that response goes
     * to.
     */
    @Override
    public boolean a(String url) {
        this.b = 10001;
        this.d = false;
        url = this.e(url);
        return this.d(url);
    }

    @Override
    public boolean b(String url) {
        this.b = 10002;
        this.d = false;
        url = this.e(url);
        return this.d(url);
    }

    @Override
    public boolean c(String url) {
        this.b = 10003;
        // Only reverse geocoding sends the auth token.
        this.d = true;
        url = this.e(url);
        return this.d(url);
    }
}
