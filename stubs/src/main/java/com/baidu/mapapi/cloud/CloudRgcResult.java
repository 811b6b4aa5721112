// Stand-in for the Baidu map SDK (not served): only the members this app calls.
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/** A cloud search reply: its status code (0 = success) and message, kept with the raw JSON. */
public class CloudRgcResult {
    public int status = 1;
    public String message;
    public JSONObject json;

    public void parseFromJSON(JSONObject json) throws JSONException {
        this.json = json;
        status = json.getInt("status");
        message = json.optString("message");
    }
}
