/*
 * Wraps a fastjson JSONObject and reads the error code, the error message or any key as a string,
 * returning "" for an absent key. Both constructors replace null input with an empty object, and
 * the String constructor does the same on a parse failure.
 */
package com.engine.sdk.utils.fastjson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.mym.plog.PLog;

public class JsonResultHelper implements Helper {

    private JSONObject objects;

    public JsonResultHelper(String jsonResult) {
        if (jsonResult != null) {
            try {
                objects = JSON.parseObject(jsonResult);
            } catch (Exception e) {
                objects = JSON.parseObject("{}");
                PLog.e("json 返回错误");
                e.printStackTrace();
            }
        } else {
            objects = JSON.parseObject("{}");
        }
    }

    public JsonResultHelper(JSONObject jsonResult) {

        if (jsonResult == null) {
            objects = JSON.parseObject("{}");
        } else {
            objects = jsonResult;
        }
    }

    @Override
    public String getResMsg() {
        if (objects == null || !objects.containsKey("errorMessage")) {
            return "";
        } else {
            return String.valueOf(objects.get("errorMessage"));

        }
    }

    @Override
    public String getContentByKey(String key) {
        if (objects == null) {
            return "";
        } else if (!objects.containsKey(key)) {
            return "";
        } else {
            try {
                // String.valueOf turns a key holding JSON null into "null" and turns numbers into
                // text, e.g. {"errorCode":0} gives "0".
                String result = String.valueOf(objects.get(key));
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }
    }

    @Override
    public String getResCode() {
        if (objects == null || !objects.containsKey("errorCode")) {
            return "";
        } else {
            return String.valueOf(objects.get("errorCode"));

        }
    }
}
