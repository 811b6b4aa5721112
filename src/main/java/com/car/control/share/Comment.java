/*
 * Holds one comment record parsed from a JSON object. fromJson copies each named key into the
 * public field of the same name. Missing keys leave 0 for numbers and an empty string for text,
 * because the opt getters return defaults rather than throw. A null argument lands in the catch,
 * and the method returns null.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public final class Comment implements Serializable {
    public long commentid;
    public long forumid;
    public long postid;
    public String uid;
    public String author;
    public long authorid;
    public String authorimg;
    public long at;
    public String atauthor;
    public long time;
    public String msg;

    static Comment fromJson(JSONObject joResult) {
        try {
            Comment comment = new Comment();
            comment.commentid = joResult.optLong("commentid");
            comment.forumid = joResult.optLong("forumid");
            comment.postid = joResult.optLong("postid");
            comment.uid = joResult.optString("uid");
            comment.author = joResult.optString("author");
            comment.authorid = joResult.optLong("authorid");
            comment.authorimg = joResult.optString("authorimg");
            comment.at = joResult.optLong("at");
            comment.atauthor = joResult.optString("atauthor");
            comment.time = joResult.optLong("time");
            comment.msg = joResult.optString("msg");
            return comment;
        } catch (Exception e) {
            Log.e("Post", "fromJson exception:", e);
            return null;
        }
    }
}
