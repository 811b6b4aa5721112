/*
 * Runs the cloud-control tab: it shows the WeChat login state, lists the bound devices with their
 * online status, and opens feature sub-pages over the main content frame. Device lists and online
 * updates come from the bound CarCloudService through MyCloudCallback, and the storage snapshot in
 * initPageView is a second source. Every device-list refresh goes through mHandler, so
 * mBondDeviceList, mDeviceItemList, mDeviceStatus and the count text are rebuilt on one thread.
 * Sub-pages are built on first tap, registered with the pager parent and reused afterwards.
 * initPageView must run before onActivate, onBackPressed or onActivityDestroy, because it looks up
 * the views, creates the dialog and binds the service that those methods use.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudCallback;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.TrackView;
import com.car.control.BaseActivity;
import com.car.control.Custom;
import com.car.control.IPagerView;
import com.car.control.IPagerViewParent;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.monitor.MonitorView;
import com.car.control.util.WifiAdmin;
import com.car.control.wxapi.WXLoginHepler;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云控页面
 */
public class CarCloudView extends IPagerViewParent implements WXLoginHepler.WXLoginListener {
	/** LOGCAT */
	private static final String TAG = "CarSvc_CarCloudView";
	/** 上次默认设备是否为headless设备 */
	public static final String LAST_IS_HEADLESS = "last_is_headless";
	/**
	 * Preference key, declared here and not read or written in this class.
	 */
	public static final String LAST_IS_OUR_SIM_CARD = "last_is_our_sim_card";
	/** 物业通知消息KEY */
	public static final String KEY_PROPERTY_NOTICE = "property_notice";

	/**
	 * Message codes handled by mHandler; MSG_ADD_DEVICE appends one device, while
	 * MSG_REFRESH_DEVICE_LIST rebuilds the whole list from msg.obj.
	 */
	private static final int MSG_REFRESH_LOGIN_STATUS = 1;
	private static final int MSG_ADD_DEVICE = 4;
	private static final int MSG_REFRESH_DEVICE_LIST = 5;

	/** 微信登录辅助类 */
	private WXLoginHepler mWXLoginHepler;
	/** 云控根View */
	private View mCarCloudView;

	/** 未登录的View */
	private View mNoLoginView;
	/** 微信登录的View */
	private View mLoginWechatView;
	/** 已登录的View */
	private View mLoginedView;
	/** 退出登录按钮 */
	private View mLogoutView;
	/** 头像 */
	private ImageView mHeadImgView;
	/** 用户昵称 */
	private TextView mUserNameView;
	/** 在线状态 */
	private TextView mLoginStatus;
	/** 设备个数 */
	private TextView mDeviceCount;

	/** 设备列表 */
	private DeviceView mDeviceView = null;
	/** 远程监控 */
	private MonitorView mMonitorView = null;
	/** 设置列表 */
	private SettingView mSettingView = null;
	/** 智能查车 */
	private PickUpView mPickupView = null;
	/** 流量卡管理网页 */
	private GoodsWebView mWebView = null;
	/** 驾驶评分 */
	private DriverScoreView mDriverScoreView = null;
	/** 远程跟踪 */
	private TrackView mTrackView = null;
	/** 聊天界面 */
	private MessageView mMessageView = null;
	/** 远程预约 */
	private AppointmentView mAppointmentView = null;

	/** 本地数据 - 设备列表数据 */
	private List<DeviceItem> mDeviceItemList = new ArrayList<>();
	/** 设备在线状态（序列号 -> 在线状态） */
	private HashMap<String, Integer> mDeviceStatus = new HashMap<>();
	/** 已经绑定的设备列表 */
	private ArrayList<Type.DeviceInfo> mBondDeviceList = new ArrayList<>();
	/** 加载微信界面等待进度条 */
	private ProgressDialog mOpenWeChatProgressDialog;

	/**
	 * Only null-checked and cancelled on back press; this class never assigns it.
	 */
	private WifiAdmin mWifiAdmin;
	private CarCloudService mCarCloudService;
	/**
	 * One callback instance, so the same object is registered in onServiceConnected and
	 * unregistered in onActivityDestroy.
	 */
	private final MyCloudCallback mCloudCallback = new MyCloudCallback();
	/** 监控消息小红点 */
	private ImageView mMonitorNotifyImageView;
	/** 聊天消息小红点 */
	private ImageView mChatNotifyImageView;

	/**
	 * All three constructors only inflate the layout; child lookups and listeners wait for
	 * initPageView.
	 */
	public CarCloudView(Context context) {
		super(context);
		initView();
	}

	public CarCloudView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		initView();
	}

	public CarCloudView(Context context, AttributeSet paramAttributeSet, int paramInt) {
		super(context, paramAttributeSet, paramInt);
		initView();
	}

	/**
	 * 初始话View
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout to this view and returns this view,
		// so mCarCloudView is this view itself.
		mCarCloudView = inflater.inflate(R.layout.car_cloud_view, this);
		mMonitorNotifyImageView = (ImageView) mCarCloudView.findViewById(R.id.monitor_notify_red);
		mChatNotifyImageView = (ImageView) mCarCloudView.findViewById(R.id.chat_notify_red);
	}

	/**
	 * Wires every entry tap, shows the initial login state, starts and binds the service,
	 * registers for notification events, then posts the stored device list for display.
	 * refreshLoginStatus is called only after mNoLoginView, mLoginedView and mLogoutView are
	 * found, because it sets their visibility.
	 */
	@Override
	public void initPageView(View mainView) {
		/** 微信登录辅助 */
		mWXLoginHepler = new WXLoginHepler(getContext(), this);
		/** 未登录视图 */
		mNoLoginView = findViewById(R.id.no_login);
		/** 微信登录按钮*/
		mLoginWechatView = findViewById(R.id.login_weixi);
		// The WeChat login entry reuses the logout handler, which clears the saved user and opens
		// LoginActivity.
		mLoginWechatView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				mLogoutView.performClick();
			}
		});
		/** 已经登录的视图 */
		mLoginedView = findViewById(R.id.logined);
		mHeadImgView = (ImageView) findViewById(R.id.head_img);
		mUserNameView = (TextView) findViewById(R.id.user_name);
		mLoginStatus = (TextView) findViewById(R.id.login_status);
		// When Custom.isTabShowMonitor() returns true, the monitor entry is hidden here.
		if (Custom.isTabShowMonitor()) {
			findViewById(R.id.monitor).setVisibility(View.GONE);
		}
		/** 设备数量 */
		mDeviceCount = (TextView) findViewById(R.id.device_count);
		/**
		 * 设备列表 
		 */
		findViewById(R.id.device).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.device_fragment);
				// The lazy-create pattern means each sub-page is built, inserted and given the
				// current item list only once; later taps just switch to the existing instance.
				if (mDeviceView == null) {
					mDeviceView = new DeviceView(getContext());
					insertCloudView(mDeviceView);
					mDeviceView.setDeviceItemList(mDeviceItemList);
				}
				switchToView(mDeviceView);
			}
		});
		/**
		 * 远程监控 ： 智能监控 
		 */
		findViewById(R.id.monitor).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.monitor_fragment);
				if (mMonitorView == null) {
					mMonitorView = new MonitorView(getContext());
					insertCloudView(mMonitorView);
				}
				switchToView(mMonitorView);
			}
		});
		/**
		 * 远程汽车跟踪
		 */
		findViewById(R.id.track).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(paramAnonymousView, R.string.track_fragment);
				if (mTrackView == null) {
					mTrackView = new TrackView(getContext());
					insertCloudView(mTrackView);
					// This overrides the clickable flag that insertCloudView just set to true.
					mTrackView.setClickable(false);
				}
				switchToView(mTrackView);
			}
		});
		/**
		 * 智能查车
		 */
		findViewById(R.id.pickup).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View cmp) {
				CloudStorage cs = CloudConfig.getCloudStorage();
				if (cs == null) {
					return;
				}
				Type.DeviceInfo di = cs.getDefaultDevice();
				// flag 第2位表示headless设备
				if (di != null && (di.flag & 2) == 0) {
					BaseActivity.setActionBarMidtitleAndUpIndicator(cmp, R.string.pickup_fragment);
					if (mPickupView == null) {
						mPickupView = new PickUpView(getContext());
						insertCloudView(mPickupView);
						mPickupView.setCarCloudView(CarCloudView.this);
					}
					switchToView(mPickupView);					
				} else {
					Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
				}
			}
		});
		/**
		 * 驾驶评分
		 */
		findViewById(R.id.drive_score).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.driver_score_fragment);
				if (mDriverScoreView == null) {
					mDriverScoreView = new DriverScoreView(getContext());
					insertCloudView(mDriverScoreView);
				}
				switchToView(mDriverScoreView);
			}
		});
		/**
		 * 流量卡管理
		 */
		findViewById(R.id.datacard_manager).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.datacard_fragment);
				if (mWebView == null) {
					mWebView = new GoodsWebView(getContext());
					insertCloudView(mWebView);
				}
				switchToView(mWebView);
			}
		});
		/**
		 * 智能设置
		 */
		findViewById(R.id.navi).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.setting_fragment);
				if (mSettingView == null) {
					mSettingView = new SettingView(getContext());
					insertCloudView(mSettingView);
				}
				switchToView(mSettingView);
			}
		});
		/**
		 * 消息服务
		 */
		findViewById(R.id.message).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.message_fragment);
				if (mMessageView == null) {
					mMessageView = new MessageView(getContext());
					// The unionid is set here at creation; refreshLoginStatus keeps it current
					// after login or logout.
					mMessageView.setUnionid(CloudConfig.curUser().unionid);
					insertCloudView(mMessageView);
				}
				switchToView(mMessageView);
			}
		});

		/**
		 * 远程预约
		 */
		findViewById(R.id.navi_appointment).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				CloudStorage cs = CloudConfig.getCloudStorage();
				if (cs == null) {
					return;
				}
				Type.DeviceInfo di = cs.getDefaultDevice();
				if (di != null && (di.flag & 2) == 0) {
					BaseActivity.setActionBarMidtitleAndUpIndicator(view, R.string.appointment_fragment);
					if (mAppointmentView == null) {
						mAppointmentView = new AppointmentView(getContext());
						insertCloudView(mAppointmentView);
						mAppointmentView.setClickable(false);
					}
					switchToView(mAppointmentView);
				} else {
					Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
				}
			}
		});

		/** 注销按钮 */
		mLogoutView = findViewById(R.id.logout_button);
		// Clears the stored nickname and avatar URL, resets the in-memory user, redraws the
		// logged-out state, then opens LoginActivity.
		mLogoutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 清空登录用户信息 */
				CloudStorage cs = CloudConfig.getCloudStorage();
				if (cs != null) {
					cs.saveKeyValue("login_nickname", "");
					cs.saveKeyValue("login_headimgurl", "");
				}
				/** 清空当前登录用户 */
				CloudConfig.curUser().reset();
				/** 刷新登录状态 */
				refreshLoginStatus();
				/** 跳转登录界面 */
				Intent intent = new Intent(getContext(), LoginActivity.class);
				// The broadcast is sent after the login screen starts; the onLogout dialog buttons
				// below do not send it.
				getContext().startActivity(intent);
				/** 通知结束CarControl界面 */
				getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
			}
		});
		/** 更新登录状态 */
		refreshLoginStatus();
		/** 初始等待打开微信进度框 */
		mOpenWeChatProgressDialog = new ProgressDialog(getContext());
		// onActivate dismisses this dialog, so it has to exist before the first activation.
		mOpenWeChatProgressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));
		/** 启动CarCloud Service并绑定 */
		Intent intent = new Intent(getContext(), CarCloudService.class);
		// The service is started and then bound; the binder arrives later in onServiceConnected,
		// so mCarCloudService stays null until then.
		getContext().startService(intent);
		getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		/** 注册通知事件 */
		CarNotificationManager.instance().registEvent(mNotificationEvents);
		/** 获取设备列表 */
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			final List<Type.DeviceInfo> deviceList = cs.getDeviceList();
			// Dropping any queued refresh means only the newest list gets processed.
			mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST);
			Message msg = mHandler.obtainMessage(MSG_REFRESH_DEVICE_LIST, deviceList);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Makes the page current and visible, then invalidates the options menu so the Activity asks
	 * for it again.
	 */
	private void switchToView(IPagerView view) {
		/** 设置当前页面的为远程云控的子页面 */
		super.setCurPagerView(view);
		/** 显示当前View */
		view.setVisibility(View.VISIBLE);
		/** 调用Activity的onCreateOptionsMenu */
		BaseActivity.invalidateOptionsMenu(this);
	}

	/**
	 * Each page fills the content_page frame of the root view and starts hidden. Marking it
	 * clickable lets it take touches, so taps do not reach the views beneath it. It is registered
	 * with the parent pager and then given onActivityCreate(null).
	 */
	private void insertCloudView(BaseCloudView view) {
		/** 设置背景色 */
		view.setBackgroundResource(R.color.white);
		view.setClickable(true);
		/** 设置不可见 */
		view.setVisibility(View.GONE);
		/** 获取根View */
		FrameLayout rootView = (FrameLayout)getRootView().findViewById(R.id.content_page);
		/** 添加当前View */
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootView.addView(view, flp);
		/** 添加到IPagerViewParent */
		super.addPagerView(view);
		/** 执行onActivityCreate */
		view.onActivityCreate(null);
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.tab_cloud);
	}

	/**
	 * If the parent class reports the menu as handled, the cloud menu is not inflated. Otherwise
	 * the red point shows when the notification list under key 4 is non-empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		if (super.onCreateOptionsMenu(inflater, menu)) {
			return true;
		}
		inflater.inflate(R.menu.car_cloud, menu);
		/** 显示小红点 */
		Map<Integer, List<Type.NotificationInfo>> map = CarNotificationManager.instance().getAllNotifications();
		List<Type.NotificationInfo> list = map.get(4);
		if (list != null && list.size() > 0) {
			// The post defers the red point until after this method has returned.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CloudUtil.showRedPointInMenuItem(getContext(), R.id.car_cloud_notification);
				}
			});
		}

		return true;
	}

	/**
	 * The home arrow goes through onBackPressed, so it closes an open sub-page the same way the
	 * back key does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.car_cloud_notification) {
			Intent intent = new Intent(getContext(), SystemMessageActivity.class);
			getContext().startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onActivate() {
		Log.i(TAG, "onActivate()");
		super.onActivate();
		/** 刷新云控状态 */
		refreshLoginStatus();
		PreferenceManager.getDefaultSharedPreferences(getContext());
		/** 关闭微信登录对话框 */
		mOpenWeChatProgressDialog.dismiss();
		// The web page is resumed here and paused in onDeactivate, only once it has been created.
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		Log.i(TAG, "onActivityPause()");
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	/**
	 * The callback is unregistered while the binder reference is still held, then the service is
	 * unbound and notification events are unregistered, undoing initPageView.
	 */
	@Override
	public void onActivityDestroy() {
		if (mCarCloudService != null)
			mCarCloudService.unregisterCallback(mCloudCallback);
		getContext().unbindService(mServiceConnection);
		CarNotificationManager.instance().unregistEvent(mNotificationEvents);
		super.onActivityDestroy();
	}

	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "onBackPressed");
		refreshLoginStatus();
		if (mWifiAdmin != null)
			mWifiAdmin.cancelAddNetwork();
		IPagerView currentCloudView = super.getCurPagerView();
		if (currentCloudView != null) {
			/** 子页面优先处理正在进行中的操作 */
			if (currentCloudView.onBackPressed()) {
				// The child page gets the back press first; if it consumes the press, the child
				// stays open.
				return true;
			}
			// Otherwise the child is hidden, but it stays in the frame and the pager for reuse.
			currentCloudView.setVisibility(View.INVISIBLE);
			super.setCurPagerView(null);
			super.resetActionBar(R.string.tab_cloud);
			return true;
		} else {
			// Returning false at the top level lets the caller handle back itself.
			return false;
		}
	}

	/**
	 * Handles scan results for request code 1 and ignores every other request. URL results may
	 * carry a serial after "?sn=" and an online flag; non-URL results are passed through whole.
	 * Each result is forwarded only if the device page already exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		/** 二维码回调 */
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = intent.getExtras();
			// 显示扫描到的内容
			Log.i(TAG, bundle.getString("result"));
			String scanResult = bundle.getString("result");
			if (scanResult.startsWith("http")) {
				if (scanResult.indexOf("online=") != -1) {
					// This takes everything after the first "online=". Only a result ending in
					// exactly "online=0" is treated as offline; "online=0&x" would not match.
					String device = scanResult.substring(scanResult.indexOf("online=") + "online=".length());
					if(device.equals("0")) {
						Log.w(TAG, "please check your device network !!!");
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(R.string.device_offline_title);
						builder.setMessage(R.string.device_offline);
						builder.setPositiveButton(R.string.ok, null);
						builder.create().show();
						return;
					}
				}
				if (scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online")!= -1) {
					/** 扫描二维码绑定设备 */
					if (mDeviceView != null) {
						mDeviceView.setScanResult(scanResult.substring(scanResult.indexOf("?sn=") + "?sn=".length(), scanResult.indexOf("&")));
					}
				} else if (scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online") == -1) {
					/** 扫描不带online参数的二维码 */
					if (mDeviceView != null) {
						// With no online parameter, everything after "?sn=" is taken as the
						// serial, including any later parameters.
						mDeviceView.setScanResult(scanResult.substring(scanResult.indexOf("?sn=") + "?sn=".length()));
					}
				} else {
					Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
				}
			} else {
				// URL results without "?sn=" only show a toast and never reach the device page.
				if (mDeviceView != null) { //非URL二维码
					mDeviceView.setScanResult(scanResult);
				}
			}
		}
	}

	/**
	 * 云控状态（一般状态或登录状态）
	 */
	private void refreshLoginStatus() {
		// Switches between the logged-in and logged-out layouts and tells the service which state
		// it is in. It then decides whether the default device is headless and hides the pickup
		// and appointment entries for overseas or headless use. It is called on activation, on
		// back, after login and logout, and from MSG_REFRESH_LOGIN_STATUS.
		CloudConfig.LoginUser curUser = CloudConfig.curUser();
		if (curUser.isAccountLogined()) {
			/** 若已经登录微信，设置cloud为微信登录状态 */
			if (mCarCloudService != null) {
				mCarCloudService.setLoginWeixin(true);
			}
			mNoLoginView.setVisibility(View.GONE);
			mLoginedView.setVisibility(View.VISIBLE);
			mLogoutView.setVisibility(View.VISIBLE);
			if (WebSocketUtil.getStatus() == WebSocketUtil.STATUS_LOGINED) {
				mUserNameView.setText(curUser.nickname);
				mLoginStatus.setText(getContext().getString(R.string.login_online));
			} else {
				mUserNameView.setText(curUser.nickname);
				mLoginStatus.setText(getContext().getString(R.string.login_offline));
			}

			mHeadImgView.setImageResource(R.drawable.head_img);
			if (mMessageView != null) {
				mMessageView.setUnionid(curUser.unionid);
			}
			// Avatar URLs starting with "https:" load through Picasso and all others through
			// Glide. Both are sized 200x200 and fall back to head_img.
			if (curUser.imageurl.startsWith("https:")) {
				Picasso.with(getContext()).load(curUser.imageurl)
						.resize(200, 200).error(R.drawable.head_img).placeholder(R.drawable.head_img)
						.into(mHeadImgView);
			} else {
				Glide.with(getContext()).load(curUser.imageurl)
						.placeholder(R.drawable.head_img)
						.error(R.drawable.head_img)
						.override(200, 200)
						.into(mHeadImgView);
			}
		} else {
			/** 若未登录微信，设置cloud为非微信登录状态 */
			if (mCarCloudService != null) {
				mCarCloudService.setLoginWeixin(false);
			}
			if (mMessageView != null) {
				mMessageView.setUnionid("");
			}
			mNoLoginView.setVisibility(View.VISIBLE);
			mLoginedView.setVisibility(View.GONE);
			mLogoutView.setVisibility(View.GONE);
		}

		/** 设置View显示与隐藏 */
		boolean isOversea = CloudConfig.curUser().isOverseaDev() || CloudConfig.curUser().usingGoogleMap();
		// The headless result is cached in default preferences, so it survives times when storage
		// has no default device yet.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		Type.DeviceInfo di = null;
		boolean isHeadless = false;
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			di = cs.getDefaultDevice();
		}
		// When a default device exists, the cache is overwritten with its current flag bit. With
		// no device, the last cached value is used, or false if none was ever saved.
		if (di != null) {
			if ((di.flag & 2) > 0) {
				isHeadless = true;
			}
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(LAST_IS_HEADLESS, isHeadless);
			ed.commit();
		} else {
			// 默认设备未获取到时,使用之前记住的结果
			isHeadless = sp.getBoolean(LAST_IS_HEADLESS, false);
		}
		// The "newtab" default is written only the first time a headless device is seen; after the
		// key exists, later calls leave it and the preview tab alone.
		if (isHeadless) {
			SharedPreferences newset = getContext().getSharedPreferences("newsetting", Activity.MODE_PRIVATE);
			if (!newset.contains("newtab")) {  // 第一次请求时设置headless设备的默认值
				newset.edit().putBoolean("newtab", true).commit();
				CameraPreviewView v = (CameraPreviewView)RemoteCameraConnectManager.getCameraPreviewView();
				if (v != null) {
					v.showHeadlessTab(true);
				}
			}
		}
		// Both entries are shown only when the user is neither overseas or on Google Maps, nor on
		// a headless device.
		findViewById(R.id.pickup).setVisibility(!isOversea && !isHeadless ? View.VISIBLE : View.GONE);
		findViewById(R.id.navi_appointment).setVisibility(!isOversea && !isHeadless ? View.VISIBLE : View.GONE);
		// The data-card entry is always hidden here; showDataCardManagerPage reaches it through
		// performClick instead.
		findViewById(R.id.datacard_manager).setVisibility(View.GONE);
	}

	/**
	 * 刷新登录状态
	 */
	private void refreshLoginWebServer() {
		// Updates the nickname and online text from the WebSocket status on the handler thread.
		// When offline, it clears all known statuses and redisplays mBondDeviceList, so every
		// device shows status 0 and the count drops to 0.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				/** 获取当前登录用户 */
				CloudConfig.LoginUser curUser = CloudConfig.curUser();
				String nickname = curUser.nickname;
				if (WebSocketUtil.getStatus() == WebSocketUtil.STATUS_LOGINED) {
					mUserNameView.setText(nickname);
					mLoginStatus.setText(getContext().getString(R.string.login_online));
				} else {
					mUserNameView.setText(nickname);
					mLoginStatus.setText(getContext().getString(R.string.login_offline));

					/** 若离线则清空在线存储 */
					mDeviceStatus.clear();

					/** 刷新设备列表，并获取在线状态 */
					mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST);
					// The current bond list is reused instead of being fetched again; the refresh
					// only recomputes statuses.
					Message msg = mHandler.obtainMessage(MSG_REFRESH_DEVICE_LIST, mBondDeviceList);
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * This handler uses the looper of the thread that builds the view, and it serialises every
	 * change to the device collections and the count text.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LOGIN_STATUS: {
				Log.i(TAG, "MSG_REFRESH_LOGIN_STATUS");
				refreshLoginStatus();

				break;
			}
			case MSG_ADD_DEVICE: {
				/** 获取到CloudStorage的绑定设备， 添加到DeviceView中 */
				Type.DeviceInfo device = (Type.DeviceInfo)(msg.obj);
				/** 添加此绑定设备到绑定设备列表中 */
				mBondDeviceList.add(device);
				/** 刷新本地设备列表 */
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				// Items take a user-chosen name stored in default preferences under the device
				// serial; an empty stored name keeps the item's default.
				DeviceItem item = new DeviceItem(null, device.serial);
				String name = sp.getString(device.serial, "");
				if (!name.equals("")) {
					item.setName(name);
				}
				mDeviceItemList.add(item);
				if (mDeviceView != null)
					mDeviceView.refreshItemList();
				break;
			}
			case MSG_REFRESH_DEVICE_LIST: {
				/** 获取到CloudStorage的绑定设备， 添加到DeviceView中 */
				mBondDeviceList = (ArrayList<Type.DeviceInfo>) (msg.obj);
				// The item list is cleared before the null check, so a null list leaves an empty
				// list and an unchanged count text.
				mDeviceItemList.clear();
				if(mBondDeviceList == null)
					break;
				int onLineDevice = 0; //统计真正在线的设备
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				for(Type.DeviceInfo device : mBondDeviceList) {
					/** 刷新本地设备列表 */
					DeviceItem item = new DeviceItem(null, device.serial);
					String name = sp.getString(device.serial, "");
					if (!name.equals("")) {
						item.setName(name);
					}
					Integer i = mDeviceStatus.get(device.serial);
					// Serials with no reported status count as 0. For example, with statuses {A:1,
					// B:0} and devices A, B, C, the count is 1.
					if (i == null) {
						i = Integer.valueOf(0);
					}
					if (i == 1) {
						onLineDevice++;
					}
					item.setOnline(i);
					mDeviceItemList.add(item);
				}
				if (mDeviceView != null)
					mDeviceView.refreshItemList();
				mDeviceCount.setText(String.format(getContext().getString(R.string.setting_cloud_number_online), onLineDevice));
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * On connect, this registers the callback, pushes the current login state to the service and
	 * refreshes the online text. On disconnect, it only drops the reference, so later calls skip
	 * the service.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CarCloudService.LocalBinder binder = (CarCloudService.LocalBinder) service;
			mCarCloudService = binder.getService();
			if (mCarCloudService != null) {
				mCarCloudService.registerCallback(mCloudCallback);
			}

			boolean isLoginWeixin = CloudConfig.curUser().isAccountLogined();
			mCarCloudService.setLoginWeixin(isLoginWeixin);
			refreshLoginWebServer();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCarCloudService = null;
		}
	};

	/**
	 * Each change is posted to mHandler before views are touched. Chat and monitor changes update
	 * their red dots; system changes rebuild the options menu, which re-runs the key-4 check in
	 * onCreateOptionsMenu.
	 */
	private CarNotificationManager.NotificationEvents mNotificationEvents = new CarNotificationManager.NotificationEvents() {
		@Override
		public void onAlartNotificationChange() {
			super.onAlartNotificationChange();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshAlarmRedPoint();
				}
			});
		}

		@Override
		public void onChatNotificationChange() {
			super.onChatNotificationChange();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshChatRedPoint();
				}
			});
		}

		@Override
		public void onSystemNotificationChange() {
			super.onSystemNotificationChange();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					((Activity)getContext()).invalidateOptionsMenu();
				}
			});
		}
	};

	private void refreshAlarmRedPoint() {
		Map<Integer, List<Type.NotificationInfo>> map = CarNotificationManager.instance().getAllNotifications();
		// The list under key 1 drives the monitor dot; it is visible only when non-empty.
		List<Type.NotificationInfo> list = map.get(1);
		if (list != null && list.size() > 0) {
			mMonitorNotifyImageView.setVisibility(VISIBLE);
		} else {
			mMonitorNotifyImageView.setVisibility(GONE);
		}
	}

	private void refreshChatRedPoint() {
		Map<Integer, List<Type.NotificationInfo>> map = CarNotificationManager.instance().getAllNotifications();
		// The list under key 2 drives the chat dot, by the same rule as the monitor dot.
		List<Type.NotificationInfo> list = map.get(2);
		if (list != null && list.size() > 0) {
			mChatNotifyImageView.setVisibility(VISIBLE);
		} else {
			mChatNotifyImageView.setVisibility(GONE);
		}
	}

	/**
	 * 微信登录成功之后的回调
	 */
	@Override
	public void onWXLoginSuccess() {
		/** 线程切换到主线程，更新云控状态 */
		mHandler.removeMessages(MSG_REFRESH_LOGIN_STATUS);
		// Pending refreshes are dropped so that a burst of successes redraws only once, on the
		// handler thread.
		mHandler.sendEmptyMessage(MSG_REFRESH_LOGIN_STATUS);
	}

	/**
	 * Receives service events. Device lists and status changes go through mHandler, and net status
	 * goes through refreshLoginWebServer's post. Messages, GPS positions and logout are handled
	 * directly in the callback.
	 */
	private final class MyCloudCallback extends CloudCallback {
		@Override
		public void onNetStatus(int status) {
			Log.i(TAG, "onWebSocketStatus:status = "+status);
			refreshLoginWebServer();
		}

		@Override
		public void onDeviceBondlist(ArrayList<Type.DeviceInfo> deviceList) {
			Log.i(TAG, "onDeviceBondlist,list = "+deviceList);
			/** 刷新设备列表 */
			mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST);
			Message msg = mHandler.obtainMessage(MSG_REFRESH_DEVICE_LIST, deviceList);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onReceiveMsg(final Type.MsgInfo mi) {
			Log.i(TAG, "onReceiveMsg: mi = "+mi);
			// Only messages of type "text" are forwarded, and only once the message page exists.
			if (mi.msgType.equals("text")) {
				if (mMessageView != null) {
					mMessageView.receiveMessage(mi);
				}
			}
		}

		@Override
		public void onDeviceStatus(final String serialNum, final int onLine) {
			Log.i(TAG, "serialNum = "+serialNum+", onLine = "+onLine);
			// Stores the status, updates the matching items, then recounts items with status 1
			// across the whole list, so the count also reflects earlier updates.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeviceStatus.put(serialNum, onLine);
					int realOnline = 0;
					for(DeviceItem di : mDeviceItemList) {
						if (di.getSerial().equals(serialNum)) {
							di.setOnline(onLine);
						}
						if (di.getOnline() == 1) {
							realOnline++;
						}
					}
					if (mDeviceView != null) {
						mDeviceView.notifyDataSetChanged();
					}
					mDeviceCount.setText(String.format(getContext().getString(R.string.setting_cloud_number_online), realOnline));
				}
			});
		}

		@Override
		public void onCurrentGPSPos(String sn, GPSData data) {
			if (mTrackView != null) {
				mTrackView.setCurrentGPSPos(sn, data);
			}
		}

		@Override
		public void onLogout() {
			// Offers a choice between logging in again and logging out. Both buttons clear the
			// stored and in-memory user. Only "relogin" adds auto_login=true to the LoginActivity
			// intent.
			Log.i(TAG, "onLogout for duplicated Login");
			/** 提示用户是否重新登录 */
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.quit_title);
			builder.setMessage(R.string.msg_cloud_duplicate_login);
			builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					/** 清空登录用户信息 */
					CloudStorage cs = CloudConfig.getCloudStorage();
					if (cs != null) {
						cs.saveKeyValue("login_nickname", "");
						cs.saveKeyValue("login_headimgurl", "");
					}
					/** 清空当前登录用户 */
					CloudConfig.curUser().reset();
					/** 刷新登录状态 */
					refreshLoginStatus();
					/** 跳转登录界面 */
					Intent intent = new Intent(getContext(), LoginActivity.class);
					intent.putExtra("auto_login", true);
					getContext().startActivity(intent);
				}
			});
			builder.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					/** 清空登录用户信息 */
					CloudStorage cs = CloudConfig.getCloudStorage();
					if (cs != null) {
						cs.saveKeyValue("login_nickname", "");
						cs.saveKeyValue("login_headimgurl", "");
					}
					/** 清空当前登录用户 */
					CloudConfig.curUser().reset();
					/** 刷新登录状态 */
					refreshLoginStatus();
					/** 跳转登录界面 */
					Intent intent = new Intent(getContext(), LoginActivity.class);
					getContext().startActivity(intent);
				}
			});
			builder.create().show();
		}
	}

	/**
	 * 切换到流量卡管理界面
	 */
	public void showDataCardManagerPage() {
		// Closes any open sub-page without checking whether its onBackPressed consumed the press,
		// then fires the data-card entry's listener. performClick runs that listener even though
		// refreshLoginStatus hides the entry.
		IPagerView currentCloudView = super.getCurPagerView();
		if (currentCloudView != null) {
			currentCloudView.onBackPressed();
			currentCloudView.setVisibility(View.INVISIBLE);
			super.setCurPagerView(null);
		}
		findViewById(R.id.datacard_manager).performClick();
	}
}
