/*
 * Holds one shared post parsed from a JSON object. fromJson builds the post and keeps it only if
 * at least one of its attachments is accepted by Attachment.fromJson.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Post implements Serializable {
	public int postid;
	public String author;
	public String authorimg;
	public long authorid;
	public String subject;
	public String location;
	public int time;
	public int views;
	public int up;
	public int comments;
	public long updatetm;
	public String thumburl;
	public final ArrayList<Attachment> atts = new ArrayList<Attachment>();

	public Post() {
		this.thumburl = null;
	}

	/**
	 * Returns null instead of throwing in three cases: when "atts" is missing or malformed
	 * (getJSONArray throws), on any other exception, or when every attachment is rejected. Missing
	 * scalar keys fall back to zero from optInt/optLong and to an empty string from optString.
	 * updatetm is not read here.
	 */
	static Post fromJson(JSONObject joResult) {
		try {
			Post p = new Post();
			p.postid = joResult.optInt("postid");
			p.author = joResult.optString("author");
			p.authorimg = joResult.optString("authorimg");
			p.authorid = joResult.optLong("authorid");
			p.subject = joResult.optString("subject");
			p.location = joResult.optString("location");
			p.time = joResult.optInt("time");
			p.views = joResult.optInt("views");
			p.up = joResult.optInt("up");
			p.comments = joResult.optInt("comments");
			p.thumburl = joResult.optString("thumburl");

			JSONArray jsonArray = joResult.getJSONArray("atts");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject joatt = jsonArray.getJSONObject(i);
				Attachment a = Attachment.fromJson(joatt);
				if (a != null) {
					p.atts.add(a);
				}
			}
			if (p.atts.size() == 0) {
				Log.w("Post", "ignore empty atts:" + p.postid);
				return null;
			}
			return p;
		} catch (Exception e) {
			Log.e("Post", "fromJson exception:", e);
			return null;
		}
	}
}
