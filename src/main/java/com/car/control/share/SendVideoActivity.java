/*
 * Lets the user clip a video passed as a file URI in the launching intent, choose a cover frame
 * and a location, type a caption, and publish the result. onCreate reads the clip and audio-mix
 * bounds from intent extras, decodes a first cover frame with CreateConverTask, and starts a
 * reverse geocode of the first GPS fix stored in the file. Pressing send runs doClipVideo on a
 * worker thread, which trims and re-encodes through MediaProcess and writes the cover beside the
 * output as a JPEG. doUploadVideo then builds an Upload whose status callbacks drive the progress
 * dialog until the post completes and the activity finishes. mSending, mUpload and mMediaProcess
 * are shared by the UI thread and the worker, and they decide what a send press or the cancel
 * button does.
 */
package com.car.control.share;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult.AddressComponent;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.BaseActivity;
import com.car.control.Config;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.GPSFile;
import com.car.control.wxapi.WXManager;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;
import com.media.tool.MediaProcess;
import com.media.tool.interfaces.MediaProcessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendVideoActivity extends BaseActivity implements MediaProcessListener, Upload.UploadCallback, ConverSelectView.OnConverSelectListener, OnGetGeoCoderResultListener {

	private static final String TAG = "CarSvc_SendVideoAct";
	
	/**
	 * Intent extra keys. The times are milliseconds: the cover offset is added to START_TIME and
	 * multiplied by 1000 for getFrameAtTime, which takes microseconds, and the clip and mix bounds
	 * are cast to int for MediaProcess.
	 */
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String MIX_AUDIO_START = "mix_audio_start";
	public static final String MIX_AUDIO_END = "mix_audio_end";
	public static final String KEEP_AUDIO = "keep_audio";
	public static final String MIX_AUDIO = "mix_audio";
	
	/**
	 * Latest decoded cover frame. It is replaced only when a decode succeeds, and it is the source
	 * for both the uploaded JPEG thumbnail and the timeline share image.
	 */
	private Bitmap mCoverBitmap = null;
	private Handler mHandler = new Handler();
	private ConverSelectView mConverSelectView;
	private ImageView mCoverImage;
	private LinearLayout mLinearLayout;
	private EditText mEditText	;
	private TextView mNunberTextView;
	private ProgressDialog mProgressDialog;
	private long mStartTime;
	private long mEndTime;
	private boolean mKeepAudio = true;
	private String mMixAudioFile = null;
	private long mMixAudioStart;
	private long mMixAudioEnd;
	private MediaProcess mMediaProcess;
	
	/**
	 * True from a send press until the clip fails, the user cancels, the upload fails or the post
	 * completes. The worker reads it after encoding to tell a cancel from a success.
	 */
	private boolean mSending = false;
	/**
	 * Set once an upload has been built and kept after an upload failure, so the next send press
	 * restarts the same upload without clipping again. The cancel button clears it, which forces a
	 * fresh clip.
	 */
	private Upload mUpload = null;
	/**
	 * Offset of the cover frame from mStartTime, set from the cover seek bar.
	 */
	private long mConverTime = 0;
	
	private Uri mIntentUri;
	
	private CheckBox mCheckPengYouQuan;
	private TextView mCheckTextPengYouQuan;
	
	private GeoCoder mSearch;
	private ListView mUploadPoiInfoListView;
	private PoiItemAdaper mPoiItemAdaper;
	private List<PoiInfo> mPoiList;
	private TextView mUploadPoiInfoTextView;
	/**
	 * Location text sent with the upload; empty until the geocode returns or the user picks a
	 * place.
	 */
	private String mVideoLocation = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_video);

		// Every later step reads the scheme or path of this URI, so the activity cannot run
		// without it.
		mIntentUri = getIntent().getData();
		if(mIntentUri == null) {
			Log.e(TAG, "mIntentUri is null, finish");
			finish();
			return;
		}
		
		mConverSelectView = (ConverSelectView)findViewById(R.id.send_video_seekbar);
		mConverSelectView.setOnConverSelectListener(this);

		mStartTime = getIntent().getLongExtra(START_TIME, 0);
		// A missing END_TIME defaults to Integer.MAX_VALUE, which still survives the int cast in
		// doClipVideo.
		mEndTime = getIntent().getLongExtra(END_TIME, Integer.MAX_VALUE);
		mMixAudioStart = getIntent().getLongExtra(MIX_AUDIO_START, 0);
		mMixAudioEnd = getIntent().getLongExtra(MIX_AUDIO_END, 0);
		mKeepAudio = getIntent().getBooleanExtra(KEEP_AUDIO, true);
		mMixAudioFile = getIntent().getStringExtra(MIX_AUDIO);
		// Decodes the first cover at offset 0, which is mStartTime, off the UI thread.
		new CreateConverTask().execute(mConverTime);

		mProgressDialog = new ProgressDialog(this);
		// The dialog cannot be dismissed by back or an outside tap, so the negative button is the
		// only way to cancel.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// During an upload, cancel it and drop the Upload so the next press clips again.
				// During encoding, stop MediaProcess under the activity lock, because the worker
				// destroys and nulls it under the same lock; clearing mSending makes the worker
				// discard the output and dismiss the dialog itself.
				if(mUpload != null) {
					mUpload.cancel();
					mUpload = null;
					mSending = false;
					dialog.dismiss();
				} else {
					synchronized (SendVideoActivity.this) {
						if(mMediaProcess != null) {
							mSending = false;
							mMediaProcess.stop();
						}
					}
				}
			}
		});
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= 18) {
				actionBar.setHomeAsUpIndicator(R.drawable.back);
			}
			actionBar.setTitle(R.string.back);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			TextView titleview = new TextView(this);
			titleview.setText(R.string.send_video_title);
			titleview.setTextColor(Color.WHITE);
			titleview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			actionBar.setCustomView(titleview, new ActionBar.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			actionBar.setDisplayShowCustomEnabled(true);
		}

		mNunberTextView = (TextView) findViewById(R.id.send_video_text_num);
		mEditText = (EditText) findViewById(R.id.send_video_edittext);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String msg = (String) s.toString();
				if(("").equals(msg)) {
					mEditText.setHint(R.string.hint_send_video);
				} else {
					mEditText.setHint("");
				}
				// Shows the remaining count against 120; with 15 characters typed it shows 105
				// followed by the hint text.
				mNunberTextView.setText((120 - s.length()) + getString(R.string.msg_input_character_hint));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		findViewById(R.id.send_video_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a send is running, a press only brings the progress dialog back.
				if(mSending) {
					if(!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					return;
				}
				// A caption made only of whitespace is rejected; clearing the field makes
				// onTextChanged restore the hint.
				if(mEditText.getText().toString().trim().equals("")) {
					mEditText.setText("");
					Toast.makeText(SendVideoActivity.this, getString(R.string.msg_input_say_something), Toast.LENGTH_SHORT).show();
				} else {
					// An Upload left over from a failed attempt is retried with the files already
					// produced.
					if(mUpload != null) {
						mProgressDialog.setMessage(getString(R.string.tip_pickup_connecting));
						if(!mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
						mUpload.start(SendVideoActivity.this);
					} else {
						// Set before the worker starts, so a quick second press takes the branch
						// above instead of starting a second clip.
						mSending = true;
						doClipVideo();
					}
				}
			}
		});

		mCoverImage = (ImageView) findViewById(R.id.send_video_cover_image);
		mLinearLayout = (LinearLayout) findViewById(R.id.send_video_cover_container);
		mCheckPengYouQuan = (CheckBox)findViewById(R.id.check_pengyouquan);
		mCheckTextPengYouQuan = (TextView)findViewById(R.id.check_text_pengyouquan);
        mCheckPengYouQuan.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mCheckTextPengYouQuan.setTextColor(Color.BLACK);
				}else{
					mCheckTextPengYouQuan.setTextColor(Color.GRAY);
				}
			}
		});

		mUploadPoiInfoTextView = (TextView)findViewById(R.id.send_video_poi_current);
		mUploadPoiInfoListView = (ListView)findViewById(R.id.share_video_poi_list);
		
		mPoiList = new ArrayList<PoiInfo>();
		mPoiItemAdaper = new PoiItemAdaper(mPoiList, this);
		mUploadPoiInfoListView.setAdapter(mPoiItemAdaper);
		
		findViewById(R.id.send_video_poi_wrapper).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUploadPoiInfoListView.startAnimation(AnimationUtils.loadAnimation(SendVideoActivity.this, R.anim.root_cloudview_enter));
				mUploadPoiInfoListView.setVisibility(View.VISIBLE);
			}
		});

		mUploadPoiInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PoiInfo info = (PoiInfo) mPoiItemAdaper.getItem(position);
				// A place picked here replaces the geocoded location for the upload.
				mPoiItemAdaper.setCurrent(info.name);
				mVideoLocation = info.name;
				mUploadPoiInfoTextView.setText(info.name);
				mUploadPoiInfoListView.setVisibility(View.GONE);
			}
		});

		// The listener must be set before getGPSInfo sends its query, because the result arrives
		// only through onGetReverseGeoCodeResult.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		
		getGPSInfo(mIntentUri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.send_video, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
        }
		return true;
	}

	@Override
	public void MediaProcessCallback(int msgType, final int value, Bitmap bmp) {
		Log.i(TAG, "msgType = " + msgType);
		Log.i(TAG, "value = " + value);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(value + "%  " + getString(R.string.msg_handle_video_hint));
			}
		});
	}
	
	@Override
	public void onUploadStatus(Upload.UploadFile file, int status, int value, final int postid) {
		Log.i(TAG, "status = " + status);
		Log.i(TAG, "value = " + value);
		// A value of -1 means failure at any stage and ends the send. Otherwise TOKEN is
		// connecting, UPLOAD is upload percent, and POST is publishing, where value 100 means the
		// post is done.
		if(value == -1) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.dismiss();
					Toast.makeText(SendVideoActivity.this, getString(R.string.msg_upload_failed), Toast.LENGTH_SHORT).show();
				}
			});
			mSending = false;
			return;
		}
		if(status == TOKEN) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.setMessage(getString(R.string.tip_pickup_connecting));
					if(!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			});
		} else if(status == UPLOAD) {
			mProgressDialog.setMessage(value + "%  " + getString(R.string.msg_upload_processing));
			if(!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} else if(status == POST) {
			mProgressDialog.setMessage(getString(R.string.msg_publish_processing));
			if(!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			// Completion path: it records the post flag, returns RESULT_OK and finishes. The toast
			// and the optional timeline share are posted to the handler.
			if(value == 100) {
				mSending = false;
				mProgressDialog.dismiss();
				setPostProp(true);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						String text = getString(R.string.msg_publish_success);
						if(mCheckPengYouQuan.isChecked()){
							text = getString(R.string.msg_publish_success_wechat);
							CloudConfig.LoginUser user = CloudConfig.curUser();
							// The share title is the user's nickname, a colon and the trimmed
							// caption.
							String title = user.nickname + ": " + mEditText.getText().toString().trim();
							sendToTimeline(postid, title, mCoverBitmap);
						}
						Toast.makeText(SendVideoActivity.this, text, Toast.LENGTH_SHORT).show();
					}
				});
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Builds a share page link from the post id and prefixes the title with a string resource. The
	 * nickname-and-caption text is passed as the description.
	 */
	private void sendToTimeline(int postid, String description, Bitmap thumb) {
		String url = "http://web.example/share.html?postid="+postid;
		String title = null;
		title = getString(R.string.post_share_user_title) +description;
		WXManager.getInstance().shareWebPage(true, url, title, description, thumb);
	}
	
	/**
	 * Marks in the default preferences that a post was made; commit writes it synchronously.
	 */
	private void setPostProp(boolean post) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = preferences.edit();
		editor.putBoolean("key_car_file_post", post);
		editor.commit();
	}

	@Override
	public void onProgressDown() {
		
	}

	@Override
	public void onProgress(int progress) {
		// Maps seek bar progress 0–100 onto the clip length. For start 2000, end 12000 and
		// progress 30, it computes 10000 * 30 / 100 = 3000, so the frame is taken at 5000.
		// Multiplying before dividing keeps the integer result exact.
		mConverTime = (mEndTime - mStartTime) * progress / 100;
		Log.i(TAG, "mConverTime = " + mConverTime);
	}

	@Override
	public void onProgressUp() {
		// A new frame is decoded only when the seek bar is released, not on every move.
		new CreateConverTask().execute(mConverTime);
	}

	/**
	 * Runs the whole clip on a new thread because MediaProcess.start blocks until encoding ends.
	 * Only file URIs are supported.
	 */
	private void doClipVideo() {
		new Thread() {
			@Override
			public void run() {
				if(mIntentUri.getScheme().compareTo("file") == 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setMessage("0%  " + getString(R.string.msg_handle_video_hint));
							mProgressDialog.show();
						}
					});
					mSending = true;
					String inFileName = mIntentUri.getPath();
					Log.i(TAG, "inFileName = " + inFileName);
					mMediaProcess = new MediaProcess(1);
					mMediaProcess.setInputFile(inFileName);
					mMediaProcess.setOutClip((int)mStartTime, (int)mEndTime);
					mMediaProcess.setListener(SendVideoActivity.this);

					// 960x540
					mMediaProcess.setOutResolution(960, 540);
					mMediaProcess.setOutAudio(mKeepAudio, mMixAudioFile, (int)mMixAudioStart, (int)mMixAudioEnd);
					// The output name is E plus a timestamp to the second in the edit folder; the
					// thumbnail uses the same stem with _thumb.jpg.
					String nameStr = Config.CARDVR_EDIT_PATH + "/E" + DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
					String outFilename = nameStr + ".mp4";
					String thumbFilename = nameStr + "_thumb.jpg";
					File file = new File(outFilename);
					// Creates the edit folder on first use so the encoder can open its output.
					if(!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					Log.i(TAG, "outFilename = " + outFilename + ", thumbFilename is " + thumbFilename);

					mMediaProcess.setOutFile(outFilename);
					// Blocks until the encode finishes or the cancel button calls stop; -1 is
					// treated as failure.
					int ret = mMediaProcess.start();
					// Destroyed under the lock the cancel button uses, so stop is never called on
					// a destroyed instance.
					synchronized (SendVideoActivity.this) {
						mMediaProcess.destroy();
						mMediaProcess = null;
					}
					// Removes a leftover thumbnail with the same name before writing a new one.
					File thumbfile = new File(thumbFilename);
					if(thumbfile.exists()) {
						thumbfile.delete();
					}
					boolean thumbok = false;
					// The cover is saved as JPEG at quality 80, only when the encode succeeded,
					// the user has not cancelled and a frame exists.
					if(ret != -1 && mSending && mCoverBitmap != null) {
						try {
							FileOutputStream out = new FileOutputStream(thumbfile);
							mCoverBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
							out.flush();
							out.close();
							thumbok = true;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Any failure deletes the video. The error toast appears only while mSending
					// is still true, so a user cancel ends silently.
					if(ret == -1 || mSending == false || thumbok == false) {
						if(file.exists()) {
							file.delete();
						}
						if(mSending) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(SendVideoActivity.this, getString(R.string.msg_handle_video_failed), Toast.LENGTH_SHORT).show();
								}
							});
						}
						mSending = false;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
							}
						});
						return;
					}

					// The trimmed caption is read now, so edits made during encoding are included.
					String text = mEditText.getText().toString().trim();
					doUploadVideo(outFilename, thumbFilename, text);
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendVideoActivity.this, getString(R.string.msg_input_unsupport_type), Toast.LENGTH_SHORT).show();
						}
					});
					mSending = false;
				}
			}
		}.start();
	}

	/**
	 * Not logged in: both new files are deleted and the send ends. Otherwise the Upload is built
	 * and started on the UI thread. It carries the video and the thumbnail flagged as cover.
	 */
	private void doUploadVideo(final String videopath, final String thumbpath, final String text) {
		final CloudConfig.LoginUser user = CloudConfig.curUser();
		boolean login = user.isCloudLogin();
		if(!login) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
					Toast.makeText(SendVideoActivity.this, getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
				}
			});
			new File(videopath).delete();
			new File(thumbpath).delete();
			mSending = false;
			return;
		}
		final String unionid = user.unionid;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(getString(R.string.tip_pickup_connecting));
				if(!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}

				Upload.UploadOption opt = new Upload.UploadOption();
				opt.forumid = 1;
				opt.uid	= unionid;
				opt.subject = text;
				opt.location = mVideoLocation;
				
				Upload.UploadFile f = new Upload.UploadFile();
				f.filename = videopath;
				f.tag = 1;
				opt.mFiles.add(f);
				
				Upload.UploadFile t = new Upload.UploadFile();
				t.filename = thumbpath;
				t.isCoverThumb = true;
				t.tag = 1;
				opt.mFiles.add(t);

				mUpload = new Upload(opt);
				mUpload.start(SendVideoActivity.this);
			}
		});
	}

	/**
	 * Decodes a 600x400 cover at mStartTime plus the given offset. A failed decode leaves the
	 * previous cover in place.
	 */
	class CreateConverTask extends AsyncTask<Long, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Long... params) {
			long time = params[0];
			String path = mIntentUri.getPath();
			return createVideoThumbnail(path, 600, 400, mStartTime + time);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result != null) {
				mCoverBitmap = result;
				mCoverImage.setImageBitmap(result);
			}
		}
		
	}
	
	/**
	 * Returns null for an empty path, a missing file or a retriever error. Otherwise the frame at
	 * time milliseconds, passed as microseconds, is scaled to exactly width by height regardless
	 * of aspect ratio, so a 1920x1080 frame becomes 600x400. The retriever is released in every
	 * case.
	 */
	private Bitmap createVideoThumbnail(String url, int width, int height, long time) {
		Log.i(TAG, "time = " + time);
		Bitmap bitmap = null;
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		File f = new File(url);
		if(!f.exists()) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url);
			bitmap = retriever.getFrameAtTime(time * 1000);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (bitmap == null) return null;
		
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		
		return bitmap;
	}
	
	/**
	 * Reads the GPS track embedded in an MP4 file and uses only its first fix. GPS and COMMON
	 * fixes are converted into the map library's coordinate system; other types are used
	 * unchanged. The reverse geocode is asynchronous.
	 */
	private void getGPSInfo(Uri uri) {
		if(uri.getScheme().compareTo("file") == 0) {
			String fileName = uri.getPath();
			Log.d(TAG, "fileName = " + fileName);
			List<GPSData> list = GPSFile.parseGPSList(GPSData.findMP4GPSData(fileName), false, true, false);
			if(list != null && !list.isEmpty() && list.get(0) != null) {
				LatLng cloudPos = new LatLng(list.get(0).latitude, list.get(0).longitude);
				if(list.get(0).coordType == GPSData.COORD_TYPE_GPS) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.GPS);
					converter.coord(cloudPos);
					cloudPos = converter.convert();
				} else	if(list.get(0).coordType == GPSData.COORD_TYPE_AMAP) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.COMMON);
					converter.coord(cloudPos);
					cloudPos = converter.convert();
				}
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(cloudPos));
			} else {
				Log.e(TAG, "GPSData.parseGPSList return null");
			}
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}

	/**
	 * Builds the place list from a copy of the result's POIs, with a city and province entry
	 * placed first. For POIs A and B in city C, the list is C, A, B, with A marked current and
	 * used as the location. With no POIs, the list is left unchanged and the full address becomes
	 * the location.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Log.d(TAG, "Can not get the detail of this address from video");
			return;
		}
		String strAddress;
		String strTitle;

		mPoiList = result.getPoiList() != null ? new ArrayList<PoiInfo>(result.getPoiList()) : null;
		AddressComponent cityInfo = result.getAddressDetail();
		if(cityInfo != null) {
			PoiInfo info = new PoiInfo();
			info.name = cityInfo.city;
			info.address = cityInfo.province;
			if(mPoiList != null) {
				mPoiList.add(0, info);
			}
		}
		if(mPoiList != null) {
			mPoiItemAdaper.setPoiList(mPoiList);
			if (!result.getPoiList().isEmpty()) {
				mPoiItemAdaper.setCurrent(((PoiInfo) result.getPoiList().get(0)).name);
			}
		}

		if (result.getPoiList() != null && !result.getPoiList().isEmpty() && result.getPoiList().get(0) != null) {
			strTitle = ((PoiInfo) result.getPoiList().get(0)).name;
		} else {
			strTitle = result.getAddress();
		}
		strAddress = result.getAddress();
		Log.d(TAG, "address:" + strAddress + " title:" + strTitle);
		mVideoLocation = strTitle;
		mUploadPoiInfoTextView.setText(strTitle);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the geocoder; it is null only when onCreate finished early.
		if(mSearch != null) {
			mSearch.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the open place list first and leaves the activity only when the list is
		// hidden.
		if(mUploadPoiInfoListView.getVisibility() == View.VISIBLE) {
			mUploadPoiInfoListView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
