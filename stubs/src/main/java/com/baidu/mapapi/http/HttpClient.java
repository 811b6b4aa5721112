// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.http;

public class HttpClient {
    public enum HttpStateError { NO_ERROR, NETWORK_ERROR, INNER_ERROR, REQUEST_ERROR, SERVER_ERROR }

    public static abstract class ProtoResultCallback {
        public abstract void onSuccess(String response);

        public abstract void onFailed(HttpStateError error);
    }

    /** The key authorisation never succeeds here, so there is no token. */
    public static String getAuthToken() {
        return null;
    }

    /** Device parameters appended to requests. */
    public static String getPhoneInfo() {
        return "&os=android";
    }
}
