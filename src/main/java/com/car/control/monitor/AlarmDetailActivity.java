/*
 * Shows the details of one alarm message. It loads the message by row id from cloud storage, fills
 * in the device name, time and title, and draws the alarm position on the map. With the Baidu map
 * it also reverse-geocodes that position into a place name. It then asks AlarmMsgManager for photo
 * and video paths for the front, rear and inside camera slots. The path callbacks store those
 * paths in shared fields and update each slot with a cached thumbnail, or leave it waiting for
 * onThumbnailCacheDone. Download callbacks show progress through the handler, write finished local
 * paths back into the message JSON, and retry failed downloads.
 */
package com.car.control.monitor;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.common.ThumbnailCacheManager;
import com.car.common.map.BaiduMapTrackView;
import com.car.common.map.MapTrackView;
import com.car.control.BaseActivity;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.DownloadTask;
import com.car.control.util.HttpDownloadManager;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the photo and video path notifier, the geocoder listener, the thumbnail cache listener
 * and the download listener, so every callback below updates the same three slot views and path
 * fields.
 */
public class AlarmDetailActivity extends BaseActivity implements 
	AlarmMsgManager.PhotoFilePathNotifier, AlarmMsgManager.VideoFilePathNotifier, OnGetGeoCoderResultListener,
	ThumbnailCacheManager.ThumbnailCacheListener, HttpDownloadManager.OnDownloadListener
{
	private final static String TAG = "AlarmDetailActivity";
    public static final String KEY_MSG_ID = "key_msg_id";
    public static final String MSG_FROM = "msg_from";
    /**
     * Handler message codes for download progress in the front, rear and inside slots; the
     * percentage travels in arg1.
     */
    private final static int MSG_FRONT_CAPTURE_VIDEO = 256;
    private final static int MSG_REAR_CAPTURE_VIDEO = 257;
    /**
     * The retry message carries a cloned DownloadTask in obj, which handleMessage submits again.
     */
    private final static int MSG_RETRYT_DOWNLOAD = 258;
    private final static int MSG_INSIDE_CAPTURE_VIDEO = 259;
    
    ImageView img_back;
    private MapTrackView mMapView;
    private Type.MsgInfo mMsgInfo;
    
    /**
     * Each slot (front, rear, inside) has a capture image, a play overlay shown for videos, a tips
     * text used for progress or "none", and a wrapper that is hidden when the slot has nothing.
     */
    private ImageView mFrontCapture, mRearCapture, mInsideCapture, mFrontCapturePlay, mRearCapturePlay, mInsideCapturePlay;
    private TextView mFrontTips, mRearTips, mInsideTips;
    private LinearLayout mFrontCaptureLayout, mRearCaptureLayout, mInsideCaptureLayout;
    private GeoCoder mSearch;

    /**
     * Photo paths per slot, set only by filePathNotifyPhoto; the code treats a value as a local
     * file, an "http" URL still to be fetched, the marker "no_mapping_key", or null/empty.
     */
    private String mFrontPath, mRearPath, mInsidePath;
    /**
     * Video paths per slot, set only by filePathNotifyVideo, with the same kinds of values as the
     * photo paths.
     */
    private String mVideoFront, mVideoRear, mVideoInside;
    private TextView mAlarmDevice;
    private TextView mAlarmTitle;
    private TextView mAlarmTime;
    /**
     * Download attempt counters per slot, raised in onDownloadStart by the first letter of the
     * task's file path and reset in refreshMsgDetail; onDownloadEnd stops retrying once a counter
     * reaches 3.
     */
    private int mFDownloadCount = 0;
    private int mBDownloadCount = 0;
    private int mIDownloadCount = 0;

    /* 创建mHandler对象，并通过重写handlemessage方法来处理消息队列中的消息 */
    private Handler mHandler = new MyHandler(this);
    
    /**
     * Holds the activity only weakly, so delayed retry and map lifecycle messages do not keep a
     * finished activity alive; once it is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
    	final WeakReference<AlarmDetailActivity> mOutside;
    	
    	public MyHandler(AlarmDetailActivity outside) {
			mOutside = new WeakReference<AlarmDetailActivity>(outside);
		}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		AlarmDetailActivity outside = mOutside.get();
    		if (outside != null) {
    			outside.handleMessage(msg);
    		}
    	}
    }
    
    /**
     * Runs on the looper the handler was created on, which is the thread that built the activity,
     * so the view updates here are made on that thread.
     */
    void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FRONT_CAPTURE_VIDEO:
			// For example, arg1 = 42 shows the downloading text followed by " 42%".
			mFrontTips.setText(getString(R.string.alarm_capture_downloading)
					.toString() + " " + msg.arg1 + "%");
			break;
		case MSG_REAR_CAPTURE_VIDEO:
			mRearTips.setText(getString(R.string.alarm_capture_downloading)
					.toString() + " " + msg.arg1 + "%");
			break;
		case MSG_INSIDE_CAPTURE_VIDEO:
			mInsideTips.setText(getString(R.string.alarm_capture_downloading)
					.toString() + " " + msg.arg1 + "%");
			break;

		case MSG_RETRYT_DOWNLOAD: {
            DownloadTask dt = (DownloadTask)msg.obj;
            // Submits the cloned task again; its start raises the slot's attempt counter through
            // onDownloadStart.
            HttpDownloadManager.instance().requestMultiDownload(dt);
            } break;
		}
	}
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(this, getTitle().toString(),
                    getString(R.string.monitor_fragment));
        }
        mAlarmDevice = (TextView)findViewById(R.id.alarm_device);
        mAlarmTitle = (TextView)findViewById(R.id.alarm_title);
        mAlarmTime = (TextView)findViewById(R.id.alarm_time);

        
        mFrontCapture = (ImageView)findViewById(R.id.front_capture);
        mRearCapture = (ImageView)findViewById(R.id.rear_capture);
        mInsideCapture = (ImageView)findViewById(R.id.inside_capture);
        mFrontCapturePlay = (ImageView)findViewById(R.id.item_type_video_front);
        mInsideCapturePlay = (ImageView)findViewById(R.id.item_type_video_inside);
        mRearCapturePlay = (ImageView)findViewById(R.id.item_type_video_rear);
        mInsideCapturePlay = (ImageView)findViewById(R.id.item_type_video_inside);
        mFrontTips = (TextView)findViewById(R.id.front_tips);
        mRearTips = (TextView)findViewById(R.id.rear_tips);
        mInsideTips = (TextView)findViewById(R.id.inside_tips);
        mFrontCaptureLayout = (LinearLayout)findViewById(R.id.front_capture_wrapper);
        mRearCaptureLayout = (LinearLayout)findViewById(R.id.rear_capture_wrapper);
        mInsideCaptureLayout = (LinearLayout)findViewById(R.id.inside_capture_wrapper);
        
        //获取地图控件引用
        mMapView = MapTrackView.create(this);
        // The map view is created in code and added into the bmapView container; its lifecycle is
        // forwarded from onResume, onPause and onDestroy.
        mMapView.onCreate(savedInstanceState);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.bmapView);
        rl.addView(mMapView);
        mMapView.setShowCarInfo(false);
        
        // Reverse geocoding is set up only for the Baidu map implementation; with any other map,
        // mSearch stays null and the address text is never filled.
        if (mMapView instanceof BaiduMapTrackView) {
        	// 初始化搜索模块，注册事件监听
        	mSearch = GeoCoder.newInstance();
        	mSearch.setOnGetGeoCodeResultListener(this);
        }
        
        final Intent intent = getIntent();
        if (intent != null) {
            refreshMsgDetail(intent);
        }
        
        // Registered here and removed in onDestroy; it delivers thumbnails that getThumbnail could
        // not return straight away.
        ThumbnailCacheManager.instance().addThumbnailCacheListener(this);

        img_back = (ImageView) findViewById(R.id.warn_detail_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        }

        // Returns true for every item, so all option selections are treated as handled.
        return true;
    }

    /**
     * Called from onCreate and onNewIntent. A missing id gives -1 and nothing happens. A null
     * WebSocketUtil closes the screen. A message not found in storage is logged and the current UI
     * is left as it was.
     */
    private void refreshMsgDetail(final Intent intent) {
        long msgId = intent.getLongExtra(KEY_MSG_ID, -1);
        String from = intent.getStringExtra(MSG_FROM);
        if (msgId >= 0) {
            if (WebSocketUtil.getInstance() == null) {
                finish();
                return;
            }
            Type.MsgInfo mi = null;
            CloudStorage cs = CloudConfig.getCloudStorage();
            if (cs != null) {
                mi = cs.getOneMsg(msgId);
            }
            if (mi == null) {
                Log.e(TAG,
                        "Msg of rowId:" + msgId + " is null");
                return;
            }

            // Clears the system notification for the message now being shown.
            CarNotificationManager.instance().removeMessageNotification(mi);

            // Nicknames are stored in the default preferences under the sender id; an empty or
            // missing nickname falls back to the raw sender id.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String nickName = sp.getString(mi.from,
                        null);
            if (nickName != null && nickName.length() > 0) {
                mAlarmDevice.setText(nickName);
            } else {
                mAlarmDevice.setText(mi.from);
            }
            
            SimpleDateFormat formatter = new SimpleDateFormat(
            		"yyyy-MM-dd HH:mm:ss", Locale.US);
            // sendTime is in seconds, so it is multiplied by 1000 to give the milliseconds Date
            // expects.
            String formatTimeString = formatter.format(new Date(mi.sendTime * 1000L));
            mAlarmTime.setText(formatTimeString);

            try {
                JSONObject jso = new JSONObject(mi.content);
                String title = null;

                // Alarm types 0, 1, 4 and 5 replace the title with a localized string; any other
                // type keeps the message's "text" field. optString returns "" when the field is
                // missing, so the title may be set to empty.
                if (jso.has("alarmType")) {
                    int alarmType = jso.getInt("alarmType");
                    title = jso.optString("text");
                    if (alarmType == 0) {
                        title = getResources().getString(R.string.start_alarm);
                    } else if (alarmType == 1) {
                        title = getResources().getString(R.string.shake_alarm);
                    } else if (alarmType == 4) {
                        title = getResources().getString(R.string.image_alarm);
                    } else if (alarmType == 5) {
                        title = getResources().getString(R.string.video_alarm);
                    }

                    if (title != null) {
                        mAlarmTitle.setText(title);
                    }
                } else {
                    title = jso.optString("text");
                    if (title != null){
                        mAlarmTitle.setText(title);
                    }
                }

                // getInt throws if lat or lng is missing, which skips the map and geocoding in the
                // catch. The capture slots below are still reset and loaded, because they come
                // after the try block.
                int intLat = jso.getInt("lat");
                int intLng = jso.getInt("lng");
                // Both values equal to zero are treated as "no position", so no marker and no
                // address lookup are made.
                if ((intLat == 0) && (intLng == 0)) {
                    // 好像没坐标呀
                } else {
                    // Coordinates arrive as integer millionths of a degree; for example, 31230416
                    // becomes 31.230416.
                    double lat = intLat / 1000000.0;
                    double lng = intLng / 1000000.0;
                    int type = jso.optInt("coordtype");

                    LatLng ll = new LatLng(lat, lng);
                    // Converts GPS and COMMON coordinates into Baidu coordinates only for the
                    // reverse geocode; any other coordtype is used unchanged. The map marker below
                    // gets the unconverted values together with coordType, not ll.
                    if (type == GPSData.COORD_TYPE_GPS) {
                        CoordinateConverter converter = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(ll);
                        ll = converter.convert();
                    } else if (type == GPSData.COORD_TYPE_AMAP) {
                        CoordinateConverter converter = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.COMMON);
                        converter.coord(ll);
                        ll = converter.convert();
                    }

                    GPSData gpsData = new GPSData();
                    gpsData.latitude = lat;
                    gpsData.longitude = lng;
                    gpsData.coordType = type;
                    mMapView.drawTrackCar(gpsData);

                    if (mSearch != null) {
                    	mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                    			.location(ll));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            
            }
            
            // Resets the counters and puts all three slots back into the "downloading" state
            // before new paths are requested, so a second intent does not show the previous
            // message's captures.
            mFDownloadCount = 0;
            mBDownloadCount = 0;
            mIDownloadCount = 0;
            mFrontCaptureLayout.setVisibility(View.VISIBLE);
            mRearCaptureLayout.setVisibility(View.VISIBLE);
            mInsideCaptureLayout.setVisibility(View.VISIBLE);
            mFrontCapture.setVisibility(View.GONE);
            mFrontTips.setVisibility(View.VISIBLE);
            mFrontTips.setText(R.string.alarm_capture_downloading);
            mRearCapture.setVisibility(View.GONE);
            mRearTips.setVisibility(View.VISIBLE);
            mRearTips.setText(R.string.alarm_capture_downloading);
            mInsideCapture.setVisibility(View.GONE);
            mInsideTips.setVisibility(View.VISIBLE);
            mInsideTips.setText(R.string.alarm_capture_downloading);
            
            mMsgInfo = mi;
            AlarmMsgManager.create();
            AlarmMsgManager.instance().setFrom(from);
            // Passes this activity three times, since it implements both path notifier interfaces
            // and the download listener; the results arrive later through
            // filePathNotifyPhoto/Video and the download callbacks.
            AlarmMsgManager.instance().getFilePath(mi, this, this, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");

        refreshMsgDetail(intent);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThumbnailCacheManager.instance().removeThumbnailCacheListener(this);
		// Drops pending retry messages and delayed map runnables so none of them run against a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if (mSearch != null) mSearch.destroy();
		mMapView.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Map resume and location are deferred by 500 ms. onPause posts its runnable the same way,
        // so a quick pause and resume run in the order they were posted.
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mMapView.onResume();
                mMapView.setLocationEnabled(true);
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mMapView.onPause();
                mMapView.setLocationEnabled(false);
            }
        }, 500);
    }
	
	/**
	 * Splits the path at its last slash into directory and file name; for example, "/a/b/x.jpg"
	 * gives directory "/a/b" and current file "x.jpg" for the photo viewer.
	 */
	private void imageShowJumping(String path) {
		if (path == null) {
			return;
		}
        int pos = path.lastIndexOf("/");
        String name = path.substring(pos + 1);
        String s = path.substring(0, pos);
        Intent intent = new Intent(AlarmDetailActivity.this,
                PhotoActivity.class);
        intent.putExtra("key_photo_path", s);
        intent.putExtra("key_photo_current", name);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void videoShowJumping(String path) {
		if (path == null) {
			return;
		}
		// Opens the local file through a file URI with a generic video MIME type.
		File f = new File(path);
		Intent intent = new Intent(AlarmDetailActivity.this, VideoActivity.class);
		intent.putExtra("title_name", "碰撞报警");
		intent.setDataAndType(Uri.fromFile(f), "video/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * The photo and video checks are independent, so if both paths qualify, both viewers are
     * started.
     */
    public void onFrontCaptureClick(View v) {
        if (mFrontPath != null && mFrontPath.endsWith(".jpg")) {
        	imageShowJumping(mFrontPath);
        }
        if (mVideoFront != null && mVideoFront.endsWith(".mp4")){
        	videoShowJumping(mVideoFront);
        }
    }
    
    public void onRearCaptureClick(View v) {
        if (mRearPath != null && mRearPath.endsWith(".jpg")) {
        	imageShowJumping(mRearPath);
        }
        if (mVideoRear != null && mVideoRear.endsWith(".mp4")) {
        	videoShowJumping(mVideoRear);
        }
    }
    
    public void onInsideCaptureClick(View v) {
        if (mInsidePath != null && mInsidePath.endsWith(".jpg")) {
        	imageShowJumping(mInsidePath);
        }
        if (mVideoInside != null && mVideoInside.endsWith(".mp4")) {
        	videoShowJumping(mVideoInside);
        }
    }
    
	/**
	 * Left empty because this screen only issues reverse lookups.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null result or any search error leaves the address text unchanged.
		if (result == null
			|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		
		String title;
		// Uses the first POI name when there is one, and otherwise the formatted address; the
		// address itself is only logged.
		if (result.getPoiList() != null
			&& result.getPoiList().size() > 0
			&& result.getPoiList().get(0) != null)
		{
			title = result.getPoiList().get(0).name;
		} else {
			title = result.getAddress();
		}
		String address = result.getAddress();

		Log.d(TAG, "address:" + address + ", title:" + title);

		TextView view = (TextView)findViewById(R.id.alarm_address);
		view.setText(title);
	}
	
	@Override
	public void onThumbnailCacheDone(String url, String key, int type,
			Bitmap bitmap) {
		Log.i(TAG,"onThumbnailCacheDone:url = "
				+ url + " ,key= " + key + " ,type = " + type + " ,bitmap = " + bitmap);
		// Handles only type 3, the same type this screen passes to getThumbnail.
		if (type == 3) {
			String str = "";
			boolean isGetThumb = false;
			// Thumbnails for URLs that match none of the six current paths, such as those from a
			// message shown earlier, are ignored.
			if ((mFrontPath != null && mFrontPath.equals(url))
					|| (mRearPath != null && mRearPath.equals(url))
					|| (mInsidePath != null && mInsidePath.equals(url))
					|| (mVideoFront != null && mVideoFront.equals(url))
					|| (mVideoRear != null && mVideoRear.equals(url))
					|| (mVideoInside != null && mVideoInside.equals(url))) {
				isGetThumb = true;
			}

			if (isGetThumb) {
				str = url.substring(url.length() - 22, url.length() - 21);
				// A null bitmap means no thumbnail could be made, so the matching slot shows
				// "none" and its wrapper is hidden.
				if (bitmap != null) {
					if (str.equals("F")) {
						mFrontTips.setVisibility(View.GONE);
						mFrontCapture.setVisibility(View.VISIBLE);
						mFrontCapture.setImageBitmap(bitmap);
						// The play overlay is shown only for mp4 URLs, marking the slot as a
						// video.
						if (url.endsWith("mp4")) {
							mFrontCapturePlay.setVisibility(View.VISIBLE);
						}
					}
					if (str.equals("B")) {
						mRearTips.setVisibility(View.GONE);
						mRearCapture.setVisibility(View.VISIBLE);
						mRearCapture.setImageBitmap(bitmap);
						if (url.endsWith("mp4")) {
							mRearCapturePlay.setVisibility(View.VISIBLE);
						}
					}
					if (str.equals("I")) {
						mInsideTips.setVisibility(View.GONE);
						mInsideCapture.setVisibility(View.VISIBLE);
						mInsideCapture.setImageBitmap(bitmap);
						if (url.endsWith("mp4")) {
							mInsideCapturePlay.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (str.equals("F")) {
						mFrontTips.setText(R.string.alarm_capture_none);
						mFrontCaptureLayout.setVisibility(View.GONE);
					}
					if (str.equals("B")) {
						mRearTips.setText(R.string.alarm_capture_none);
						mRearCaptureLayout.setVisibility(View.GONE);
					}
					if (str.equals("I")) {
						mInsideTips.setText(R.string.alarm_capture_none);
						mInsideCaptureLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}

    
    
    
	/**
	 * The slot is chosen by the first letter of getFilePath; a path starting with any other letter
	 * changes no counter.
	 */
	@Override
	public void onDownloadStart(DownloadTask task) {
		Log.i(TAG , "onDownloadStart");
        if (task.getFilePath() != null) {
            if ((task.getFilePath()).startsWith("F")) {
                mFDownloadCount ++;
            }
            if ((task.getFilePath()).startsWith("B")) {
                mBDownloadCount ++;
            }
            if ((task.getFilePath()).startsWith("I")) {
                mIDownloadCount ++;
            }
        }
	}

	@Override
	public void onDownloadEnd(DownloadTask task, boolean succeed) {
		Log.i(TAG , "onDownloadEnd:succeed = " + succeed);
		JSONObject jso = null;
		CloudStorage cs;
		if (succeed) {
			if (task.getFilePath() != null) {
				// On success, getFilePath gives the slot letter and getPathName the local file.
				// The slot is refreshed while the other two keep their current values, and the
				// local path is written into the message JSON and saved under dbRowId through
				// CloudStorage.
				if (task.getPathName().endsWith(".mp4")) {
					// 确保下载完成后在回调
					if ((task.getFilePath()).startsWith("F")) {
						// Front video: the new path goes first and the rear and inside values are
						// passed back unchanged, so only the front slot changes.
						filePathNotifyVideo(task.getPathName(),mVideoRear, mVideoInside);
						String newContent;
						try {
							jso = new JSONObject(mMsgInfo.content);
							// The key depends on the slot: videourl for front, videourlrear for
							// rear, videourlinside for inside; photos use imgurl, imgurlrear and
							// imgurlinside.
							jso.put("videourl", task.getPathName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						newContent = jso.toString();
						// The in-memory message is updated as well, so a later slot in this same
						// message builds on content that already holds this path.
						mMsgInfo.content = newContent;
						cs = CloudConfig.getCloudStorage();
						if (cs != null) {
							cs.updateMsgContent(mMsgInfo.dbRowId, newContent);
						}

					}
					if ((task.getFilePath()).startsWith("B")) {
						filePathNotifyVideo(mVideoFront,task.getPathName(),mVideoInside);
						String newContent;
						try {
							jso = new JSONObject(mMsgInfo.content);
							jso.put("videourlrear", task.getPathName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						newContent = jso.toString();
						mMsgInfo.content = newContent;
						cs = CloudConfig.getCloudStorage();
						if (cs != null) {
							cs.updateMsgContent(mMsgInfo.dbRowId, newContent);
						}

					}
					if ((task.getFilePath()).startsWith("I")) {
						filePathNotifyVideo(mVideoFront, mVideoRear, task.getPathName());
						String newContent;
						try {
							jso = new JSONObject(mMsgInfo.content);
							jso.put("videourlinside", task.getPathName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						newContent = jso.toString();
						mMsgInfo.content = newContent;
						cs = CloudConfig.getCloudStorage();
						if (cs != null) {
							cs.updateMsgContent(mMsgInfo.dbRowId, newContent);
						}
					}

				} else if (task.getPathName().endsWith(".jpg")) {
					// 确保下载完成后在回调
					if ((task.getFilePath()).startsWith("F")) {
						filePathNotifyPhoto(task.getPathName(),mRearPath, mInsidePath);
						String newContent;
						try {
							jso = new JSONObject(mMsgInfo.content);
							jso.put("imgurl", task.getPathName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						newContent = jso.toString();
						mMsgInfo.content = newContent;
						cs = CloudConfig.getCloudStorage();
						if (cs != null) {
							cs.updateMsgContent(mMsgInfo.dbRowId, newContent);
						}

					}
					if ((task.getFilePath()).startsWith("B")) {
						filePathNotifyPhoto(mFrontPath,task.getPathName(),mInsidePath);
						String newContent;
						try {
							jso = new JSONObject(mMsgInfo.content);
							jso.put("imgurlrear", task.getPathName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						newContent = jso.toString();
						mMsgInfo.content = newContent;
						cs = CloudConfig.getCloudStorage();
						if (cs != null) {
							cs.updateMsgContent(mMsgInfo.dbRowId, newContent);
						}

					}
					if ((task.getFilePath()).startsWith("I")) {
						filePathNotifyPhoto(mFrontPath, mRearPath, task.getPathName());
						String newContent;
						try {
							jso = new JSONObject(mMsgInfo.content);
							jso.put("imgurlinside", task.getPathName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						newContent = jso.toString();
						mMsgInfo.content = newContent;
						cs = CloudConfig.getCloudStorage();
						if (cs != null) {
							cs.updateMsgContent(mMsgInfo.dbRowId, newContent);
						}
					}
				}
			}
		} else {
			// On failure, a slot whose counter is below 3 is retried with a clone after 1000 ms.
			// Once the counter reaches 3, the slot is marked "no_mapping_key" and shows "none".
			// Trace: start 1 fails, retry; start 2 fails, retry; start 3 fails, marked.
			if (task.getFilePath() != null) {
				if (task.getPathName().endsWith(".mp4")) {
					// 失败未满三次则延迟重试，否则标记为无文件
					if ((task.getFilePath()).startsWith("F")) {
						if (mFDownloadCount >= 3) {									
							filePathNotifyVideo("no_mapping_key", mVideoRear, mVideoInside);
						}else {
							DownloadTask newTask = task.cloneTask();
							Message msg = mHandler.obtainMessage(MSG_RETRYT_DOWNLOAD, newTask);
				            mHandler.sendMessageDelayed(msg, 1000);
						}
					}
					if ((task.getFilePath()).startsWith("B")) {
						if (mBDownloadCount >= 3) {
							filePathNotifyVideo(mVideoFront, "no_mapping_key", mVideoInside);
						}else {
							DownloadTask newTask = task.cloneTask();
							Message msg = mHandler.obtainMessage(MSG_RETRYT_DOWNLOAD, newTask);
				            mHandler.sendMessageDelayed(msg, 1000);
						}
					}
					if ((task.getFilePath()).startsWith("I")) {
						if (mIDownloadCount >= 3) {
							filePathNotifyVideo(mVideoFront, mVideoRear, "no_mapping_key");
						}else {
							DownloadTask newTask = task.cloneTask();
							Message msg = mHandler.obtainMessage(MSG_RETRYT_DOWNLOAD, newTask);
				            mHandler.sendMessageDelayed(msg, 1000);
						}
					}

				} else if (task.getPathName().endsWith(".jpg")) {
					if ((task.getFilePath()).startsWith("F")) {
						if (mFDownloadCount >= 3) {									
							filePathNotifyPhoto("no_mapping_key", mRearPath, mInsidePath);
						}else {
							DownloadTask newTask = task.cloneTask();
							Message msg = mHandler.obtainMessage(MSG_RETRYT_DOWNLOAD, newTask);
				            mHandler.sendMessageDelayed(msg, 1000);
						}
					}
					if ((task.getFilePath()).startsWith("B")) {
						if (mBDownloadCount >= 3) {
							filePathNotifyPhoto(mFrontPath, "no_mapping_key", mInsidePath);
						}else {
							DownloadTask newTask = task.cloneTask();
							Message msg = mHandler.obtainMessage(MSG_RETRYT_DOWNLOAD, newTask);
				            mHandler.sendMessageDelayed(msg, 1000);
						}
					}
					if ((task.getFilePath()).startsWith("I")) {
						if (mIDownloadCount >= 3) {
							filePathNotifyPhoto(mFrontPath, mRearPath, "no_mapping_key");
						}else {
							DownloadTask newTask = task.cloneTask();
							Message msg = mHandler.obtainMessage(MSG_RETRYT_DOWNLOAD, newTask);
				            mHandler.sendMessageDelayed(msg, 1000);
						}
					}
				}
			}
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask task, int progress) {
		Log.i(TAG , "onDownloadProgress:" + task.getFilePath() + " progress = " + progress);
		Message msg = null;
		if (task.getFilePath().startsWith("F")) {
			msg = new Message();
			msg.what = MSG_FRONT_CAPTURE_VIDEO;
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
		}
		if (task.getFilePath().startsWith("B")) {
			msg = new Message();
			msg.what = MSG_REAR_CAPTURE_VIDEO;
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
		}
		if (task.getFilePath().startsWith("I")) {
			msg = new Message();
			msg.what = MSG_INSIDE_CAPTURE_VIDEO;
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void filePathNotifyVideo(String... path) {
		
		Log.i(TAG , "filePathNotifyVideo");
		mVideoFront = path[0];
		mVideoRear = path[1];
		mVideoInside = path[2];
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null or empty paths and "no_mapping_key" hide the slot. An "http" path leaves
				// the slot showing "downloading". A local path shows the cached thumbnail with its
				// play overlay; if none is cached yet, onThumbnailCacheDone fills it in later.
				if (mVideoFront != null && mVideoFront.length() != 0) {
					if (mVideoFront.equals("no_mapping_key")) {
						mFrontTips.setText(R.string.alarm_capture_none);
						mFrontCaptureLayout.setVisibility(View.GONE);
					} else 	if (!mVideoFront.startsWith("http")) {
						String key = mVideoFront;
						String url = mVideoFront;
						// 传入视频参数
						Bitmap bmp = ThumbnailCacheManager.instance()
								.getThumbnail(url, key, 3);
						if (bmp != null) {
							mFrontCapture.setVisibility(View.VISIBLE);
							mFrontCapture.setImageBitmap(bmp);
							mFrontTips.setVisibility(View.GONE);
							mFrontCapturePlay.setVisibility(View.VISIBLE);
						}
					}
				} else {
					mFrontTips.setText(R.string.alarm_capture_none);
					mFrontCaptureLayout.setVisibility(View.GONE);
				}
				
				// Rear slot, handled the same way as the front slot.
				if (mVideoRear != null && mVideoRear.length() != 0) {
					if (mVideoRear.equals("no_mapping_key")) {
						mRearTips.setText(R.string.alarm_capture_none);
						mRearCaptureLayout.setVisibility(View.GONE);
					}else 	if (!mVideoRear.startsWith("http")) {
						String key = mVideoRear;
						String url = mVideoRear;
						// 传入视频参数
						Bitmap bmp = ThumbnailCacheManager.instance()
								.getThumbnail(url, key, 3);
						if (bmp != null) {
							mRearCapture.setVisibility(View.VISIBLE);
							mRearCapture.setImageBitmap(bmp);
							mRearTips.setVisibility(View.GONE);
							mRearCapturePlay.setVisibility(View.VISIBLE);
						}
					}
				} else {
					mRearTips.setText(R.string.alarm_capture_none);
					mRearCaptureLayout.setVisibility(View.GONE);
				}
				
				// Inside slot, handled the same way as the front slot.
				if (mVideoInside != null && mVideoInside.length() != 0) {
					if (mVideoInside.equals("no_mapping_key")) {
						mInsideTips.setText(R.string.alarm_capture_none);
						mInsideCaptureLayout.setVisibility(View.GONE);
					}else 	if (!mVideoInside.startsWith("http")) {
						String key = mVideoInside;
						String url = mVideoInside;
						// 传入视频参数
						Bitmap bmp = ThumbnailCacheManager.instance()
								.getThumbnail(url, key, 3);
						if (bmp != null) {
							mInsideCapture.setVisibility(View.VISIBLE);
							mInsideCapture.setImageBitmap(bmp);
							mInsideTips.setVisibility(View.GONE);
							mInsideCapturePlay.setVisibility(View.VISIBLE);
						}
					}
				} else {
					mInsideTips.setText(R.string.alarm_capture_none);
					mInsideCaptureLayout.setVisibility(View.GONE);
				}
				
			
			}
		});
		
	}

	@Override
	public void filePathNotifyPhoto(String... path) {
		Log.i(TAG , "filePathNotifyPhoto");
		// Uses the same index order and the same field timing as filePathNotifyVideo, but with the
		// photo fields.
		mFrontPath = path[0];
		mRearPath = path[1];
		mInsidePath = path[2];
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
    			BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 4;
                if (mFrontPath != null && mFrontPath.length() != 0) {
                	if (mFrontPath.equals("no_mapping_key")) {
						mFrontTips.setText(R.string.alarm_capture_none);
						mFrontCaptureLayout.setVisibility(View.GONE);
                	} else 	if (!mFrontPath.startsWith("http")) {
                		// The play overlay is hidden because this slot now shows a photo, not a
                		// video.
                		mFrontCapturePlay.setVisibility(View.GONE); 
                        String key = mFrontPath;
                        String url = mFrontPath;
                        Bitmap bmp = ThumbnailCacheManager.instance().getThumbnail(
                                url, key, 3);
                        if (bmp != null) {
                        	mFrontCapture.setVisibility(View.VISIBLE);
                        	mFrontCapture.setImageBitmap(bmp);
                        	mFrontTips.setVisibility(View.GONE);
                        }
                	}
                }else {
					mFrontTips.setText(R.string.alarm_capture_none);
					mFrontCaptureLayout.setVisibility(View.GONE);
                }
                // Rear photo slot, handled the same way as the front one.
                if (mRearPath != null && mRearPath.length() != 0) {
                	if (mRearPath.equals("no_mapping_key")) {
						mRearTips.setText(R.string.alarm_capture_none);
						mRearCaptureLayout.setVisibility(View.GONE);
                	}else 	if (!mRearPath.startsWith("http")) {
                		mRearCapturePlay.setVisibility(View.GONE); 
                        String key = mRearPath;
                        String url = mRearPath;
                        Bitmap bmp = ThumbnailCacheManager.instance().getThumbnail(
                                url, key, 3);
                        if (bmp != null) {
                        	mRearCapture.setVisibility(View.VISIBLE);
                        	mRearCapture.setImageBitmap(bmp);
                        	mRearTips.setVisibility(View.GONE);
                        }
                	}
                }else {
					mRearTips.setText(R.string.alarm_capture_none);
					mRearCaptureLayout.setVisibility(View.GONE);
                }
                // Inside photo slot, handled the same way as the front one.
                if (mInsidePath != null && mInsidePath.length() != 0) {
                	if (mInsidePath.equals("no_mapping_key")) {
						mInsideTips.setText(R.string.alarm_capture_none);
						mInsideCaptureLayout.setVisibility(View.GONE);
                	}else 	if (!mInsidePath.startsWith("http")) {
                		mInsideCapturePlay.setVisibility(View.GONE); 
                        String key = mInsidePath;
                        String url = mInsidePath;
                        Bitmap bmp = ThumbnailCacheManager.instance().getThumbnail(
                                url, key, 3);
                        if (bmp != null) {
                        	mInsideCapture.setVisibility(View.VISIBLE);
                        	mInsideCapture.setImageBitmap(bmp);
                        	mInsideTips.setVisibility(View.GONE);
                        }
                	}
                }else {
					mInsideTips.setText(R.string.alarm_capture_none);
					mInsideCaptureLayout.setVisibility(View.GONE);
                }
			}
		});
	}

}
