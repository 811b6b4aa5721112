/*
 * Keeps one WebSocket session to a cloud server, for either a device or a user app. Public request
 * methods build a JSON body and pass it to sendWSTextMsg or sendWSBinaryMsg. Those prefix the body
 * with a function name and a new cookie, store the caller's ReplyHandler under that cookie, and
 * queue the frame to a single work thread (CloudHandler) that owns the socket. Incoming frames
 * from CloudWebSocketClient reach doParseMessage, which first routes replies by cookie or relayid
 * to the stored handlers, and otherwise dispatches on the "f" field to handlers that update
 * CloudStorage and notify the WebSocketCallbackProxy. create must run before getInstance or any
 * other method, on a thread with a Looper, because reply handlers are posted back to that thread.
 */
package com.car.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.common.map.TraceCacheManager;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.media.tool.GPSData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketUtil {

    /**
     * Connection states passed to onNetStatus: CLOSED after doCloseWebSocket, OPEN after the
     * handshake, and LOGINED only after a successful user login; the device login path never sets
     * LOGINED.
     */
    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_OPEN = 1;
    public static final int STATUS_LOGINED = 2;

    /**
     * mType decides which half of each login and bond-list handler acts, and whether a peer goes
     * into the JSON as "uid" (device side) or "sn" (user side).
     */
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_USER = 2;

    // Errors

    public static final int ERR = -1;
    /**
     * Values compared with the "ret" field of server replies; ERR is also what the local send
     * methods return when they cannot build or queue a request.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_UNMATCH_PROTOCOL = 1;
    public static final int ERR_LOST_PARAM = 2;
    public static final int ERR_BAD_REQUEST = 4;
    public static final int ERR_PEER_NOT_EXIST = 5;
    public static final int ERR_OFFLINE = 7;
    public static final int ERR_PEER_DUPLICATE = 8;
    public static final int ERR_SERVER_BUSY = 17;
    public static final int ERR_SERVER_REDIRECTION = 302;

    private static final String TAG = "Car_WebSocketUtil";
    /**
     * Work-thread message codes; CloudHandler runs each one, so socket open, send and close never
     * overlap.
     */
    private static final int MSG_OPEN_WEBSOCKET = 1000;
    private static final int MSG_SEND_BINARY_MSG = 1001;
    private static final int MSG_SEND_TEXT_MSG = 1002;
    private static final int MSG_CLOSE_WEBSOCKET = 1003;

    /**
     * MSG_KEEY_ALIVE fires mBeatHeartTimeout ms after the last successful send;
     * MSG_KEEPALIVE_TIMEOUT is armed 10 s after a keepalive frame goes out and is cleared when the
     * "k" reply arrives, otherwise it closes the socket.
     */
    private static final int MSG_KEEY_ALIVE = 1010;
    private static final int MSG_KEEPALIVE_TIMEOUT = 1022;
    /**
     * Sent as "p" in the login and ackbond requests.
     */
    private static final int PROTOCOL = 100;

    /**
     * Function names: each outgoing frame starts with one followed by ":" and the cookie, and
     * incoming JSON names its function in "f", which doParseMessage matches against these.
     */
    private static final String KEY_CMD = "cmd";
    private static final String KEY_KEEPALIVE = "k";

    private static final String KEY_BONDLIST = "bondlist";
    private static final String KEY_REQUESTBOND = "requestbond";
    private static final String KEY_ACKBOND = "ackbond";
    private static final String KEY_REMOVEBOND = "removebond";

    private static final String KEY_USERLOGIN = "userlogin";
    private static final String KEY_DEVICELOGIN = "devicelogin";

    private static final String KEY_SENDMSG = "sendmsg";
    private static final String KEY_MSGLIST = "msglist";

    private static final String KEY_UPLOADTOKEN = "uploadtoken";

    private static final String KEY_VOICESENT = "voicesent";
    private static final String KEY_ONLINEPREVIEW = "preview";
    private static final String KEY_CAMERACHANGE = "camerachange";

    private static final String KEY_RELAY = "relay";
    private static final String KEY_GPSLIST = "gpslist";
    private static final String KEY_GPSHISTORY = "gpshis";
    private static final String KEY_CURGPS = "curgps";

    /**
     * The live socket, or null when closed. Callbacks from any client instance that is no longer
     * this one close that instance and return, so a late event from an old connection cannot
     * change state.
     */
    private CloudWebSocketClient mCloudWebSocketClient;
    private HandlerThread mWorkThread;
    private Handler mUIHandler;
    private Handler mWorkHandler;

    private static WebSocketUtil sInstance;
    private Context mContext;
    private WebSocketCallbackProxy mWebSocketCallback;
    /**
     * Milliseconds between keepalives; starts at 60000 and is replaced by the keepalive value of a
     * successful login reply.
     */
    private long mBeatHeartTimeout = 60000;
    /**
     * Last cookie handed out. It is only read and bumped while holding the mReplyHandlerList lock,
     * and cookies start at 1, so 0 never matches a pending request.
     */
    private long mCookie = 0;
    private int mType;
    private int mNetStatus = STATUS_CLOSED;

    /**
     * Pending replies by cookie, guarded by its own monitor. An entry leaves when its final
     * (progress 100) reply arrives, when removed by hand, or when the socket closes and every
     * remaining handler gets (100, null, null).
     */
    private final HashMap<Long, ReplyHandler> mReplyHandlerList = new HashMap<Long, ReplyHandler>();

    /**
     * Produces the "h" value that both login requests send alongside the uid or serial number.
     */
    public native String nativeGetHash(String vinCode);

    static {
        // A load failure is only logged; construction of the class carries on.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("MediaToolJNI");
            Log.e(TAG, "load so file success");
        } catch (Throwable e) {
            Log.e(TAG, "Can't load MediaToolJNI library:" + e.toString());
        }
    }

    /**
     * Listener shape for a batch of parsed messages.
     */
    public abstract static class MsgListener {
        public abstract void onMsgNotify(List<Type.MsgInfo> msgInfoList);
    }

    /**
     * Reached only through create. It starts the work thread and binds mUIHandler to the calling
     * thread's Looper.
     */
    private WebSocketUtil(Context context, int type) {

        sInstance = this;
        mContext = context.getApplicationContext();
        mType = type;

        mWorkThread = new HandlerThread("websocket work");
        mWorkThread.start();
        mWorkHandler = new CloudHandler(mWorkThread.getLooper());
        mCloudWebSocketClient = null;

        if (type == TYPE_USER) {
            // The trace cache is only made on the user side, where getGpsData reads it; the size
            // argument is 20 << 20 = 20971520.
            TraceCacheManager.create(mContext, 20 << 20);
        }
        // A Handler built with no Looper argument uses the current thread's Looper, so every
        // ReplyHandler and callback later runs on the thread that called create.
        mUIHandler = new Handler();
        mWebSocketCallback = new WebSocketCallbackProxy(mUIHandler);
    }

    /**
     * Returns null until create has run.
     */
    public static WebSocketUtil getInstance() {
        return sInstance;
    }

    /**
     * Reads the state of the instance made by the latest create.
     */
    public static int getStatus() {
        return sInstance.mNetStatus;
    }

    /**
     * Each call builds a new instance with its own work thread and makes it the one getInstance
     * and getStatus use.
     */
    public static void create(Context context, int type) {
        sInstance = new WebSocketUtil(context, type);
    }

    /**
     * The close request is queued before quitSafely, and quitSafely still runs messages already
     * due, so the close (and its pending-handler notifications) happens before the thread stops;
     * sInstance itself stays set.
     */
    public static void destory() {
        if (sInstance != null) {
            sInstance.closeWebSocket();
            sInstance.mWorkThread.quitSafely();
        }
    }

    public void registerCallback(WebSocketCallback callback) {
        mWebSocketCallback.registerCallback(callback);
    }

    public void unregisterCallback(WebSocketCallback callback) {
        mWebSocketCallback.unregisterCallback(callback);
    }

    /**
     * Only queues the request; doOpenWebSocket ignores it while a client already exists.
     */
    public void openWebSocket(String addr) {
        Message msg = mWorkHandler.obtainMessage(MSG_OPEN_WEBSOCKET, addr);
        mWorkHandler.sendMessage(msg);
    }

    public void closeWebSocket() {
        mWorkHandler.sendEmptyMessage(MSG_CLOSE_WEBSOCKET);
    }

    /**
     * Sends the user login without a ReplyHandler; the reply is handled by handleUserLogin when it
     * comes back with f = "userlogin".
     */
    public void userLogin(String uid, String nickname, String headimgurl, String appVersion) {

        // The hash is computed from the uid and sent as "h".
        String hash = nativeGetHash(uid);

        String tempNickname = "";
        String tempImgurl = "";
        boolean needMoreParam = true;
        long msgindex = 0;
        CloudStorage storage = CloudConfig.getCloudStorage();
        if (storage != null) {
            tempNickname = storage.getKeyValue("login_nickname");
            tempImgurl = storage.getKeyValue("login_headimgurl");
            if (tempNickname == null)
                tempNickname = "";
            if (tempImgurl == null)
                tempImgurl = "";
        }
        // Nickname and image are left out when both match the stored login values; a missing store
        // or missing values count as "", so an empty nickname and URL also match.
        if (tempNickname.equals(nickname) && tempImgurl.equals(headimgurl))
            needMoreParam = false;

        // "msgindex" is the highest message index saved by handleMsgList; with nothing stored,
        // msgidx goes out as 0.
        if (storage != null) {
            String value = storage.getKeyValue("msgindex");
            if (value != null)
                msgindex = Long.parseLong(value);
        }
        JSONObject jso = new JSONObject();
        try {
            jso.put("uid", uid);
            if (needMoreParam) {
                jso.put("nickname", nickname);
                jso.put("img", headimgurl);
            }
            jso.put("msgidx", msgindex);
            jso.put("h", hash);
            jso.put("p", PROTOCOL);
            jso.put("ver", appVersion);
            sendWSTextMsg(KEY_USERLOGIN, jso, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
    }

    /**
     * Device counterpart of userLogin, keyed by Build.SERIAL; the reply is handled by
     * handleDeviceLogin.
     */
    public void deviceLogin(String manufacturer, String moduleType, String firmware) {

        String serialno = Build.SERIAL;
        String hash = nativeGetHash(serialno);

        String dbtype = "";
        String dbmanu = "";
        String dbfirm = "";
        boolean needMoreParam = true;
        long msgindex = 0;
        CloudStorage storage = CloudConfig.getCloudStorage();
        if (storage != null) {
            dbtype = storage.getKeyValue("login_moduletype");
            dbmanu = storage.getKeyValue("login_manufacturer");
            dbfirm = storage.getKeyValue("login_firmware");
            if (dbtype == null) {
                dbtype = "";
            }
            if (dbmanu == null) {
                dbmanu = "";
            }
            if (dbfirm == null) {
                dbfirm = "";
            }
        }
        // Module, manufacturer and firmware are only sent when at least one differs from the
        // stored login values.
        if (dbtype.equals(moduleType) && dbmanu.equals(manufacturer) && dbfirm.equals(firmware))
            needMoreParam = false;

        if (storage != null) {
            String value = storage.getKeyValue("msgindex");
            if (value != null)
                msgindex = Long.parseLong(value);
        }
        JSONObject jso = new JSONObject();
        try {
            jso.put("sn", serialno);
            if (needMoreParam) {
                jso.put("module", moduleType);
                jso.put("manufact", manufacturer);
                jso.put("fw", firmware);
            }
            jso.put("msgidx", msgindex);
            jso.put("h", hash);
            jso.put("p", PROTOCOL);
            sendWSTextMsg(KEY_DEVICELOGIN, jso, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
    }

    /**
     * Reuses the devicelogin function with only a "suspend" flag of 1 or 0. A reply that carries
     * this request's cookie goes to h; handleDeviceLogin treats a login reply whose keepalive is
     * Integer.MAX_VALUE as a suspend reply.
     */
    public void deviceSuspend(boolean isSuspend, final ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("suspend", isSuspend ? 1 : 0);
            sendWSTextMsg(KEY_DEVICELOGIN, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Answers a bond request from user uuid; no reply handler is kept.
     */
    public void ackBond(String uuid) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("uid", uuid);
            jso.put("status", 0);
            jso.put("p", PROTOCOL);
            sendWSTextMsg(KEY_ACKBOND, jso, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * dst is a user uid on the device side and a device serial on the user side.
     */
    public void removeBond(String dst, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            if (mType == TYPE_DEVICE) {
                jso.put("uid", dst);
            } else {
                jso.put("sn", dst);
            }
            sendWSTextMsg(KEY_REMOVEBOND, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void requestBond(String sn, String nickname, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("sn", sn);
            jso.put("uname", nickname);
            sendWSTextMsg(KEY_REQUESTBOND, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * dataSize travels in the "idx" field.
     */
    public void getUploadToken(String filename, String category, int dataSize, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("file", filename);
            jso.put("type", category);
            jso.put("idx", dataSize);
            sendWSTextMsg(KEY_UPLOADTOKEN, jso, h);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a message like sendTextMsg but without storing it locally. It returns the request
     * cookie, or ERR if building the JSON fails.
     */
    public long sendAppointmnetMsg(final Type.MsgInfo mi, final ReplyHandler h) {
        JSONObject jso = new JSONObject();
        try {
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null)
                mi.from = storage.getUnionid();
            if (mType == TYPE_DEVICE) {
                jso.put("uid", mi.to); // to user
            } else if (mType == TYPE_USER) {
                jso.put("sn", mi.to); // to device
            }
            jso.put("msgtp", mi.msgType);
            jso.put("cont", mi.content);
            jso.put("persist", mi.persist);

            // The internal handler is itself posted to mUIHandler, then posts h again, so h runs
            // one post later on the same thread.
            mi.sentDone = 1;
            mi.responseId = sendWSTextMsg(KEY_SENDMSG, jso, new ReplyHandler() {
                @Override
                public void cloudReply(int progress, JSONObject jso, byte[] binary) {

                    // 发送消息的返回
                    int ret = -1;
                    if (jso != null) {
                        // A null jso comes from a socket close, so it counts as failure (-1).
                        ret = jso.optInt("ret", -1);
                    }
                    if (ret == ERR_OK) {
                        Log.d(TAG, "SendAppointMsg ok:" + mi.content);
                    } else {
                        Log.d(TAG, "SendAppointMsg failed:" + mi.content);
                    }
                    if (h != null) {
                        callCloudReply(h, progress, jso, binary);
                    }
                }
            });
            return mi.responseId;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return ERR;
        }
    }

    /**
     * Stores the message first and only sends it if the insert yields a row id. The reply marks
     * that row's sentdone as 0 on success or ERR on failure, including when the socket closes.
     * Returns the request cookie, or ERR if there is no storage, the insert fails or the JSON
     * cannot be built.
     */
    public long sendTextMsg(final Type.MsgInfo mi, final ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null)
                mi.from = storage.getUnionid();

            if (mType == TYPE_DEVICE) {
                jso.put("uid", mi.to); // to user
            } else if (mType == TYPE_USER) {
                jso.put("sn", mi.to); // to device
            }
            jso.put("msgtp", mi.msgType);
            jso.put("cont", mi.content);
            jso.put("persist", mi.persist);

            mi.sentDone = 1;
            long rowid = -1;
            if (storage != null) {
                rowid = storage.insertMsg(mi);
            }
            // Without storage rowid stays -1, so nothing is sent.
            if (rowid == -1)
                return ERR;

            // The row id is copied to a final local so the anonymous reply handler can use it.
            final long rowId = rowid;
            mi.responseId = sendWSTextMsg(KEY_SENDMSG, jso, new ReplyHandler() {
                @Override
                public void cloudReply(int progress, JSONObject jso, byte[] binary) {

                    int ret = jso == null ? ERR : jso.optInt("ret", ERR);
                    if (ret == ERR_OK) {
                        Log.d(TAG, "SendMsg ok:" + mi.content);
                        CloudStorage storage = CloudConfig.getCloudStorage();
                        if (storage != null) {
                            storage.updateMsgSentdone(rowId, 0);
                        }
                    } else {
                        Log.d(TAG, "SendMsg failed:" + mi.content);
                        CloudStorage storage = CloudConfig.getCloudStorage();
                        if (storage != null) {
                            storage.updateMsgSentdone(rowId, ERR);
                        }
                    }
                    if (h != null) {
                        callCloudReply(h, progress, jso, binary);
                    }
                }
            });
            return mi.responseId;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return ERR;
        }
    }

    /**
     * User-side only: asks the server to delete one day of GPS data for device sn; "spurl" is sent
     * as 1 as in getGpsData.
     */
    public void deleteGpsData(String sn, String day, ReplyHandler h) {

        if (mType != TYPE_USER) {
            Log.w(TAG, "deleteGpsData is used for user only:" + mType);
            return;
        }

        JSONObject jso = new JSONObject();
        try {
            jso.put("sn", sn);
            jso.put("day", day);
            jso.put("delete", 1);
            jso.put("spurl", 1);

            sendWSTextMsg(KEY_GPSLIST, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Has three modes. A null day relays a "gpslist"/"today" request to the device itself. An
     * empty day asks the server for the day list. Any other day first checks the local trace cache
     * on the work thread and only asks the server on a miss. In the server case h only hears the
     * final reply, which carries the downloaded bytes when the download succeeds.
     */
    public void getGpsData(final String sn, final String day, final ReplyHandler h) {

        if (mType != TYPE_USER) {
            Log.w(TAG, "getGPSData is used for user only:" + mType);
            return;
        }
        if (day == null) {
            JSONObject jso = new JSONObject();
            try {
                jso.put("peer", sn);
                jso.put("cmd", "gpslist");
                jso.put("arg1", "today");

                // As a relay send with a handler, this uses two cookies: one for the server's
                // acknowledgement and one as relayid for the device's answer.
                sendWSTextMsg(KEY_RELAY, jso, h);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        } else {
            if ("".equals(day)) {
                JSONObject jso = new JSONObject();
                try {
                    jso.put("sn", sn);
                    jso.put("day", "");

                    sendWSTextMsg(KEY_GPSLIST, jso, h);
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            } else {

                // The cache lookup runs on the work thread so it does not block the caller.
                workthreadRun(new Runnable() {
                    @Override
                    public void run() {

                        // Cache key is the serial followed directly by the day string, the same
                        // key used when storing below.
                        byte[] data = TraceCacheManager.instance().getTraceByKey(sn + day);
                        if (data != null) {
                            Log.d(TAG, "find local gps data:" + day + ",len=" + data.length);
                            JSONObject jso = new JSONObject();
                            try {
                                // A cache hit is shaped like a server reply (f, sn, day) so h can
                                // treat both alike.
                                jso.put("f", KEY_GPSLIST);
                                jso.put("sn", sn);
                                jso.put("day", day);

                                callCloudReply(h, 100, jso, data);
                            } catch (JSONException e) {
                                Log.w(TAG, "getGpsData err", e);
                            }
                        } else {
                            Log.d(TAG, "ask remote gps data:" + day);
                            JSONObject jso = new JSONObject();
                            try {
                                jso.put("sn", sn);
                                jso.put("day", day);
                                jso.put("spurl", 1);

                                sendWSTextMsg(KEY_GPSLIST, jso, new ReplyHandler() {
                                    @Override
                                    public void cloudReply(final int progress, final JSONObject jso,
                                            final byte[] binary) {

                                        // Interim progress replies are dropped; only the final one
                                        // triggers the download.
                                        if (progress == 100) {
                                            // The HTTP download runs on its own thread so it
                                            // blocks neither the work thread nor the UI thread.
                                            new Thread() {
                                                @Override
                                                public void run() {

                                                    JSONObject jsonObject = jso;
                                                    // A null reply means the socket closed; h gets that
                                                    // null as is.
                                                    if (jsonObject == null) {
                                                        callCloudReply(h, progress, jso, binary);
                                                        return;
                                                    }
                                                    final String url = jsonObject.optString("url");
                                                    // The reply's "url" field names the file; a failed
                                                    // download passes the reply's own binary on instead,
                                                    // and nothing is cached.
                                                    byte[] data = downloadGPSDataFromUrl(url);
                                                    if (data != null) {
                                                        TraceCacheManager.instance().putTraceToCache(sn + day,
                                                                data);
                                                        callCloudReply(h, progress, jso, data);
                                                    } else {
                                                        callCloudReply(h, progress, jso, binary);
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                Log.e(TAG, "Exception", e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops one pending handler by cookie; the handler is not told.
     */
    public void removeReplyHandler(long cookie) {

        synchronized (mReplyHandlerList) {
            ReplyHandler v = mReplyHandlerList.remove(cookie);
            Log.d(TAG, "rm " + cookie + " reply handler=" + v);
        }
    }

    /**
     * Removes every entry that maps to this exact instance and returns how many there were. For a
     * relay request the wrapper sits under another cookie as a different object, so only the
     * relayid entry matches and the wrapper entry stays.
     */
    public int removeHandler(ReplyHandler handler) {

        int n = 0;
        synchronized (mReplyHandlerList) {
            Iterator<Map.Entry<Long, ReplyHandler>> iter = mReplyHandlerList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, ReplyHandler> entry = iter.next();
                ReplyHandler h = entry.getValue();
                // Identity comparison, not equals, so only the same handler object is removed.
                if (h == handler) {
                    iter.remove();
                    n++;
                }
            }
        }
        Log.d(TAG, "rm " + handler + " count=" + n);
        return n;
    }

    /**
     * Queues the bytes as they are, with no header, cookie or handler.
     */
    public void sendRawBinary(final byte[] content) {

        sendWSBinaryMsg(content);
    }

    // 通知用户端拍照开始
    public void notifyUserCapturing(final boolean isVideo, final String uuid, final long cookie, final ReplyHandler h) {

        // Tells user uuid that a capture is starting: a relay binary frame with no payload whose
        // cmd is "vring" for video or "tping" for a photo.
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", uuid);
            if (isVideo)
                jso.put("cmd", "vring");
            else
                jso.put("cmd", "tping");
            // cookie is the relayid the user sent with its request, so the frame reaches the
            // user's pending handler for that request.
            jso.put("relayid", cookie);

            sendWSBinaryMsg(KEY_RELAY, jso, null, h);
        } catch (JSONException e) {
            Log.e(TAG, "sendPhoto2User err:", e);
        }
    }

    /**
     * Sends a photo result to user uuid on the work thread. It makes a 600x480 JPEG thumbnail,
     * switches cmd from "tpe" to "tpd" with the byte size, and deletes the source file. If the
     * picture cannot be read or encoded, "tpe" goes out with no payload.
     */
    public void sendPhoto2User(final String uuid, final String picPath, final long cookie, final ReplyHandler h) {

        workthreadRun(new Runnable() {
            @Override
            public void run() {

                JSONObject jso = new JSONObject();
                try {
                    byte[] buf = null;
                    jso.put("peer", uuid);
                    jso.put("cmd", "tpe");
                    jso.put("relayid", cookie);
                    try {
                        Bitmap bm = getImageThumbnail(picPath, 600, 480);
                        if (bm != null) {
                            Log.i(TAG, "bitmap ok:" + picPath);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG at quality 90; "size" lets the receiver's onFragment turn the
                            // bytes received so far into a progress value.
                            bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                            buf = baos.toByteArray();
                            jso.put("cmd", "tpd");
                            jso.put("size", buf.length);
                            baos.close();
                            bm.recycle();
                            // The source picture is deleted only after it was encoded
                            // successfully.
                            File file = new File(picPath);
                            file.delete();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "doSendMedia err:", e);
                        buf = null;
                    }

                    // Runs on the work thread and only queues another work-thread message, so the
                    // frame is sent after this runnable returns, in queue order.
                    sendWSBinaryMsg(KEY_RELAY, jso, buf, h);
                } catch (JSONException e) {
                    Log.e(TAG, "sendPhoto2User err:", e);
                }
            }
        });
    }

    /**
     * Sent under the "cmd" function, which has no relay wrapper, so h is stored under the single
     * request cookie.
     */
    public void requestPickup(String sn, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("cmd", "pickup");
            jso.put("sn", sn);
            sendWSTextMsg(KEY_CMD, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Relays a voice notice to the device: endpoint, bucket ("bk") and object key travel with
     * wakeup set to 1.
     */
    public void sendVoice(final String sn, String endpoint, String bk, String objkey, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", sn);
            jso.put("cmd", KEY_VOICESENT);
            jso.put("wakeup", 1);
            jso.put("ep", endpoint);
            jso.put("bk", bk);
            jso.put("objkey", objkey);
            sendWSTextMsg(KEY_RELAY, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns the request cookie (the wrapper's cookie when h is given), or ERR if the JSON cannot
     * be built.
     */
    public long liveKeeping(final String sn, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", sn);
            jso.put("cmd", "livekeep");
            jso.put("wakeup", 1);
            return sendWSTextMsg(KEY_RELAY, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return ERR;
    }

    /**
     * Relays a preview request; action, peer URL and camera id are passed through unchanged.
     */
    public void previewVideo(final String sn, int action, String peerUrl, int camid, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", sn);
            jso.put("cmd", KEY_ONLINEPREVIEW);
            jso.put("wakeup", 1);
            jso.put("action", action);
            jso.put("peerurl", peerUrl);
            jso.put("camid", camid);
            sendWSTextMsg(KEY_RELAY, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Length is the stored capture time minus 5: the default "10" sends 5. A non-numeric
     * preference throws NumberFormatException, which is caught, so the method returns ERR without
     * sending.
     */
    public long recordVideo(final String sn, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String length = prefs.getString("key_capture_time", "10");
        try {
            jso.put("peer", sn);
            jso.put("cmd", "vr");
            jso.put("wakeup", 1);
            jso.put("length", Integer.parseInt(length) - 5);
            jso.put("camid", prefs.getInt("camid", 0));
            return sendWSTextMsg(KEY_RELAY, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return ERR;
    }

    /**
     * Relays a photo request using the stored camera id, 0 by default; returns the cookie or ERR.
     */
    public long takePhoto(final String sn, ReplyHandler h) {

        JSONObject jso = new JSONObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            jso.put("peer", sn);
            jso.put("cmd", "tp");
            jso.put("wakeup", 1);
            jso.put("camid", prefs.getInt("camid", 0));
            return sendWSTextMsg(KEY_RELAY, jso, h);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return ERR;
    }

    /**
     * Turns live position pushes for device sn on or off; the pushes come back with f = "curgps"
     * and reach onCurrentGPSPos.
     */
    public void requestGPSPos(String sn, int on) {

        JSONObject jso = new JSONObject();
        try {
            jso.put("cmd", "subgps");
            jso.put("sn", sn);
            jso.put("on", on);
            sendWSTextMsg(WebSocketUtil.KEY_CMD, jso, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Runs on the work thread. connect() in Java-WebSocket starts its own connection thread, so
     * the result arrives later through onOpen or onError. A bad URI or failed start goes straight
     * to doCloseWebSocket with the exception.
     */
    private void doOpenWebSocket(final String addr) {

        try {
            if (mCloudWebSocketClient == null) {
                Log.i(TAG, "doOpenWebSocket:server = " + addr);
                mCloudWebSocketClient = new CloudWebSocketClient(new URI(addr));
                mCloudWebSocketClient.connect();
            } else {
                Log.w(TAG, "OpenWebSocket ignored as exists:" + mCloudWebSocketClient);
            }
        } catch (Exception e) {
            doCloseWebSocket(e);
        }
    }

    /**
     * Fails every pending request, then tears down the client if there is one. It runs on the work
     * thread for queued closes, and on the socket's own thread from onClose and onError.
     */
    private void doCloseWebSocket(Exception e) {

        synchronized (mReplyHandlerList) {
            // HashMap has no order, so each round scans for the smallest cookie. Handlers are
            // therefore told in send order: cookies {7, 3, 5} are notified 3, then 5, then 7.
            while (!mReplyHandlerList.isEmpty()) {
                Iterator<Map.Entry<Long, ReplyHandler>> iter = mReplyHandlerList.entrySet().iterator();
                long theKey = Long.MAX_VALUE;
                ReplyHandler h = null;

                while (iter.hasNext()) {
                    Map.Entry<Long, ReplyHandler> entry = iter.next();
                    if (entry.getKey() < theKey) {
                        theKey = entry.getKey();
                        h = entry.getValue();
                    }
                }
                Log.d(TAG, "socket closed, notify reply:" + theKey);

                mReplyHandlerList.remove(theKey);
                // A wrapper is called directly, under the already-held reentrant lock, so that its
                // removeReplyHandler(myCookie + 1) deletes the real handler's relayid entry before
                // this loop reaches it; the real handler is then told only once.
                if (h instanceof WrapperRelayHandler) {
                    h.cloudReply(100, null, null);
                } else {
                    callCloudReply(h, 100, null, null);
                }
            }
        }
        if (mCloudWebSocketClient != null) {
            mCloudWebSocketClient.close();
            mCloudWebSocketClient = null;
            if (e != null) {
                Log.w(TAG, "close websocket, err:" + e.toString());
            } else {
                Log.w(TAG, "close websocket");
            }
            // Status, device online flags and the callback change only when a client actually
            // existed, so a close with nothing open raises no status event.
            mNetStatus = STATUS_CLOSED;
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null) {
                // Every stored device is marked offline because no status pushes arrive while the
                // socket is closed.
                storage.updateAllDeviceOffline();
            }
            mWebSocketCallback.onNetStatus(mNetStatus);
        }
        // Both timers are always cleared, so no keepalive or timeout survives a close.
        mWorkHandler.removeMessages(MSG_KEEY_ALIVE);
        mWorkHandler.removeMessages(MSG_KEEPALIVE_TIMEOUT);
    }

    /**
     * Called after every successful send and on every keepalive reply, so a "k" frame goes out
     * only after mBeatHeartTimeout ms without traffic.
     */
    private void resetKeepAlive() {

        mWorkHandler.removeMessages(MSG_KEEY_ALIVE);
        mWorkHandler.sendEmptyMessageDelayed(MSG_KEEY_ALIVE, mBeatHeartTimeout);
    }

    /**
     * Returns the byte count, not a cookie, because raw frames carry no cookie.
     */
    private long sendWSBinaryMsg(byte[] data) {

        Message msg = mWorkHandler.obtainMessage(MSG_SEND_BINARY_MSG, data);
        mWorkHandler.sendMessage(msg);

        return (long) data.length;
    }

    /**
     * Builds a binary frame: the text header direction + ":" + cookie + JSON, one zero byte, then
     * the payload. Unlike the text path, a relay handler is stored directly under the cookie, with
     * no wrapper and no second cookie.
     */
    private long sendWSBinaryMsg(String direction, JSONObject jso, byte[] data, ReplyHandler h) {

        int bytelen = data != null ? data.length : 0;
        String directStr = jso != null ? jso.toString() : "";

        long cookie;
        synchronized (mReplyHandlerList) {
            cookie = mCookie + 1;
            mCookie = cookie;
            if (h != null) {
                mReplyHandlerList.put(cookie, h);
            }
        }
        // For direction "relay", cookie 42 and jso {"a":1}, the header is relay:42{"a":1}, 15
        // bytes, so the buffer holds 15 + 1 + payload length bytes.
        directStr = direction + ":" + cookie + directStr;
        Log.d(TAG, "Send binary:" + directStr + ",datalen=" + bytelen);

        // getBytes() uses the platform charset, and the same call sizes and fills the buffer, so
        // the lengths agree.
        ByteBuffer bb = ByteBuffer.allocate(directStr.getBytes().length + bytelen + 1);
        bb.put(directStr.getBytes());
        // The zero byte ends the header; parseBinaryJson on the receiving side stops at it.
        bb.put((byte) 0);
        if (bytelen > 0) {
            bb.put(data);
        }
        data = bb.array();
        Message msg = mWorkHandler.obtainMessage(MSG_SEND_BINARY_MSG, data);
        mWorkHandler.sendMessage(msg);

        return cookie;
    }

    /**
     * Builds "name:cookie{json}" (for example "bondlist:5{}"), stores h and queues the frame, all
     * under the lock. Frames therefore enter the work queue in cookie order.
     */
    private long sendWSTextMsg(String funcName, JSONObject jso, ReplyHandler h) {

        long cookie;
        synchronized (mReplyHandlerList) {

            cookie = mCookie + 1;
            mCookie = cookie;
            if (h != null) {
                // For relay requests two handlers are stored. The wrapper under cookie n takes the
                // server's acknowledgement, and h under n + 1 takes the peer's answer, whose
                // number is written into the request as relayid. With mCookie at 10, the wrapper
                // gets 11, relayid is 12, mCookie ends at 12 and 11 is returned.
                if (funcName.equals(KEY_RELAY)) {
                    // the wrapper answers the relay request, the real handler the peer's reply
                    mReplyHandlerList.put(cookie, new WrapperRelayHandler(cookie, h));
                    try {
                        long replyCookie = ++mCookie;
                        // This writes into the caller's JSONObject.
                        jso.put("relayid", replyCookie);
                        mReplyHandlerList.put(replyCookie, h);
                    } catch (JSONException e) {
                    }
                } else {
                    mReplyHandlerList.put(cookie, h);
                }
            }
            String wsData = funcName + ":" + cookie + (jso != null ? jso.toString() : "");
            Log.d(TAG, "Send " + wsData);

            Message msg = mWorkHandler.obtainMessage(MSG_SEND_TEXT_MSG, wsData);
            mWorkHandler.sendMessage(msg);

            return cookie;
        }
    }

    /**
     * Decodes imagePath at reduced size and returns a width x height thumbnail, or null when
     * imagePath is null.
     */
    private Bitmap getImageThumbnail(String imagePath, int width, int height) {

        Bitmap bitmap = null;
        if (imagePath == null) {
            return bitmap;
        }
        // Get bitmap info, but notice that bitmap is null now
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inJustDecodeBounds = false;
        // 想要缩放的目标尺寸
        // 计算出实际宽高和目标宽高的比率
        int h = options.outHeight;
        int w = options.outWidth;
        // Integer ratios: a 4000x3000 image with target 600x480 gives 6 and 6, so inSampleSize is
        // 6.
        int beWidth = w / width;
        int beHeight = h / height;
        int be = 1;
        // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高一定都会大于等于目标的宽和高。
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // Images smaller than the target give a ratio of 0, which is raised to 1 (no subsampling).
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        // 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象
        Bitmap result = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // With OPTIONS_RECYCLE_INPUT the utility may already recycle the input; it is only
        // recycled here when a different bitmap came back.
        if (bitmap != null && bitmap != result)
            bitmap.recycle();
        Log.d(TAG, "getImageThumbnail:" + imagePath + " return " + result);
        return result;
    }

    /**
     * Downloads url fully into memory. It returns the bytes only on HTTP 200 and when the byte
     * count equals Content-Length; any exception, another status or a short read gives null.
     */
    private byte[] downloadGPSDataFromUrl(String url) {

        URL httpUrl = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 0;
        int count = 0;
        try {
            httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            int code = conn.getResponseCode();
            Log.i(TAG, "code = " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, so such a download
                // never matches count and is discarded.
                total = conn.getContentLength();

                byte[] buf = new byte[1024];
                int len = is.read(buf);
                while (len != -1) {
                    out.write(buf, 0, len);
                    count += len;
                    len = is.read(buf);
                }
                out.flush();
                Log.i(TAG, "total = " + total);
                Log.i(TAG, "count = " + count);
                if (total == count)
                    return out.toByteArray();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * State for one fragmented WebSocket message: the first frame, which later fragments are
     * appended to, its opcode, since continuation frames carry CONTINUOUS, and the binary header
     * once it has been parsed.
     */
    private static final class FragementData {
        private Framedata data;
        public Framedata.Opcode msgType;
        public JSONObject jso;

        public FragementData(Framedata f, Framedata.Opcode type) {
            data = f;
            msgType = type;
        }
    }

    /**
     * Java-WebSocket client whose callbacks run on the library's own threads, not the work thread.
     * Every callback first checks that it is still the current client.
     */
    class CloudWebSocketClient extends WebSocketClient {

        private FragementData mPendingFrame = null;

        public CloudWebSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {

            // A stale client closes itself, so only the current connection can report OPEN.
            Log.i(TAG, "onOpen:this = " + this);
            if (this != mCloudWebSocketClient) {
                close();
                return;
            }
            mPendingFrame = null;
            mNetStatus = STATUS_OPEN;
            mWebSocketCallback.onNetStatus(mNetStatus);
        }

        @Override
        public void onMessage(String message) {

            // Whole text messages are parsed as JSON and treated as complete (progress 100); text
            // that is not JSON is logged and dropped.
            Log.i(TAG, "onMessage : message = " + message + ", this = " + this);
            if (this != mCloudWebSocketClient) {
                close();
                return;
            }
            // A whole message ends any fragment collection in progress.
            mPendingFrame = null;

            JSONObject jso;
            try {
                jso = new JSONObject(message);
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + message);
                return;
            }
            doParseMessage(jso, null, 100);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {

            Log.i(TAG, "onMessage : this = " + this);
            if (this != mCloudWebSocketClient) {
                close();
                return;
            }
            mPendingFrame = null;

            Log.i(TAG, "onMessage bytes");
            // Binary messages carry a zero-terminated JSON header followed by payload bytes;
            // doParseBinary splits them.
            doParseBinary(bytes);
        }

        @Override
        public void onFragment(Framedata frame) {

            // Collects fragments until the final one, then parses the whole message as text or
            // binary. For binary messages still in progress it reports interim progress, so the
            // waiting handler can show a download percentage.
            Log.i(TAG, "onFragment : this = " + this);
            if (this != mCloudWebSocketClient) {
                close();
                return;
            }

            Framedata.Opcode op = frame.getOpcode();
            Log.i(TAG, "onFragment, fin=" + frame.isFin() + ",opcode=" + op);
            if (op == Framedata.Opcode.CONTINUOUS || op == Framedata.Opcode.BINARY || op == Framedata.Opcode.TEXT) {
                if (mPendingFrame == null) {
                    // The first fragment fixes the message type; later CONTINUOUS fragments are
                    // appended to it.
                    mPendingFrame = new FragementData(frame, op);
                } else {
                    try {
                        mPendingFrame.data.append(frame);
                    } catch (Exception e) {
                        Log.e(TAG, "append(frame) error", e);
                    }
                }
                if (frame.isFin()) {
                    if (mPendingFrame.msgType == Framedata.Opcode.BINARY) {
                        doParseBinary(mPendingFrame.data.getPayloadData());
                    } else if (mPendingFrame.msgType == Framedata.Opcode.TEXT) {
                        // Completed text goes through onMessage, which resets mPendingFrame
                        // itself; it is cleared again below.
                        onMessage(new String(mPendingFrame.data.getPayloadData().array()));
                    } else {
                        Log.e(TAG, "mPendingFrame.msgType=" + mPendingFrame.msgType
                                + " Error??????");
                    }
                    mPendingFrame = null;
                } else if (mPendingFrame.msgType == Framedata.Opcode.BINARY) {

                    // The header is parsed once from the first bytes and kept for later fragments.
                    if (mPendingFrame.jso == null) {
                        mPendingFrame.jso = parseBinaryJson(mPendingFrame.data.getPayloadData());
                    }
                    if (mPendingFrame.jso != null) {
                        int maxSize = mPendingFrame.jso.optInt("size");
                        ByteBuffer bytes = mPendingFrame.data.getPayloadData();
                        if (maxSize == 0) {
                            Log.w(TAG, "miss size field for fragment data");
                            // Without a "size" field, progress is measured against 512 << 10 =
                            // 524288 bytes.
                            maxSize = 512 << 10;
                        }
                        // Progress is the share of the declared size received so far, for example
                        // 150000 of 200000 bytes gives 75. It is capped at 99 because only the
                        // final fragment may report 100, which removes the handler.
                        int progress = (int) (bytes.remaining() * 100.0 / maxSize);
                        if (progress >= 100) {
                            progress = 99;
                        }
                        doParseMessage(mPendingFrame.jso, null, progress);
                    }
                }
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {

            // A stale client's close is ignored, since it has already been closed and is not the
            // current socket.
            Log.i(TAG, "onClose code=" + code + ",reason=" + reason + ",remote=" + remote
                    + ", this = " + this);
            if (this != mCloudWebSocketClient) {
                return;
            }
            mPendingFrame = null;
            doCloseWebSocket(null);
        }

        @Override
        public void onError(Exception ex) {

            // Errors on the current client run the same teardown as a close: pending handlers get
            // null replies and the status becomes CLOSED.
            Log.w(TAG, "onError : this = " + this, ex);
            if (this != mCloudWebSocketClient) {
                close();
                return;
            }
            mPendingFrame = null;
            doCloseWebSocket(null);
        }
    }

    /**
     * Runs on the work thread and is the only place that opens, writes to or closes the socket
     * through doOpenWebSocket, doSendWebsocketData and the close path.
     */
    final class CloudHandler extends Handler {
        CloudHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_OPEN_WEBSOCKET:
                String server = (String) msg.obj;
                doOpenWebSocket(server);
                break;

            case MSG_SEND_BINARY_MSG:
                doSendWebsocketData(null, (byte[]) msg.obj);
                break;
            case MSG_SEND_TEXT_MSG:
                doSendWebsocketData((String) msg.obj, null);
                break;
            case MSG_CLOSE_WEBSOCKET:
                doCloseWebSocket(null);
                break;
            case MSG_KEEY_ALIVE:
                // The keepalive frame is the bare text "k", with no cookie; the timeout is only
                // armed if it was actually sent.
                if (doSendWebsocketData(KEY_KEEPALIVE, null)) {
                    mWorkHandler.removeMessages(MSG_KEEPALIVE_TIMEOUT);
                    mWorkHandler.sendEmptyMessageDelayed(MSG_KEEPALIVE_TIMEOUT, 10000);
                }
                break;
            case MSG_KEEPALIVE_TIMEOUT:
                // No "k" reply came within 10 s of a keepalive, so the connection is treated as
                // dead.
                Log.d(TAG, "Get keepalive response timeout, close ws now!");
                doCloseWebSocket(null);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Stored under the relay request's own cookie. It takes the server's answer to the relay
     * request and leaves the peer's answer to the real handler under cookie + 1.
     */
    private final class WrapperRelayHandler extends ReplyHandler {

        private ReplyHandler realHandler;
        private long myCookie;

        public WrapperRelayHandler(long cookie, ReplyHandler attached) {
            myCookie = cookie;
            realHandler = attached;
        }

        @Override
        public void cloudReply(int progress, JSONObject jso, byte[] binary) {

            // A ret of 0 means the relay was accepted, and the real handler keeps waiting for the
            // peer. A failure, or null from a close, is passed on, and the relayid entry is
            // dropped so nothing stays pending.
            if (jso == null || jso.optInt("ret", ERR) != 0) {
                callCloudReply(realHandler, progress, jso, binary);
                removeReplyHandler(myCookie + 1);
            }
        }
    }

    /**
     * Receives progress 0 to 100 for a request; 100 is the final call, after which the handler is
     * no longer stored. jso is null when the socket closed before a reply.
     */
    public static abstract class ReplyHandler {
        public abstract void cloudReply(int progress, JSONObject jso, byte[] binary);
    }

    /**
     * Returns true only when the frame was handed to an open socket. A missing or closed socket,
     * or a send exception, closes everything, so every pending request is failed at once.
     */
    private boolean doSendWebsocketData(String txtMsg, byte[] binaryMsg) {

        try {
            if (mCloudWebSocketClient != null && mCloudWebSocketClient.isOpen()) {

                if (binaryMsg != null) {
                    mCloudWebSocketClient.send(binaryMsg);
                } else {
                    mCloudWebSocketClient.send(txtMsg);
                }
                resetKeepAlive();
                return true;
            }
        } catch (Exception e) {
            doCloseWebSocket(e);
            return false;
        }
        doCloseWebSocket(null);
        return false;
    }

    /**
     * Returns true when the message was consumed as a reply; a null jso counts as consumed. Relay
     * messages are matched by relayid first and then, like all others, by the "cookie" string.
     */
    private boolean checkReplyHandler(JSONObject jso, byte[] binary, int progress) {
        if (jso == null) {
            return true;
        }
        if (jso.optString("f").equals(KEY_RELAY)) {
            long cookie = jso.optLong("relayid");
            if (cookie != 0) {
                int cont = jso.optInt("cont", 0);
                ReplyHandler h;
                synchronized (mReplyHandlerList) {
                    // A peer may answer in several parts: the handler stays while progress is
                    // below 100 or "cont" is nonzero and is removed with the last part.
                    if (progress == 100 && cont == 0) {
                        h = mReplyHandlerList.remove(cookie);
                    } else {
                        h = mReplyHandlerList.get(cookie);
                    }
                }
                if (h != null) {
                    callCloudReply(h, progress, jso, binary);
                    return true;
                }
            }
        }

        String cookieStr = jso.optString("cookie");
        if (cookieStr != null && cookieStr.length() > 0) {
            long cookie = 0;
            try {
                // An unparsable cookie leaves 0, which no request ever gets, so the message falls
                // through to normal dispatch.
                cookie = Long.parseLong(cookieStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "cookie parse error:" + cookieStr);
            }
            ReplyHandler h;
            synchronized (mReplyHandlerList) {
                // Interim progress only looks the handler up; the final reply removes it.
                if (100 == progress) {
                    h = mReplyHandlerList.remove(cookie);
                } else
                    h = mReplyHandlerList.get(cookie);
            }
            if (h != null) {
                callCloudReply(h, progress, jso, binary);
                return true;
            }
        }
        return false;
    }

    /**
     * Processes a message list, either pushed or in reply. It stores the messages, raises
     * notifications, acknowledges the indices and saves the highest index as "msgindex" for the
     * next login's msgidx. A missing "ret" counts as success.
     */
    private void handleMsgList(JSONObject jso) throws JSONException {
        int ret = 0;
        long maxIndex = 0; // to get next msg list

        if (jso.has("ret")) {
            ret = jso.getInt("ret");
        }
        if (ret == ERR_OK) {
            ArrayList<Type.MsgInfo> list = new ArrayList<Type.MsgInfo>();
            List<Long> msgidxList = new ArrayList<Long>();
            JSONArray jsArr = jso.getJSONArray("list");
            String myUnionId = "";
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null) {
                myUnionId = storage.getUnionid();
            }
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject msgObj = jsArr.getJSONObject(i);
                Type.MsgInfo mi = Type.MsgInfo.parseMsgInfo(msgObj, myUnionId);
                // Every index is acknowledged, including messages consumed below without being
                // stored.
                msgidxList.add(mi.msgIndex);
                if (maxIndex < mi.msgIndex) {
                    maxIndex = mi.msgIndex;
                }

                if (mi.msgType.equals("alarm")) {
                    // Alarm content is itself JSON; its "time" becomes the send time.
                    JSONObject jsonObject = new JSONObject(mi.content);
                    if (jsonObject.has("time")) {
                        mi.sendTime = jsonObject.optLong("time");
                    }
                } else if (mi.msgType.equals("pickup") || mi.msgType.equals("appointment")) {
                    // On the device side, pickup and appointment messages only drive callbacks and
                    // are not stored; on the user side they fall through and are stored like other
                    // messages.
                    if (mType == TYPE_DEVICE) {
                        JSONObject jsonObject = new JSONObject(mi.content);
                        double lng = jsonObject.optDouble("lng");
                        double lat = jsonObject.optDouble("lat");
                        String addr = jsonObject.optString("addr");
                        if (mi.msgType.equals("pickup")) {
                            mWebSocketCallback.onPickupInfo(lng, lat, addr);
                        } else {
                            mWebSocketCallback.onAppointment(lng, lat, addr);
                        }
                        int gpsInterval = jsonObject.optInt("gpsi");
                        if (gpsInterval > 0) {
                            mWebSocketCallback.onGpsIntervalSet(gpsInterval);
                        }
                        continue;
                    }
                } else if (mi.msgType.equals("notice")) {
                    mWebSocketCallback.onNotice(mi.content);
                    // Notices go to the callback only and are neither stored nor notified.
                    continue;
                }
                Log.d(TAG, mi.toString());
                list.add(mi);

                if (mi.msgType.equals("alarm") || mi.msgType.equals("text")
                        || mi.msgType.equals("forum") || mi.msgType.equals("system")) {
                    int alarmType = -1;
                    try {
                        JSONObject jsonObject1 = new JSONObject(mi.content);
                        alarmType = jsonObject1.optInt("alarmType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // only alarms of type 11 get a notification
                    if (mi.msgType.equals("alarm") && alarmType != 11) {
                        // Alarms skipped here have already been added to the list, so they are
                        // still stored.
                        continue;
                    }
                    // 添加通知信息
                    Type.NotificationInfo ni = CarNotificationManager.instance()
                            .addMessageNotification(mi);
                    Log.d(TAG, ni.toString());
                }
            }
            if (storage != null) {
                storage.batchInsertMsgList(list);
            }

            // The server is told which indices arrived, with no reply handler.
            if (msgidxList.size() > 0) {
                JSONObject myJso = new JSONObject();
                JSONArray msgidxArrays = new JSONArray(msgidxList);
                myJso.put("list", msgidxArrays);

                sendWSTextMsg(KEY_MSGLIST, myJso, null);
            }
            // Per-message callbacks fire only for lists without a "ret" field; a list carrying
            // "ret" is stored without them.
            if (list.size() > 0 && !jso.has("ret")) {
                for (Type.MsgInfo mi : list) {
                    mWebSocketCallback.onReceiveMsg(mi);
                }
            }

        }
        // maxIndex stays 0 when ret was not 0 or the list was empty, so the stored index is left
        // alone.
        if (maxIndex > 0) {
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null) {
                storage.saveKeyValue("msgindex", String.valueOf(maxIndex));
            }
        }
    }

    /**
     * Replaces the locally stored bond list with the server's. On the device side it also reports
     * the newest pending bond request; on the user side it also reports each device's online
     * state. Peers that disappeared lose their stored messages, and on the user side their
     * notifications too.
     */
    private void handleBondList(JSONObject jso) throws JSONException {

        if (mType == TYPE_DEVICE) {

            // On the device side a missing "ret" counts as success; the user side below reads it
            // with a default of 0, to the same effect.
            if (jso.has("ret")) {
                int ret = jso.getInt("ret");
                if (ret != ERR_OK) {
                    return;
                }
            }
            ArrayList<Type.UserInfo> requestBondlist = new ArrayList<Type.UserInfo>();
            ArrayList<Type.UserInfo> userlist = new ArrayList<Type.UserInfo>();
            JSONArray jsArr = jso.getJSONArray("list");
            long maxBondUpdatetime = 0;
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject uiObj = jsArr.getJSONObject(i);
                Type.UserInfo ui = Type.UserInfo.parseUserInfo(uiObj);
                // Status 0 entries are bound users and status 1 entries are pending requests; any
                // other status is ignored.
                if (ui.status == 0) {
                    userlist.add(ui);
                } else if (ui.status == 1) {
                    requestBondlist.add(ui);
                }
                if (maxBondUpdatetime < ui.bondupdatetime) {
                    maxBondUpdatetime = ui.bondupdatetime;
                }
            }

            // The newest bond update time becomes "bondlist_lasttime", which the login handlers
            // compare with the server's time to decide whether to fetch again. With no times at
            // all, the current time is stored.
            if (maxBondUpdatetime > 0) {
                CloudStorage storage = CloudConfig.getCloudStorage();
                if (storage != null) {
                    storage.saveKeyValue("bondlist_lasttime", String.valueOf(maxBondUpdatetime));
                }
            } else {
                CloudStorage storage = CloudConfig.getCloudStorage();
                if (storage != null) {
                    storage.saveKeyValue("bondlist_lasttime",
                            String.valueOf(System.currentTimeMillis()));
                }
            }

            ArrayList<Type.UserInfo> dbUserList = new ArrayList<Type.UserInfo>();
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null) {
                dbUserList = storage.getUserList();
            }
            ArrayList<String> dbUuidList = new ArrayList<String>();
            for (Type.UserInfo t : dbUserList) {
                dbUuidList.add(t.unionId);
            }
            // What remains in dbUuidList are users stored locally but absent from the server's
            // bound list.
            for (Type.UserInfo t : userlist) {
                if (dbUuidList.contains(t.unionId)) {
                    dbUuidList.remove(t.unionId);
                }
            }
            if (dbUuidList.size() > 0) {
                for (String uuid : dbUuidList) {
                    if (storage != null) {
                        storage.delMsgs(uuid);
                    }
                }
            }

            if (storage != null) {
                storage.saveUserList(userlist);
            }
            mWebSocketCallback.onUserBondlist(userlist);
            // Only one request is reported, the one with the largest bondupdatetime: times 5, 9
            // and 7 report the one with 9.
            if (requestBondlist.size() > 0) {
                Type.UserInfo ui = requestBondlist.get(0);
                for (Type.UserInfo t : requestBondlist) {
                    if (t.bondupdatetime > ui.bondupdatetime) {
                        ui = t;
                    }
                }
                mWebSocketCallback.onBondRequest(ui);
            }
        } else if (mType == TYPE_USER) {

            int ret = jso.optInt("ret");
            if (ret == ERR_OK) {

                ArrayList<Type.DeviceInfo> deviceList = new ArrayList<Type.DeviceInfo>();
                JSONArray jsArr = jso.getJSONArray("list");
                long maxBondUpdatetime = 0;
                for (int i = 0; i < jsArr.length(); i++) {

                    JSONObject diObj = jsArr.getJSONObject(i);
                    Type.DeviceInfo di = Type.DeviceInfo.parseDeviceInfo(diObj);
                    if (di.status == 0) {
                        deviceList.add(di);
                    }
                    if (maxBondUpdatetime < di.bondupdatetime) {
                        maxBondUpdatetime = di.bondupdatetime;
                    }
                }
                CloudStorage storage = CloudConfig.getCloudStorage();
                if (maxBondUpdatetime > 0) {
                    if (storage != null)
                        storage.saveKeyValue("bondlist_lasttime",
                                String.valueOf(maxBondUpdatetime));
                } else {
                    if (storage != null)
                        storage.saveKeyValue("bondlist_lasttime",
                                String.valueOf(System.currentTimeMillis()));
                }

                ArrayList<Type.DeviceInfo> dbDeviceList = new ArrayList<Type.DeviceInfo>();
                if (storage != null) {
                    dbDeviceList = storage.getDeviceList();
                }
                ArrayList<String> dbSnList = new ArrayList<String>();
                for (Type.DeviceInfo t : dbDeviceList) {
                    dbSnList.add(t.serial);
                }
                // What remains in dbSnList are devices stored locally but no longer bound.
                for (Type.DeviceInfo t : deviceList) {
                    if (dbSnList.contains(t.serial)) {
                        dbSnList.remove(t.serial);
                    }
                }
                if (dbSnList.size() > 0) {
                    for (String sn : dbSnList) {
                        if (storage != null) {
                            storage.delMsgs(sn);
                            CarNotificationManager.instance().removeAllMessageNotificationBySN(sn);
                        }
                    }
                }

                if (storage != null) {
                    storage.saveDeviceList(deviceList);
                }
                mWebSocketCallback.onDeviceBondlist(deviceList);

                // Every bound device's online flag is reported after the list callback.
                for (Type.DeviceInfo di : deviceList) {
                    mWebSocketCallback.onDeviceStatus(di.serial, di.online);
                }
            }
        }
    }

    /**
     * Server commands: "pickup" on the device side gives coordinates and a name; "set" and
     * "pickup" may carry a GPS interval, which is applied only when above 0; "logout" is
     * forwarded. Other commands are ignored.
     */
    private void handleCmd(JSONObject jso) {
        String funcName = jso.optString(KEY_CMD);
        if (funcName.equals("pickup")) {
            if (mType == TYPE_DEVICE) {
                double lng = jso.optDouble("lng");
                double lat = jso.optDouble("lat");
                String name = jso.optString("name");
                mWebSocketCallback.onPickupInfo(lng, lat, name);
                int gpsInterval = jso.optInt("gpsi");
                if (gpsInterval > 0) {
                    mWebSocketCallback.onGpsIntervalSet(gpsInterval);
                }
            }
        } else if (funcName.equals("set")) {
            int gpsInterval = jso.optInt("gpsi");
            if (gpsInterval > 0) {
                mWebSocketCallback.onGpsIntervalSet(gpsInterval);
            }
        } else if (funcName.equals("logout")) {
            mWebSocketCallback.onLogout();
        }
    }

    /**
     * Handles relay messages no pending handler took. A device acts only on user requests (no
     * "ret"), and peerCookie is the user's relayid, which the device must echo in its answer. A
     * user only forwards "camerachange".
     */
    private void handleRelay(JSONObject jso) throws JSONException {
        String cmd;
        String peer;
        long peerCookie = jso.optLong("relayid");
        if (mType == TYPE_DEVICE) { // recv user request
            if (!jso.has("ret")) {
                cmd = jso.optString("cmd");
                peer = jso.optString("peer");

                if (cmd.equals("tp") && peer.length() > 0) {
                    mWebSocketCallback.onTakingPhoto(peer, peerCookie);
                } else if (cmd.equals("vr") && peer.length() > 0) {
                    mWebSocketCallback.onRecordingVideo(peer, peerCookie);
                } else if (cmd.equals("gpslist") && peer.length() > 0) {
                    Log.d(TAG, "get today gps data");
                    JSONObject jObject = new JSONObject();
                    jObject.put("cmd", "gpslist");
                    jObject.put("peer", peer);
                    jObject.put("relayid", peerCookie);
                    // The callback gets "relay" directly followed by the JSON, with no colon or
                    // cookie, for example relay{"cmd":"gpslist",...}.
                    mWebSocketCallback.onRequestTodayGPS(KEY_RELAY + jObject.toString());
                }
            }
        } else if (mType == TYPE_USER) {
            cmd = jso.optString("cmd");
            if (cmd.equals(KEY_CAMERACHANGE)) {
                mWebSocketCallback.onCommands(jso.toString());
            } else {
                Log.w(TAG, "unknown relay command:" + cmd);
            }
        }

    }

    /**
     * On the device side this is the reply to deviceLogin or deviceSuspend; on the user side it is
     * a device's online-state push, stored and reported.
     */
    private void handleDeviceLogin(JSONObject jso) {

        if (mType == TYPE_DEVICE) {
            Type.LoginInfo li = Type.LoginInfo.parseLoginInfo(jso);
            mWebSocketCallback.onLonginStatus(li);
            // A keepalive of Integer.MAX_VALUE marks a suspend reply, which skips the bond-list
            // check and the keepalive update.
            if (li.keepalive != Integer.MAX_VALUE) {
                long bondlist_lasttime = 0;
                CloudStorage storage = CloudConfig.getCloudStorage();
                if (storage != null) {
                    String value = storage.getKeyValue("bondlist_lasttime");
                    if (value != null)
                        bondlist_lasttime = Long.parseLong(value);
                }
                // The bond list is fetched only when the server's update time is newer than the
                // stored one; otherwise the stored users are reported.
                if (bondlist_lasttime < li.bondupdatetime) {
                    getBondList();
                } else {
                    ArrayList<Type.UserInfo> userlist = new ArrayList<Type.UserInfo>();
                    if (storage != null) {
                        userlist = storage.getUserList();
                    }
                    mWebSocketCallback.onUserBondlist(userlist);
                }

                // A failed device login does not close the socket, unlike the user side.
                if (li.ret == ERR_OK) {
                    mBeatHeartTimeout = li.keepalive;
                    Log.i(TAG, "mBeatHeartTimeout = " + mBeatHeartTimeout);
                    resetKeepAlive();
                }
            } else {
                Log.i(TAG, "Received suspend reply");
            }
        } else {
            String serialNum = jso.optString("sn");
            int onLine = jso.optInt("online", 0);
            if (serialNum != null && serialNum.length() > 0) {
                CloudStorage storage = CloudConfig.getCloudStorage();
                if (storage != null) {
                    storage.updateDeviceOnline(serialNum, onLine);
                }
                mWebSocketCallback.onDeviceStatus(serialNum, onLine);
            }
        }
    }

    /**
     * On the user side this is the login reply: bond list check, then keepalive and LOGINED on
     * success, or a full close on failure. On the device side it is a user online-state push.
     */
    private void handleUserLogin(JSONObject jso) {
        if (mType == TYPE_USER) {
            Type.LoginInfo li = Type.LoginInfo.parseLoginInfo(jso);
            Log.i(TAG, "LoginInfo = " + li.toString());
            mWebSocketCallback.onLonginStatus(li);
            long bondlist_lasttime = 0;
            CloudStorage storage = CloudConfig.getCloudStorage();
            if (storage != null) {
                String value = storage.getKeyValue("bondlist_lasttime");
                if (value != null)
                    bondlist_lasttime = Long.parseLong(value);
            }
            // Same rule as for devices: fetch only when the server's bond time is newer than
            // "bondlist_lasttime".
            if (bondlist_lasttime < li.bondupdatetime) {
                getBondList();
            } else {
                ArrayList<Type.DeviceInfo> deviceList = new ArrayList<Type.DeviceInfo>();
                if (storage != null) {
                    deviceList = storage.getDeviceList();
                }
                mWebSocketCallback.onDeviceBondlist(deviceList);
            }
            if (li.ret == ERR_OK) {
                mBeatHeartTimeout = li.keepalive;
                Log.i(TAG, "mBeatHeartTimeout = " + mBeatHeartTimeout);
                resetKeepAlive();
                mNetStatus = STATUS_LOGINED;
                mWebSocketCallback.onNetStatus(mNetStatus);
            } else {
                // A refused login closes the socket, so pending handlers get null replies and the
                // status goes to CLOSED.
                doCloseWebSocket(null);
            }
        } else {
            String uuid = jso.optString("uid");
            boolean onLine = false;
            if (jso.optInt("online", 0) == 1) {
                onLine = true;
            }
            if (uuid != null && uuid.length() > 0) {
                mWebSocketCallback.onUserStatus(uuid, onLine);
            }
        }
    }

    /**
     * Runs the work on the work thread, queued behind any sends already waiting.
     */
    private void workthreadRun(Runnable runnable) {
        mWorkHandler.post(runnable);
    }

    /**
     * Almost all ReplyHandler calls go through here, so handlers run on the thread that called
     * create. The exception is the wrapper call in doCloseWebSocket, which runs directly on the
     * closing thread.
     */
    private void callCloudReply(final ReplyHandler h, final int progress, final JSONObject jso,
            final byte[] binary) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                h.cloudReply(progress, jso, binary);
            }
        });
    }

    /**
     * Reads from position 0 up to the first zero byte, one char per byte, and parses that text as
     * JSON. On success the buffer is left just past the zero, so remaining() is the payload
     * length.
     */
    private JSONObject parseBinaryJson(ByteBuffer bytes) {

        ((Buffer) bytes).position(0);
        StringBuffer sb = new StringBuffer();
        // Starting at 1 means an empty buffer, or one with no zero byte, returns null.
        char c = 1;
        while (bytes.hasRemaining()) {
            c = (char) bytes.get();
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        if (c != 0) {
            Log.i(TAG, "parseBinaryJson no null-terminted");
            return null;
        }
        String head = sb.toString();
        Log.i(TAG, "doParseBinary:head = " + head);
        try {
            return new JSONObject(head);
        } catch (JSONException e) {
            Log.w(TAG, "doParseBinary err:" + e.toString());
            Log.w(TAG, "Not json, unknown head:" + head);
            return null;
        }
    }

    /**
     * Reply routing comes first, so handlers see interim progress. Messages no handler takes are
     * dispatched by "f" only once complete. A missing "f" or a required field makes the JSON call
     * throw, and the message is logged and dropped.
     */
    private void doParseMessage(JSONObject jso, byte[] binary, int progress) {

        try {
            if (checkReplyHandler(jso, binary, progress)) {
                return;
            }
            // ignore framented data if not full finished
            if (progress != 100) {
                return;
            }
            String funcname = jso.getString("f");
            if (funcname.equals(KEY_CMD)) {
                handleCmd(jso);
            } else if (funcname.equals(KEY_RELAY)) {
                handleRelay(jso);
            } else if (funcname.equals(KEY_DEVICELOGIN)) {
                handleDeviceLogin(jso);
            } else if (funcname.equals(KEY_USERLOGIN)) {
                handleUserLogin(jso);
            } else if (funcname.equals(KEY_KEEPALIVE)) {
                // A keepalive reply restarts the interval and cancels the 10 s timeout.
                resetKeepAlive();
                mWorkHandler.removeMessages(MSG_KEEPALIVE_TIMEOUT);
            } else if (funcname.equals(KEY_BONDLIST)) {
                handleBondList(jso);
            } else if (funcname.equals(KEY_MSGLIST)) {
                handleMsgList(jso);
            } else if (funcname.equals(KEY_ACKBOND)) {

            } else if (funcname.equals(KEY_REMOVEBOND)) {

            } else if (funcname.equals(KEY_GPSHISTORY)) {
                // Reported with the day and the reply's ret.
                int ret = jso.getInt("ret");
                String filename = jso.optString("day");
                mWebSocketCallback.onGPSHistoryFileReceived(filename, ret);

            } else if (funcname.equals(KEY_CURGPS)) {
                GPSData currentGPS = new GPSData();
                String serialnum = jso.getString("sn");
                currentGPS.time = jso.getInt("tm");
                int ilatitude = jso.getInt("lat");
                int ilongitude = jso.getInt("lon");
                // Fixes whose latitude or longitude equal these values or 0 produce no callback.
                if (ilatitude == -6000 || ilongitude == -6500 || ilatitude == 0 || ilongitude == 0) {
                    return;
                }
                // Coordinates arrive as integer millionths of a degree: 31230000 becomes 31.23.
                currentGPS.latitude = (double) ilatitude / 1e6;
                currentGPS.longitude = (double) ilongitude / 1e6;

                int compactData = jso.getInt("ex");
                // "ex" packs several fields: speed in bits 0-6 (0 to 127) and angle in bits 7-15
                // (0 to 511). When both top bits are set the type is GPS and altitude is the upper
                // 16 bits shifted arithmetically.
                if ((compactData & 0xC0000000) == 0xC0000000) {
                    currentGPS.coordType = GPSData.COORD_TYPE_GPS;
                    currentGPS.altitude = compactData >> 16;
                    currentGPS.angle = (compactData & 0xFFFF) >>> 7;
                    currentGPS.speed = compactData & 0x7F;
                } else {
                    // Otherwise the top two bits are the coordinate type, and altitude is bits
                    // 16-29 sign-extended by shifting left 2 then arithmetically right 18. For ex
                    // = 0x40640B4A: type 1, altitude 100, angle 2890 >>> 7 = 22, speed 74.
                    currentGPS.coordType = compactData >>> 30;
                    currentGPS.altitude = (compactData << 2 & 0xFFFFFFFF) >> 18;
                    currentGPS.angle = (compactData & 0xFFFF) >>> 7;
                    currentGPS.speed = compactData & 0x7F;
                }
                Log.i(TAG, "GPSData = " + currentGPS);
                mWebSocketCallback.onCurrentGPSPos(serialnum, currentGPS);
            } else {
                Log.w(TAG, "recv unknown messsage:" + funcname);
            }
        } catch (JSONException e) {
            Log.w(TAG, "doParseMessage:" + e.toString());
        }
    }

    /**
     * Splits a complete binary message into its JSON header and payload and dispatches it at
     * progress 100; a header that does not parse drops the message.
     */
    private void doParseBinary(ByteBuffer bytes) {

        Log.i(TAG, "doParseBinary:length = " + bytes.array().length);
        JSONObject jso = parseBinaryJson(bytes);
        if (jso == null) {
            return;
        }
        byte[] binary = null;
        if (bytes != null) {
            // After parseBinaryJson the position is past the zero byte, so this copies only the
            // payload.
            binary = new byte[bytes.remaining()];
            bytes.get(binary);
        }
        doParseMessage(jso, binary, 100);
    }

    /**
     * Asks for the full bond list with an empty body and no reply handler; the answer is processed
     * by handleBondList through its "f" field.
     */
    public void getBondList() {

        JSONObject jso = new JSONObject();
        try {
            sendWSTextMsg(KEY_BONDLIST, jso, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }
}
