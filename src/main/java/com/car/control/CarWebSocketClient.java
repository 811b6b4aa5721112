package com.car.control;

import android.util.Log;

import com.car.control.browser.FileInfo;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.dvr.UserItem;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control channel to the dashcam: ws://&lt;device&gt;:8129/control. Commands go out as JSON
 * text (HttpRequestManager.requestWebSocket); the device's JSON messages are handed to the
 * registered callbacks on the socket thread:
 * <ul>
 * <li>{"action":"get"|"set","list":{"Dvr.Sdcard.Status.Mount":b | "Camera.Recording.Status":b |
 * "Camera.Take.Photo":b | "Setting.Status.Volume":n}}</li>
 * <li>{"f":ITEM, ...} with ITEM and fields: cpuinfo (temp, ptemp, core, freq, full, acc);
 * mobile (imei, iccid, sn, inited, level, premit, adjust, appusage, netusage, registered,
 * registerfail); bondlist (sn, cloudid, users [{name, uuid, headimg, online}]); satellites
 * (status, total, utc, nmea); update (percent, version); gsensor (type, x, y, z, ret);
 * bluetooth (ret); serialno (sn); ability (ability); volume / brightness (min, max, cur);
 * wakeup (time); voiceprompt (open); dvrfiles (path, list); deletefile (ret); syncfile (src,
 * dest, list [{name, path, size, time, dir}]); takepicture (ret); brightnesspercent (percent);
 * slowtime / autosleep / savetime (time); edog (mode); gsensorsensity (value); gsensorwakeup /
 * gsensorlock / btkbenabled (value); softap (ssid, passwd); adas (key, value); dvrmode (mode);
 * dvrmute / dvrgps / btkbinvisible (value); sdcard (total, free, dvrtotal); record (recording,
 * cameras, seconds).</li>
 * </ul>
 */
public class CarWebSocketClient extends WebSocketClient {
    private static final String TAG = "CarSvc_CarWebSocketClient";
    public static final int PORT = 8129;

    private static CarWebSocketClient sIns;
    private final List<CarWebSocketClientCallback> mCallbacks = new CopyOnWriteArrayList<CarWebSocketClientCallback>();

    public interface CarWebSocketClientCallback {
        void onOpen(ServerHandshake handshakedata);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception ex);

        void onMobileStatus(String imei, String iccid, String sn, boolean inited, int level, boolean premit, boolean adjust,
                            int appusage, long netusage, boolean registered, String registerFail);

        void onSatellites(boolean status, int total, long utc, String nmea);

        void onUpdate(int percent, String version);

        void onCpuInfo(double temp, double ptemp, int core, int freq, boolean full, boolean accOn);

        void onGsensor(int type, float x, float y, float z, boolean ret);

        void onBluetooth(boolean ret);

        void onSetSerialNo(String serialNo);

        void onSetAbilityStatue(String ability);

        void onSetVolumeStatue(int min, int max, int cur);

        void onSetBrightnessStatue(int min, int max, int cur);

        void onSetWakeUpStatue(int recordTime);

        void onSetVoicePromptStatue(boolean isOpen);

        void onSetDVRRecordStatus(boolean isRecording);

        void onSetDVRSDcardStatus(boolean isSdcardMount);

        void onDirDVRFiles(String path, JSONArray fileList);

        void onDeleteDVRFile(boolean success);

        void onSyncFile(String srcPath, String destDir, List<FileInfo> fileList);

        void onTakePicture(boolean success);

        void onSetBrightnessPercent(int percent);

        void onSetDvrSlowTime(int time);

        void onSetAutoSleepTime(int time);

        void onSetEDogMode(int mode);

        void onGsensorSensity(int sensity);

        void onGsensorWakeup(int enable);

        void onGsensorLock(int enable);

        void onSoftApConfig(String ssid, String passwd);

        void onAdas(String key, boolean value);

        void onDvrSaveTime(int time);

        void onDvrMode(String mode);

        void onDvrMute(boolean enable);

        void onDvrGps(boolean enable);

        void onUserList(String serialNo, int cloudStatus, ArrayList<UserItem> userList);

        void onSdcardSize(long total, long free, long dvrTotal);

        void onRecordStatus(boolean recording, int cameras, int seconds);

        void onBtKbEnabled(int success);

        void onBtKbInvisible(boolean success);
    }

    private CarWebSocketClient(URI uri) {
        super(uri);
    }

    public static CarWebSocketClient instance() {
        return sIns;
    }

    /** Opens the control channel to ip, closing any earlier one; callbacks carry over. */
    public static synchronized CarWebSocketClient create(String ip) {
        CarWebSocketClient old = sIns;
        sIns = new CarWebSocketClient(URI.create("ws://" + ip + ":" + PORT + "/control"));
        if (old != null) {
            sIns.mCallbacks.addAll(old.mCallbacks);
            old.close();
        }
        sIns.connect();
        return sIns;
    }

    public static synchronized void destroy() {
        if (sIns != null) {
            sIns.close();
            sIns = null;
        }
    }

    public void registerCallback(CarWebSocketClientCallback cb) {
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }

    public void unregisterCallback(CarWebSocketClientCallback cb) {
        mCallbacks.remove(cb);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(TAG, "onOpen " + getURI());
        for (CarWebSocketClientCallback cb : mCallbacks) cb.onOpen(handshakedata);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose " + code + " " + reason);
        for (CarWebSocketClientCallback cb : mCallbacks) cb.onClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        Log.w(TAG, "onError " + ex);
        for (CarWebSocketClientCallback cb : mCallbacks) cb.onError(ex);
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject jso = new JSONObject(message);
            if (jso.has("action")) {
                onActionReply(jso.optJSONObject("list"));
            } else {
                onItem(jso.optString("f"), jso);
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad message: " + message);
        }
    }

    private void onActionReply(JSONObject list) {
        if (list == null) {
            return;
        }
        Iterator<String> keys = list.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            boolean b = list.optBoolean(k);
            for (CarWebSocketClientCallback cb : mCallbacks) {
                if (k.equals("Dvr.Sdcard.Status.Mount")) cb.onSetDVRSDcardStatus(b);
                else if (k.equals("Camera.Recording.Status")) cb.onSetDVRRecordStatus(b);
                else if (k.equals("Camera.Take.Photo")) cb.onTakePicture(b);
                else if (k.equals("Setting.Status.Volume")) cb.onSetVolumeStatue(0, 100, list.optInt(k));
            }
        }
    }

    private void onItem(String f, JSONObject j) throws JSONException {
        RemoteCameraConnectManager.RemoteCameraServerInfo info = RemoteCameraConnectManager.getCurrentServerInfo();
        if (f.equals("bondlist") && info != null) {
            info.cloudID = j.optLong("cloudid");
        } else if (f.equals("serialno") && info != null) {
            info.serialNo = j.optString("sn");
        }
        for (CarWebSocketClientCallback cb : mCallbacks) {
            switch (f) {
                case "cpuinfo": cb.onCpuInfo(j.optDouble("temp"), j.optDouble("ptemp"), j.optInt("core"), j.optInt("freq"), j.optBoolean("full"), j.optBoolean("acc")); break;
                case "mobile": cb.onMobileStatus(j.optString("imei"), j.optString("iccid"), j.optString("sn"), j.optBoolean("inited"), j.optInt("level"),
                        j.optBoolean("premit"), j.optBoolean("adjust"), j.optInt("appusage"), j.optLong("netusage"), j.optBoolean("registered"), j.optString("registerfail")); break;
                case "bondlist": cb.onUserList(j.optString("sn"), j.optInt("cloudid"), users(j.optJSONArray("users"))); break;
                case "satellites": cb.onSatellites(j.optBoolean("status"), j.optInt("total"), j.optLong("utc"), j.optString("nmea")); break;
                case "update": cb.onUpdate(j.optInt("percent"), j.optString("version")); break;
                case "gsensor": cb.onGsensor(j.optInt("type"), (float) j.optDouble("x"), (float) j.optDouble("y"), (float) j.optDouble("z"), j.optBoolean("ret")); break;
                case "bluetooth": cb.onBluetooth(j.optBoolean("ret")); break;
                case "serialno": cb.onSetSerialNo(j.optString("sn")); break;
                case "ability": cb.onSetAbilityStatue(j.optString("ability")); break;
                case "volume": cb.onSetVolumeStatue(j.optInt("min"), j.optInt("max"), j.optInt("cur")); break;
                case "brightness": cb.onSetBrightnessStatue(j.optInt("min"), j.optInt("max"), j.optInt("cur")); break;
                case "wakeup": cb.onSetWakeUpStatue(j.optInt("time")); break;
                case "voiceprompt": cb.onSetVoicePromptStatue(j.optBoolean("open")); break;
                case "dvrfiles": cb.onDirDVRFiles(j.optString("path"), j.optJSONArray("list")); break;
                case "deletefile": cb.onDeleteDVRFile(j.optBoolean("ret")); break;
                case "syncfile": cb.onSyncFile(j.optString("src"), j.optString("dest"), files(j.optJSONArray("list"))); break;
                case "takepicture": cb.onTakePicture(j.optBoolean("ret")); break;
                case "brightnesspercent": cb.onSetBrightnessPercent(j.optInt("percent")); break;
                case "slowtime": cb.onSetDvrSlowTime(j.optInt("time")); break;
                case "autosleep": cb.onSetAutoSleepTime(j.optInt("time")); break;
                case "edog": cb.onSetEDogMode(j.optInt("mode")); break;
                case "gsensorsensity": cb.onGsensorSensity(j.optInt("value")); break;
                case "gsensorwakeup": cb.onGsensorWakeup(j.optInt("value")); break;
                case "gsensorlock": cb.onGsensorLock(j.optInt("value")); break;
                case "softap": cb.onSoftApConfig(j.optString("ssid"), j.optString("passwd")); break;
                case "adas": cb.onAdas(j.optString("key"), j.optBoolean("value")); break;
                case "savetime": cb.onDvrSaveTime(j.optInt("time")); break;
                case "dvrmode": cb.onDvrMode(j.optString("mode")); break;
                case "dvrmute": cb.onDvrMute(j.optBoolean("value")); break;
                case "dvrgps": cb.onDvrGps(j.optBoolean("value")); break;
                case "sdcard": cb.onSdcardSize(j.optLong("total"), j.optLong("free"), j.optLong("dvrtotal")); break;
                case "record": cb.onRecordStatus(j.optBoolean("recording"), j.optInt("cameras"), j.optInt("seconds")); break;
                case "btkbenabled": cb.onBtKbEnabled(j.optInt("value")); break;
                case "btkbinvisible": cb.onBtKbInvisible(j.optBoolean("value")); break;
                default: Log.w(TAG, "unknown item " + f);
            }
        }
    }

    private static ArrayList<UserItem> users(JSONArray arr) throws JSONException {
        ArrayList<UserItem> list = new ArrayList<UserItem>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            UserItem u = new UserItem(o.optString("name"), o.optString("uuid"));
            u.headImg = o.optString("headimg", null);
            u.online = o.optInt("online");
            list.add(u);
        }
        return list;
    }

    private static List<FileInfo> files(JSONArray arr) throws JSONException {
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            FileInfo fi = new FileInfo(o.optString("name"), o.optBoolean("dir"));
            fi.path = o.optString("path");
            fi.lsize = o.optLong("size");
            fi.modifytime = o.optLong("time");
            list.add(fi);
        }
        return list;
    }
}
