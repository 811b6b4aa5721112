/*
 * Shows a device's recorded GPS track for a chosen day on an embedded MapTrackView, with a seek
 * bar and play/pause control, and draws the device's live position while no past day is selected.
 * Becoming visible, or picking a device from the menu, resets the playback state, turns on live
 * position pushes for the storage's default device, and loads the days that have track data into
 * the calendar (cached per serial in mDayList). Picking a calendar day fetches binary GPS data,
 * parses it and hands it to the map view, which reports back through onAfterDrawLineTrack; that
 * callback sets the seek bar range. Playback is a self-rescheduling Handler message that moves the
 * seek bar, and every seek bar change moves the car marker. The share menu snapshots the map to a
 * JPEG on a worker thread, or deletes server-side track data for the selected day or for all days.
 */
package com.car.common.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.Config;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CalendarView;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudUtil;
import com.car.control.cloud.DeviceItem;
import com.car.control.cloud.TrackShareActivity;
import com.car.control.util.GPSFile;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackView extends BaseCloudView implements
		MapTrackView.MapListener {
	private final static String TAG = "Car_TrackView";
	private MapTrackView mMapTrackView;
	private ImageView mPlayPause;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mShareDialog;
	private ProgressDialog mDeleteDialog;
	private SeekBar mSeekBar;
	private View mCalendarView;
	private CalendarView mCalendar;
	private TextView mCalendarCenter;
	private ImageButton mCalendarLeft;
	private ImageButton mCalendarRight;
	private SimpleDateFormat mFormat;
	/**
	 * Cache from device serial to the day strings the server listed for it; getGPSDays fills it,
	 * deleteGpsData trims it, and day selection checks it before sending any request.
	 */
	private Map<String, ArrayList<String>> mDayList = new HashMap<String, ArrayList<String>>();

	private List<GPSData> mGPSDataList;
	private static final int MSG_REFRESH_STEP = 1;
	/**
	 * Playback aims to cross a long track in about this many ticks; with TRACK_STEP_TIME of 200 ms
	 * per tick, that is roughly 400 * 200 = 80 seconds.
	 */
	private int TRACK_STEP_TOTAL = 400;
	private int TRACK_STEP_TIME = 200;
	private boolean mPlayTrack = false;
	private String mCurrentDate = "";
	/**
	 * Serial whose live position pushes were turned on with requestGPSPos(sn, 1); empty when none,
	 * so the feed can be switched off with 0 before another device or a day is chosen.
	 */
	private String mCurrentPosSN = "";

	/**
	 * Each MSG_REFRESH_STEP advances the seek bar and queues the next tick, so playback continues
	 * until removeMessages is called. With 1000 points the step is 1000 / 400 = 2 (integer
	 * division); a track of 300 points, below 400, moves 1 per tick.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_STEP) {
				int progress = mSeekBar.getProgress();
				if (mSeekBar.getMax() >= TRACK_STEP_TOTAL) {
					progress += (mSeekBar.getMax() / TRACK_STEP_TOTAL);
				} else {
					progress += 1;
				}
				// Wraps back to the start: with max 1000, progress 998 + 2 = 1000 becomes 0. Max
				// is the point count, which is above 2 whenever playback can be started.
				progress %= mSeekBar.getMax();
				mSeekBar.setProgress(progress);
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_STEP,
						TRACK_STEP_TIME);
			}
		}

	};

	public TrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public TrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TrackView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Forwards the host activity's lifecycle to the map view, which needs onCreate before it can
	 * draw.
	 */
	@Override
	public void onActivityCreate(Bundle savedState) {
		mMapTrackView.onCreate(savedState);
	}

	/**
	 * Pausing also stops playback and its pending tick, so no seek bar updates arrive while
	 * inactive.
	 */
	@Override
	public void onDeactivate() {
		super.onDeactivate();
		mMapTrackView.onPause();
		mPlayPause.setImageResource(R.drawable.btn_play);
		mPlayTrack = false;
		mHandler.removeMessages(MSG_REFRESH_STEP);

		if (getVisibility() == View.VISIBLE) {
			mMapTrackView.setLocationEnabled(false);
		}
	}

	@Override
	public void onActivate() {
		super.onActivate();
		mMapTrackView.onResume();
		if (getVisibility() == View.VISIBLE) {
			mMapTrackView.setLocationEnabled(true);
		}
	}

	@Override
	public void onActivityDestroy() {
		mMapTrackView.onDestroy();
	}

	/**
	 * A null info or list is treated as failure: error toast, map cleared, progress dialog
	 * dismissed through mHandler. Otherwise the list goes to the map view, whose
	 * onAfterDrawLineTrack callback dismisses the dialog later. info is only checked for null,
	 * never read.
	 */
	private void setGPSData(Type.GPSListHeadInfo info, List<GPSData> list) {

		if (info == null || list == null) {
			Toast.makeText(getContext(), R.string.process_track_error,
					Toast.LENGTH_SHORT).show();
			mMapTrackView.clear();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
				}

			});
		} else {
			mMapTrackView.processRawGPSData(list);
			return;
		}

	}

	/**
	 * Live position updates are drawn only when this view is visible, the sn is the storage's
	 * default device, playback is stopped, and either no day is selected (mCurrentDate empty) or
	 * the selected day is today.
	 */
	public void setCurrentGPSPos(String sn, GPSData gps) {
		if (getVisibility() != View.VISIBLE) {
			return;
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		String today = format.format(new Date());
		String curSN = "";
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			Type.DeviceInfo dev = cs.getDefaultDevice();
			if (dev != null) {
				curSN = dev.serial;
			}
		}

		if (today.equals(mCurrentDate) || mCurrentDate.equals("")) {
			if (curSN.equals(sn) && !mPlayTrack) {
				mMapTrackView.drawTrackCar(gps, mPlayTrack);
			}
		}
	}

	/**
	 * The early return keeps repeated calls with the same value from resetting the track and
	 * resending requests. Becoming visible resets everything and restarts the live feed; becoming
	 * hidden stops playback and the live feed but keeps the drawn track.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() == visibility) {
			return;
		}
		super.setVisibility(visibility);
		if (mCalendarView.getVisibility() == View.VISIBLE) {
			mCalendarView.setVisibility(View.GONE);
		}

		if (visibility == View.VISIBLE) {
			// 可见，先清除缓存，再读取GPS数据
			mMapTrackView.setLocationEnabled(true);

			String curSN = "";
			CloudStorage cs = CloudConfig.getCloudStorage();
			if (cs != null) {
				Type.DeviceInfo dev = cs.getDefaultDevice();
				if (dev != null) {
					curSN = dev.serial;
				}
			}

			// Turns off the previous device's live feed first, since the default device may have
			// changed while hidden.
			if (!mCurrentPosSN.equals("")) {
				WebSocketUtil.getInstance()
						.requestGPSPos(mCurrentPosSN, 0);
			}

			mCalendar.clearSelectDay();
			mCalendar.clearAvailableDay();
			mCurrentDate = "";
			mPlayPause.setImageResource(R.drawable.btn_play);
			mPlayTrack = false;
			mHandler.removeMessages(MSG_REFRESH_STEP);
			mMapTrackView.clear();
			mGPSDataList = null;
			mSeekBar.setProgress(0);

			// Without a default device the view stays cleared and no feed or day list is
			// requested.
			if (curSN.equals("")) {
				return;
			}

			WebSocketUtil.getInstance().requestGPSPos(
					curSN, 1);
			mCurrentPosSN = curSN;
			getGPSDays(curSN);

		} else {
			// 不可见，清除实时GPS，停止播放轨迹
			mPlayPause.setImageResource(R.drawable.btn_play);
			mPlayTrack = false;
			mHandler.removeMessages(MSG_REFRESH_STEP);

			if (!mCurrentPosSN.equals("")) {
				WebSocketUtil.getInstance().requestGPSPos(
						mCurrentPosSN, 0);
			}

			mMapTrackView.setLocationEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater mi, Menu menu) {
		mi.inflate(R.menu.track_menu, menu);
		return true;
	}

	/**
	 * The device menu runs the same reset as becoming visible, but reads the serial from the
	 * storage's default device rather than from the selected item passed in.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.track_device) {
			if (mCalendarView.getVisibility() == View.VISIBLE) {
				mCalendarView.setVisibility(View.GONE);
			}
			CloudUtil.showDeviceSelectList(getContext(), 0,
					new CloudUtil.DeviceSelectListener() {
						@Override
						public void onDeviceSelect(DeviceItem item) {

							String curSN = "";
							CloudStorage cs = CloudConfig
									.getCloudStorage();
							if (cs != null) {
								Type.DeviceInfo dev = cs.getDefaultDevice();
								if (dev != null) {
									curSN = dev.serial;
								}
							}

							if (!mCurrentPosSN.equals("")) {
								WebSocketUtil.getInstance()
										.requestGPSPos(mCurrentPosSN, 0);
							}

							mCalendar.clearSelectDay();
							mCalendar.clearAvailableDay();
							mCurrentDate = "";
							mPlayPause
									.setImageResource(R.drawable.btn_play);
							mPlayTrack = false;
							mHandler.removeMessages(MSG_REFRESH_STEP);
							mMapTrackView.clear();
							mGPSDataList = null;
							mSeekBar.setProgress(0);

							if (curSN.equals("")) {
								return;
							}

							WebSocketUtil.getInstance().requestGPSPos(
									curSN, 1);
							mCurrentPosSN = curSN;
							getGPSDays(curSN);
						}
					});
			return true;
		}
		return false;
	}

	@Override
	public void onPreDrawLineTrack() {

	}

	/**
	 * Fewer than two points counts as failure. On success the seek bar max is set to the point
	 * count, so progress runs 0..size and the car is placed at the first point.
	 */
	@Override
	public void onAfterDrawLineTrack(List<GPSData> list) {
		if (list == null || list.size() < 2) {
			mProgressDialog.dismiss();
			mGPSDataList = null;
			Toast.makeText(getContext(), R.string.process_track_error,
					Toast.LENGTH_SHORT).show();
			mMapTrackView.clear();
		} else {
			mGPSDataList = list;
			mProgressDialog.dismiss();
			mSeekBar.setMax(mGPSDataList.size());
			mSeekBar.setProgress(0);
			mMapTrackView.drawTrackCar(mGPSDataList.get(0), mPlayTrack);
		}
	}

	/**
	 * On a cache hit the calendar is filled at once with no request. On a miss the calendar is
	 * cleared and the server is asked with an empty date; a reply with result 100, JSON "ret" 0
	 * and a "list" array of day strings fills both cache and calendar. Any other reply stores
	 * nothing, so the next call asks again.
	 */
	private void getGPSDays(final String sn) {
		if (mDayList.containsKey(sn)) {
			ArrayList<String> days = mDayList.get(sn);
			mCalendar.setAvailableDay(days);
			Log.i(TAG, "sn = " + sn);
			for (String day : days) {
				Log.d(TAG, "day : " + day);
			}
			return;
		} else {
			mCalendar.clearAvailableDay();
		}

		WebSocketUtil.getInstance().getGpsData(sn, "",
				new WebSocketUtil.ReplyHandler() {
					@Override
					public void cloudReply(int ret, JSONObject jso,
							byte[] data) {
						Log.i(TAG, "");
						if (ret == 100) {
							if (jso != null && jso.optInt("ret", -1) == 0) {
								ArrayList<String> days = new ArrayList<String>();
								try {
									JSONArray array = jso
											.getJSONArray("list");
									for (int i = 0; i < array.length(); i++) {
										String day = array.getString(i);
										days.add(day);
									}
									mDayList.put(sn, days);

									Log.i(TAG, "sn = " + sn);
									for (String day : days) {
										Log.d(TAG, "day : " + day);
									}
									mCalendar.setAvailableDay(days);

								} catch (Exception e) {
									Log.w(TAG, "get gps days error", e);
								}
							}
						}
					}
				});
	}

	/**
	 * Inflates the layout, adds a new map view to its placeholder and wires every control. It runs
	 * from each constructor because all other methods dereference the fields set here.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.track_fragment, this);

		mMapTrackView = MapTrackView.create(getContext());
		mMapTrackView.setMapListener(this);
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.tarck_map_view_parent);
		parent.addView(mMapTrackView);

		mPlayPause = (ImageView) findViewById(R.id.play_pause);
		mPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play needs more than two points, while onAfterDrawLineTrack accepts two, so a
				// two-point track can be scrubbed but not played.
				if (mGPSDataList == null || mGPSDataList.size() <= 2) {
					return;
				}
				if (mPlayTrack) {
					mPlayPause.setImageResource(R.drawable.btn_play);
					mPlayTrack = false;
					mHandler.removeMessages(MSG_REFRESH_STEP);
				} else {
					mPlayPause.setImageResource(R.drawable.btn_pause);
					mPlayTrack = true;
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH_STEP,
							TRACK_STEP_TIME);
				}
			}
		});

		findViewById(R.id.track_calendar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCalendarView.getVisibility() == View.GONE) {
							mCalendarView.setVisibility(View.VISIBLE);
						} else {
							mCalendarView.setVisibility(View.GONE);
						}
					}
				});

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setMessage(getContext().getString(
				R.string.process_track_tip));

		mShareDialog = new ProgressDialog(getContext());
		mShareDialog.setMessage(getContext().getString(
				R.string.process_share_tip));

		mDeleteDialog = new ProgressDialog(getContext());
		mDeleteDialog.setMessage(getContext().getString(
				R.string.process_delete_tip));

		mSeekBar = (SeekBar) findViewById(R.id.track_seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Skips progress equal to the point count (reachable because max equals size) and
				// any change while no track is loaded.
				if (mGPSDataList == null || mGPSDataList.size() <= progress) {
					return;
				}
				mMapTrackView.drawTrackCar(mGPSDataList.get(progress),
						mPlayTrack);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mCalendarView = findViewById(R.id.layout_calendar);
		mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		mCalendar = (CalendarView) findViewById(R.id.calendar);
		mCalendar.setSelectMore(false);
		mCalendarLeft = (ImageButton) findViewById(R.id.calendarLeft);
		mCalendarCenter = (TextView) findViewById(R.id.calendarCenter);
		mCalendarRight = (ImageButton) findViewById(R.id.calendarRight);
		// The calendar opens on a fixed date. Its year-month string is split on "-" and the month
		// zero-padded, so a value of "2015-1" becomes the label "2015/01".
		try {
			Date date = mFormat.parse("2015-01-01");
			mCalendar.setCalendarData(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String[] midS = mCalendar.getYearAndmonth().split("-");
		mCalendarCenter.setText(midS[0] + "/"
				+ String.format("%02d", Integer.valueOf(midS[1])));
		mCalendarLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String leftMonth = mCalendar.clickLeftMonth(); // 点击左方向的按钮
				String[] leftS = leftMonth.split("-");
				mCalendarCenter.setText(leftS[0] + "/"
						+ String.format("%02d", Integer.valueOf(leftS[1])));
			}
		});
		mCalendarRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String rightMonth = mCalendar.clickRightMonth(); // 点击右方向的按钮
				String[] rightS = rightMonth.split("-");
				mCalendarCenter.setText(rightS[0] + "/"
						+ String.format("%02d", Integer.valueOf(rightS[1])));
			}
		});

		findViewById(R.id.baidumap_tarck_share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String[] items = getContext().getResources()
								.getStringArray(R.array.share_track);
						String title = getContext().getString(
								R.string.share_track_title);
						CloudUtil.showDialogMenu(getContext(), title,
								items, mShareListener);
					}
				});

		// Choosing a day stops the live feed, clears the live serial and playback, then loads that
		// day's track for the default device.
		mCalendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

			@Override
			public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
				mCalendarView.setVisibility(View.GONE);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
						Locale.US);
				String date = format.format(downDate);
				mCurrentDate = date;
				
				String today = format.format(new Date());
				Log.i(TAG, "date = " + date);
				
				if (!mCurrentPosSN.equals("")) {
					WebSocketUtil.getInstance().requestGPSPos(mCurrentPosSN, 0);
				}
				
				mCurrentPosSN = "";
				mGPSDataList = null;
				mPlayPause.setImageResource(R.drawable.btn_play);
				mPlayTrack = false;
				mHandler.removeMessages(MSG_REFRESH_STEP);

				if (date != null) {
					mProgressDialog.show();
				}

				String curSN = "";
				CloudStorage cs = CloudConfig.getCloudStorage();
				if (cs != null) {
					Type.DeviceInfo dev = cs.getDefaultDevice();
					if (dev != null) {
						curSN = dev.serial;
					}
				}

				if (curSN.equals("")) {
					mProgressDialog.dismiss();
					return;
				}

				// A day absent from the cached list for this device, or a device whose list has
				// not loaded yet, fails at once through setGPSData(null, null) without a network
				// request.
				if (date != null && (mDayList.get(curSN) == null
						|| !mDayList.get(curSN).contains(date))) {
					setGPSData(null, null);
					return;
				}

				WebSocketUtil.getInstance().getGpsData(curSN, date,
						new WebSocketUtil.ReplyHandler() {
							@Override
							public void cloudReply(int result, JSONObject jso,
									byte[] gpsdata) {
								// Only result 100 is handled here; a missing payload or header
								// becomes the failure path of setGPSData.
								if (result == 100) {
									if (gpsdata == null || jso == null) {
										setGPSData(null, null);
									} else {
										List<GPSData> list = GPSFile.parseGPSList(
												gpsdata, true, false, true);
										Type.GPSListHeadInfo info = Type.GPSListHeadInfo
												.parseBinaryHeadInfo(jso);
										setGPSData(info, list);
									}
								}
							}
						});

			}

			// Month swipes inside the calendar go through the arrow buttons so the month label is
			// updated as well.
			@Override
			public void OnNextMonth() {
				mCalendarRight.performClick();
			}

			@Override
			public void OnPreMonth() {
				mCalendarLeft.performClick();
			}
		});

	}

	/**
	 * Runs on the worker thread started by shareTrack. Writes the snapshot as a JPEG at quality 80
	 * into the capture path, named "MAP" plus a yyyyMMddHHmmss timestamp, replacing a file of the
	 * same name. Dialog dismissal is posted to mHandler; only a successful compress starts
	 * TrackShareActivity with the file Uri.
	 */
	private void saveSnapshot(Bitmap bitmap) {
		String path = Config.CARDVR_CAPTURE_PATH
				+ "/MAP"
				+ DateFormat.format("yyyyMMddHHmmss", new Date()).toString()
				+ ".jpg";
		File filepath = new File(path);
		String fp = filepath.getParentFile().getAbsolutePath();
		File f = new File(fp);
		if (!f.exists()) {
			f.mkdirs();
		}
		if (filepath.exists()) {
			filepath.delete();
		}
		try {
			filepath.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);

			boolean sucess = bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
					fos);
			// The bitmap is recycled right after compressing, so the snapshot cannot be reused
			// afterwards.
			bitmap.recycle();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mShareDialog.dismiss();
				}
			});
			if (sucess) {
				File file = new File(path);
				Uri u = Uri.fromFile(file);
				Intent imageIntent = new Intent(getContext(),
						TrackShareActivity.class);
				imageIntent.putExtra(Intent.EXTRA_STREAM, u);
				getContext().startActivity(imageIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (bitmap != null) bitmap.recycle();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mShareDialog.dismiss();
				}
			});
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The snapshot arrives asynchronously; compressing and writing the file are moved onto a new
	 * thread rather than done in the callback.
	 */
	private void shareTrack() {
		mShareDialog.show();
		mMapTrackView.toBitmap(new MapTrackView.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(final Bitmap bitmap) {
				new Thread() {
					public void run() {
						saveSnapshot(bitmap);
					}
				}.start();
			}
		});
	}

	/**
	 * Positions follow the order of R.array.share_track: 0 shares a snapshot, 1 deletes the day
	 * last tapped in the calendar after confirmation, 2 deletes all days (empty date) after
	 * confirmation.
	 */
	private AdapterView.OnItemClickListener mShareListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				shareTrack();
			} else if (position == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setTitle(R.string.delete_gps_title);
				builder.setMessage(R.string.delete_gps_message);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Date date = mCalendar.getDownDate();
								if (date == null) return;
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.US);
								String strDate = format.format(date);
								deleteGpsData(strDate);
							}

						});
				builder.create().show();
			} else if (position == 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setTitle(R.string.delete_gps_title);
				builder.setMessage(R.string.delete_gps_message);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteGpsData("");
							}

						});
				builder.create().show();
			}
		}
	};

	/**
	 * An empty date deletes every day for the default device. On success the whole cache entry
	 * (empty date) or just that day is removed, and getGPSDays refreshes the calendar; after a
	 * full delete the cache miss makes it fetch the list from the server again.
	 */
	private void deleteGpsData(final String date) {

		String curSN = "";
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			Type.DeviceInfo dev = cs.getDefaultDevice();
			if (dev != null) {
				curSN = dev.serial;
			}
		}
		final String sn = curSN;

		if (curSN.equals("")) {
			return;
		}

		mDeleteDialog.show();
		WebSocketUtil.getInstance().deleteGpsData(curSN,
				date, new WebSocketUtil.ReplyHandler() {

					@Override
					public void cloudReply(int result, JSONObject jso,
							byte[] data) {
						if (result == 100) {
							// The delete dialog is dismissed only for result 100; the map is
							// cleared after any successful delete.
							mDeleteDialog.dismiss();
							if (jso != null && jso.optInt("ret", -1) == 0) {
								Toast.makeText(getContext(),
										R.string.delete_gps_success,
										Toast.LENGTH_SHORT).show();
								if (mDayList.containsKey(sn)) {
									if (date.isEmpty()) {
										mDayList.remove(sn);
									} else {
										mDayList.get(sn).remove(date);
									}
									getGPSDays(sn);
								}
								mMapTrackView.clear();
							} else {
								Toast.makeText(getContext(),
										R.string.delete_gps_fail,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});
	}

}
