// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.http;

public class HttpClient {
    public enum HttpStateError { NO_ERROR, NETWORK_ERROR, INNER_ERROR, REQUEST_ERROR, SERVER_ERROR }

    public static abstract class ProtoResultCallback {
        public abstract void onSuccess(String response);

        public abstract void onFailed(HttpStateError error);
    }

    private static String token;

    /**
     * The map key's sign-in with Baidu's server can't be had: once the SDK is initialised, the stand-in holds a
     * token of its own (null before).
     */
    public static synchronized String getAuthToken() {
        if (token == null && com.baidu.mapapi.BMapManager.getContext() != null) token = java.util.UUID.randomUUID().toString();
        return token;
    }

    /** Device parameters appended to requests. */
    public static String getPhoneInfo() {
        return "&os=android";
    }
}
