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
 * listener. requestType picks which listener callback gets the result.
 */
public class a_2 implements ICloudCenter {
    /**
     * Guards the listener. Every callback runs while holding it, so replacing the listener waits
     * until a running callback returns.
     */
    final protected Lock lock = new ReentrantLock();
    private CloudListener listener;
    // whether a sign parameter is appended to the request url
    private boolean sign = true;
    // whether the auth token is appended to the request url
    private boolean sendToken = true;
    private AsyncHttpClient httpClient;
    // request type: 10001 search, 10002 detail search, 10003 reverse geocoding
    private int requestType;
    Handler mainHandler;
    String lastResponse;

    public a_2() {
        this.httpClient = new AsyncHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports a failed request as an empty result of the type set in requestType, with the given
     * code: -4 for no auth token, -3 for a network error, 1 for other failures. An unknown
     * requestType reports nothing.
     */
    void reportError(int errorCode) {
        switch(this.requestType) {
            case 10001:
                CloudSearchResult searchResult = new CloudSearchResult();
                this.lock.lock();

                try {
                    this.listener.onGetSearchResult(searchResult, errorCode);
                } finally {
                    this.lock.unlock();
                }

                return;
            case 10002:
                DetailSearchResult detailResult = new DetailSearchResult();
                this.lock.lock();

                try {
                    this.listener.onGetDetailSearchResult(detailResult, errorCode);
                } finally {
                    this.lock.unlock();
                }

                return;
            case 10003:
                CloudRgcResult rgcResult = new CloudRgcResult();
                this.lock.lock();

                try {
                    this.listener.onGetCloudRgcResult(rgcResult, errorCode);
                } finally {
                    this.lock.unlock();
                }
            default:
        }
    }

    /**
     * Lets the response callback parse right away on the main thread instead of posting.
     */
    final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * False only for a null url, which buildUrl returns for null or empty input or a missing token. True
     * means the asynchronous request was started, not that it succeeded.
     */
    private boolean send(String url) {
        if (url == null) {
            return false;
        } else {
            this.httpClient.get(url, new CloudResultCallback(this));
            return true;
        }
    }

    /**
     * Appends the token only when sendToken is set, then the phone info, then the sign. The sign is
     * computed over the encoded query built so far, so it must stay the last parameter.
     */
    private String buildUrl(String url) {
        if (url != null && !url.equals("")) {
            String authToken = HttpClient.getAuthToken();
            if (authToken == null) {
                // This error reaches the listener synchronously, on the caller's thread.
                this.reportError(-4);
                return null;
            } else {
                if (this.sendToken) {
                    url = url + "&token=" + AppMD5.encodeUrlParamsValue(authToken);
                }

                url = url + HttpClient.getPhoneInfo();
                if (this.sign) {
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
    final void parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            DetailSearchResult detailResult;
            switch(this.requestType) {
                case 10001:
                    CloudSearchResult searchResult = new CloudSearchResult();

                    try {
                        searchResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    this.lock.lock();

                    try {
                        this.listener.onGetSearchResult(searchResult, searchResult.status);
                        return;
                    } finally {
                        this.lock.unlock();
                    }
                case 10002:
                    detailResult = new DetailSearchResult();

                    try {
                        detailResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    this.lock.lock();

                    try {
                        this.listener.onGetDetailSearchResult(detailResult, detailResult.status);
                    } finally {
                        this.lock.unlock();
                    }

                    return;
                case 10003:
                    CloudRgcResult rgcResult = new CloudRgcResult();

                    try {
                        rgcResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    this.lock.lock();

                    try {
                        this.listener.onGetCloudRgcResult(rgcResult, rgcResult.status);
                    } finally {
                        this.lock.unlock();
                    }
                default:
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.reportError(1);
        }
    }

    @Override
    public void a(CloudListener listener) {
        this.lock.lock();
        this.listener = listener;
        this.lock.unlock();
    }

    /**
     * requestType and sendToken are shared fields set before buildUrl, which reads sendToken, and
     * the error path reads requestType. A new
     * request started before an earlier response arrives changes the callback that response goes
     * to.
     */
    @Override
    public boolean a(String url) {
        this.requestType = 10001;
        this.sendToken = false;
        url = this.buildUrl(url);
        return this.send(url);
    }

    @Override
    public boolean b(String url) {
        this.requestType = 10002;
        this.sendToken = false;
        url = this.buildUrl(url);
        return this.send(url);
    }

    @Override
    public boolean c(String url) {
        this.requestType = 10003;
        // Only reverse geocoding sends the auth token.
        this.sendToken = true;
        url = this.buildUrl(url);
        return this.send(url);
    }
}
