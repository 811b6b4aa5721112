/*
 * Shows a cloud-connected device's alarm messages and GPS track, and lets the user ask it for a
 * photo, a video or a live preview. The default device comes from CloudConfig. WebSocketUtil
 * callbacks push status changes, GPS positions and alarms into the view, and CloudStorage supplies
 * the stored alarm list in pages of up to fifty. MyHandler queues paging, capture progress and
 * capture timeouts on the looper of the thread that built the view. Two serial fields keep the
 * view in step with the device: mCurrentUISN for what the list and map show, and mCurrentPosSN for
 * the live GPS subscription. The host must call onActivityCreate before onActivate, onDeactivate
 * when hiding, and onActivityDestroy to release both registered listeners.
 */
package com.car.control.monitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudCallback;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.MapTrackView;
import com.car.control.BaseActivity;
import com.car.control.Custom;
import com.car.control.NotifyRadioButton;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudUtil;
import com.car.control.cloud.DeviceItem;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.ui.collisionwarn.adapter.WarnMsgAdapter;
import com.media.tool.GPSData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map's MapListener so that, after the line track is drawn, the newest received
 * position can be drawn on top of it.
 */
public class MonitorView extends BaseCloudView implements MapTrackView.MapListener {
    /**
     * Values of the alarmType field inside an alarm message's JSON content. addNewMonitorMsg keeps
     * only types 4, 5 and 11, and maps 0, 1, 4 and 5 to label strings.
     */
    public static final int ACC_ON_ALRAM = 0;
    public static final int FORCE_REBOOT_ALRAM = 2;
    public static final int GSENSOR_WAKEUP_ALRAM = 1;
    public static final int IMAGE_CAPTURE_ALRAM = 4;
    /**
     * Page size for alarm message pulls.
     */
    private static final int MSGPULL_MAX_COUNT = 50;
    /**
     * The what codes handled by handleMessage. Code 102 has no constant here and falls into the
     * default branch, which does nothing.
     */
    private static final int MSG_CAPTURE_PROGRESS = 103;
    private static final int MSG_CAPTURE_TIMEOUT = 101;
    private static final int MSG_TIRGGER_MORE = 100;
    /**
     * Id of the system notification that is cancelled when the view activates and when a capture
     * alarm ends a pending capture.
     */
    public static final int NOTIFICATION_ID_OF_MONITOR = 100;
    public static final int REBOOT_DONE_ALRAM = 3;
    private static final String TAG = "Car_MonitorView";
    public static final int VIDEO_CAPTURE_ALRAM = 5;
    private WarnMsgAdapter mAlarmMsgAdapter;
    private TextView mDeviceDefault;
    private ListView mItemListView;
    private MapTrackView mMapTrackView;
    private NotifyRadioButton mMonitorButton;
    private ProgressDialog mProgressDialog;
    /**
     * Default shared preferences. The editor stores "tab_monitor_last_clicked_time", which decides
     * whether the monitor tab button shows its red point.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mSharedPreferencesEditor;
    private RadioGroup mTabRadioGroup;
    private RelativeLayout mTrackContainer;
    /**
     * Placeholder layout shown when the alarm list is empty. It is null-checked at every use
     * because the inflated layout may lack it.
     */
    RelativeLayout no_warn_main;
    TextView tv_no_warn;

    /**
     * MyHandler holds this view only weakly, so a message still queued after the view is gone is
     * dropped instead of keeping the view alive.
     */
    private final Handler mHandler = new MyHandler(this);
    /**
     * Serial of the device whose GPS stream is currently subscribed, or "" when there is none.
     * Only enableSubscribeGPS and onNetStatus change it.
     */
    private String mCurrentPosSN = "";
    /**
     * Serial of the device whose alarms and track are on screen. resetDeviceUI rebuilds the
     * adapter and clears the map only when the default serial differs from this.
     */
    private String mCurrentUISN = "";
    /**
     * Positions received for the default device since the last device switch. The last entry is
     * redrawn after each line-track draw.
     */
    private List<GPSData> mGPSDataList = new ArrayList();
    /**
     * Listener registered with WebSocketUtil in onActivityCreate and removed in onActivityDestroy.
     * Between those calls it receives pushes even while the view is hidden.
     */
    final CloudCallback mCloudCallBack = new CloudCallback() {
        @Override // com.car.cloud.CloudCallback
        public void onDeviceStatus(String deviceSerial, int status) {
            // Status changes of any other device are ignored. Only the default device affects the
            // title.
            String curSN = CloudConfig.getDefaultDeviceSerial();
            if (deviceSerial.equals(curSN)) {
                MonitorView.this.updateDeviceTitle();
            }
        }

        @Override // com.car.cloud.CloudCallback
        public void onCurrentGPSPos(String sn, GPSData posData) {
            String curSN = CloudConfig.getDefaultDeviceSerial();
            if (curSN.equals(sn)) {
                // The position is stored even while the view is hidden, so the latest point can be
                // redrawn later. It is drawn at once only when the view is visible.
                MonitorView.this.mGPSDataList.add(posData);
                if (MonitorView.this.getVisibility() == View.VISIBLE) {
                    MonitorView.this.mMapTrackView.drawTrackCar(posData, true, true);
                }
            }
        }

        @Override // com.car.cloud.CloudCallback
        public void onNetStatus(int status) {
            // Logged in: clearing mCurrentPosSN makes enableSubscribeGPS send the subscribe request
            // again, even for the same serial. Without the reset, the equality check would skip it
            // after a reconnect.
            if (status == WebSocketUtil.STATUS_LOGINED) {
                    if (!MonitorView.this.isViewActive()) {
                        return;
                    }
                    MonitorView.this.mCurrentPosSN = "";
                    MonitorView.this.enableSubscribeGPS(true);
                    return;
            } else if (status == WebSocketUtil.STATUS_CLOSED) {
                MonitorView.this.updateDeviceTitle();
            }
        }

        @Override // com.car.cloud.CloudCallback
        public void onReceiveMsg(Type.MsgInfo mi) {
            // Only messages of type "alarm" reach this view. Every other message type is ignored
            // here.
            if (mi.msgType.equals("alarm")) {
                MonitorView.this.addNewMonitorMsg(mi);
            }
        }
    };
    /**
     * Registered in initView and removed in onActivityDestroy. It refreshes the list rows and the
     * menu when alarm notifications change.
     */
    private CarNotificationManager.NotificationEvents mNotificationEvents = new CarNotificationManager.NotificationEvents() {
        @Override // com.car.control.cloud.CarNotificationManager.NotificationEvents
        public void onAlartNotificationChange() {
            super.onAlartNotificationChange();
            // The refresh is posted through mHandler rather than run inside the notification
            // callback, so it runs on the handler's looper.
            MonitorView.this.mHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (MonitorView.this.mAlarmMsgAdapter != null) {
                        MonitorView.this.mAlarmMsgAdapter.notifyDataSetChanged();
                    }
                    // The menu is left alone while rows are being selected for deletion, and it is
                    // rebuilt only while this view is visible.
                    if (MonitorView.this.mAlarmMsgAdapter != null && MonitorView.this.mAlarmMsgAdapter.isSelectMode()) {
                        return;
                    }
                    if (MonitorView.this.getVisibility() == View.VISIBLE) {
                        MonitorView.this.invalidateOptionsMenu();
                    }
                }
            });
        }
    };
    /**
     * Bottom bar holding the delete icon. It is visible only while the list is in select mode.
     */
    RelativeLayout collision_bottom;
    ImageView collision_del;

    /**
     * All three constructors differ only in the attributes passed to the superclass. Each one
     * inflates and wires the layout through initView.
     */
    public MonitorView(Context context) {
        super(context);
        initView();
    }

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Dispatch for MyHandler. MSG_TIRGGER_MORE pulls the next page of alarms, MSG_CAPTURE_TIMEOUT
     * ends a capture with an error toast, MSG_CAPTURE_PROGRESS updates the capture progress text.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TIRGGER_MORE:
                Log.d(TAG, "Trigger more msg");
                if (this.mAlarmMsgAdapter == null) {
                    return;
                }
                List<Type.MsgInfo> list = this.mAlarmMsgAdapter.getList();
                if (list == null) {
                    return;
                }
                // Paging key: the sendTime of the last row, or -1 when the list is empty, the same
                // key resetDeviceUI uses for the first page. For example, with 50 rows whose last
                // sendTime is T, up to 50 more are fetched starting at T and appended.
                long beginTime = -1;
                if (list.size() > 0) {
                    beginTime = list.get(list.size() - 1).sendTime;
                }
                CloudStorage cs = CloudConfig.getCloudStorage();
                if (cs != null) {
                    String defaultDevice = CloudConfig.getDefaultDeviceSerial();
                    // With no default device nothing is fetched, and the method returns before the
                    // empty-list handling below.
                    if (defaultDevice.equals("")) {
                        return;
                    }
                    List<Type.MsgInfo> l = cs.getMsgList(defaultDevice, beginTime, MSGPULL_MAX_COUNT, "alarm");
                    List<Type.MsgInfo> old = this.mAlarmMsgAdapter.getList();
                    old.addAll(l);
                    this.mAlarmMsgAdapter.notifyDataSetChanged();
                }
                // When the list is still empty after the fetch, select mode is ended and the empty
                // placeholder shown, so the delete menu does not stay up for an empty list.
                if (list.size() == 0) {
                    this.mAlarmMsgAdapter.setSelectAll(false);
                    this.mAlarmMsgAdapter.setSelectMode(false);
                    RelativeLayout relativeLayout = this.no_warn_main;
                    if (relativeLayout != null) {
                        relativeLayout.setVisibility(View.VISIBLE);
                    }
                    invalidateOptionsMenu();
                    return;
                }
                return;
            case MSG_CAPTURE_TIMEOUT:
                // Drops any further queued timeouts, so one failure shows only one toast.
                this.mHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    this.mProgressDialog.dismiss();
                }
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.image_capture_error), Toast.LENGTH_LONG).show();
                return;
            case 102:
            default:
                return;
            case MSG_CAPTURE_PROGRESS:
                // The message carries a stage label in obj and a percentage in arg1. A label P
                // with arg1 40 becomes P + "40%...".
                String prefix = (String) msg.obj;
                int prog = msg.arg1;
                // Progress that arrives after the dialog has closed is ignored, so a cancelled
                // capture does not change the dialog's text.
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    this.mProgressDialog.setMessage(prefix + prog + "%...");
                    return;
                }
                return;
        }
    }

    /**
     * Forwards each message to the view's handleMessage while the view is still reachable.
     */
    static class MyHandler extends Handler {
        private final WeakReference<MonitorView> mWeakRef;

        MyHandler(MonitorView view) {
            this.mWeakRef = new WeakReference<>(view);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            MonitorView view = this.mWeakRef.get();
            if (view != null) {
                view.handleMessage(msg);
            }
        }
    }

    /**
     * Builds the device line and the action-bar title. With no default device, the title shows a
     * no-device note. Otherwise it shows the user's alias for the serial, or the serial itself,
     * followed by a status string: online value 0 gives offline, 1 gives online, and any other
     * value gives standby.
     */
    void updateDeviceTitle() {
        // Skipped while the view is inactive, so pushes that arrive in the background do not
        // rewrite the action bar.
        if (!isViewActive()) {
            return;
        }
        int resid = R.string.setting_cloud_online;
        String defaultDevicename = "";
        Type.DeviceInfo df = null;
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs != null) {
            df = cs.getDefaultDevice();
        }
        if (df != null) {
            defaultDevicename = df.serial;
        }
        if (defaultDevicename.equals("")) {
            this.mDeviceDefault.setText(getContext().getString(R.string.monitor_title) + "(" + getContext().getString(R.string.tip_pickup_nodevice_found) + ")");
            String title = getResources().getString(R.string.monitor_fragment);
            if (Custom.isTabShowMonitor()) {
                BaseActivity.setActionBarTitle(this, title);
                return;
            } else {
                BaseActivity.setActionBarMidtitleAndUpIndicator(this, title);
                return;
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Aliases are stored in the default preferences with the raw serial as the key. An empty
        // or absent value falls back to the serial.
        String name = sp.getString(defaultDevicename, "");
        if (!name.equals("")) {
            defaultDevicename = name;
        }
        // df cannot be null here, because defaultDevicename is non-empty only when df was found.
        if (df.online == 0) {
            resid = R.string.setting_cloud_offline;
        } else if (df.online != 1) {
            resid = R.string.setting_cloud_standby;
        }
        String status = getResources().getString(resid);
        this.mDeviceDefault.setText(getContext().getString(R.string.monitor_title) + "-" + defaultDevicename + status);
        String title2 = getResources().getString(R.string.monitor_fragment) + status;
        // A visible view shown outside the tab layout gets a middle title with an up indicator.
        // Every other case sets the plain action-bar title.
        if (getVisibility() == View.VISIBLE && !Custom.isTabShowMonitor()) {
            BaseActivity.setActionBarMidtitleAndUpIndicator(this, title2);
        } else {
            BaseActivity.setActionBarTitle(this, title2);
        }
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        this.mMapTrackView.onCreate(savedInstanceState);
        WebSocketUtil.getInstance().registerCallback(this.mCloudCallBack);
    }

    @Override
    public void onActivityDestroy() {
        // Both listeners are removed before the map is destroyed, so no push reaches mMapTrackView
        // after onDestroy.
        CarNotificationManager.instance().unregistEvent(this.mNotificationEvents);
        WebSocketUtil.getInstance().unregisterCallback(this.mCloudCallBack);
        this.mMapTrackView.onDestroy();
        Log.d(TAG, "onActivityDestroy:" + this);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        this.mMapTrackView.onResume();
        this.mMapTrackView.setLocationEnabled(true);
        resetDeviceUI();
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID_OF_MONITOR);
        }
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        this.mMapTrackView.onPause();
        this.mMapTrackView.setLocationEnabled(false);
        enableSubscribeGPS(false);
    }

    /**
     * Handles a pushed alarm. Only messages from the default device are kept. Only alarmType 4, 5
     * or 11 is shown at the top of the list, and every other type is deleted from storage. A missing
     * alarmType reads as 0 and is deleted. Unparsable content leaves -1 and is deleted.
     */
    private void addNewMonitorMsg(Type.MsgInfo mi) {
        int alarmtype = -1;
        String dSN = CloudConfig.getDefaultDeviceSerial();
        // Alarms from a device other than the default are neither shown nor deleted.
        if (!dSN.equals(mi.from)) {
            return;
        }
        // Before resetDeviceUI has created an adapter, an arriving alarm is dropped and left in
        // storage.
        if (this.mAlarmMsgAdapter == null) {
            return;
        }
        try {
            JSONObject jso = new JSONObject(mi.content);
            alarmtype = jso.optInt("alarmType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Type 11 has no named constant here. Like types 4 and 5, it is put at the top of the
        // list.
        if (alarmtype == IMAGE_CAPTURE_ALRAM || alarmtype == VIDEO_CAPTURE_ALRAM || alarmtype == 11) {
            if (alarmtype != 0) {
                this.mAlarmMsgAdapter.add(0, mi);
                this.mAlarmMsgAdapter.notifyDataSetChanged();
                // While a capture is waiting, a matching alarm is what ends it: the dialog is
                // dismissed, the notification is cancelled and the red point is cleared.
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    boolean isPhotoAlart = false;
                    boolean isVideoAlart = false;
                    String r = "";
                    try {
                        JSONObject jso2 = new JSONObject(mi.content);
                        if (jso2.has("alarmType")) {
                            int t = jso2.getInt("alarmType");
                            if (t == ACC_ON_ALRAM) {
                                r = getResources().getString(R.string.start_alarm);
                            } else if (t == GSENSOR_WAKEUP_ALRAM) {
                                r = getResources().getString(R.string.shake_alarm);
                            } else if (t == IMAGE_CAPTURE_ALRAM) {
                                r = getResources().getString(R.string.image_alarm);
                                isPhotoAlart = true;
                            } else if (t == VIDEO_CAPTURE_ALRAM) {
                                r = getResources().getString(R.string.video_alarm);
                                isVideoAlart = true;
                            }
                        }
                        // Type 11 sets no label, so its check below falls back to the content's
                        // "text" field.
                        if (r.length() == 0) {
                            r = jso2.optString("text");
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // The dialog stays open unless the alarm is a photo or video type, or its text
                    // contains one of the three marker substrings.
                    if (!r.contains("拍照") && !r.contains("录制") && !r.contains("Detail") && !isPhotoAlart && !isVideoAlart) {
                        return;
                    }
                    // Dismissing runs the dialog's dismiss listener, which removes the reply
                    // handler registered by the capture click.
                    this.mProgressDialog.dismiss();
                    ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID_OF_MONITOR);
                    clearMonitorButtonRedPoint();
                    return;
                }
                return;
            }
            deleteMsg(mi.dbRowId);
            return;
        }
        deleteMsg(mi.dbRowId);
    }

    /**
     * Keeps exactly one GPS subscription, for the current default serial. requestGPSPos is called
     * with 1 to subscribe and 0 to unsubscribe. For example, if "A" is subscribed and the default
     * becomes "B", A gets 0, B gets 1 and mCurrentPosSN becomes "B". The same serial sends
     * nothing, and an empty default unsubscribes A.
     */
    void enableSubscribeGPS(boolean enable) {
        if (enable) {
            String curSN = CloudConfig.getDefaultDeviceSerial();
            if (curSN.isEmpty()) {
                if (!this.mCurrentPosSN.isEmpty()) {
                    WebSocketUtil.getInstance().requestGPSPos(this.mCurrentPosSN, 0);
                    this.mCurrentPosSN = "";
                    return;
                }
                return;
            } else if (curSN.equals(this.mCurrentPosSN)) {
                return;
            } else {
                if (!this.mCurrentPosSN.isEmpty()) {
                    WebSocketUtil.getInstance().requestGPSPos(this.mCurrentPosSN, 0);
                }
                this.mCurrentPosSN = curSN;
                WebSocketUtil.getInstance().requestGPSPos(this.mCurrentPosSN, 1);
                return;
            }
        }
        // Disabling unsubscribes the current serial, if any, and clears it, so a later enable
        // always sends a fresh subscribe.
        String str = this.mCurrentPosSN;
        if (!str.equals("")) {
            WebSocketUtil.getInstance().requestGPSPos(this.mCurrentPosSN, 0);
            this.mCurrentPosSN = "";
        }
    }

    private void deleteMsg(long rowId) {
        Type.MsgInfo mi = null;
        // A negative row id marks a message with no stored row, so there is nothing to delete.
        if (rowId < 0) {
            return;
        }
        boolean found = false;
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs != null) {
            cs.delOneMsg(rowId);
        }
        if (!found) {
            Log.e(TAG, "Msg of rowId:" + rowId + " is null");
        } else {
            CarNotificationManager.instance().removeMessageNotification(mi);
        }
    }

    @Override
    public String getTitle() {
        String onlineStatus = "";
        Type.DeviceInfo df = CloudConfig.getDefaultDevice();
        if (df != null) {
            int resid = R.string.setting_cloud_online;
            if (df.online == 0) {
                resid = R.string.setting_cloud_offline;
            } else if (df.online != 1) {
                resid = R.string.setting_cloud_standby;
            }
            onlineStatus = getResources().getString(resid);
        }
        return getContext().getString(R.string.monitor_fragment) + onlineStatus;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflator, Menu menu) {
        // In select mode the delete menu is used. Its select icon shows unselect_all when every
        // row is already selected.
        if (this.mAlarmMsgAdapter != null && this.mAlarmMsgAdapter.isSelectMode()) {
            if (this.mAlarmMsgAdapter != null && this.mAlarmMsgAdapter.isSelectMode()) {
                inflator.inflate(R.menu.message_delete, menu);
                MenuItem item = menu.findItem(R.id.message_select);
                if (this.mAlarmMsgAdapter.isSelectAll()) {
                    item.setIcon(R.drawable.unselect_all);
                } else {
                    item.setIcon(R.drawable.select_all);
                }
            }
        } else {
            inflator.inflate(R.menu.monitor_menu, menu);
            Map<Integer, List<Type.NotificationInfo>> map = CarNotificationManager.instance().getAllNotifications();
            // Key 1 of the notification map holds alarm notifications. The device item gets a red
            // point only if such notifications exist and more than one device is bound.
            List<Type.NotificationInfo> alarm = map.get(1);
            CloudStorage cs = CloudConfig.getCloudStorage();
            ArrayList<Type.DeviceInfo> bondList = null;
            if (cs != null) {
                bondList = cs.getDeviceList();
            }
            if (alarm != null && alarm.size() > 0 && bondList != null && bondList.size() > 1) {
                // The red point is applied later through mHandler instead of during inflation.
                this.mHandler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        CloudUtil.showRedPointInMenuItem(MonitorView.this.getContext(), R.id.monitor_device);
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.monitor_device) {
            CloudUtil.showDeviceSelectList(getContext(), 1, new CloudUtil.DeviceSelectListener() {
                @Override // com.car.control.cloud.CloudUtil.DeviceSelectListener
                public void onDeviceSelect(DeviceItem item2) {
                    // After a device is picked, resetDeviceUI reloads everything for the new
                    // default serial.
                    MonitorView.this.resetDeviceUI();
                }
            });
            return true;
        } else if (item.getItemId() == R.id.message_delete) {
            // After deleting, a list shorter than one page is refilled by a fetch 500 ms later.
            // removeMessages first collapses repeated triggers into one.
            this.mAlarmMsgAdapter.removeSelected();
            List<Type.MsgInfo> list = this.mAlarmMsgAdapter.getList();
            if (list.size() < MSGPULL_MAX_COUNT) {
                this.mHandler.removeMessages(MSG_TIRGGER_MORE);
                this.mHandler.sendEmptyMessageDelayed(MSG_TIRGGER_MORE, 500L);
            }
            return true;
        } else if (item.getItemId() == R.id.message_select) {
            // Flips select-all, then rebuilds the menu so its icon matches the new state.
            if (this.mAlarmMsgAdapter.isSelectAll()) {
                this.mAlarmMsgAdapter.setSelectAll(false);
            } else {
                this.mAlarmMsgAdapter.setSelectAll(true);
            }
            invalidateOptionsMenu();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Triggered by the delete icon in the bottom bar, with the same refill rule as the delete menu
     * item. Select mode stays on afterwards.
     */
    public void delteCollision() {
        this.mAlarmMsgAdapter.removeSelected();
        List<Type.MsgInfo> list = this.mAlarmMsgAdapter.getList();
        if (list.size() < MSGPULL_MAX_COUNT) {
            this.mHandler.removeMessages(MSG_TIRGGER_MORE);
            this.mHandler.sendEmptyMessageDelayed(MSG_TIRGGER_MORE, 500L);
        }
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        if (this.mAlarmMsgAdapter == null || !this.mAlarmMsgAdapter.isSelectMode()) {
            return false;
        }
        this.mAlarmMsgAdapter.setSelectAll(false);
        this.mAlarmMsgAdapter.setSelectMode(false);
        RelativeLayout relativeLayout = this.collision_bottom;
        if (relativeLayout != null) {
            relativeLayout.setVisibility(View.INVISIBLE);
        }
        invalidateOptionsMenu();
        return true;
    }

    private void invalidateOptionsMenu() {
        BaseActivity.invalidateOptionsMenu(this);
    }

    /**
     * Brings the whole view in line with the current default device: alarm list, empty
     * placeholder, tab red point, live-preview button, title, map track and GPS subscription, in
     * that order.
     */
    private void resetDeviceUI() {
        CloudStorage cs = CloudConfig.getCloudStorage();
        Type.DeviceInfo df = CloudConfig.getDefaultDevice();
        String deviceSN = "";
        if (df != null) {
            deviceSN = df.serial;
        }
        // With no default device or no storage, the existing adapter, which may still be null, and
        // the red point are left untouched.
        if (df != null && cs != null) {
            // The adapter is replaced only on a device change. Re-activating for the same device
            // keeps the loaded pages and the selection state.
            if (!this.mCurrentUISN.equals(deviceSN)) {
                List<Type.MsgInfo> list = cs.getMsgList(df.serial, -1L, MSGPULL_MAX_COUNT, "alarm");
                this.mAlarmMsgAdapter = new WarnMsgAdapter(getContext(), list);
                this.mItemListView.setAdapter(this.mAlarmMsgAdapter);
            }
            long lastClickedTime = this.mSharedPreferences.getLong("tab_monitor_last_clicked_time", 0L);
            Type.MsgInfo topMsg = null;
            if (this.mAlarmMsgAdapter.getCount() > 0) {
                topMsg = (Type.MsgInfo) this.mAlarmMsgAdapter.getItem(0);
                RelativeLayout relativeLayout = this.no_warn_main;
                if (relativeLayout != null) {
                    relativeLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                RelativeLayout relativeLayout2 = this.no_warn_main;
                if (relativeLayout2 != null) {
                    relativeLayout2.setVisibility(View.VISIBLE);
                }
            }
            // sendTime is multiplied by 1000 before it is compared with the stored time, which
            // comes from currentTimeMillis. For example, sendTime 1700 becomes 1,700,000, which
            // beats a stored 1,600,000. The point shows only if that top message still has a
            // notification.
            if (topMsg != null && CarNotificationManager.instance().isMessageInNotification(topMsg) && topMsg.sendTime * 1000L > lastClickedTime) {
                this.mMonitorButton.notify(true);
            } else {
                this.mMonitorButton.notify(false);
            }
        }
        View v = findViewById(R.id.monitor_live_preview);
        // Live preview is offered only when bit 0 of the device flag is set. With no device, it is
        // hidden.
        if (df != null && (df.flag & 1) == 1) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        Log.d(TAG, "device flag=" + (df == null ? -1 : df.flag));
        updateDeviceTitle();
        // This test and the adapter test above both read the old mCurrentUISN, so on a device
        // change the list, track and GPS buffer all reset in the same pass.
        if (!this.mCurrentUISN.equals(deviceSN)) {
            this.mGPSDataList.clear();
            this.mMapTrackView.clear();
            this.mCurrentUISN = deviceSN;
        }
        enableSubscribeGPS(true);
    }

    /**
     * Returns the default serial when a device exists and its online value is not 0, so standby
     * counts as usable. Otherwise it returns "" after a no-device toast or a posted offline
     * dialog, and callers stop on "".
     */
    private String allowMonitorAction(final View.OnClickListener l, View v) {
        Type.DeviceInfo df = CloudConfig.getDefaultDevice();
        if (df == null) {
            Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
            return "";
        } else if (df.online != 0) {
            return df.serial;
        } else {
            this.mHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MonitorView.this.getContext());
                    builder.setTitle(R.string.device_offline_title);
                    builder.setMessage(R.string.device_offline);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return "";
        }
    }

    /**
     * Inflates the layout into this view and wires the list, the capture buttons, the preview
     * button, the map, the tabs and the delete bar. It runs from every constructor.
     */
    private void initView() {
        Log.i(TAG, "initView with obj:" + this);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.monitor_fragment, this);
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.mSharedPreferencesEditor = this.mSharedPreferences.edit();
        this.mMonitorButton = (NotifyRadioButton) findViewById(R.id.monitor_message);
        this.mDeviceDefault = (TextView) findViewById(R.id.textView2);
        this.tv_no_warn = (TextView) findViewById(R.id.no_warn);
        this.no_warn_main = (RelativeLayout) findViewById(R.id.no_warn_main);
        this.mItemListView = (ListView) findViewById(R.id.monitor_itemlist);
        this.mItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In select mode a tap toggles the row. Otherwise it opens the alarm detail screen
                // with the row's database id and clears the red point.
                List<Type.MsgInfo> list = MonitorView.this.mAlarmMsgAdapter.getList();
                if (list != null && list.size() > 0 && position < list.size()) {
                    if (MonitorView.this.mAlarmMsgAdapter.isSelectMode()) {
                        MonitorView.this.mAlarmMsgAdapter.toggleSelect(position);
                        MonitorView.this.invalidateOptionsMenu();
                        return;
                    }
                    Type.MsgInfo mi = list.get(position);
                    Intent intent = new Intent(MonitorView.this.getContext(), AlarmDetailActivity.class);
                    intent.putExtra("key_msg_id", mi.dbRowId);
                    MonitorView.this.getContext().startActivity(intent);
                    MonitorView.this.clearMonitorButtonRedPoint();
                }
            }
        });
        this.mItemListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override // android.widget.AdapterView.OnItemLongClickListener
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
                // A long press toggles select mode. Entering it selects the pressed row and shows
                // the delete bar, and leaving it hides the bar.
                MonitorView.this.mAlarmMsgAdapter.setSelectAll(false);
                if (MonitorView.this.mAlarmMsgAdapter.isSelectMode()) {
                    MonitorView.this.mAlarmMsgAdapter.setSelectMode(false);
                    if (MonitorView.this.collision_bottom != null) {
                        MonitorView.this.collision_bottom.setVisibility(View.INVISIBLE);
                    }
                } else {
                    MonitorView.this.mAlarmMsgAdapter.setSelectMode(true);
                    MonitorView.this.mAlarmMsgAdapter.setSelect(position, true);
                    if (MonitorView.this.collision_bottom != null) {
                        MonitorView.this.collision_bottom.setVisibility(View.VISIBLE);
                    }
                }
                MonitorView.this.invalidateOptionsMenu();
                return true;
            }
        });
        this.mItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override // android.widget.AbsListView.OnScrollListener
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override // android.widget.AbsListView.OnScrollListener
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages only once the list holds at least one full page and the last row is
                // visible. For example, with first 44, count 6 and total 50, lastItem is 50, so a
                // fetch is scheduled 500 ms later. A list of 49 rows never triggers one.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (totalItemCount >= MSGPULL_MAX_COUNT && lastItem >= totalItemCount) {
                    MonitorView.this.mHandler.removeMessages(MSG_TIRGGER_MORE);
                    MonitorView.this.mHandler.sendEmptyMessageDelayed(MSG_TIRGGER_MORE, 500L);
                }
            }
        });
        // An empty listener still makes the wrapper clickable, so taps on it are consumed there.
        findViewById(R.id.monitor_itemlist_wrap).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
            }
        });
        findViewById(R.id.monitor_image).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                final String deviceSN = MonitorView.this.allowMonitorAction(this, v);
                if (deviceSN.equals("")) {
                    return;
                }
                // Photo and video share one progress dialog. Its title and cancel button come from
                // whichever button created it first, and the message is reset on each show.
                if (MonitorView.this.mProgressDialog == null) {
                    MonitorView.this.mProgressDialog = new ProgressDialog(MonitorView.this.getContext());
                    MonitorView.this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    MonitorView.this.mProgressDialog.setMessage(MonitorView.this.getContext().getString(R.string.fetching_image));
                    MonitorView.this.mProgressDialog.setTitle(R.string.capturing);
                    MonitorView.this.mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MonitorView.this.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Not cancelable, so the dialog closes only through its cancel button, a final
                    // reply, a timeout, an offline reply or a matching capture alarm.
                    MonitorView.this.mProgressDialog.setCancelable(false);
                }
                if (!MonitorView.this.mProgressDialog.isShowing()) {
                    MonitorView.this.mProgressDialog.show();
                    MonitorView.this.mProgressDialog.setMessage(MonitorView.this.getContext().getResources().getString(R.string.fetching_image));
                }
                // Reply handling: a null reply means timeout and an ERR_OFFLINE ret shows the
                // offline dialog. A reply without "prog" is final, where cmd "tping" means success
                // and anything else is an error. A reply with "prog" updates the text for the
                // tping, upl or capd stage, and an unknown stage counts as an error.
                final long id = WebSocketUtil.getInstance().takePhoto(deviceSN, new WebSocketUtil.ReplyHandler() {
                    @Override // com.car.cloud.WebSocketUtil.ReplyHandler
                    public void cloudReply(int progress, JSONObject jso, byte[] data) {
                        Log.d(MonitorView.TAG, "jso =" + jso);
                        if (jso == null) {
                            MonitorView.this.mHandler.sendEmptyMessage(MSG_CAPTURE_TIMEOUT);
                        } else if (jso.optInt("ret") == WebSocketUtil.ERR_OFFLINE) {
                            MonitorView.this.mHandler.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    MonitorView.this.mProgressDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MonitorView.this.getContext());
                                    builder.setTitle(R.string.device_offline_title);
                                    builder.setMessage(R.string.device_offline);
                                    builder.setPositiveButton(R.string.ok, null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        } else if (!jso.has("prog")) {
                            MonitorView.this.mProgressDialog.dismiss();
                            MonitorView.this.mHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
                            if (jso.optString("cmd").equals("tping")) {
                                Toast.makeText(MonitorView.this.getContext(), MonitorView.this.getContext().getResources().getString(R.string.image_capture_done), Toast.LENGTH_LONG).show();
                            } else {
                                MonitorView.this.mHandler.sendEmptyMessage(MSG_CAPTURE_TIMEOUT);
                            }
                        } else {
                            String cmd = jso.optString("cmd");
                            if (cmd.equals("tping")) {
                                int prog = jso.optInt("prog");
                                Message msg = MonitorView.this.mHandler.obtainMessage(MSG_CAPTURE_PROGRESS, prog, 0, MonitorView.this.getContext().getResources().getString(R.string.dvr_tping));
                                // The progress message goes straight to handleMessage instead of
                                // being queued, so the text updates within this reply callback.
                                MonitorView.this.mHandler.handleMessage(msg);
                            } else if (cmd.equals("upl")) {
                                int prog2 = jso.optInt("prog");
                                Message msg2 = MonitorView.this.mHandler.obtainMessage(MSG_CAPTURE_PROGRESS, prog2, 0, MonitorView.this.getContext().getResources().getString(R.string.dvr_upl_photo));
                                MonitorView.this.mHandler.handleMessage(msg2);
                            } else if (cmd.equals("capd")) {
                                int prog3 = jso.optInt("prog");
                                Message msg3 = MonitorView.this.mHandler.obtainMessage(MSG_CAPTURE_PROGRESS, prog3, 0, MonitorView.this.getContext().getResources().getString(R.string.wait_tpmsg));
                                MonitorView.this.mHandler.handleMessage(msg3);
                            } else {
                                MonitorView.this.mHandler.sendEmptyMessage(MSG_CAPTURE_TIMEOUT);
                            }
                        }
                    }
                });
                Log.i(MonitorView.TAG, "id = " + id);
                // Each click replaces the shared dialog's dismiss listener. Closing the dialog for
                // any reason removes the reply handler registered under id plus one.
                MonitorView.this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override // android.content.DialogInterface.OnDismissListener
                    public void onDismiss(DialogInterface arg0) {
                        WebSocketUtil.getInstance().removeReplyHandler(1 + id);
                    }
                });
            }
        });
        // Same flow as the photo button, but through recordVideo, with "vring" as both the
        // recording stage and the success command.
        findViewById(R.id.monitor_video).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                final String deviceSN = MonitorView.this.allowMonitorAction(this, v);
                if (deviceSN.equals("")) {
                    return;
                }
                if (MonitorView.this.mProgressDialog == null) {
                    MonitorView.this.mProgressDialog = new ProgressDialog(MonitorView.this.getContext());
                    MonitorView.this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    MonitorView.this.mProgressDialog.setTitle(R.string.capturing);
                    MonitorView.this.mProgressDialog.setMessage(MonitorView.this.getContext().getString(R.string.fetching_video));
                    MonitorView.this.mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MonitorView.this.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    MonitorView.this.mProgressDialog.setCancelable(false);
                }
                if (!MonitorView.this.mProgressDialog.isShowing()) {
                    MonitorView.this.mProgressDialog.show();
                    MonitorView.this.mProgressDialog.setMessage(MonitorView.this.getContext().getResources().getString(R.string.fetching_video));
                }
                // Reply handling matches the photo reply. Only the stage names and label strings
                // differ, and "capd" shows the video wait message.
                final long id = WebSocketUtil.getInstance().recordVideo(deviceSN, new WebSocketUtil.ReplyHandler() {
                    @Override // com.car.cloud.WebSocketUtil.ReplyHandler
                    public void cloudReply(int progress, JSONObject jso, byte[] data) {
                        Log.d(MonitorView.TAG, "jso =" + jso);
                        if (jso == null) {
                            MonitorView.this.mHandler.sendEmptyMessage(MSG_CAPTURE_TIMEOUT);
                        } else if (jso.optInt("ret") == WebSocketUtil.ERR_OFFLINE) {
                            MonitorView.this.mHandler.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    MonitorView.this.mProgressDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MonitorView.this.getContext());
                                    builder.setTitle(R.string.device_offline_title);
                                    builder.setMessage(R.string.device_offline);
                                    builder.setPositiveButton(R.string.ok, null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        } else if (!jso.has("prog")) {
                            MonitorView.this.mProgressDialog.dismiss();
                            MonitorView.this.mHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
                            if (jso.optString("cmd").equals("vring")) {
                                Toast.makeText(MonitorView.this.getContext(), MonitorView.this.getContext().getResources().getString(R.string.video_capture_done), Toast.LENGTH_LONG).show();
                            } else {
                                MonitorView.this.mHandler.sendEmptyMessage(MSG_CAPTURE_TIMEOUT);
                            }
                        } else {
                            String cmd = jso.optString("cmd");
                            if (cmd.equals("vring")) {
                                int prog = jso.optInt("prog");
                                Message msg = MonitorView.this.mHandler.obtainMessage(MSG_CAPTURE_PROGRESS, prog, 0, MonitorView.this.getContext().getResources().getString(R.string.dvr_vring));
                                MonitorView.this.mHandler.handleMessage(msg);
                            } else if (cmd.equals("upl")) {
                                int prog2 = jso.optInt("prog");
                                Message msg2 = MonitorView.this.mHandler.obtainMessage(MSG_CAPTURE_PROGRESS, prog2, 0, MonitorView.this.getContext().getResources().getString(R.string.dvr_upl_video));
                                MonitorView.this.mHandler.handleMessage(msg2);
                            } else if (cmd.equals("capd")) {
                                int prog3 = jso.optInt("prog");
                                Message msg3 = MonitorView.this.mHandler.obtainMessage(MSG_CAPTURE_PROGRESS, prog3, 0, MonitorView.this.getContext().getResources().getString(R.string.wait_vrmsg));
                                MonitorView.this.mHandler.handleMessage(msg3);
                            } else {
                                MonitorView.this.mHandler.sendEmptyMessage(MSG_CAPTURE_TIMEOUT);
                            }
                        }
                    }
                });
                Log.i(MonitorView.TAG, "id = " + id);
                MonitorView.this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override // android.content.DialogInterface.OnDismissListener
                    public void onDismiss(DialogInterface arg0) {
                        WebSocketUtil.getInstance().removeReplyHandler(1 + id);
                    }
                });
            }
        });
        // Opens VideoActivity in live mode for the usable serial. Any exception while starting it,
        // such as no matching activity, is logged and the click does nothing more.
        View v = findViewById(R.id.monitor_live_preview);
        v.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v2) {
                String deviceSN = MonitorView.this.allowMonitorAction(this, v2);
                if (deviceSN.equals("")) {
                    return;
                }
                Intent intent = new Intent(MonitorView.this.getContext(), VideoActivity.class);
                try {
                    String uriString = "p2p://living";
                    intent.setDataAndType(Uri.parse(uriString), "video/*");
                    intent.putExtra("key_living", true);
                    intent.putExtra("key_living_sn", deviceSN);
                    MonitorView.this.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.mTrackContainer = (RelativeLayout) findViewById(R.id.monitor_track_container);
        // The map view is created in code and added to the track container, and this view is its
        // listener for line-track draws.
        this.mMapTrackView = MapTrackView.create(getContext());
        this.mMapTrackView.setMapListener(this);
        this.mTrackContainer.addView(this.mMapTrackView);
        this.mTabRadioGroup = (RadioGroup) findViewById(R.id.monitor_radio_group);
        // The message tab slides the list in and clears the red point. The track tab slides the
        // map in and ends select mode, so no deletion stays pending while the list is hidden.
        this.mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override // android.widget.RadioGroup.OnCheckedChangeListener
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.monitor_message) {
                    MonitorView.this.mTrackContainer.setAnimation(AnimationUtils.loadAnimation(MonitorView.this.getContext(), R.anim.fragment_exit_right));
                    MonitorView.this.mItemListView.setAnimation(AnimationUtils.loadAnimation(MonitorView.this.getContext(), R.anim.fragment_enter_right));
                    MonitorView.this.mTrackContainer.setVisibility(View.INVISIBLE);
                    MonitorView.this.mItemListView.setVisibility(View.VISIBLE);
                    MonitorView.this.clearMonitorButtonRedPoint();
                } else if (checkedId == R.id.monitor_track) {
                    MonitorView.this.mTrackContainer.setAnimation(AnimationUtils.loadAnimation(MonitorView.this.getContext(), R.anim.fragment_enter_left));
                    MonitorView.this.mItemListView.setAnimation(AnimationUtils.loadAnimation(MonitorView.this.getContext(), R.anim.fragment_exit_left));
                    MonitorView.this.mTrackContainer.setVisibility(View.VISIBLE);
                    MonitorView.this.mItemListView.setVisibility(View.INVISIBLE);
                    if (MonitorView.this.mAlarmMsgAdapter != null && MonitorView.this.mAlarmMsgAdapter.isSelectMode()) {
                        MonitorView.this.mAlarmMsgAdapter.setSelectAll(false);
                        MonitorView.this.mAlarmMsgAdapter.setSelectMode(false);
                        MonitorView.this.invalidateOptionsMenu();
                    }
                }
            }
        });
        // Paired with the unregister in onActivityDestroy. Notification changes from here on
        // refresh the list and the menu.
        CarNotificationManager.instance().registEvent(this.mNotificationEvents);
        this.collision_bottom = (RelativeLayout) findViewById(R.id.collision_bottom);
        this.collision_del = (ImageView) findViewById(R.id.collision_delete);
        this.collision_del.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v2) {
                MonitorView.this.delteCollision();
            }
        });
    }

    @Override // com.car.common.map.MapTrackView.MapListener
    public void onPreDrawLineTrack() {
    }

    /**
     * Redraws the car at the newest received position on top of the just-drawn line. With no
     * positions yet, nothing is drawn.
     */
    @Override // com.car.common.map.MapTrackView.MapListener
    public void onAfterDrawLineTrack(List<GPSData> gpsDatas) {
        if (this.mGPSDataList.size() > 0) {
            this.mMapTrackView.drawTrackCar(this.mGPSDataList.get(this.mGPSDataList.size() - 1), true);
        }
    }

    /**
     * Stores the current time as the last click time. resetDeviceUI then shows the red point only
     * for a top message sent after this moment. commit writes synchronously before the point is
     * cleared.
     */
    private void clearMonitorButtonRedPoint() {
        long curTime = System.currentTimeMillis();
        this.mSharedPreferencesEditor.putLong("tab_monitor_last_clicked_time", curTime);
        this.mSharedPreferencesEditor.commit();
        this.mMonitorButton.notify(false);
    }
}
