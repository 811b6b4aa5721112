/*
 * Thin static wrappers over fastjson's JSON class for parsing objects and lists and for
 * serialising.
 */
package com.engine.sdk.utils.fastjson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JsonUtils {
    public static <T> T getObject(String jsonString, Class<T> cls) {
        return JSON.parseObject(jsonString, cls);
    }
    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
    public static <T> ArrayList<T> getObjects(String jsonString, Class<T> cls) {
        return (ArrayList<T>) JSON.parseArray(jsonString,cls);
    }
    public static  List<HashMap<String, String>>  getKeyMapsList(String jsonString) {
        ArrayList<HashMap<String,String>>    maps     =new ArrayList<>();
        // The anonymous TypeReference subclass keeps the full generic type, so fastjson builds
        // each element as a HashMap<String, String>.
        return  JSON.parseObject(jsonString, new TypeReference<List< HashMap<String, String>>>() {
        });
    }



}
