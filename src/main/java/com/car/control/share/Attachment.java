/*
 * Plain holder for a shared video or photo's size, type, URL, duration and dimensions, filled from
 * a JSONObject by fromJson. Missing keys become 0, or an empty string for url, because the opt
 * accessors return defaults instead of throwing.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public final class Attachment implements Serializable {
    public final static int VIDEO = 1;
    public final static int PHOTO = 2;

    public int size;
    /**
     * Compared against VIDEO or PHOTO; fromJson stores whatever integer the JSON holds.
     */
    public int type;
    public String url;
    public int duration;
    public int width;
    public int height;
    
    public static Attachment fromJson(JSONObject joResult) {
        try {
            Attachment att = new Attachment();
            att.size     = joResult.optInt("size");
            att.type     = joResult.optInt("type");
            att.width    = joResult.optInt("width");
            att.height   = joResult.optInt("height");
            att.duration = joResult.optInt("duration");
            att.url      = joResult.optString("url");
            return att;
        } catch (Exception e) {
            Log.e("Attachment", "fromJson exception:", e);
        }
        
        return null;
    }
}
