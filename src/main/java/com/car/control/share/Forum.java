/*
 * Runs forum requests (listing, fetching, editing and deleting posts, and listing, adding and
 * deleting comments) against one HTTP API server. Each public request method starts a new thread
 * that builds a JSON body and passes it to callAPIServer, which posts it and hands the status code
 * and bytes to a per-request ResponseHandler. Most handlers check the "ret" field and report
 * through a send helper that posts to the registered callback on mUIHandler's thread; postDetail
 * instead calls its callback directly from the worker thread. Post lists fetched with updatetm 0
 * are also cached gzipped under the app's files directory and replayed before the network call.
 */
package com.car.control.share;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.car.common.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Forum {

	protected static final String TAG = Forum.class.getSimpleName();

    /**
     * new Handler() binds to the Looper of the thread that constructs Forum, so a Forum must be
     * created on a thread with a Looper (normally the main thread); every send helper delivers its
     * callback there.
     */
    private Handler mUIHandler = new Handler();

	/**
	 * The callback field is read only when a result is delivered, so replacing or clearing it also
	 * affects results still in flight; a null callback drops them.
	 */
	public void setPostListCallback(PostListCallback callback) {
		mPostListCallback = callback;
	}

	public void setPostDelCallback(PostDelCallback callback) {
		mPostDelCallback = callback;
	}

	public void setPostEditCallback(PostEditCallback callback) {
		mPostEditCallback = callback;
	}

	/**
	 * Each call starts a fresh thread, so overlapping requests are not serialized and their
	 * results can arrive in any order; history is sent to the server and echoed back unchanged in
	 * the callback.
	 */
	public void requestPostList(final Context context, final int forumid, final long updatetm, final int count,
			final int history) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				postlist(context, forumid, updatetm, count, history);
			}
		};
		new Thread(r, "postlist").start();
	}

	/**
	 * position is not sent to the server; it is only echoed back in PostDelCallback with the
	 * result.
	 */
	public void requestPostDel(final String unionid, final int postid, final int position) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				postdel(unionid, postid, position);
			}
		};
		new Thread(r, "postdel").start();
	}

	public void requestPostEdit(final String unionid, final int postid, final int flag) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				postedit(unionid, postid, flag);
			}
		};
		new Thread(r, "postedit").start();
	}

	/**
	 * Unlike the other requests, the result goes to the callback given here, called on the worker
	 * thread rather than through mUIHandler.
	 */
	public void requestPostDetail(final int postid, final PostDetailCallback callback) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				postDetail(postid, callback);
			}
		};
		new Thread(r, "postDetail").start();
	}

	public void setCommentListCallback(CommentListCallback callback) {
		mCommentListCallback = callback;
	}

	public void setCommentAddCallback(CommentAddCallback callback) {
		mCommentAddCallback = callback;
	}

	public void setCommentDelCallback(CommentDelCallback callback) {
		mCommentDelCallback = callback;
	}

	public void requestCommentList(final int postid, final int time, final int count, final int history) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				commentlist(postid, time, count, history);
			}
		};
		new Thread(r, "commentlist").start();
	}

	public void requestAddComment(final Comment comment) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				commentadd(comment);
			}
		};
		new Thread(r, "commentadd").start();
	}

	/**
	 * position is only echoed back to CommentDelCallback; postid and commentid are sent as longs.
	 */
	public void requestCommentDel(final String unionid, final long postid, final long commentid, final int position) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				commentdel(unionid, postid, commentid, position);
			}
		};
		new Thread(r, "commentdel").start();
	}

	/**
	 * Every request posts to this one endpoint; the function name travels in the body, not in the
	 * path.
	 */
	private static final String APISERVER_URL = "http://ws.forum.example:10000/api/";

	/**
	 * statusCode is the HTTP code, or -1 for any local failure, in which case data is null and
	 * size 0; data can be longer than size, so only the first size bytes are valid.
	 */
	interface ResponseHandler {
		void onResponse(int statusCode, byte[] data, int size);
	}

	/**
	 * Sends funcname immediately followed by the JSON text as the body, e.g. "postget" with
	 * {"postid":7} becomes postget{"postid":7}. The handler runs on the calling thread, and the
	 * connection is disconnected in finally whatever the outcome.
	 */
	private void callAPIServer(String funcname, JSONObject jso, ResponseHandler handler) {
		final String json = funcname + jso.toString();
		URL url;
		HttpURLConnection httpConn = null;
		try {
			url = new URL(APISERVER_URL);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			byte[] data = json.getBytes();
			// Fixed-length streaming sends a Content-Length equal to the encoded body size instead
			// of buffering or chunking the body.
			httpConn.setFixedLengthStreamingMode(data.length);
			OutputStream out = httpConn.getOutputStream();
			out.write(data);
			out.flush();
			// getContentLength returns -1 when the header is absent, so replies without
			// Content-Length, empty replies and any of 16384 bytes or more (e.g. 20000) are all
			// reported as -1.
			int len = httpConn.getContentLength();
			if (len <= 0 || len >= MAX_CONTENT_LEN) {
				handler.onResponse(-1, null, 0);
				Log.e(TAG, "ContentLength:" + len + " err");
				return;
			}
			byte[] buffer = new byte[MAX_CONTENT_LEN];
			// For HTTP error statuses getInputStream throws, so those replies reach the handler as
			// -1 from the catch rather than with their real code.
			InputStream in = httpConn.getInputStream();
			int read = 0;
			// Loops because one read may return fewer bytes than asked; a stream that ends early
			// stops the loop and is caught by the length check below.
			while (read < len) {
				int rl = in.read(buffer, read, buffer.length - read);
				if (rl <= 0) {
					break;
				}
				read += rl;
			}
			if (read != len) {
				handler.onResponse(-1, null, 0);
				Log.w(TAG, "Unmatch ContentLength:" + len + ",read:" + read);
				return;
			}
			Log.d(TAG, "Read ContentLength:" + len);
			handler.onResponse(httpConn.getResponseCode(), buffer, read);
		} catch (Exception e) {
			Log.w(TAG, "callAPIServer err:", e);
			handler.onResponse(-1, null, 0);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	private PostListCallback mPostListCallback;

	public interface PostListCallback {
		void onForumGetPostList(ArrayList<Post> postlist, int history, int err);
	}

	/**
	 * Posting to mUIHandler moves delivery off the worker thread; the callback field is read
	 * there, at delivery time.
	 */
	private void sendForumGetPostList(final ArrayList<Post> postlist, final int history, final int err) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mPostListCallback != null) {
					mPostListCallback.onForumGetPostList(postlist, history, err);
				}
			}
		};
		mUIHandler.post(r);
	}

	private PostDelCallback mPostDelCallback;

	public interface PostDelCallback {
		void onForumDelPostItem(int err, int position);
	}

	private void sendForumDelPost(final int err, final int position) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mPostDelCallback != null) {
					mPostDelCallback.onForumDelPostItem(err, position);
				}
			}
		};
		mUIHandler.post(r);
	}

	private PostEditCallback mPostEditCallback;

	public interface PostEditCallback {
		void onForumEditPostItem(int err, int flag);
	}

	private void sendForumEditPost(final int err, final int flag) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mPostEditCallback != null) {
					mPostEditCallback.onForumEditPostItem(err, flag);
				}
			}
		};
		mUIHandler.post(r);
	}

	/**
	 * Deletes the cache file that postlist uses for the same forumid and updatetm; the result of
	 * delete is not checked, so a missing file is simply ignored.
	 */
	public void delJsonLocalFile(Context context,int forumid, long updatetm){
		File jsonStorageDir = new File(context.getFilesDir(), "jsonStorage");
		File jsonLocalFile = new File(jsonStorageDir, forumid + "_" + updatetm + ".gz");
		jsonLocalFile.delete();
	}
	
	private void postlist(final Context context, final int forumid, final long updatetm, final int count,
			final int history) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("forumid", forumid);
			jso.put("updatetm", updatetm);
			jso.put("count", count);
			jso.put("history", history);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			sendForumGetPostList(null, history, -1);
			return;
		}
		File jsonStorageDir = new File(context.getFilesDir(), "jsonStorage");
		// True only when nothing exists at that path, so the cache directory is created on first
		// use.
		if (!jsonStorageDir.exists() && !jsonStorageDir.isDirectory())// 判断文件目录是否存在
		{
			jsonStorageDir.mkdir();
		}

		// The cache name joins forumid and updatetm, e.g. forum 3 with updatetm 0 maps to
		// jsonStorage/3_0.gz; only updatetm 0 files are read or written below.
		final File jsonLocalFile = new File(jsonStorageDir, forumid + "_" + updatetm + ".gz");
		final ResponseHandler postlistHandler = new ResponseHandler() {
			@Override
			public void onResponse(int statusCode, byte[] data, int size) {
				try {
					String responseString = data == null ? "null" : new String(data, 0, size);
					// callAPIServer never produces 210; it marks the replay of the cached copy
					// below, so the same parsing serves both sources.
					if ((statusCode == 200 || statusCode == 210) && data != null) {
						JSONObject jso = new JSONObject(responseString);
						int ret = jso.optInt("ret", -1);
						if (ret == 0) {
							ArrayList<Post> postlist = new ArrayList<Post>();
							JSONArray list = jso.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject item = list.getJSONObject(i);
								Post post = Post.fromJson(item);
								if (post != null) {
									postlist.add(post);
									// Each parsed post is stamped with the request's updatetm;
									// entries for which Post.fromJson returns null are skipped.
									post.updatetm = updatetm;
								}
							}
							// The list is delivered before caching; if writing the cache then
							// throws, the catch below also sends a null list with err -1 after
							// this success.
							sendForumGetPostList(postlist, history, 0);
								// Only a fresh server reply (200) for updatetm 0 is saved; replays
								// (210) and other pages are not, so the cache is never rewritten
								// from itself.
								if ((statusCode == 200) && (updatetm == 0)) {
									FileOutputStream fos = new FileOutputStream(jsonLocalFile);
									byte[] gzip = ZipUtil.gZip(data);
									fos.write(gzip);
									fos.close();
								} else {
									Log.v(TAG, "onResponse from local file");
								}
							return;
						}
						Log.w(TAG, "postlist err:" + responseString);
					}
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				sendForumGetPostList(null, history, -1);
			}
		};
		// With a non-empty cache for updatetm 0, the cached list is delivered first and the server
		// is still queried afterwards, so the callback can fire twice: the cached result, then the
		// fresh one or an error. Read failures are only printed and do not stop the network call.
		if (jsonLocalFile.exists() && (jsonLocalFile.length() > 0) && (updatetm == 0)) {
			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(jsonLocalFile);
				// available() is taken as the file size, and the whole gzip is read with a single
				// read call.
				if (inputStream.available() > 0) {
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					inputStream.close();
					byte[] ungzip = ZipUtil.unGZip(buffer);
					if (ungzip != null) {
						postlistHandler.onResponse(210, ungzip, ungzip.length);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callAPIServer("postlist", jso, postlistHandler);
	}

	private void postdel(String unionid, int postid, final int position) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("uid", unionid);
			jso.put("postid", postid);
		} catch (JSONException e) {
			Log.e(TAG, "postdel token json err:", e);
			// A JSON build failure returns here without calling any callback.
			return;
		}
		callAPIServer("postdel", jso, new ResponseHandler() {
			@Override
			public void onResponse(int statusCode, byte[] data, int size) {
				try {
					String responseString = data == null ? "null" : new String(data, 0, size);
					// Success needs HTTP 200 and "ret" 0; a missing ret counts as -1 and, like any
					// other failure, reports -1 with the same position.
					if ((statusCode == 200) && (data != null)) {
						JSONObject jso = new JSONObject(responseString);
						int ret = jso.optInt("ret", -1);
						if (ret == 0) {
							sendForumDelPost(0, position);
							return;
						}
						Log.w(TAG, "postdel err:" + responseString);
					}
				} catch (Exception e) {
					Log.w(TAG, "postdel exception:", e);
				}
				sendForumDelPost(-1, position);
			}
		});
	}

	public interface PostDetailCallback {
		void onForumGetDetail(int err, Post post);
	}

	private void postDetail(final int postid, final PostDetailCallback callback) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("postid", postid);
		} catch (JSONException e) {
			Log.e(TAG, "postDetail token json err:", e);
			if (callback != null) {
				callback.onForumGetDetail(-1, null);
			}
			return;
		}
		callAPIServer("postget", jso, new ResponseHandler() {
			@Override
			public void onResponse(int responseCode, byte[] data, int size) {
				try {
					String responseString = data == null ? "null" : new String(data, 0, size);
					if ((responseCode == 200) && (data != null)) {
						Log.i(TAG, "responseString = " + responseString);
						JSONObject jso = new JSONObject(responseString);
						int ret = jso.optInt("ret", -1);
						if (ret == 0) {
							// On ret 0 the whole response object, not a nested field, is parsed as
							// the post.
							Post post = Post.fromJson(jso);
							if (callback != null) {
								callback.onForumGetDetail(0, post);
							}
							return;
						}
						// For a nonzero ret the callback gets that ret as err with a placeholder
						// Post holding only postid, e.g. ret 5 gives onForumGetDetail(5, post);
						// transport or parse failures give -1 and null instead.
						Post post = new Post();
						post.postid = postid;
						if (callback != null) {
							callback.onForumGetDetail(ret, post);
						}
						return;

					}
				} catch (Exception e) {
					Log.w(TAG, "postedit exception:", e);
				}
				if (callback != null) {
					callback.onForumGetDetail(-1, null);
				}
			}
		});
	}

	private void postedit(String unionid, int postid, final int flag) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("uid", unionid);
			jso.put("postid", postid);
			// flag selects the field: 0 sends "up":1, 1 sends "views":1, any other value sends
			// only uid and postid; flag is echoed back in PostEditCallback.
			if (flag == 0) {
				jso.put("up", 1);
			} else if (flag == 1) {
				jso.put("views", 1);
			}
		} catch (JSONException e) {
			Log.e(TAG, "postedit token json err:", e);
			return;
		}
		callAPIServer("postedit", jso, new ResponseHandler() {
			@Override
			public void onResponse(int statusCode, byte[] data, int size) {
				try {
					String responseString = data == null ? "null" : new String(data, 0, size);
					if ((statusCode == 200) && (data != null)) {
						JSONObject jso = new JSONObject(responseString);
						int ret = jso.optInt("ret", -1);
						if (ret == 0) {
							sendForumEditPost(0, flag);
							return;
						}
						Log.w(TAG, "postedit err:" + responseString);
					}
				} catch (Exception e) {
					Log.w(TAG, "postedit exception:", e);
				}
				sendForumEditPost(-1, flag);
			}
		});
	}

	private CommentListCallback mCommentListCallback;

	public interface CommentListCallback {
		void onCommentListResult(List<Comment> list, int history, int err);
	}

	/**
	 * Works like postlist but with no caching; time, count and history are sent as they are, and
	 * history is echoed back in the callback.
	 */
	private void commentlist(final int postid, final int time, final int count, final int history) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("postid", postid);
			jso.put("time", time);
			jso.put("count", count);
			jso.put("history", history);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			sendCommentList(null, history, -1);
			return;
		}
		callAPIServer("commentlist", jso, new ResponseHandler() {
			@Override
			public void onResponse(int statusCode, byte[] data, int size) {
				try {
					String responseString = data == null ? "null" : new String(data, 0, size);
					if ((statusCode == 200) && (data != null)) {
						JSONObject jso = new JSONObject(responseString);
						int ret = jso.optInt("ret", -1);
						if (ret == 0) {
							ArrayList<Comment> commentlistdata = new ArrayList<Comment>();
							JSONArray list = jso.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject item = list.getJSONObject(i);
								// Items for which Comment.fromJson returns null are dropped from
								// the delivered list.
								Comment comment = Comment.fromJson(item);
								if (comment != null) {
									commentlistdata.add(comment);
								}
							}
							sendCommentList(commentlistdata, history, 0);
							return;
						}
						Log.w(TAG, "postlist err:" + responseString);
					}
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				sendCommentList(null, history, -1);
			}
		});
	}

	private void sendCommentList(final List<Comment> list, final int history, final int err) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mCommentListCallback != null) {
					mCommentListCallback.onCommentListResult(list, history, err);
				}
			}
		};
		mUIHandler.post(r);
	}

	private CommentAddCallback mCommentAddCallback;

	public interface CommentAddCallback {
		void onCommentAddResult(int err, int commentid);
	}

	/**
	 * Unlike the list calls, the server's "ret" is passed to the callback as is, so err can be any
	 * server code, not just 0 or -1.
	 */
	private void commentadd(Comment comment) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("forumid", comment.forumid);
			jso.put("postid", comment.postid);
			jso.put("uid", comment.uid);
			jso.put("at", comment.at);
			jso.put("atauthor", comment.atauthor);
			jso.put("time", comment.time);
			jso.put("msg", comment.msg);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			sendCommentAddResult(-1, -1);
			return;
		}
		callAPIServer("commentadd", jso, new ResponseHandler() {
			@Override
			public void onResponse(int responseCode, byte[] buffer, int buflen) {
				try {
					String responseString = buffer == null ? null : new String(buffer, 0, buflen);
					// Both values default to -1: a non-200 reply or a failed call gives (-1, -1),
					// and a reply without "commentid" keeps commentid at -1 even when ret is 0.
					int err = -1;
					int commentid = -1;
					Log.d(TAG, "responseString: " + responseString);
					if ((responseCode == 200) && responseString != null) {
						JSONObject jso = new JSONObject(responseString);
						err = jso.optInt("ret", -1);
						commentid = jso.optInt("commentid", -1);
					}
					sendCommentAddResult(err, commentid);
					return;
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				sendCommentAddResult(-1, -1);
			}
		});
	}

	private void sendCommentAddResult(final int err, final int commentid) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mCommentAddCallback != null) {
					mCommentAddCallback.onCommentAddResult(err, commentid);
				}
			}
		};
		mUIHandler.post(r);
	}

	private CommentDelCallback mCommentDelCallback;

	public interface CommentDelCallback {
		void onCommentDelResult(int err, int position);
	}

	private void commentdel(String unionid, long postid, long commentid, final int position) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("uid", unionid);
			jso.put("postid", postid);
			jso.put("commentid", commentid);
		} catch (JSONException e) {
			Log.e(TAG, "commentdel json err:", e);
			sendCommentDelResult(-1, position);
			return;
		}
		callAPIServer("commentdel", jso, new ResponseHandler() {
			@Override
			public void onResponse(int responseCode, byte[] buffer, int buflen) {
				try {
					String responseString = buffer == null ? null : new String(buffer, 0, buflen);
					int err = -1;
					// As in commentadd, the server's ret is reported directly; a non-200 reply or
					// no body gives -1.
					if ((responseCode == 200) && responseString != null) {
						JSONObject jso = new JSONObject(responseString);
						err = jso.optInt("ret", -1);
					}
					sendCommentDelResult(err, position);
					return;
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				sendCommentDelResult(-1, position);
			}
		});
	}

	private void sendCommentDelResult(final int err, final int position) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mCommentDelCallback != null) {
					mCommentDelCallback.onCommentDelResult(err, position);
				}
			}
		};
		mUIHandler.post(r);
	}

	/**
	 * Replies must be 1 to 16383 bytes long to pass callAPIServer's check; this value also sizes
	 * its read buffer.
	 */
	private static final int MAX_CONTENT_LEN = 16384;

}
