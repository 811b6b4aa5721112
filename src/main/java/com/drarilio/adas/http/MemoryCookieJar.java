package com.drarilio.adas.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookies live only in memory and are lost when the process ends.
 */
class MemoryCookieJar implements CookieJar {
    final HttpClient2 client;
    private final HashMap<String, List<Cookie>> cookieStore;

    MemoryCookieJar(HttpClient2 client) {
        this.client = client;
        cookieStore = new HashMap<>();
    }

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
        // Keyed by host, so every path of that host gets them. Each response replaces the host's
        // list.
        cookieStore.put(httpUrl.host(), list);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        List<Cookie> cookies = cookieStore.get(httpUrl.host());
        return cookies != null ? cookies : new ArrayList<>();
    }
}
