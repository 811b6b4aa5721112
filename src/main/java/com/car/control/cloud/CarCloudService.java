/*
 * Keeps the cloud WebSocket connection and account login in step with the app's sign-in state, and
 * turns server pushes into cached device state and system notifications. Lifecycle calls and
 * public methods post messages to one static handler, which forwards them to the service instance
 * currently attached; the handler opens or closes the socket and sends the login request. A
 * private callback registered with WebSocketUtil receives connection status, login results, device
 * status, bond lists and messages. It schedules reconnects and login retries through the same
 * handler and updates the cached bond list and per-device online map. Three flags shared by these
 * paths decide whether a closed socket is reopened and what onStartCommand does.
 */
package com.car.control.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.car.ad.ADManager;
import com.car.cloud.CloudCallback;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.carlife.CarLifeMessageActivity;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.monitor.MonitorView;
import com.car.control.util.AndroidSystemProperties;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.constant.PrefConstant;
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent;
import com.mibevel.rearviewmirror.ui.phonefiles.utils.ToastUtils;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudService extends Service {
    private static final String TAG = "CarSvc_CarCloudService";
    private static final String URL_PROP_STRING = "sys.carcloud.server";
    /**
     * Starts from a system property with a built-in default; onCreate then replaces it with any
     * saved "url" preference, and a redirection login reply overwrites both.
     */
    private static String URL = AndroidSystemProperties.get(URL_PROP_STRING, "ws://cloud-server.example:8000");

    /**
     * Fallback delay in milliseconds (60 s) for a server-busy login retry when the reply carries
     * no retry value.
     */
    private static final long RETRY_LOGIN_TIME = 60000;

    private static final int MSG_REFRESH_LOGIN_STATUS = 1;
    private static final int MSG_OPEN_WEBSOCKET = 2;
    private static final int MSG_LOGIN_WEBSERVER = 3;

    /**
     * Routed through the handler so socket open or close runs there; a value equal to the current
     * mLoginWeixin is dropped by handleMessage.
     */
    public void setLoginWeixin(boolean login) {
        Log.i(TAG, "setLoginWeixin = " + login);
        Message msg = sHandler.obtainMessage(MSG_REFRESH_LOGIN_STATUS, login);
        sHandler.sendMessage(msg);
    }

    /**
     * Replays the cached bond list and every known device status to the new callback, so it starts
     * from the current state before live updates arrive through WebSocketUtil.
     */
    public void registerCallback(CloudCallback callback) {
        WebSocketUtil.getInstance().registerCallback(callback);
        callback.onDeviceBondlist(mAllBondDevice);
        Set<String> set = mDeviceStatus.keySet();
        for(String sn: set){
            int status = mDeviceStatus.get(sn);
            callback.onDeviceStatus(sn, status);
        }
    }

    public void unregisterCallback(CloudCallback callback) {
        WebSocketUtil.getInstance().unregisterCallback(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate" + this);

        // Attached before any message is posted, because handleMessage drops messages while no
        // service is attached.
        sHandler.attach(this);

        if(WebSocketUtil.getInstance()!=null){
            WebSocketUtil.getInstance().registerCallback(mCloudCallback);
        }

        // mLoginWeixin starts false, so only a true value here changes the flag and opens the
        // socket; false is ignored as "no change".
        boolean login = CloudConfig.curUser().isAccountLogined();
        Message msg = sHandler.obtainMessage(MSG_REFRESH_LOGIN_STATUS, login);
        sHandler.sendMessage(msg);

        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs != null) {
            mAllBondDevice = cs.getDeviceList();
        }

        needrelogin = false;

        SharedPreferences preferences = getSharedPreferences("server", MODE_PRIVATE);
        // Restores a server address saved by an earlier redirection reply.
        URL = preferences.getString("url", URL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if(WebSocketUtil.getInstance()!=null) {
            Log.i(TAG, "onStartCommand WebSocketUtil.getStatus()=" + WebSocketUtil.getStatus());
            // Logged in and not kicked out: only the bond list is refreshed. After a
            // duplicate-login logout, needrelogin sends this case to the final branch, which logs
            // in again.
            if (WebSocketUtil.getStatus() == WebSocketUtil.STATUS_LOGINED &&(!needrelogin)) {
                if(WebSocketUtil.getInstance()!=null)
                    WebSocketUtil.getInstance().getBondList();
            } else if(WebSocketUtil.getStatus()==WebSocketUtil.STATUS_CLOSED) {
                // Reset so the refresh message is not dropped as unchanged; the socket is then
                // reopened if the account is still signed in.
                mLoginWeixin = false;
                boolean login = CloudConfig.curUser().isAccountLogined();
                Message msg = sHandler.obtainMessage(MSG_REFRESH_LOGIN_STATUS, login);
                sHandler.sendMessage(msg);
            }else{
                // Covers any other status, for example open but not yet logged in.
                sHandler.sendEmptyMessage(MSG_LOGIN_WEBSERVER);
            }
        }

        // Asks the system to recreate the service after it is killed, which runs onStartCommand
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the handler only if it still points at this instance, so a newer instance's
        // attachment survives an older one's destroy.
        sHandler.detach(this);

        if (WebSocketUtil.getInstance() != null) {
            WebSocketUtil.getInstance().unregisterCallback(mCloudCallback);
            WebSocketUtil.getInstance().closeWebSocket();
        }
    }

    /**
     * Gives clients in the same process direct access to the service, for example to call
     * registerCallback.
     */
    public class LocalBinder extends Binder {
        public CarCloudService getService() {
            return CarCloudService.this;
        }
    }

    private final MyCloudCallback mCloudCallback = new MyCloudCallback();

    final class MyCloudCallback extends CloudCallback {

        @Override
        public void onNetStatus(int status) {
            Log.i(TAG, "onWebSocketStatus:status = " + status);

            // Drops pending retries so a status change does not leave stale login or reconnect
            // messages queued.
            sHandler.removeMessages(MSG_LOGIN_WEBSERVER);
            sHandler.removeMessages(MSG_OPEN_WEBSOCKET);
            if (status == WebSocketUtil.STATUS_OPEN) {

                mDuplicatedLogin = false;

                sHandler.sendEmptyMessage(MSG_LOGIN_WEBSERVER);

            } else if (status == WebSocketUtil.STATUS_CLOSED) {

                // Statuses are stale once the socket closes. Reconnect is retried after 5 s,
                // except after a duplicate-login logout, so this client does not take the session
                // back.
                mDeviceStatus.clear();

                if (!mDuplicatedLogin)
                    sHandler.sendEmptyMessageDelayed(MSG_OPEN_WEBSOCKET, 5000);

            }
        }

        @Override
        public void onLonginStatus(Type.LoginInfo info) {
            sHandler.removeMessages(MSG_LOGIN_WEBSERVER);

            // On success the author id is stored, and ads are refreshed, only when it changed. The
            // profile is then cached for display.
            if (info.ret == WebSocketUtil.ERR_OK) {
                CloudConfig.LoginUser user = CloudConfig.curUser();
                if (user.authorid != info.id) {
                    user.authorid = info.id;

                    Log.i(TAG, "Save authorid:" + info.id);

                    user.save();

                    ADManager.instance().refreshADs();
                }
                CloudStorage cs = CloudConfig.getCloudStorage();
                if (cs != null) {
                    cs.saveKeyValue("login_nickname", user.nickname);
                    cs.saveKeyValue("login_headimgurl", user.imageurl);
                }

            } else if (info.ret == 2) {
                // Return code 2 wipes device statuses and the cached profile before the immediate
                // retry.
                mDeviceStatus.clear();

                CloudStorage cs = CloudConfig.getCloudStorage();
                if (cs != null) {
                    cs.saveKeyValue("login_nickname", "");
                    cs.saveKeyValue("login_headimgurl", "");
                }

                sHandler.sendEmptyMessageDelayed(MSG_LOGIN_WEBSERVER, 0); //立刻重试
            } else if (info.ret == WebSocketUtil.ERR_SERVER_BUSY) {
                mDeviceStatus.clear();
                // The server's retry value wins when non-zero; a reply with retry 0 waits
                // RETRY_LOGIN_TIME, i.e. 60000 ms.
                sHandler.sendEmptyMessageDelayed(MSG_LOGIN_WEBSERVER, info.retry != 0 ? info.retry : RETRY_LOGIN_TIME);
            } else if(info.ret == WebSocketUtil.ERR_SERVER_REDIRECTION){
                //change server
                if(info.redirect!=null && info.redirect.length()>0) {
                    // The new address is saved for later service instances. No reconnect is
                    // scheduled in this branch; the next openWebSocket call uses it.
                    SharedPreferences preferences = getSharedPreferences("server", MODE_PRIVATE);
                    preferences.edit().putString("url", info.redirect).apply();
                    URL = info.redirect;
                }
            } else if (info.ret == 1) {
                // Return code 1 clears statuses and schedules no retry.
                mDeviceStatus.clear();
            } else {
                //其他错误,立刻重试
                mDeviceStatus.clear();
                sHandler.sendEmptyMessageDelayed(MSG_LOGIN_WEBSERVER, 0);
            }

        }

        @Override
        public void onDeviceStatus(String sn, int onLine) {

            Log.i(TAG, "onDeviceStatus = " + sn + ", onLine = " + onLine);

            // A later status for the same serial overwrites the earlier one. The event carries the
            // live map itself.
            mDeviceStatus.put(sn, Integer.valueOf(onLine));

            Map<String, Integer> data = mDeviceStatus;
            EventBus.getDefault().post(new MessageEvent("devicestatus", data));
        }

        @Override
        public void onDeviceBondlist(ArrayList<Type.DeviceInfo> deviceList) {
            Log.i(TAG, "onDeviceBondlist:deviceList = " + deviceList);

            // Replaces the cache used by registerCallback, then stores as default the first device
            // whose serial equals the saved CPU id, if one is saved.
            mAllBondDevice = deviceList;


            if(!TextUtils.isEmpty(Hawk.get(PrefConstant.INSTANCE.getCPU_ID()) ) &&(deviceList != null && deviceList.size() > 0)){
                CloudStorage cs = CloudConfig.getCloudStorage();
                if (cs != null) {
                    String serial = Hawk.get(PrefConstant.INSTANCE.getCPU_ID());
                    for (Type.DeviceInfo di : deviceList) {
                        if (serial.equals(di.serial)) {
                            cs.saveDefaultDevice(di);
                            break;
                        }
                    }
                }
            }

        }

        @Override
        public void onReceiveMsg(Type.MsgInfo mi) {
            Log.i(TAG, "onReceiveMsg: mi = " + mi);

            if (mi.msgType.equals("alarm")) {
                int alarmtype = -1;
                try {
                    JSONObject jso = new JSONObject(mi.content);
                    // optInt yields 0 when the key is missing, so such an alarm takes the delete
                    // path below. A parse failure leaves -1, which matches no branch.
                    alarmtype = jso.optInt("alarmType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (alarmtype == 11|| alarmtype==4) {
                    sendAlarmNotification(mi);
                }

                if (alarmtype == 0) {
                    // Type 0 removes the stored message and its notification entry instead of
                    // showing anything.
                    deleteMsg(mi.dbRowId);
                }
            } else if (mi.msgType.equals("forum")) {
                sendForumNotification(mi);
            }
        }

        @Override
        public void onLogout() {
            Log.i(TAG, "onLogout for duplicated Login");
            ToastUtils.show("你已经在另外一台设备登录!");

            // mDuplicatedLogin blocks the 5 s reconnect on the coming close. mLoginWeixin false
            // lets a later true refresh reopen the socket. needrelogin makes onStartCommand send a
            // login.
            mDuplicatedLogin = true;

            mLoginWeixin = false;

            needrelogin = true;


            EventBus.getDefault().post(new MessageEvent("DuplicatedLogin"));
        }
    }

    private boolean mLoginWeixin = false;
    private boolean mDuplicatedLogin = false;
    private boolean needrelogin = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Holds the service weakly so the static handler does not keep a destroyed service alive;
     * messages with no live attached service are discarded.
     */
    private static final class MyHandler extends Handler {

        private WeakReference<CarCloudService> mService;

        void attach(CarCloudService s) {
            mService = new WeakReference<CarCloudService>(s);
        }

        void detach(CarCloudService service) {
            if (mService != null) {
                CarCloudService s = mService.get();
                if (s != null && s != service) {
                    return;
                }
                mService = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (mService == null) return;
            final CarCloudService s = mService.get();
            if (s == null) return;
            s.handleMessage(msg);
        }
    }

    private static final MyHandler sHandler = new MyHandler();

    private void handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_REFRESH_LOGIN_STATUS: {

                boolean login = ((Boolean) msg.obj).booleanValue();
                // Only a change of state acts; each change also clears the duplicate-login flag.
                if (mLoginWeixin == login) {
                    break;
                }

                mLoginWeixin = login;

                mDuplicatedLogin = false;

                if (mLoginWeixin) {
                    WebSocketUtil.getInstance().openWebSocket(URL);
                } else {
                    WebSocketUtil.getInstance().closeWebSocket();
                }
            }
            break;

            case MSG_OPEN_WEBSOCKET: {
                Log.i(TAG, "MSG_OPEN_WEBSOCKET");
                Log.i(TAG, "mLoginWeixin ==" + mLoginWeixin);

                // Removes queued duplicates so a burst of reconnect requests becomes one open.
                sHandler.removeMessages(MSG_OPEN_WEBSOCKET);

                if (mLoginWeixin) {
                    WebSocketUtil.getInstance().openWebSocket(URL);
                }

            }
            break;

            case MSG_LOGIN_WEBSERVER: {
                // Collapses queued login requests into this single attempt.
                sHandler.removeMessages(MSG_LOGIN_WEBSERVER);

                loginWebServer();
            }
            break;
        }
    }

    private void loginWebServer() {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        // Sends the saved account's unionid, nickname and image together with the app version
        // name.
        WebSocketUtil.getInstance().userLogin(user.unionid, user.nickname, user.imageurl, getVersion());
    }

    private String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // An empty version string is sent when the package lookup fails.
            return "";
        }
    }

    private ArrayList<Type.DeviceInfo> mAllBondDevice = new ArrayList<Type.DeviceInfo>();
    private HashMap<String, Integer> mDeviceStatus = new HashMap<String, Integer>();

    private void deleteMsg(long msgId) {
        // Negative row ids are skipped. The message is read before it is deleted because the
        // notification removal needs its msgType and msgIndex; without storage or a stored row, no
        // notification entry is removed.
        if (msgId >= 0) {
            CloudStorage cs = CloudConfig.getCloudStorage();
            Type.MsgInfo mi = null;
            if (cs != null) {
                mi = cs.getOneMsg(msgId);
                cs.delOneMsg(msgId);
            }

            if (mi == null) {
                Log.e(TAG, "Msg of rowId:" + msgId + " is null");
                return;
            }

            CarNotificationManager.instance().removeMessageNotification(mi);
        }
    }

    String getHumanTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The input is in seconds, so it is scaled to milliseconds; for example 90 becomes 90000
        // ms. It is formatted in the device's default time zone.
        String formatTimeString = formatter.format(new Date(time * 1000L));

        return formatTimeString;
    }

    // From API 26 a notification shows only on a channel.
    private String notificationChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("carcloud", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The same channel id is returned on every API level; older versions ignore it.
        return "carcloud";
    }

    private void sendAlarmNotification(Type.MsgInfo mi) {

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        try {
            Intent intent = new Intent(this, AlarmDetailActivity.class);
            intent.putExtra("key_msg_id", mi.dbRowId);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all alarms share one PendingIntent
            // whose row id is that of the latest alarm. The fixed notification id below also
            // replaces the earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            JSONObject jso = new JSONObject(mi.content);
            String title = "";
            if (jso.has("alarmType")) {
                int alarmType = jso.getInt("alarmType");
                if (alarmType == 0) {

                    title = getResources().getString(R.string.start_alarm);
                } else if (alarmType == 1) {

                    title = getResources().getString(R.string.shake_alarm);
                }else if(alarmType==4){
                    title =getResources().getString(R.string.image_alarm);

                }else if(alarmType==5){
                    title = getResources().getString(R.string.video_alarm);
                }
            }

            // Types without a string resource, such as 11, use the payload's "text" field as the
            // title.
            if (title.length() == 0)title = jso.optString("text");

            // A missing "time" gives 0, which formats as the epoch.
            String time = getHumanTime(jso.optLong("time"));

            Notification notification = new NotificationCompat.Builder(this, notificationChannel(nm))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(time)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();

            nm.notify(MonitorView.NOTIFICATION_ID_OF_MONITOR, notification);

        } catch (JSONException e) {
            // A malformed payload produces no notification.
            e.printStackTrace();
        }
    }

    private void sendForumNotification(Type.MsgInfo mi) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        Intent intent = new Intent(this, CarLifeMessageActivity.class);
        intent.putExtra("key_msg_id", mi.dbRowId);
        // The row id as request code keeps a separate PendingIntent per message. The post id as
        // notification id makes messages on the same post replace one another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) mi.dbRowId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, notificationChannel(nm))
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(mi.msg)
                .setContentTitle(mi.author)
                .setContentText(mi.msg)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        nm.notify((int) mi.postid, notification);
    }

}
