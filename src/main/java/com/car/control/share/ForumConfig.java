/*
 * Shared string keys and the forum API server base address.
 */
package com.car.control.share;

public final class ForumConfig {
	public static final String POST_LIST_ITEM = "post_list_item";
	public static final String POST_AUTO_PLAY = "post_auto_play";;
	public static final String APISERVER_URL = "http://ws.forum.example:10000/api/";
}
