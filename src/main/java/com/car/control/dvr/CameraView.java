/*
 * Shows the live or recorded video of a networked dash camera and drives its seek, speed,
 * camera-switch, snapshot and local clip controls. startPreview opens a WebSocket client. Binary
 * frames either go to a GL media player after a cookie check, or are decoded into mBitmap on a
 * work thread. Text frames carry seek status, the camera list and ADAS overlay data. Every action
 * that changes the seek mode goes through setCameraSeekMode, which bumps mSeekCookie, restarts the
 * player and sends a brace-wrapped command. Socket and player callbacks hand UI work to MyHandler,
 * and mLock guards the camera list, cookie and player restarts that both threads touch.
 */
package com.car.control.dvr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilio.data.AdasConfig;
import com.drarilio.data.CarInfo;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LaneInfo;
import com.drarilio.data.LdwInfo;
import com.drarilio.data.RectInt;
import com.car.common.util.WorkReq;
import com.car.common.util.WorkThread;
import com.car.control.Config;
import com.car.control.adas.ADAS;
import com.car.control.adas.DrawInfo;
import com.car.control.util.HttpRequestManager;
import com.engine.sdk.utils.DialogUtils;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent;
import com.mibevel.rearviewmirror.ui.phonefiles.utils.ToastUtils;
import com.media.tool.GLMediaPlayer;
import com.media.tool.GPSData;
import com.media.tool.utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraView extends FrameLayout implements View.OnClickListener, View.OnTouchListener,
		com.media.tool.interfaces.Callback {
	private static final String TAG = "Car_CameraView";

	/**
	 * One-letter camera codes that are matched against mCameraDir and used as keys of
	 * mCameraNames; the device reports the same kind of codes in its cameraDir and cameraCur
	 * pairs, and the chosen one is sent back in the live-preview command.
	 */
	public static final String FRONT_CAMERA_STRING = "F";
	public static final String BACK_CAMERA_STRING = "B";
	public static final String LEFT_CAMERA_STRING = "L";
	public static final String RIGHT_CAMERA_STRING = "R";
	public static final String INSIDE_CAMERA_STRING = "I";

	/**
	 * What values handled by doHandleMessage; each is sent from a socket, player, timer or click
	 * path so that the matching view change runs on the handler's thread.
	 */
	private static final int MSG_UPDATE_PREVIEW = 1000;
	private static final int MSG_SHOW_SD_UNMOUNT = 1001;
	private static final int MSG_DISMISS_SD_UNMOUNT = 1002;
	private static final int MSG_SHOW_PREVIEW_START = 1003;
	private static final int MSG_DISMISS_PREVIEW_START = 1004;

	private static final int MSG_DISMISS_SEEKBAR_CONTAINER = 1005;

	private static final int MSG_DISMISS_SPEED_TIP = 1006;
	private static final int MSG_HIDE_CONTROL_BAR = 1007;
	private static final int MSG_UPDATE_PREVIEW_STATUS = 1008;
	private static final int MSG_SWITCH_TO_PREVIEW = 1009;
	private static final int MSG_PROCESS_COMMENT = 1010;
	private static final int MSG_UPDATE_LOCATION = 1011;
	private static final int MSG_TIP_CONNECTION_GONE = 1012;
	private static final int MSG_TIP_RECORD_HINT = 1013;

	/**
	 * Speed steps cycled by the backward and forward buttons; the current index is sent as
	 * seekspeed and then advanced modulo the length, so four presses give 1, 2, 4, 8 and the fifth
	 * wraps back to 1.
	 */
	private static final int[] BACKWARD = { -1, -2, -4, -8 };
	private static final int[] SPEED = { 1, 2, 4, 8 };

	/**
	 * Copied into mAPPVersion and sent as appVerion in every seek command.
	 */
	private static final int VERSION_SUPPORT_SWPLAYER = 4;
	
	private View mControlBar;
	/**
	 * Last frame decoded on mWorkThread from a low-path preview socket; MSG_UPDATE_PREVIEW puts it
	 * into mPreviewImage on the handler thread.
	 */
	public Bitmap mBitmap;
	private ImageView mPreviewImage;
	private ImageView mRecordTip;
	private View mPreviwContainer;
	/**
	 * Player surface from the layout; on the high preview path it receives raw frames, and
	 * startMediaPlayer restarts it for each seek command.
	 */
	private GLMediaPlayer mMediaPlayer;
	private View mEmptyView;
	/**
	 * Touch gesture state: NUL until a horizontal drag passes 10dp, then SEEK for the rest of that
	 * gesture.
	 */
	enum MODE{
		NUL, SEEK
	}
	MODE mMode;

	private ImageView mPreviewStart;
	private TextView mStatusText;
	private ProgressBar mProgressBar;
	private View mSeekContainer;
	private SeekBar mCameraSeekBar;
	private TextView mSwitchCameraView;
	private TextView mSpeedTip;
	private Context mContext;
	private WorkThread mWorkThread;
	private ProgressDialog mProgressDialog;
	/**
	 * Guards the camera count, camera list, cookie and player restarts, which are written both
	 * from socket callbacks and from the UI thread.
	 */
	private final Object mLock = new Object();
	private final int SEEKMODE_NONE = 1;
	/**
	 * Seek modes exchanged with the device as seekmode values: 1 live preview, 2 fast seek at a
	 * speed, 3 playback of past video, 4 snapshot capture of past video.
	 */
	private final int SEEKMODE_REALTIME_PREVIEW = 1;
	private final int SEEKMODE_PASTVIDEO_SEEK =2;
	private final int SEEKMODE_PASTVIDEO_PLAYBACK = 3;
	private final int SEEKMODE_PASTVIDEO_SNAPSHOT = 4;

	/**
	 * seekError codes the device may report; updatePreviewError maps each one to a message and
	 * ignores any other value.
	 */
	private final int SEEKERROR_NO_STORAGE = 1;
	private final int SEEKERROR_SEEK_FAIL = 2;
	private final int SEEKERROR_PLAYBACK_FAIL = 3;
	/**
	 * Milliseconds the fullscreen control bar stays up after it is shown or after a capture ends.
	 */
	private final int DELAY_HIDE_CONTROL_BAR = 5000;

	/**
	 * Built by the default Handler constructor on the thread that creates the view, so posting to
	 * it moves work off the socket and player callback threads.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	private static final int COMMENT_CANNOT_SWITCH_WHEN_LIVING = 1;

	private MyWebSocketClient mMyWebSocketClient;

	
	/**
	 * Half the configured capture time in milliseconds, e.g. 5000 for 10 s; used as the seek-back
	 * offset of a snapshot, passed to startRecord as whole seconds, and used as the delay before
	 * returning to live.
	 */
	protected int mCapturePastVideoDuration = 0;

	/**
	 * Device-side recording state, written on the handler thread by setRecordingButton.
	 */
	private boolean mRecording = false;
	/**
	 * True only while the view is attached to a window.
	 */
	private boolean mActivate = false;

	private ImageView mFullscreenBtn;
	private ImageView img_play;
	/**
	 * True from startMediaPlayer until stopPreview; the middle button starts preview while it is
	 * false and captures while it is true.
	 */
	private boolean isPreview = false;
	/**
	 * Wall-clock milliseconds of the last takePhoto request, shared by all instances; set when the
	 * request is sent, not when the device answers.
	 */
	public static long sLastCaptureTime=0;
	/**
	 * Shows the connected state with the start button visible; the status text is updated but kept
	 * hidden.
	 */
	public void showContect() {
		mStatusText.setText(R.string.tip_connected);
		mStatusText.setVisibility(View.GONE);
		mPreviewStart.setVisibility(VISIBLE);
		mProgressBar.setVisibility(GONE);
		mPreviewImage.setImageResource(R.drawable.bg_connect);
		Toast.makeText(getContext(), "已经连接上了！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Besides the UI, forgets the device's camera list under mLock so switchCamera keeps the front
	 * camera until a new cameraNum arrives.
	 */
	public void showDiscontect() {
		mPreviewStart.setVisibility(VISIBLE);
		mProgressBar.setVisibility(GONE);
		mPreviewImage.setImageResource(R.drawable.no_connect);
		mPreviewImage.setVisibility(View.VISIBLE);
		mStatusText.setVisibility(View.GONE);
		mStatusText.setText(R.string.tip_no_connect);
		synchronized (mLock) {
			mCameraNumber = 0;
			mCameraDir = FRONT_CAMERA_STRING;
			mCameraLists.clear();
		}
		Toast.makeText(getContext(), "断开了", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Hides the start button and shows the spinner and connecting text while a connection is
	 * pending.
	 */
	public void showContectting() {
		mPreviewStart.setVisibility(INVISIBLE);
		mProgressBar.setVisibility(VISIBLE);
		mPreviewImage.setImageResource(R.drawable.bg_connect);
		mStatusText.setVisibility(View.VISIBLE);
		mStatusText.setText(R.string.tip_connecting);
	}

	
	public boolean getActivate() {
		return mActivate;
	}

	/**
	 * Reads key_capture_time as a string preference, default "10", into mCaptureDuration and
	 * resets the middle button label; a non-numeric stored value makes parseInt throw
	 * NumberFormatException.
	 */
	public void refreshMiddleText(){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			int time = Integer.parseInt(preferences.getString("key_capture_time", "10"));
			mCaptureDuration = time;
			mMiddleTextView.setText(R.string.capture_short_video);
	}

	/**
	 * 设置DVR SD卡状态
	 * @param mount boolean 是否已经挂载了SD卡
	 */
	public void setDVRSDcardStatus(boolean mount) {
		// Any pending message of the same kind is removed before sending, so rapid repeated
		// reports collapse into one.
		if (mount) {
			mHandler.removeMessages(MSG_DISMISS_SD_UNMOUNT);
			mHandler.sendEmptyMessage(MSG_DISMISS_SD_UNMOUNT);
		} else {
			mHandler.removeMessages(MSG_SHOW_SD_UNMOUNT);
			mHandler.sendEmptyMessage(MSG_SHOW_SD_UNMOUNT);
		}

	}

	/**
	 * Posts the update so it lands on the handler thread even when called from a network callback.
	 */
	public void setRecordingButton(final boolean recording) {
		Log.i(TAG, "setRecordingButton:recording = " +recording);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mRecording = recording;
			}
		});
	}
	
	/*
	 * switch to next camera;
	 */
	public void switchCamera() {
		String cameradir = mCameraDir;
		if( mCameraNumber != 0 ){
			synchronized (mLock) {
				int i; 
				for ( i = 0; i < mCameraNumber; i++ ) {
					if( mCameraDir.equals( mCameraLists.get(i) ) ) {
						break;
					}
				}	
				i++;
				i = i % mCameraNumber;				
				cameradir = mCameraLists.get(i);
			}
		}
		Log.d(TAG, "Switch From Camera "+mCameraDir+" to "+cameradir);
		mCameraDir = cameradir;	
		
		// Always asks for live preview of the chosen camera, which also restarts the player
		// through setCameraSeekMode.
		String command = "seekmode:"+SEEKMODE_REALTIME_PREVIEW+",cameraDir:"+mCameraDir;
		mSeekMode = SEEKMODE_REALTIME_PREVIEW;
		setCameraSeekMode(command);
		
		// The view updates are posted because onOpen calls this method from the socket thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSpeedTip.setVisibility(View.GONE);
				refreshMiddleText();
				if( mSwitchCameraView!=null)
					mSwitchCameraView.setText( mCameraNames.get(mCameraDir));
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i(TAG, "onAttachedToWindow()");
		mActivate = true;
		requestDVRSDcardStatus();
		requestDVRRecordStatus();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.i(TAG, "onDetachedFromWindow()");
		mActivate = false;
		stopPreview();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Log.i(TAG, "drawableStateChanged()");
	}

	public CameraView(Context context) {
		super(context);
		initView(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * In fullscreen a tap toggles the control bar; otherwise it toggles the preview connection.
	 * The OutOfMemoryError handlers for incoming frames reuse it, and so do the buttons that find
	 * no player.
	 */
	private void previwContainerOnClick() {
		if (mIsFullscreenMode) {
			if (mControlBar.getVisibility() == View.VISIBLE) {
				hideControlBar();
			} else {
				showControlBar();
			}
		} else if (mMyWebSocketClient != null && mMyWebSocketClient.isOpen()) {
			stopPreview();
		} else {
			startPreview();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_start:
			//未配对的时候，提示未配对(EventBus的post)
			RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
			if(mDeviceInfo==null){
				EventBus.getDefault().post(new MessageEvent("showwifiDialog"));
				return;
			}
			if (mMyWebSocketClient != null && mMyWebSocketClient.isOpen()) {
				stopPreview();
			} else {
				startPreview();
			}
			break;
		case R.id.switch_camera:
			switchCamera();
			break;
		}
	}
	
	
	@Override
	public void onBuffering(boolean isBuffering, int percent) {}
	
	@Override
	public void onInfo(int type, int param1, int param2, Object param3) {
		// 20: GPS data from the player, 30: local recording progress
		if(type == 20 ){
			if( param3!=null ){
					// The player hands over raw GPS bytes; they are parsed here and the result
					// passed to the handler thread, which forwards it to mQuickTrackFragment.
					byte[] data = (byte[]) param3;
					GPSData gpsData = utils.createGPSData(data); 
					Message msg =  mHandler.obtainMessage(MSG_UPDATE_LOCATION, gpsData);
					mHandler.sendMessage(msg);
				
			}
		}else if( type == 30 ){
			Log.i(TAG, "onInfo() :param1=="+param1+"param2="+param2);
			// onRecorderProcess uses this report only to keep the fullscreen control bar shown.
			onRecorderProcess( param1 );
		}
	}
	
	@Override
	public void onMediaPrepared() {
		if (mDeviceVersion == -1 && mLocalRecording ) {
			startrecord();
		}
		if( mSeekMode == SEEKMODE_REALTIME_PREVIEW ) {
			mMediaPlayer.mute(true);
		}
	}
	
	/**
	 * Names the clip C plus a yyyyMMddHHmmss timestamp under the capture folder and records into
	 * that name with .tmp appended; stopLocalRecord later removes the suffix. The past duration in
	 * milliseconds goes to startRecord as whole seconds, e.g. 5000 becomes 5.
	 */
	private void startrecord() {
		String filename =  Config.CARDVR_CAPTURE_PATH+"/C"+DateFormat.format("yyyyMMddHHmmss",new Date()).toString()+".mp4";
		mRecordFile = filename+".tmp";
		
		mMediaPlayer.mute(false);
		mMediaPlayer.startRecord(mRecordFile, mCapturePastVideoDuration/1000, -1 );
		mMiddleTextView.setText(R.string.capture_short_video_stop);
		Log.d(TAG, "startrecord mRecordFile:"+mRecordFile);
	}

	@Override
	public void onMediaSeekComplete() {}

	@Override
	public void onPlaybackComplete() {}
	
	@Override
	public void onClick() {}
	
	@Override
	public void onDoubleClick() {}

	@Override
	public void onFirstFrame() {}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStart.x = x;
			mTouchStart.y = y;
			mStartProgress = mCameraSeekBar.getProgress();
			mMode = MODE.NUL;
			// Stops parent views from taking over the drag once the finger is down.
			requestDisallowInterceptTouchEvent(true);
			break;

		case MotionEvent.ACTION_MOVE: {
			// Distance is measured from mTouchStart, which is moved again when seek mode starts
			// and whenever progress hits an end.
			int distance = x - mTouchStart.x;
			if (mMode == MODE.NUL) {
				RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
				// Seek mode starts only after more than 10dp of horizontal travel and only with a
				// selected device; smaller movements still count as a tap on release.
				if (mDeviceInfo != null
						&& Math.abs(distance) > dip2px(10) ) {
					mHandler.removeMessages(MSG_DISMISS_SEEKBAR_CONTAINER);
					mTouchStart.x = x;
					mTouchStart.y = y;
					mMode = MODE.SEEK;
					
					if(mSeekContainer.getVisibility() == View.INVISIBLE ){
						mSeekContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
						mSeekContainer.setBackgroundColor( getResources().getColor(R.color.cameraview_controlbar_background_translucent ));
						mSeekContainer.setVisibility(View.VISIBLE);
					}
				}
			} else if (Math.abs(distance) > 0 ) {
				if (mMode == MODE.SEEK) {
					SeekBar seekbar = mCameraSeekBar;
					// The full view width maps to 100 progress points. Example: start 100, width
					// 1000px, drag -250px gives 100 + (-25) = 75. Past either end the value clamps
					// and the anchor resets, so reversing the drag moves the bar at once instead
					// of first undoing the overshoot.
					int newProgress = mStartProgress + (int)(1.f*distance/seekbar.getWidth()*100);
					if( newProgress > seekbar.getMax() ) {
						newProgress = seekbar.getMax();
						mTouchStart.x = x;
						mTouchStart.y = y;
						mStartProgress = newProgress;
					}
					else if( newProgress < 0 ) {
						newProgress = 0;
						mTouchStart.x = x;
						mTouchStart.y = y;
						mStartProgress = newProgress;
					}
					
					seekbar.setProgress(newProgress);
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP:
			// The seek bar hides two seconds after any release, tap or drag.
			requestDisallowInterceptTouchEvent(false);
			mHandler.removeMessages(MSG_DISMISS_SEEKBAR_CONTAINER);
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_SEEKBAR_CONTAINER, 2000);
			if (mMode == MODE.NUL) {
				previwContainerOnClick();
			} else if (mMyWebSocketClient != null && mMyWebSocketClient.isOpen()) {
				SeekBar seekbar = mCameraSeekBar;
				int progress = seekbar.getProgress();
				try {
					String command;

					// Progress 100 is the live edge and asks for live preview (mode 1). Anything
					// lower asks for playback (mode 3) at that percentage and restarts the speed
					// cycles, e.g. 40 sends seekmode:3, seekpercent:40.
					if( progress == 100){
						mSeekMode = 1;
						command = "seekmode:"+mSeekMode;
						mSpeedTip.setVisibility(View.GONE);
					} else {
						mBackwardIndex = 0;
						mSpeedIndex = 0;
						mSpeedTip.setText("X" + SPEED[0]);
						mSpeedTip.setVisibility(View.GONE);
						mSeekMode = 3;
						command = "seekmode:"+mSeekMode+", seekpercent:"+progress;
					}
					refreshMiddleText();
					setCameraSeekMode(command);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			requestDisallowInterceptTouchEvent(false);
			break;
		}
		return true;
	}

	/**
	 * Asks the device to start recording through HttpRequestManager's WebSocket channel when
	 * supported, otherwise through a CGI request whose reply containing OK sets mRecording.
	 */
	private void startRecording() {
		if (RemoteCameraConnectManager.supportWebsocket()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "set");
				JSONObject items = new JSONObject();
				items.put("Camera.Recording.Start", "");
				jso.put("list", items);
				jso.toString();
				Log.i(TAG, "jso.toString() = " + jso.toString());
				HttpRequestManager.instance().requestWebSocket(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String url = "http://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":"
					+ RemoteCameraConnectManager.HTTP_SERVER_PORT + "/cgi-bin/Config.cgi"
					+ "?action=set&property=Camera.Recording.Start";
			Log.i(TAG, "url = " + url);
			HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
				@Override
				public void onHttpResponse(String result) {
					Log.i(TAG, "result = " + result);
					if (result != null && result.contains("OK")) {
						setRecordingButton(true);
					}
				}
			});
		}
	}

	/**
	 * Same request shape as startRecording with the stop property; an OK reply over HTTP clears
	 * mRecording.
	 */
	private void stopRecording() {
		if (RemoteCameraConnectManager.supportWebsocket()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "set");
				JSONObject items = new JSONObject();
				items.put("Camera.Recording.Stop", "");
				jso.put("list", items);
				jso.toString();
				Log.i(TAG, "jso.toString() = " + jso.toString());
				HttpRequestManager.instance().requestWebSocket(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String url = "http://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":"
					+ RemoteCameraConnectManager.HTTP_SERVER_PORT + "/cgi-bin/Config.cgi"
					+ "?action=set&property=Camera.Recording.Stop";
			Log.i(TAG, "url = " + url);
			HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
				@Override
				public void onHttpResponse(String result) {
					Log.i(TAG, "result = " + result);
					if (result != null && result.contains("OK")) {
						setRecordingButton(false);
					}
				}
			});
		}
	}

	/**
	 * Over HTTP the reply is only logged; the progress dialog shown by the click handler is closed
	 * through dismissProgressdialog.
	 */
	private void takePhoto() {
		if (RemoteCameraConnectManager.supportWebsocket()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "set");
				JSONObject items = new JSONObject();
				items.put("Camera.Take.Photo", "");
				jso.put("list", items);
				jso.toString();
				Log.i(TAG, "jso.toString() = " + jso.toString());
				HttpRequestManager.instance().requestWebSocket(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String url = "http://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":"
					+ RemoteCameraConnectManager.HTTP_SERVER_PORT + "/cgi-bin/Config.cgi"
					+ "?action=set&property=Camera.Take.Photo";
			Log.i(TAG, "url = " + url);
			HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
				@Override
				public void onHttpResponse(String result) {
					Log.i(TAG, "result = " + result);
					if (result != null && result.contains("OK")) {
						Log.i(TAG, "take photo success");
					} else {
						Log.i(TAG, "take photo fail");
					}
				}
			});
		}
		sLastCaptureTime = System.currentTimeMillis();
	}

	/**
	 * Over HTTP the reply is read as lines of name=value, and the mount line's value goes through
	 * Boolean.valueOf, so anything other than true, in any letter case, counts as unmounted. With
	 * neither WebSocket support nor a device IP, nothing is sent.
	 */
	public void requestDVRSDcardStatus() {
		if (RemoteCameraConnectManager.supportWebsocket()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "get");
				JSONArray items = new JSONArray();
				items.put("Dvr.Sdcard.Status.Mount");
				jso.put("list", items);
				jso.toString();
				Log.i(TAG, "jso.toString() = " + jso.toString());
				HttpRequestManager.instance().requestWebSocket(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (RemoteCameraConnectManager.hasDeviceIP()){
			String url = "http://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":"
					+ RemoteCameraConnectManager.HTTP_SERVER_PORT + "/cgi-bin/Config.cgi"
					+ "?action=get&property=Dvr.Sdcard.Status.Mount";
			Log.i(TAG, "url = " + url);
			HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
				@Override
				public void onHttpResponse(String result) {
					Log.i(TAG, "result = " + result);
					if (result == null) {
						return;
					}
					String strarr[] = result.split("\n");

					for (String str : strarr) {
						try {
							if (str.startsWith("Dvr.Sdcard.Status.Mount")) {
								// A line without '=' throws ArrayIndexOutOfBoundsException, which
								// is caught so the remaining lines are still read.
								String mount = str.split("=")[1];
								setDVRSDcardStatus(Boolean.valueOf(mount));
							}
						} catch (Exception e) {
							Log.i(TAG, "Exception", e);
						}
					}
				}
			});
		}
	}

	/**
	 * Same request and parsing scheme as requestDVRSDcardStatus for the recording status;
	 * parseBoolean treats any value other than true as not recording.
	 */
	public void requestDVRRecordStatus() {
		if (RemoteCameraConnectManager.supportWebsocket()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "get");
				JSONArray items = new JSONArray();
				items.put("Camera.Recording.Status");
				jso.put("list", items);
				jso.toString();
				Log.i(TAG, "jso.toString() = " + jso.toString());
				HttpRequestManager.instance().requestWebSocket(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (RemoteCameraConnectManager.hasDeviceIP()){
			String url = "http://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":"
					+ RemoteCameraConnectManager.HTTP_SERVER_PORT + "/cgi-bin/Config.cgi"
					+ "?action=get&property=Camera.Recording.Status";
			Log.i(TAG, "url = " + url);
			HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
				@Override
				public void onHttpResponse(String result) {
					Log.i(TAG, "result = " + result);
					if (result == null) {
						return;
					}
					String strarr[] = result.split("\n");
					for (String str : strarr) {
						if (str.startsWith("Camera.Recording.Status")) {
							try {
								String recording = str.split("=")[1];
								setRecordingButton(Boolean.parseBoolean(recording));
							} catch (Exception e) {
								Log.i(TAG, "Exception", e);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Display names per camera code, filled from string resources in initView and shown on the
	 * switch label.
	 */
	private Map<String, String> mCameraNames=new HashMap<String, String>();

	/**
	 * Receiver of GPS positions from onVideoLocationChange; when it is null, positions are
	 * dropped.
	 */
	public void setQuickTrackFragment(QuickTrackFragment qf) {
		mQuickTrackFragment = qf;
	}

	private QuickTrackFragment mQuickTrackFragment;

	/**
	 * Inflates the layout into this view, wires every control, starts the decode thread and
	 * creates the capture folder. Every constructor calls it after field initializers have run, so
	 * mCameraDir is already the front code when its name is first set on the label.
	 */
	private void initView(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.camera_view, this);
		mCameraNames.put(FRONT_CAMERA_STRING, context.getString(R.string.camera_front));
		mCameraNames.put(BACK_CAMERA_STRING, context.getString(R.string.camera_back));
		mCameraNames.put(LEFT_CAMERA_STRING, context.getString(R.string.camera_left));
		mCameraNames.put(RIGHT_CAMERA_STRING, context.getString(R.string.camera_right));
		mCameraNames.put(INSIDE_CAMERA_STRING, context.getString(R.string.camera_inside));

		mControlBar = findViewById(R.id.control_bar);
		mPreviewImage = (ImageView) findViewById(R.id.preview_image);

		mMediaPlayer = (GLMediaPlayer) findViewById(R.id.preview_surface);
		mMediaPlayer.registerCallback(this);

		mEmptyView = findViewById(R.id.empty_preview_surface);
		// The ADAS singleton draws into this overlay view; onMessage feeds it the parsed data.
		ADAS.getInstance(context.getApplicationContext()).setSVDrawView(findViewById(R.id.adas_draw));

		mPreviwContainer = findViewById(R.id.preview_container);
		// All touches on the preview go to onTouch, which handles both taps and seek drags.
		mPreviwContainer.setOnTouchListener(this);

		mSwitchCameraView = (TextView) findViewById(R.id.switch_camera);
		mSwitchCameraView.setOnClickListener(this);
		// Hidden until the device reports more than one camera.
		mSwitchCameraView.setVisibility(View.GONE);
		mSwitchCameraView.setText( mCameraNames.get( mCameraDir));

		mPreviewStart = (ImageView) findViewById(R.id.preview_start);
		mPreviewStart.setOnClickListener(this);

		mStatusText = (TextView) findViewById(R.id.status_camera);
		mSeekContainer = (View) findViewById(R.id.camera_seek_container);
		mCameraSeekBar = (SeekBar) findViewById(R.id.camera_seekbar);
		mProgressBar = (ProgressBar) findViewById(R.id.preview_progressbar);

		record_main = (RelativeLayout) findViewById(R.id.record_main);
		record_time = (TextView) findViewById(R.id.recording_time);
		mMiddleTextView = (TextView) findViewById(R.id.capture_short_video);
		refreshMiddleText();
		// The middle button starts preview when none is running. During fast seek it resumes
		// playback from the frame on screen, during a capture it ends it, and otherwise it starts
		// a capture of the configured length.
		mMiddleTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
				if(mDeviceInfo==null){
					EventBus.getDefault().post(new MessageEvent("showwifiDialog"));
					return;
				}
					
					if( !isPreview ) {
						previwContainerOnClick();						
					} else {
					
						if( mSeekMode == SEEKMODE_PASTVIDEO_SEEK ){
							mSeekMode = SEEKMODE_PASTVIDEO_PLAYBACK;	
							// seekInumber tells the device which frame the player is showing so
							// playback continues from there.
							String command = "seekmode:"+mSeekMode+","+"seekInumber:"+mMediaPlayer.getVideoShowNumber();
							refreshMiddleText();
							setCameraSeekMode(command);
						} else {
							if( mLocalRecording ){
								mSeekMode = SEEKMODE_PASTVIDEO_PLAYBACK;
								onRecorderDone();
							} else {
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
								int time = Integer.parseInt(preferences.getString("key_capture_time", "10"));
								// Half the configured time is taken from the past: with 10 s this
								// is 5000 ms.
								mCapturePastVideoDuration = time*1000/2;
								int lastseemmode = mSeekMode;
								// A device that reported no version is asked for a snapshot seek,
								// and recording starts in onMediaPrepared once the player
								// restarts; a device that reported a version is recorded directly
								// from the current stream.
								if(mDeviceVersion==-1) {
									String command;
									// From live the offset is -5000 ms relative to now; from
									// playback the current position is added, e.g. position 20000
									// gives 15000.
									int seekoffset = 0-mCapturePastVideoDuration;
									if( lastseemmode != SEEKMODE_REALTIME_PREVIEW ){
										seekoffset += mMediaPlayer.getCurrentPosition();
									}
									{
										mSeekMode = SEEKMODE_PASTVIDEO_SNAPSHOT;									
										command = "seekmode:"+mSeekMode+", seekoffset:"+seekoffset;
										Log.d(TAG, "mMediaPlayer.getCurrentPositionMS() "+mMediaPlayer.getCurrentPosition()+" mCapturePastVideoDuration"
												+ mCapturePastVideoDuration + " minus "+(mMediaPlayer.getCurrentPosition()-mCapturePastVideoDuration));
									}
									
									// Makes the end of this capture schedule MSG_SWITCH_TO_PREVIEW
									// so the view returns to live.
									if( lastseemmode == SEEKMODE_REALTIME_PREVIEW ) {
										mPreviewModeCapture = 1;//实时预览模式下抓拍，结束后切回预览模式
									}
									setCameraSeekMode(command);
								} else {
									startrecord();
								}
								
								// Set only after the seek command, because the player restart
								// inside it runs stopLocalRecord, which clears this flag whenever
								// a file is open. The hint message then starts the blinking red
								// dot.
								mLocalRecording = true;
								mHandler.sendEmptyMessage(MSG_TIP_RECORD_HINT);
							}
						}
						mSpeedIndex = 0;
						mBackwardIndex = 0;
						mSpeedTip.setVisibility(View.GONE);
					}
			}
		});
		// Acts only during fast seek: resumes normal playback from the shown frame, resets both
		// speed cycles and swaps to the pause icon.
		img_play = (ImageView) findViewById(R.id.camera_play);
		img_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if( mSeekMode == SEEKMODE_PASTVIDEO_SEEK ){
					mSeekMode = SEEKMODE_PASTVIDEO_PLAYBACK;	
					String command = "seekmode:"+mSeekMode+","+"seekInumber:"+mMediaPlayer.getVideoShowNumber();
					refreshMiddleText();
					setCameraSeekMode(command);
					
					mSpeedIndex = 0;
					mBackwardIndex = 0;
					mSpeedTip.setVisibility(View.GONE);
					img_play.setBackgroundResource(R.drawable.pause_icon);
				}
			}
		});
		// Each press asks for fast forward at the next SPEED step; when already seeking, the shown
		// frame number is also sent so the new speed continues from that frame.
		findViewById(R.id.camera_speed).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
				if(mDeviceInfo==null){
					EventBus.getDefault().post(new MessageEvent("showwifiDialog"));
					return;
				}

				if( mMediaPlayer==null) {
					previwContainerOnClick();
					return;
				}
				// Acts only with an open preview socket; the backward index is reset so the next
				// backward press starts again at -1.
				if (mMyWebSocketClient != null && mMyWebSocketClient.isOpen()) {
					mBackwardIndex = 0;
					int lastmode = mSeekMode;
					mSeekMode = SEEKMODE_PASTVIDEO_SEEK;
					String command = "seekmode: " + mSeekMode + ", seekspeed:" + SPEED[mSpeedIndex];
					if( lastmode == SEEKMODE_PASTVIDEO_SEEK ){
						command+=","+"seekInumber:"+mMediaPlayer.getVideoShowNumber();
					}
					setCameraSeekMode(command);
					mSpeedTip.setText("X" + SPEED[mSpeedIndex]);
					mSpeedTip.setVisibility(View.VISIBLE);
					// The tip shows the speed just sent, then the index moves on, so successive
					// presses show X1, X2, X4, X8, X1.
					mSpeedIndex = (mSpeedIndex + 1) % SPEED.length;
					mMiddleTextView.setText(R.string.playback);
					if(img_play !=null )
						img_play.setBackgroundResource(R.drawable.play_icon);
				}
			}
		});
		// Mirrors the forward button with the BACKWARD steps -1, -2, -4, -8, and resets the
		// forward index instead.
		findViewById(R.id.camera_backward).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
				if(mDeviceInfo==null){
					EventBus.getDefault().post(new MessageEvent("showwifiDialog"));
					return;
				}
				
				if( mMediaPlayer==null) {
					previwContainerOnClick();
					return;
				}
				if (mMyWebSocketClient != null && mMyWebSocketClient.isOpen()) {
					mSpeedIndex = 0;
					int lastmode = mSeekMode;
					mSeekMode = SEEKMODE_PASTVIDEO_SEEK;
					String command = "seekmode: " + mSeekMode + ", seekspeed:" + BACKWARD[mBackwardIndex];
					if( lastmode == SEEKMODE_PASTVIDEO_SEEK ){
						command+=","+"seekInumber:"+mMediaPlayer.getVideoShowNumber();
					}
					setCameraSeekMode(command);
					mSpeedTip.setText("X" + BACKWARD[mBackwardIndex]);
					mSpeedTip.setVisibility(View.VISIBLE);
					mBackwardIndex = (mBackwardIndex + 1) % BACKWARD.length;
					mMiddleTextView.setText(R.string.playback);
					if(img_play !=null )
						img_play.setBackgroundResource(R.drawable.play_icon);
				}
			}
		});
		findViewById(R.id.take_picture).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
				if (mDeviceInfo == null) {
					EventBus.getDefault().post(new MessageEvent("showwifiDialog"));
					return;
				}
				// Allowed only while the player is playing and the start button is hidden, that is
				// with preview running; otherwise a toast is shown.
				if(mMediaPlayer != null && mMediaPlayer.isPlaying()  && mPreviewStart.getVisibility() == View.INVISIBLE ) {
					DialogUtils.showProgressDialog(getContext());
					takePhoto();

				} else {
					ToastUtils.show("请先播放视频");
				}
			}
		});
		findViewById(R.id.record_video).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteCameraConnectManager.RemoteCameraServerInfo mDeviceInfo = RemoteCameraConnectManager.getCurrentServerInfo();
				if (mDeviceInfo == null) {
					EventBus.getDefault().post(new MessageEvent("showwifiDialog"));
					return;
				}

				if(mMediaPlayer != null && mMediaPlayer.isPlaying() && mPreviewStart.getVisibility() == View.INVISIBLE ) {
					// Local recording is refused while fast seek is active.
					if( mSeekMode == SEEKMODE_PASTVIDEO_SEEK ){
						Toast.makeText(getContext(), "请先停止快进快退！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Toggles a local clip of the stream: starting shows the recording overlay and
					// the blinking dot; stopping renames the file, hides the overlay and restarts
					// the fullscreen auto-hide timer.
					if( !mLocalRecording ) {
						startrecord();
						
						mLocalRecording = true;
						record_main.setVisibility(View.VISIBLE);
						mHandler.sendEmptyMessage( MSG_TIP_RECORD_HINT);
					} else {
						
						stopLocalRecord();
						record_main.setVisibility(View.GONE);
						
						Toast.makeText(mContext, getContext().getResources().getText(R.string.video_save_default), Toast.LENGTH_SHORT).show();
						if (mIsFullscreenMode) {
							mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
							mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, DELAY_HIDE_CONTROL_BAR);
						}
					}
					
				} else {
					ToastUtils.show("请先播放视频");
				}
			}
		});

		mFullscreenBtn = (ImageView) findViewById(R.id.fullscreen);
		// Inside CameraFullscreenActivity the button acts as Back; elsewhere it opens that
		// activity and sets mStartedFullScreenActivity, which the next startPreview clears.
		mFullscreenBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CameraFullscreenActivity.class.isInstance(getContext())) {
					((CameraFullscreenActivity) getContext()).onBackPressed();
				} else {
					Intent it = new Intent(getContext(), CameraFullscreenActivity.class);
					getContext().startActivity(it);
					mStartedFullScreenActivity = true;
				}
			}
		});

		mSpeedTip = (TextView) findViewById(R.id.speed_tip);
		mRecordTip = (ImageView) findViewById(R.id.record_redpoint);
		// Decode thread for frames from a low-path preview socket; setCameraSeekMode drops its
		// queued work on each mode change.
		mWorkThread = new WorkThread("preview decode");
		mWorkThread.setDispatchMode(1);
		mWorkThread.setReqListSize(5);
		mWorkThread.start();
		// The capture folder is created up front so the clip paths built by startrecord have an
		// existing parent.
		File folder = new File(Config.CARDVR_CAPTURE_PATH);
		if( !folder.exists() ) {
			folder.mkdirs();
		}
		RemoteCameraConnectManager.getCurrentServerInfo();
	}

	/**
	 * True after this view opened the fullscreen activity and until the next startPreview.
	 */
	private boolean mStartedFullScreenActivity;

	public boolean isReturnFromFullScreen() {
		return mStartedFullScreenActivity;
	}

	public void dismissProgressdialog() {
		DialogUtils.dismissProgressDialog();
	}

	/**
	 * Restarts the player for a new seek mode: closes any open local clip, stops the player and
	 * detaches callbacks during the restart, sets video-need-buffer to "0" for live and fast seek
	 * and "1" for the other modes, then starts and re-registers. isPreview becomes true only when
	 * a player exists.
	 */
	private void startMediaPlayer() {
		synchronized (mLock) {
			if( mMediaPlayer != null ) {
				stopLocalRecord();
				mMediaPlayer.stop();
				mMediaPlayer.unregisterCallback(this);
				String latency = (mSeekMode==SEEKMODE_REALTIME_PREVIEW || mSeekMode == SEEKMODE_PASTVIDEO_SEEK) ? "0" : "1";
				mMediaPlayer.setParameter("video-need-buffer", latency );
				mMediaPlayer.setDataSource(0, false);
				mMediaPlayer.start();
				mMediaPlayer.registerCallback(this);
				isPreview = true;
			} else {
				Log.e(TAG, "startMediaPlayer MediaPlayer is null");
			}
		}
	}

	/**
	 * Closes any earlier socket, then opens a new one. A device with WebSocket support gets the
	 * high path, whose binary frames feed the player, and the image view is hidden; otherwise the
	 * low path sends images decoded into the image view. connect returns before the handshake, and
	 * onOpen continues the setup.
	 */
	public void startPreview() {
		mStartedFullScreenActivity = false;
		try {
			if (mMyWebSocketClient != null) {
				mMyWebSocketClient.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String uri;
		if (RemoteCameraConnectManager.supportWebsocket()) {
			mPreviewImage.setVisibility(View.GONE);
			// Only the high path resets the seek mode to live here.
			mSeekMode = SEEKMODE_REALTIME_PREVIEW;
			uri = "ws://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":" + 8129
					+ "/webcam_preview_high";
		} else {
			mPreviewImage.setVisibility(View.VISIBLE);
			uri = "ws://" + RemoteCameraConnectManager.HTTP_SERVER_IP + ":" + 8129
					+ "/webcam_preview";
		}
		Log.i(TAG, "preview uri = " + uri);
		try {
			mMyWebSocketClient = new MyWebSocketClient(new URI(uri),
					RemoteCameraConnectManager.supportWebsocket());
			mMyWebSocketClient.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dropping the socket reference makes every isOpen check elsewhere see no preview; the player
	 * is stopped only on the WebSocket path, where it was in use.
	 */
	public void stopPreview() {
		if (mMyWebSocketClient != null) {
			mMyWebSocketClient.close();
			mMyWebSocketClient = null;
		}

		boolean supportWebsocket = RemoteCameraConnectManager.supportWebsocket();
		if (supportWebsocket) {
			synchronized (mLock) {
				if( mMediaPlayer != null ) {
					stopLocalRecord();
					mMediaPlayer.stop();
					mMediaPlayer.unregisterCallback(this);
				}
			}
		}
		refreshMiddleText();
		mPreviewImage.setVisibility(View.VISIBLE);
		isPreview = false;
		
		// Cancels a pending return to live, which would otherwise restart the player after preview
		// stopped.
		mHandler.removeMessages(MSG_SWITCH_TO_PREVIEW);
	}

	/**
	 * Bumps mSeekCookie and wraps the command with it and the app version, e.g. with cookie 7 the
	 * live command becomes {seekcookie:7,appVerion:4,seekmode:1,cameraDir:F}. Binary frames whose
	 * leading int differs from the cookie are dropped, so frames from the previous mode never
	 * reach the restarted player. If the socket is not open, the command is not sent, but the
	 * cookie still changes and the player still restarts.
	 */
	private void setCameraSeekMode(String command) {
		String fullcommand;
		synchronized (mLock) {
			mSeekCookie++;
			fullcommand = "{seekcookie:"+mSeekCookie+",appVerion:"+mAPPVersion+","+command+"}";
			mWorkThread.cancelReqsList();
			startMediaPlayer();
		}
		Log.d(TAG, "setCameraSeekMode WebSocket Send command "+fullcommand);
		if (mMyWebSocketClient != null && mMyWebSocketClient.isOpen()) {
			mMyWebSocketClient.send(fullcommand);
		}
	}

	/**
	 * Preview socket; the socket library calls these methods on its own thread, so view changes go
	 * through mHandler. mPreviewHigh, fixed at construction, selects how binary frames are
	 * handled.
	 */
	class MyWebSocketClient extends WebSocketClient {
		boolean mPreviewHigh = false;

		public MyWebSocketClient(URI serverURI, boolean previewHigh) {
			super(serverURI);
			mPreviewHigh = previewHigh;
		}

		/**
		 * Resets both speed cycles, puts the seek bar at its maximum, hides the start button and
		 * speed tip, and sends the first live command through switchCamera.
		 */
		@Override
		public void onOpen(ServerHandshake handshakedata) {
			Log.i(TAG, "onOpen");
			mBackwardIndex = 0;
			mSpeedIndex = 0;
			mCameraSeekBar.setProgress(mCameraSeekBar.getMax());
			mHandler.sendEmptyMessage(MSG_DISMISS_PREVIEW_START);
			mHandler.sendEmptyMessage(MSG_DISMISS_SPEED_TIP);
			switchCamera();
		}

		/**
		 * Text frames carry a four-character prefix followed by comma-separated name:value pairs,
		 * with names matched by substring. A cameraNum pair clears the list, so later cameraDir
		 * pairs in the same message rebuild it in order. After the prefix, seekmode:3,seekError:2
		 * gives status 3 and error 2. The same text is then tried as JSON for ADAS data.
		 */
		@Override
		public void onMessage(String message) {
			int status = -1, id = -1;
			synchronized (mLock) {
				String command = message.substring(4);
				Log.i(TAG, "onMessage command:"+command);
				String[] paramValues = command.split(",");
				for (String pv : paramValues) {
					String namevalue[] = pv.split(":");
					// contains rather than equals, so a name preceded by a space still matches.
					if( namevalue[0].contains("seekmode") ){
						status = Integer.parseInt(namevalue[1]);
					} else if( namevalue[0].contains("seekError") ){
						id = Integer.parseInt(namevalue[1]);
					} else if( namevalue[0].contains("cameraNum") ){
						mCameraNumber = Integer.parseInt(namevalue[1]);
						mCameraLists.clear();
						mHandler.sendEmptyMessage(MSG_DISMISS_PREVIEW_START);
					}  else if( namevalue[0].contains("cameraDir") ){
						mCameraLists.add( namevalue[1]);
					} else if( namevalue[0].contains("cameraWidth") ){
						int width = Integer.parseInt(namevalue[1]);
					} else if( namevalue[0].contains("cameraHeight") ){
						int height = Integer.parseInt(namevalue[1]);
					} else if( namevalue[0].contains("cameraCur") ){
						mCameraDir = namevalue[1];
					} else if( namevalue[0].contains("cameraComment") ){
						int comment = Integer.parseInt(namevalue[1]);
						Message msg = mHandler.obtainMessage(MSG_PROCESS_COMMENT, comment, 0);
			            mHandler.sendMessage(msg);						
					} else if( namevalue[0].contains("version")) {
						int version = Integer.parseInt(namevalue[1]);
						mDeviceVersion = version;
					} 
				}
			}
			// An error is reported only when both the mode and the error code arrive in the same
			// message.
			if (status != -1 && id != -1){
				Message msg =  mHandler.obtainMessage(MSG_UPDATE_PREVIEW_STATUS, status, id);
				mHandler.sendMessage(msg);
			}
			
			try {
				// Only a JSON body with a non-empty f field and an adasinfo object reaches ADAS;
				// name:value text that fails to parse ends in the JSONException branch and returns
				// quietly.
				JSONObject object = new JSONObject(message.substring(4));
				String f = object.optString("f");
				if(f == null || f.length() <= 0)
					return ;
				
				JSONObject adasResponse = object.optJSONObject("adasinfo");
			
				if(adasResponse == null) {
				    return;
				}
				DrawInfo result = new DrawInfo();
				// Keys missing from config read as 0 through optInt.
				if(adasResponse.optJSONObject("config") != null) {
					JSONObject config = adasResponse.getJSONObject("config");
					AdasConfig adasConfig = new AdasConfig();
					adasConfig.setX(config.optInt("x"));
					adasConfig.setY(config.optInt("y"));
					adasConfig.setIsCalibCredible(config.optInt("cr"));
					result.setConfig(adasConfig);
					Log.d(TAG, adasConfig+"");
				}
				// Each lane gets two points created before they are filled: l0 and l1 for the left
				// lane, r0 and r1 for the right.
				if(adasResponse.optJSONObject("ldw") != null) {
					JSONObject ldw = adasResponse.getJSONObject("ldw");
					LdwInfo ldwResults = new LdwInfo();
					LaneInfo left = new LaneInfo();
					Point[] leftPoints = {new Point(),new Point()};
					left.setPoints(leftPoints);
					ldwResults.setLeft(left);
					
					LaneInfo right = new LaneInfo();
					Point[] rightPoints = {new Point(),new Point()};
					right.setPoints(rightPoints);
					ldwResults.setRight(right);
					ldwResults.getLeft().setIsCredible(ldw.optInt("lcr"));
					ldwResults.getRight().setIsCredible(ldw.optInt("rcr"));
					ldwResults.setState(ldw.optInt("st"));
					ldwResults.getLeft().getPoints()[0].x = ldw.optInt("l0x");
					ldwResults.getLeft().getPoints()[0].y = ldw.optInt("l0y");
					ldwResults.getLeft().getPoints()[1].x = ldw.optInt("l1x");
					ldwResults.getLeft().getPoints()[1].y = ldw.optInt("l1y");
					ldwResults.getRight().getPoints()[0].x = ldw.optInt("r0x");
					ldwResults.getRight().getPoints()[0].y = ldw.optInt("r0y");
					ldwResults.getRight().getPoints()[1].x = ldw.optInt("r1x");
					ldwResults.getRight().getPoints()[1].y = ldw.optInt("r1y");
					result.setLdwResults(ldwResults);
					Log.d(TAG, ldwResults+"");
				}
				if(adasResponse.optJSONObject("fcw") != null) {
					JSONObject fcw = adasResponse.getJSONObject("fcw");
					FcwInfo fcwResults = new FcwInfo();
					fcwResults.setState(fcw.optInt("fcws"));
					fcwResults.setCarNum(fcw.optInt("fcwn"));
					// At least one CarInfo is created even when fcwn is 0, so car[0] can hold the
					// fcwy and fcwh values; fcwn 3 gives three entries.
					final int carnum = fcw.optInt("fcwn") == 0? 1 : fcw.optInt("fcwn");
					CarInfo[] carInfos = new CarInfo[carnum];
					int i = 0;
					for(i = 0; i< carInfos.length; i++) {
						carInfos[i] = new CarInfo();
						RectInt rect = new RectInt();
						carInfos[i].setCarRect(rect);
					}
					fcwResults.setCar(carInfos);
					fcwResults.getCar()[0].getCarRect().setY(fcw.optInt("fcwy"));
					fcwResults.getCar()[0].getCarRect().setH(fcw.optInt("fcwh"));
					// Per-car details come from carinfo; without that array the loop exits at once
					// and only car[0]'s y and h are set. The loop reads carnum entries, and a
					// shorter array makes get throw JSONException, which ends the method before
					// ADAS is updated.
					JSONArray carArray = fcw.optJSONArray("carinfo");
					for(i = 0; i<carnum; i++){
						if(carArray == null){
							break;
						}
						JSONObject car = (JSONObject) carArray.get(i);
						fcwResults.getCar()[i].setDis(car.optInt("dis"));
						fcwResults.getCar()[i].getCarRect().setX(car.optInt("x"));
						fcwResults.getCar()[i].getCarRect().setY(car.optInt("y"));
						fcwResults.getCar()[i].getCarRect().setW(car.optInt("w"));
						fcwResults.getCar()[i].getCarRect().setH(car.optInt("h"));
					}
					result.setFcwResults(fcwResults);
					Log.d(TAG, fcwResults+"");
				}
				
				Log.d(TAG, result +"get Adas info: " + adasResponse.toString());
				// The ADAS singleton draws the result on the overlay registered in initView.
				ADAS adas = ADAS.getInstance(mContext.getApplicationContext());
				adas.setDrawInfo(result);
			} catch (JSONException e) {
				return ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Close and error both reset the UI through MSG_SHOW_PREVIEW_START, which also forgets the
		 * camera list and the device version.
		 */
		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.i(TAG, "onClose");
			mHandler.sendEmptyMessage(MSG_SHOW_PREVIEW_START);
		}

		@Override
		public void onError(Exception ex) {
			Log.i(TAG, "WebSocket onError: " + ex);
			mHandler.sendEmptyMessage(MSG_SHOW_PREVIEW_START);
		}

		/**
		 * High path: each frame starts with a four-byte cookie, and frames from an older seek
		 * command are dropped; the rest is copied out, written to the player if it is a valid
		 * video frame, and parsed for GPS. Low path: the whole buffer is decoded to a bitmap on
		 * mWorkThread.
		 */
		@Override
		public void onMessage(final ByteBuffer bytes) {
			Log.i(TAG, "WebSocket onMessage: " + bytes);
			if (mPreviewHigh) {
				synchronized (mLock) {
					// getInt reads the cookie in the buffer's byte order and moves the position
					// past it.
					int seekIndex = bytes.getInt();
					if( seekIndex != mSeekCookie ){
						Log.d(TAG, "skip this WebSocket Msg mSeekCookie = "+mSeekCookie+" receive seekIndex = "+seekIndex );
						return ;
					}
					try {
						int bufferPosition = bytes.position();
						Log.i(TAG, "WebSocket onMessage:position= "+bufferPosition+",length="+bytes.array().length);
						// The copy length assumes the backing array holds exactly this frame
						// starting at index 0, so the array length minus four bytes remain after
						// the cookie.
						byte[] buf = new byte[bytes.array().length-4];
						bytes.get(buf, 0, buf.length);
						if( mMediaPlayer!=null && utils.isValidVideoFrame(buf) ){
							// During playback or snapshot of the front camera, only frames whose
							// first byte is 'G' are written; other cameras and other modes pass
							// every valid frame.
							if( !mCameraDir.equals(FRONT_CAMERA_STRING) || 
									( mSeekMode!=SEEKMODE_PASTVIDEO_PLAYBACK && mSeekMode!=SEEKMODE_PASTVIDEO_SNAPSHOT ) ||
									buf[0]=='G'){
								mMediaPlayer.writeBuffer(buf);
							} else {
								Log.w(TAG, "Skip error WebSocket message data: "+buf[0]+" "+buf[3]);
							}
						}
						if( utils.isGPSFrame(buf) ){
							GPSData gpsData = utils.createGPSData(buf); 
							Message msg =  mHandler.obtainMessage(MSG_UPDATE_LOCATION, gpsData);
							mHandler.sendMessage(msg);
						}
						// Leaves the buffer positioned just after the cookie, as it was before the
						// copy.
						bytes.position(bufferPosition);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								previwContainerOnClick();
							}
						});
					}
				}

			} else {
				// Low path decodes on the work thread; pending MSG_UPDATE_PREVIEW messages are
				// collapsed into one so the view shows the newest bitmap.
				mWorkThread.addReqWithLimit(new WorkReq() {
					@Override
					public void execute() {
						try {
							mBitmap = BitmapFactory.decodeByteArray(bytes.array(), 0, bytes.array().length);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									previwContainerOnClick();
								}
							});
						}
						mHandler.removeMessages(MSG_UPDATE_PREVIEW);
						mHandler.sendEmptyMessage(MSG_UPDATE_PREVIEW);
					}

					@Override
					public void cancel() {
					}
				});
			}
		}

		@Override
		public void onFragment(Framedata fragment) {
		}

	}

	/**
	 * Holds the view weakly so queued or delayed messages do not keep a detached view alive;
	 * messages for a collected view are dropped.
	 */
	private final static class MyHandler extends Handler {
		private final WeakReference<CameraView> mThis;

		public MyHandler(CameraView cameraView) {
			mThis = new WeakReference<CameraView>(cameraView);
		}

		@Override
		public void handleMessage(Message msg) {
			CameraView cameraView = mThis.get();
			if (cameraView != null) {
				cameraView.doHandleMessage(msg);
			}
		}

	}

	/**
	 * Seek bar progress at the current drag anchor.
	 */
	private int mStartProgress;

	/**
	 * Raw screen coordinates of the current drag anchor.
	 */
	private Point mTouchStart = new Point();
	private int mBackwardIndex = 0;
	private int mSpeedIndex = 0;
	/**
	 * Current seek mode, one of the SEEKMODE values; read by the player restart, the frame filter
	 * and the buttons.
	 */
	private int mSeekMode = SEEKMODE_REALTIME_PREVIEW;
	private TextView mMiddleTextView;

	private RelativeLayout record_main;
	private TextView record_time;
	/**
	 * Incremented under mLock for every seek command; high-path binary frames must carry the same
	 * value.
	 */
	private int mSeekCookie = 0;
	/**
	 * Set by setFullscreenMode; switches taps from toggling preview to toggling the control bar.
	 */
	private boolean mIsFullscreenMode = false;
	/**
	 * Camera count from the device's cameraNum; 0 until reported and after a disconnect, which
	 * makes switchCamera keep the current direction.
	 */
	private int mCameraNumber = 0;
	private String mCameraDir = FRONT_CAMERA_STRING;
	private List<String> mCameraLists = new ArrayList<String>(4);
	private int mAPPVersion = VERSION_SUPPORT_SWPLAYER ;
	/**
	 * -1 until the device sends a version pair, and reset to -1 on close; decides whether a
	 * capture uses a snapshot seek or records the current stream.
	 */
	private int mDeviceVersion = -1;
	/**
	 * True while a capture or local clip is in progress; the capture end paths clear it before
	 * scheduling their work, so a second call finds it already false.
	 */
	private boolean mLocalRecording = false;
	/**
	 * Capture length in seconds, refreshed from preferences by refreshMiddleText.
	 */
	private int mCaptureDuration = 10;
	/**
	 * 1 when a capture started from live, so its end schedules a return to live; cleared once that
	 * switch has run.
	 */
	private int mPreviewModeCapture = 0;
	/**
	 * Path of the .tmp clip being recorded, or null; stopLocalRecord acts only while it is set.
	 */
	private String mRecordFile = null;
	

	/**
	 * Runs each deferred view change on the handler's thread, chosen by msg.what.
	 */
	private void doHandleMessage(Message msg) {
		if (msg.what == MSG_UPDATE_PREVIEW) {
			mPreviewImage.setImageBitmap(mBitmap);
		} else if (msg.what == MSG_SHOW_SD_UNMOUNT || msg.what == MSG_DISMISS_SD_UNMOUNT) {

		} else if (msg.what == MSG_SHOW_PREVIEW_START) {
			// With a device still selected the start button is offered again; without one the
			// no-connection image is shown and the button is hidden.
			RemoteCameraConnectManager.RemoteCameraServerInfo serverInfo = RemoteCameraConnectManager.getCurrentServerInfo();
			if (serverInfo != null) {
				mPreviewStart.setVisibility(View.VISIBLE);
				mPreviewImage.setImageResource(R.drawable.bg_connect);
			} else {
				mPreviewStart.setVisibility(View.INVISIBLE);
				mPreviewImage.setImageResource(R.drawable.no_connect);
			}
			mSwitchCameraView.setVisibility(View.GONE);
			mRecordTip.setVisibility(View.INVISIBLE);//未连接，不显示录制中
			// Camera state is reset so the next connection starts from the front camera and an
			// empty list.
			synchronized (mLock) {
				mCameraNumber = 0;
				mCameraDir = FRONT_CAMERA_STRING;	
				mCameraLists.clear();
			}
			mDeviceVersion=-1;
		} else if (msg.what == MSG_DISMISS_PREVIEW_START) {
			mPreviewStart.setVisibility(View.INVISIBLE);
			// The switch label appears only when the device has more than one camera.
			if( mCameraNumber>1){
				mSwitchCameraView.setText( mCameraNames.get(mCameraDir));
				mSwitchCameraView.setVisibility(View.VISIBLE);
			}
		} else if (msg.what == MSG_DISMISS_SEEKBAR_CONTAINER) {
			if(mSeekContainer.getVisibility() == View.VISIBLE){
				mSeekContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
				mSeekContainer.setVisibility(View.INVISIBLE);
			}
		} else if (msg.what == MSG_DISMISS_SPEED_TIP) {
			mSpeedTip.setVisibility(View.GONE);
		} else if (msg.what == MSG_HIDE_CONTROL_BAR) {
			hideControlBar();
		} else if (msg.what == MSG_UPDATE_PREVIEW_STATUS) {
			updatePreviewError(msg.arg1,msg.arg2);
		} else if( msg.what == MSG_SWITCH_TO_PREVIEW ){
			// Returns to live only when the finished capture had started from live, and shows a
			// toast about the switch.
			if( mPreviewModeCapture == 1 )
			{
				mSeekMode = SEEKMODE_REALTIME_PREVIEW;	
				String command = "seekmode:"+mSeekMode;
				setCameraSeekMode(command);								
				Toast toast = Toast.makeText(mContext, mContext.getString(R.string.seek_switch_preview), Toast.LENGTH_LONG);
				toast.show();
				mPreviewModeCapture = 0;
			}
		} else if( msg.what == MSG_PROCESS_COMMENT ){
			processComment( msg.arg1);
		} else if( msg.what == MSG_UPDATE_LOCATION ){
			onVideoLocationChange( ( GPSData) msg.obj);
		}else if( msg.what == MSG_TIP_CONNECTION_GONE ){
			mStatusText.setVisibility(View.GONE);
			mPreviewStart.setVisibility(View.INVISIBLE);
		}else if( msg.what == MSG_TIP_RECORD_HINT ){
			// Re-sends itself every second to blink the red dot; stopLocalRecord removes the
			// pending message to end the blinking.
			if (mRecordTip.getVisibility() == View.VISIBLE) {
				mRecordTip.setVisibility(View.INVISIBLE);
			} else {
				mRecordTip.setVisibility(View.VISIBLE);
			}
			mHandler.sendEmptyMessageDelayed(MSG_TIP_RECORD_HINT, 1000);
		}
	}

	private void processComment( int comment) {
	}

	/**
	 * Only status 1 (live) or 3 (playback) combined with a known error code gives a toast and a
	 * new command; for playback the device is asked to restart at 0%. Example: status 3 with error
	 * 2 shows the seek-failure text plus the playback text and sends seekmode:3, seekpercent:0.
	 * Any capture flag is cleared.
	 */
	private void updatePreviewError(int status,int error) {
		String str;
		if( status == SEEKMODE_REALTIME_PREVIEW ){
			str = mContext.getString(R.string.seek_switch_preview);
		} else if( status == SEEKMODE_PASTVIDEO_PLAYBACK ){
			str = mContext.getString(R.string.seek_switch_playback);
		} else {
			return;
		}

		refreshMiddleText();

		String error_;
		if( error == SEEKERROR_NO_STORAGE ){
			error_ = mContext.getString( R.string.seek_error_nostorage);
		} else if( error == SEEKERROR_SEEK_FAIL ) {
			error_ = mContext.getString( R.string.seek_error_seek);
		} else if( error == SEEKERROR_PLAYBACK_FAIL ) {
			error_ = mContext.getString( R.string.seek_error_playback);
		} else {
			return;
		}

		if( mMediaPlayer!=null )
			mSeekMode = status;
		Toast toast = Toast.makeText(mContext, error_+"! "+str, Toast.LENGTH_LONG);
		toast.show();
		mSpeedTip.setVisibility(View.GONE);
		mLocalRecording = false;

		String command;
		if( status == SEEKMODE_REALTIME_PREVIEW ){
			command = "seekmode:"+SEEKMODE_REALTIME_PREVIEW+",cameraDir:"+mCameraDir;
			mSeekMode = SEEKMODE_REALTIME_PREVIEW;
		} else {
			command = "seekmode:"+SEEKMODE_PASTVIDEO_PLAYBACK+", seekpercent:0";
			mSeekMode = SEEKMODE_PASTVIDEO_PLAYBACK;	
		}
		if( mSeekMode == SEEKMODE_REALTIME_PREVIEW && img_play!=null ){
			img_play.setBackgroundResource(R.drawable.play_icon);
		}
		setCameraSeekMode(command);
	}
	
	/**
	 * Ends a capture exactly as onRecorderDone does.
	 */
	public void stopRecordNew() {
		if( mLocalRecording ) {
			mLocalRecording = false;
			
			if( mPreviewModeCapture == 1 )
			{
				mHandler.sendEmptyMessageDelayed(MSG_SWITCH_TO_PREVIEW, mCapturePastVideoDuration );
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopLocalRecord();
					refreshMiddleText();
					Toast.makeText(mContext, getContext().getResources().getText(R.string.capture_complete),
							Toast.LENGTH_SHORT).show();
					if (mIsFullscreenMode) {
						mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, DELAY_HIDE_CONTROL_BAR);
					}
				}
			});
		}
	}

	/**
	 * Clears the flag at once so a repeated call does nothing, schedules the return to live after
	 * mCapturePastVideoDuration when the capture came from live, and does the file rename and
	 * toast on the handler thread.
	 */
	public void onRecorderDone() {
		if( mLocalRecording ) {
			mLocalRecording = false;
			
			if( mPreviewModeCapture == 1 )
			{
				mHandler.sendEmptyMessageDelayed(MSG_SWITCH_TO_PREVIEW, mCapturePastVideoDuration );
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopLocalRecord();
					refreshMiddleText();
					Toast.makeText(mContext, getContext().getResources().getText(R.string.capture_complete),
							Toast.LENGTH_SHORT).show();
					if (mIsFullscreenMode) {
						mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, DELAY_HIDE_CONTROL_BAR);
					}
				}
			});
		}
	}

	/**
	 * Does nothing without an open file, so every player restart can call it. The rename cuts the
	 * name at the first ".tmp", turning C<timestamp>.mp4.tmp into C<timestamp>.mp4.
	 */
	private void stopLocalRecord() {
		if( mRecordFile!=null) {
			mMediaPlayer.stopRecord();
			mLocalRecording = false;
			
			File tmp = new File(mRecordFile);
			String mp4 = mRecordFile.substring( 0, mRecordFile.indexOf(".tmp"));
			tmp.renameTo( new File(mp4) );
			
			mRecordFile = null;
			mHandler.removeMessages(MSG_TIP_RECORD_HINT);
			mRecordTip.setVisibility(View.INVISIBLE);
		}	
	}

	/**
	 * In fullscreen, each progress report cancels the bar's auto-hide and keeps it visible; the
	 * work is posted because the report comes from a player callback.
	 */
	public void onRecorderProcess(final int process) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		final int timeMax = Integer.parseInt(preferences.getString("key_capture_time", "10"));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (record_main.getVisibility() == View.VISIBLE) {
				}
				if (mIsFullscreenMode) {
					mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
					mControlBar.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * Formats milliseconds as minutes and seconds with two digits each, adding hours when needed:
	 * 65000 gives 01:05 and 3725000 gives 1:02:05.
	 */
	private String stringForTime(long timeMs) {
            int totalSeconds = (int)timeMs / 1000;
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;
            if (hours > 0) {
                return String.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                return String.format("%02d:%02d", minutes, seconds).toString();
            }
	}

	/**
	 * Forwards the position to the fragment when one is set; always returns 0.
	 */
	public int onVideoLocationChange(GPSData location) {
		if( mQuickTrackFragment!= null) {
			mQuickTrackFragment.setVideoLocation(location);
		}
		return 0;
	}


	/**
	 * Removes the preview's bottom margin, swaps in the small-screen icon and makes the bar
	 * translucent; from now on taps toggle the bar instead of the preview.
	 */
	public void setFullscreenMode() {
		mIsFullscreenMode = true;
		MarginLayoutParams lp = (MarginLayoutParams) mPreviwContainer.getLayoutParams();
		lp.bottomMargin = 0;
		mPreviwContainer.setLayoutParams(lp);
		mFullscreenBtn.setImageResource(R.drawable.btn_smallscreen);
		mControlBar.setBackgroundColor(getResources().getColor(
                        R.color.cameraview_controlbar_background_translucent));
	}

	public boolean getFullscreenMode() {
		return mIsFullscreenMode;
	}

	/**
	 * Hides the system bars through decor view flags, adding one more flag from API 19, and hides
	 * the control bar; mContext must be an Activity or the cast throws ClassCastException.
	 */
	public void hideControlBar() {
		if (Build.VERSION.SDK_INT >= 19) {
			((Activity) mContext).getWindow().getDecorView()
					.setSystemUiVisibility(0x00000004 | 0x00000100 | 0x00000400 | 0x00000800);
		} else {
			((Activity) mContext).getWindow().getDecorView()
					.setSystemUiVisibility(0x00000004 | 0x00000100 | 0x00000400);
		}
		mControlBar.setVisibility(View.GONE);
		mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
	}

	/**
	 * Brings the bar above the preview and schedules it to hide after DELAY_HIDE_CONTROL_BAR; the
	 * system UI flags are set only in fullscreen.
	 */
	public void showControlBar() {
		if (mIsFullscreenMode) {
			((Activity) mContext).getWindow().getDecorView()
					.setSystemUiVisibility(0x00000004 | 0x00000100 | 0x00000400);
		}
		mControlBar.bringToFront();
		mControlBar.setVisibility(View.VISIBLE);
		mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, DELAY_HIDE_CONTROL_BAR);
	}

	/**
	 * True only when the status text is visible and reads the no-connection text; showDiscontect
	 * sets that text but hides it.
	 */
	public boolean isPlayButtonVisibile() {
		return mStatusText.getVisibility() == View.VISIBLE
				&& mStatusText.getText().toString().equals(getResources().getString(R.string.tip_no_connect));
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
