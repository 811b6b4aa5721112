/*
 * Uploads a list of local files and then creates a post that refers to them, doing all network
 * work on a background handler thread. Each NEXT message to the work handler runs next(), which
 * first fetches upload tokens and keys for every file, then uploads one file per message, then
 * sends the post-creation request listing the uploaded attachments. Status events go through
 * RouteUploadCallback, which reposts them to the main looper and stops the worker after a failure
 * or a finished post. mCancelled and mRetryStartIndex are shared between the worker steps and the
 * caller's thread.
 */
package com.car.control.share;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.car.control.util.HTTPMultiPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload implements HTTPMultiPart.ProgressCallback {
	private static final String TAG = "CarSvc_Upload";	

	/**
	 * Volatile because cancel() runs on the caller's thread while the worker reads it; once true,
	 * every step returns without doing anything.
	 */
	private volatile boolean mCancelled = false;
	private RouteUploadCallback mCallback;
	private UploadOption mOption;
	private HandlerThread mWorkThread;
	private MyWorkHandler mWorkHandler;
	/**
	 * Index of the next file to upload. It only grows on success and start() never resets it, so a
	 * later start() after a failed upload resumes at the failed file, reusing the tokens already
	 * fetched.
	 */
	private int mRetryStartIndex = 0;
	private final Handler mUIHandler;
	/**
	 * Kept so postProgress, called from the multipart upload, can name the file being sent.
	 */
	private UploadFile mCurUploadFile = null;
	
	public interface UploadCallback {
		public final static int TOKEN = 0;
		public final static int UPLOAD = 1;
		public final static int POST = 2;		
		/**
		 * percent is 0 when a step starts, 1 to 99 for upload progress, 100 on success and -1 on
		 * failure; value is the post id after a successful POST and -1 otherwise.
		 */
		public void onUploadStatus(UploadFile file, int step, int percent,int value);
	}

	public final static String statusString(int step) {
		switch (step) {
		case UploadCallback.TOKEN:
			return "TOKEN";
		case UploadCallback.UPLOAD:
			return "UPLOAD";
		case UploadCallback.POST:
			return "POST";
		}
		return "N/A";
	}
	
	/**
	 * The underscore fields are filled by the worker: token and key by the token step, size,
	 * width, height and duration from the upload reply.
	 */
	public static final class UploadFile {
		public boolean isCoverThumb = false;
		public String filename;
		public int postid = -1;
		public int _size;
		public int _width;
		public int _height;
		public int tag;
		
		/**
		 * -1 means no duration was reported, and createPost then leaves the field out.
		 */
		private int _duration = -1;
		private String _uploadToken;
		private String _key;		
	}

	public static final class UploadOption {
		public int forumid = 1;
		public String uid;
		public String hash;
		public String subject;
		public String location;
		public ArrayList<UploadFile> mFiles = new ArrayList<UploadFile>();
	}
	
	public Upload(UploadOption opt) {
		mOption = opt;
		mUIHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Does nothing for an empty file list. The worker thread is created only when none is running,
	 * so a start() after stop() gets a fresh thread and handler.
	 */
	public void start(UploadCallback cb) {
		if (mOption.mFiles.isEmpty()) {
			Log.e(TAG, "No upload files specified.");
			return;
		}
		// A new wrapper per start, so a wrapper whose UI callback stop() cleared is never reused.
		mCallback = new RouteUploadCallback(cb);
		
		if (mWorkThread == null) {
			mWorkThread = new HandlerThread("upload");
			Log.d(TAG, "Create upload thread:" + mWorkThread);
			mWorkThread.start();
			mWorkHandler = new MyWorkHandler(mWorkThread.getLooper());
		}
		
		mCancelled = false;
		
		// Removing first keeps at most one pending NEXT message.
		mWorkHandler.removeMessages(MyWorkHandler.NEXT);
		mWorkHandler.sendEmptyMessage(MyWorkHandler.NEXT);
	}

	public void cancel() {
		stop();
	}
	
	/**
	 * Clearing mUICallback drops status events already queued on the main looper, and nulling
	 * mWorkThread makes the next start() build a new thread.
	 */
	private void stop() {
		mCancelled = true;
		if (mCallback != null) {
			mCallback.mUICallback = null;
		}
		if (mWorkThread != null) {
			Log.d(TAG, "upload thread exit:" + mWorkThread);
			mWorkHandler.removeMessages(MyWorkHandler.NEXT);			
			mWorkThread.quit();
			mWorkThread = null;
		}
	}

	/**
	 * Tokens are fetched for the whole list at once, so the first file's token decides whether
	 * that step is still needed. With three files, indices 0, 1 and 2 are uploaded, and when the
	 * index reaches 3 the post is created.
	 */
	private void next() {
		if (mCancelled) {
			return;
		}
		if (mOption.mFiles.get(0)._uploadToken == null) {
			getUploadToken();
		} else if (mRetryStartIndex < mOption.mFiles.size()) {
			Log.d(TAG, "Start upload no:" + mRetryStartIndex + "/" + mOption.mFiles.size());
			UploadFile file = mOption.mFiles.get(mRetryStartIndex);
			uploadFile(file);
		} else {	// all file uploaded, post
			Log.d(TAG, "All file uploaded, num=" + mRetryStartIndex);
			createPost();
		}
	}
	
	/**
	 * Sends the function name followed directly by the JSON text as the raw body and parses the
	 * whole reply as JSON; any exception, including a non-JSON reply, yields null.
	 */
	private JSONObject callAPIServer(String funcname, JSONObject jso) {
		String reply = "";
		String post_data = funcname + jso.toString();

		// This turns off keep-alive for the whole process, not only this connection.
		System.setProperty("http.keepAlive", "false");
	    final String url0 = "http://api-server.example:10000/api/";

	    HttpURLConnection conn = null;
	    
	    try {
	    	URL url = new URL(url0);
	    	conn = (HttpURLConnection) url.openConnection();
	    	// 设置是否向HttpURLConnection输出，如果是post请求，参数要放在HTTP正文内，因此需要设为true
	    	conn.setDoOutput(true);
	    	// 设置是否从HttpURLConnection读入
	    	conn.setDoInput(true);
	    	// 设置是否使用缓存
	    	conn.setUseCaches(false);
	    	// 设置为POST请求
	    	conn.setRequestMethod( "POST" );
	    	byte[] data = post_data.getBytes();
	    	Log.d(TAG, "post data:" + funcname);
	    	// Length comes from the encoded bytes, not the string length, so multibyte characters
	    	// are counted correctly.
	    	conn.setFixedLengthStreamingMode(data.length);
	    	conn.setRequestProperty("Content-Type", "application/octet-stream");
	    	conn.setRequestProperty("Accept-Encoding", "identity");
	    	OutputStream os = conn.getOutputStream();
	    	os.write(data);
	    	os.flush();
	    	os.close();    

	    	// post方式提交数据结束

	    	// 读取服务器端返回的内容
	    	InputStream is = conn.getInputStream();
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	data = new byte[1024];
	    	int i = 0;
	    	while ((i = is.read(data, 0, 1024)) != -1) {
	    		baos.write(data, 0, i);
	    	}
	    	reply = new String(baos.toByteArray());
	    	baos.close();
	        JSONObject jsonData = new JSONObject(reply); // json
	    	return jsonData;
	    } catch(Exception e) {
	      Log.w(TAG, "call api server err, reply=" + reply, e);
	    } finally {
	    	if (conn != null) {
	    		conn.disconnect();
	    	}
	    }
	    return null;
	}

	// {"uid":..., "hash":..., "list":[{"file":..., "idx":...}, ...]}
	private void getUploadToken() {
		if (mCancelled) {
			return;
		}
		mCallback.onUploadStatus(null, UploadCallback.TOKEN, 0, -1);
		JSONObject jso = new JSONObject();
		try {
			JSONArray jarr = new JSONArray();
			// Indices start at mRetryStartIndex + 1; on a first run three files get idx 1, 2 and
			// 3.
			int startindex = mRetryStartIndex + 1;
			for (UploadFile s : mOption.mFiles) {
				JSONObject _jso = new JSONObject();
				_jso.put("file", s.filename);
				_jso.put("idx", startindex++);
				jarr.put(_jso);
			}
			jso.put("uid", mOption.uid);
			jso.put("hash", mOption.hash);
			jso.put("list", jarr);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			mCancelled = true;
			mCallback.onUploadStatus(null, UploadCallback.TOKEN, -1, -1);
			return;
		}
		JSONObject json = callAPIServer("uploadtoken", jso); // null on failure
		if (json != null) {
			try {
				int ret = json.optInt("ret", -1);
				if (ret == 0) {
					Log.d(TAG, "uploadtoken ok");
					// Reply entries are matched to files by position; a list longer than mFiles
					// throws and falls into the failure path.
					JSONArray list = json.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject _jso = list.getJSONObject(i);
						UploadFile file = mOption.mFiles.get(i);
						file._uploadToken = _jso.getString("token");
						file._key = _jso.getString("key");
					}
					mCallback.onUploadStatus(null, UploadCallback.TOKEN, 100, -1);
					// Called directly on the worker thread, so the first upload starts without
					// another message.
					next();
					return;
				} else {
					Log.w(TAG, "uploadtoken error:" + json);
				}
			} catch (Exception e) {
				Log.w(TAG, "get token , err:", e);
			}
		}
		// Every failure path ends here: further steps are blocked and the -1 report makes the
		// wrapper stop the thread.
		mCancelled = true;
		mCallback.onUploadStatus(null, UploadCallback.TOKEN, -1, -1);
	}

	private void uploadFile(UploadFile file) {
		if (mCancelled) {
			return;
		}
		String token = file._uploadToken;
		String key = file._key;
		mCurUploadFile = file;
		mCallback.onUploadStatus(file, UploadCallback.UPLOAD, 0, -1);
		String url = "http://upload.qiniu.com/";
		String pathToOurFile = file.filename;
		File f = new File(pathToOurFile);
		HTTPMultiPart h = new HTTPMultiPart();
		h.addFormField("key", key);
		h.addFormField("token", token);
		h.addFilePart("file", f);
		// Blocks the worker until the upload finishes, with this object receiving progress; null
		// means the request failed.
		String jsondata = h.post(url, this);
		
		if (jsondata != null) {
			try {
				JSONObject jsonData = new JSONObject(jsondata);

				String str = jsonData.getString("key");
				// A mismatch is only logged; the server's key replaces the local one.
				if (!str.equals(mCurUploadFile._key)) {
					Log.w(TAG, "wrong key" + mCurUploadFile._key + " vs " + str);
				}
				Log.d(TAG, "upload file " + mRetryStartIndex + " ok:" + jsonData.toString());
				mCurUploadFile._key = str;
				mCurUploadFile._size = jsonData.optInt("size");
				mCurUploadFile._width = jsonData.optInt("width");
				mCurUploadFile._height = jsonData.optInt("height");
				double dur = jsonData.optDouble("duration", -1);
				// Duration is rounded to the nearest whole number, so 12.6 becomes 13.
				if (dur != -1) {
					mCurUploadFile._duration = (int) (0.5 + dur);
				}
				mCallback.onUploadStatus(mCurUploadFile, UploadCallback.UPLOAD, 100, -1);
				// Advancing only on success, then queuing the next step instead of recursing, so
				// each file runs in its own message.
				mRetryStartIndex++;
				mWorkHandler.sendEmptyMessage(MyWorkHandler.NEXT);
				return;
			} catch (Exception e) {
				Log.w(TAG, "Response Error", e);
			}
		} else {
			Log.e(TAG, "upload file err");
		}
		mCancelled = true;
		mCallback.onUploadStatus(mCurUploadFile, UploadCallback.UPLOAD, -1, -1);
	}

	@Override
	public void postProgress(int percent) {
		Log.d(TAG, "postProgress =" + percent);
		// 0 and 100 are skipped because uploadFile reports the start and the finish itself.
		if (percent == 0 || percent >= 100) {
			return;
		}
		mCallback.onUploadStatus(mCurUploadFile, UploadCallback.UPLOAD, percent, -1);
	}

	// {"uid":..., "hash":..., "subject":..., "location":..., "forumid":..., "atts":[{...}, ...], "thumbkey":...}
	private void createPost() {
		if (mCancelled) {
			return;
		}
		mCallback.onUploadStatus(null, UploadCallback.POST, 0, -1);
		JSONObject jso = new JSONObject();
		try {
			jso.put("uid", mOption.uid);
			jso.put("hash", mOption.hash);
			jso.put("subject", mOption.subject);
			jso.put("location", mOption.location);
			jso.put("forumid", mOption.forumid);
			JSONArray _jsoatts = new JSONArray();
			UploadFile thumbfile = null;
			ArrayList<UploadFile> atts = new ArrayList<UploadFile>();
			// The first cover-thumb file becomes thumbkey; any further cover-thumb files appear
			// nowhere in the request, and all other files become attachments in list order.
			for (UploadFile file : mOption.mFiles) {
				if (!file.isCoverThumb) {
					atts.add(file);
				} else if (thumbfile == null){
					thumbfile = file;
				}
			}
			if (thumbfile != null) {
				jso.put("thumbkey", thumbfile._key);
			}
			
			for (UploadFile f : atts) {
				JSONObject _jso = new JSONObject();
				_jso.put("name", new File(f.filename).getName());
				_jso.put("key", f._key);
				_jso.put("size", f._size);
				_jso.put("width", f._width);
				_jso.put("height", f._height);
				if (f._duration != -1) {
					_jso.put("duration", f._duration);
				}
				_jsoatts.put(_jso);
			}
			jso.put("atts", _jsoatts);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			mCancelled = true;
			mCallback.onUploadStatus(null, UploadCallback.POST, -1, -1);
			return;
		}
		JSONObject json = callAPIServer("postadd", jso); // null on failure

		if (json != null) {
			try {
				int ret = json.optInt("ret", -1);
				if (ret == 0) {
					int postid = json.getInt("postid");
					Log.d(TAG, "create post ok, postid=" + postid);
					mCallback.onUploadStatus(null, UploadCallback.POST, 100, postid);
					return;
				} else {
					Log.w(TAG, "create post err:" + json.toString());
				}
			} catch (JSONException e) {
				Log.w(TAG, "create post err:", e);
			}
		}
		// mCancelled is not set here, but the -1 report still makes the wrapper call stop().
		mCallback.onUploadStatus(null, UploadCallback.POST, -1, -1);
	}

	private final class MyWorkHandler extends Handler {

		public static final int NEXT = 1;

		MyWorkHandler (Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NEXT) {
				Upload.this.next();
			}
		}
	}

	/**
	 * Wraps the caller's callback so every status runs on the main thread and stopping happens
	 * after the caller has seen the final event.
	 */
	private final class RouteUploadCallback implements
			UploadCallback {

		UploadCallback mUICallback;

		public RouteUploadCallback(UploadCallback cb) {
			mUICallback = cb;
		}

		@Override
		public void onUploadStatus(final UploadFile file, final int step, final int percent, final int value) {
			// 强制UI线程运行
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
            		if (mUICallback != null) {
            			mUICallback.onUploadStatus(file, step, percent, value);	
            		}					
					// && binds tighter than ||, so the worker stops on any failure in any step or
					// on post success, while token and upload successes keep it running.
					if (percent < 0 || percent == 100 && step == UploadCallback.POST) {
						stop();
					}
				}
			});

		}
	}
}
