/*
 * Builds maps and JSON request bodies from flat, alternating key/value arguments. Serialisation
 * uses a shared Gson, created lazily on first use unless one is injected through setGson.
 */
package com.engine.sdk.net;

import android.util.ArrayMap;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ApiUtils {
    private static Gson gson;

    public static void setGson(Gson gson) {
        ApiUtils.gson = gson;
    }

    private static Gson getGson() {
        if (gson == null) gson = new Gson();
        return gson;
    }

    public static Map<String, String> mapOf(String... params) {
        // Reads the arguments in pairs, so mapOf("a","1","b","2") gives {a=1, b=2}. A repeated key
        // keeps its last value, and an odd argument count makes the final ++i read past the end
        // and throw.
        Map<String, String> map = new ArrayMap<>(params.length / 2);
        for (int i = 0; i < params.length; i++) {
            map.put(params[i], params[++i]);
        }
        return map;
    }
    public static  Map<Object, Object> mapOf(Object... params) {
        Map<Object, Object> map = new ArrayMap<>(params.length / 2);
        for (int i = 0; i < params.length; i++) {
            map.put(params[i], params[++i]);
        }
        return map;
    }
    public static RequestBody bodyOf(Object... params) {
        Map<Object, Object> map = new ArrayMap<>(params.length / 2);
        for (int i = 0; i < params.length; i++) {
            map.put(params[i], params[++i]);
        }
        return bodyOf(getGson().toJson(map));
    }

    public static RequestBody bodyOf(String param) {
        // Sent as is, with a JSON content type in UTF-8.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param);
    }
}
