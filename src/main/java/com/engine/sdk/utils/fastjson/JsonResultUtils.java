/*
 * Static shortcuts that build a JsonResultHelper from a JSON string or a JSONObject; the helper's
 * constructors turn null input into an empty object.
 */
package com.engine.sdk.utils.fastjson;

import com.alibaba.fastjson.JSONObject;

public class JsonResultUtils {

    public static final JsonResultHelper helper(String json) {
        if (json == null) new JsonResultHelper("");
        return new JsonResultHelper(json);
    }

    public static final JsonResultHelper helper(JSONObject json) {
        if (json == null) new JsonResultHelper("");
        return new JsonResultHelper(json);
    }
}
