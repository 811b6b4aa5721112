/*
 * Keeps one SQLite database per user id, reached through mHelper, with tables for messages, bound
 * devices, users, notifications and a misc key-value table. Each method gets the writable
 * database, runs one statement or one transaction, and maps rows to or from the Type classes,
 * closing every cursor in a finally block. Whole-list saves delete and reinsert inside one
 * transaction, so an exception keeps the old rows. The default device is stored as JSON in the
 * misc table and refreshed from the device table when read. fetchImeiIccidAsync polls the device
 * table on its own thread to copy one device's IMEI and ICCID into preferences.
 */
package com.car.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.control.cloud.CloudConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.car.cloud.CloudStorageHelper.*;

/**
 * Local store of one signed-in user (one database per unionid): messages, bound devices and
 * users, notifications and misc key-values. All SQL takes its values as arguments.
 */
public class CloudStorage {
    private static final String TAG = "CarSvc_CloudStorage";

    /**
     * The application context when there is one, so the store does not keep a shorter-lived
     * context alive; fetchImeiIccidAsync opens preferences through it.
     */
    private final Context mContext;
    private final String mUnionid;
    private CloudStorageHelper mHelper;

    public CloudStorage(Context context, String unionid) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUnionid = unionid;
        // One file per user, so unionid "u1" gives cloud_u1.db.
        mHelper = new CloudStorageHelper(mContext, "cloud_" + unionid + ".db");
    }

    public String getUnionid() {
        return mUnionid;
    }

    public synchronized void closeCloudStorage() {
        if (mHelper != null) {
            mHelper.close();
        }
    }

    /**
     * No database object is cached; every method fetches it here.
     */
    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    // ---- misc ----

    public boolean saveKeyValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(MISC_KEY, key);
        cv.put(MISC_VALUE, value);
        // With CONFLICT_REPLACE, a row that breaks a unique constraint is replaced instead of
        // failing the insert. The method returns false only when the insert reports -1.
        return db().insertWithOnConflict(MISC_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public String getKeyValue(String key) {
        Cursor c = db().query(MISC_TABLE, new String[]{MISC_VALUE}, MISC_KEY + "=?", new String[]{key}, null, null, null);
        try {
            // Returns null when the key is absent, and the first row's value if there are several.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ---- messages ----

    private static ContentValues msgValues(Type.MsgInfo mi) {
        // dbRowId is left out, so the database assigns the row id on insert.
        ContentValues cv = new ContentValues();
        cv.put(MSG_INDEX, mi.msgIndex);
        cv.put(MSG_FROM, mi.from);
        cv.put(MSG_TO, mi.to);
        cv.put(MSG_SENDTIME, mi.sendTime);
        cv.put(MSG_TYPE, mi.msgType);
        cv.put(MSG_CONTENT, mi.content);
        cv.put(MSG_DOWNLOAD, mi.download);
        cv.put(MSG_SENTDONE, mi.sentDone);
        return cv;
    }

    /** Row id of the stored message (also set as mi.dbRowId), -1 on failure. */
    public long insertMsg(Type.MsgInfo mi) {
        // insert returns -1 on failure, and mi is left unchanged then.
        long id = db().insert(MSG_TABLE, null, msgValues(mi));
        if (id != -1) {
            mi.dbRowId = id;
        }
        return id;
    }

    /**
     * All inserts commit together. A single insert that returns -1 does not stop the rest, but an
     * exception rolls the whole batch back; each stored message gets its dbRowId.
     */
    public void batchInsertMsgList(List<Type.MsgInfo> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Type.MsgInfo mi : list) {
                long id = db.insert(MSG_TABLE, null, msgValues(mi));
                if (id != -1) {
                    mi.dbRowId = id;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static Type.MsgInfo readMsg(Cursor c) {
        // Builds the JSON shape that parseMsgInfo reads. If a put throws, the trace is printed and
        // the later keys are missing from what gets parsed.
        JSONObject jso = new JSONObject();
        try {
            jso.put("msgidx", c.getLong(c.getColumnIndex(MSG_INDEX)));
            jso.put("from", c.getString(c.getColumnIndex(MSG_FROM)));
            jso.put("to", c.getString(c.getColumnIndex(MSG_TO)));
            jso.put("msgtp", c.getString(c.getColumnIndex(MSG_TYPE)));
            jso.put("cont", c.getString(c.getColumnIndex(MSG_CONTENT)));
            jso.put("sendtime", c.getLong(c.getColumnIndex(MSG_SENDTIME)));
            jso.put("download", c.getString(c.getColumnIndex(MSG_DOWNLOAD)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The to column is passed again as parseMsgInfo's second argument.
        Type.MsgInfo mi = Type.MsgInfo.parseMsgInfo(jso, c.getString(c.getColumnIndex(MSG_TO)));
        // Row id and sentDone are not in the JSON, so they are set after parsing.
        mi.dbRowId = c.getLong(c.getColumnIndex(MSG_ID));
        mi.sentDone = c.getInt(c.getColumnIndex(MSG_SENTDONE));
        return mi;
    }

    public Type.MsgInfo getOneMsg(long rowId) {
        Cursor c = db().query(MSG_TABLE, null, MSG_ID + "=?", new String[]{String.valueOf(rowId)}, null, null, null);
        try {
            return c.moveToFirst() ? readMsg(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Newest first, at most count messages of msgType; peer (device sn or user id) null means any
     * peer; beforeTime -1 means from the newest, otherwise only messages sent before it.
     */
    public List<Type.MsgInfo> getMsgList(String peer, long beforeTime, int count, String msgType) {
        // For example, peer "sn1", beforeTime 1000 and type "t" give "type=? AND (from=? OR to=?)
        // AND sendtime<?" with args [t, sn1, sn1, 1000].
        StringBuilder where = new StringBuilder(MSG_TYPE + "=?");
        ArrayList<String> args = new ArrayList<String>();
        args.add(msgType);
        if (peer != null) {
            where.append(" AND (" + MSG_FROM + "=? OR " + MSG_TO + "=?)");
            args.add(peer);
            args.add(peer);
        }
        if (beforeTime != -1) {
            where.append(" AND " + MSG_SENDTIME + "<?");
            args.add(String.valueOf(beforeTime));
        }
        ArrayList<Type.MsgInfo> list = new ArrayList<Type.MsgInfo>();
        // Messages with the same send time come newest-inserted first. The count goes in as LIMIT,
        // where 0 returns nothing and a negative value sets no limit in SQLite.
        Cursor c = db().query(MSG_TABLE, null, where.toString(), args.toArray(new String[0]), null, null,
                MSG_SENDTIME + " DESC, " + MSG_ID + " DESC", String.valueOf(count));
        try {
            while (c.moveToNext()) {
                list.add(readMsg(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Returns the number of rows changed, which is 0 for an unknown row id.
     */
    public int updateMsgSentdone(long rowId, int status) {
        ContentValues cv = new ContentValues();
        cv.put(MSG_SENTDONE, status);
        return db().update(MSG_TABLE, cv, MSG_ID + "=?", new String[]{String.valueOf(rowId)});
    }

    public int updateMsgContent(long rowId, String content) {
        ContentValues cv = new ContentValues();
        cv.put(MSG_CONTENT, content);
        return db().update(MSG_TABLE, cv, MSG_ID + "=?", new String[]{String.valueOf(rowId)});
    }

    public int delOneMsg(long rowId) {
        return db().delete(MSG_TABLE, MSG_ID + "=?", new String[]{String.valueOf(rowId)});
    }

    /** Deletes every message from or to the given peer. */
    public int delMsgs(String peer) {
        // Deletes across all message types, unlike clearAllMsgByType.
        return db().delete(MSG_TABLE, MSG_FROM + "=? OR " + MSG_TO + "=?", new String[]{peer, peer});
    }

    public int clearAllMsgByType(String msgType) {
        return db().delete(MSG_TABLE, MSG_TYPE + "=?", new String[]{msgType});
    }

    // ---- devices ----

    private static ContentValues deviceValues(Type.DeviceInfo di) {
        // bondupdatetime is stored as text, and readDevice parses it back.
        ContentValues cv = new ContentValues();
        cv.put(DEVICE_SERIALNUM, di.serial);
        cv.put(DEVICE_STATUS, di.online);
        cv.put(DEVICE_FLAG, di.flag);
        cv.put(DEVICE_IMEI, di.imei);
        cv.put(DEVICE_ICCID, di.iccid);
        cv.put(DEVICE_NICKNAME, di.nickName);
        cv.put(DEVICE_MODULETYPE, di.moduleType);
        cv.put(DEVICE_MANUFACTURER, di.manufacturer);
        cv.put(DEVICE_FIRMWARE, di.firmware);
        cv.put(DEVICE_BONDUPDATETIME, String.valueOf(di.bondupdatetime));
        return cv;
    }

    /**
     * A null column reads as "", so the string fields of a device or user read back are never
     * null; fetchImeiIccidAsync relies on this when it calls imei.length().
     */
    private static String str(Cursor c, String col) {
        String s = c.getString(c.getColumnIndex(col));
        return s == null ? "" : s;
    }

    private static Type.DeviceInfo readDevice(Cursor c) {
        Type.DeviceInfo di = new Type.DeviceInfo();
        di.serial = str(c, DEVICE_SERIALNUM);
        di.online = c.getInt(c.getColumnIndex(DEVICE_STATUS));
        di.flag = c.getInt(c.getColumnIndex(DEVICE_FLAG));
        di.imei = str(c, DEVICE_IMEI);
        di.iccid = str(c, DEVICE_ICCID);
        di.nickName = str(c, DEVICE_NICKNAME);
        di.moduleType = str(c, DEVICE_MODULETYPE);
        di.manufacturer = str(c, DEVICE_MANUFACTURER);
        di.firmware = str(c, DEVICE_FIRMWARE);
        try {
            // A missing or non-numeric value becomes 0.
            di.bondupdatetime = Long.parseLong(str(c, DEVICE_BONDUPDATETIME));
        } catch (NumberFormatException e) {
            di.bondupdatetime = 0;
        }
        return di;
    }

    public ArrayList<Type.DeviceInfo> getDeviceList() {
        ArrayList<Type.DeviceInfo> list = new ArrayList<Type.DeviceInfo>();
        // No ORDER BY, so rows come in whatever order SQLite returns them.
        Cursor c = db().query(DEVICE_TABLE, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(readDevice(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces the stored bound devices with the given list. */
    public void saveDeviceList(List<Type.DeviceInfo> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Delete and reinserts share one transaction, so an exception keeps the old list and
            // an empty list clears the table; a duplicate that breaks a unique constraint replaces
            // the earlier row.
            db.delete(DEVICE_TABLE, null, null);
            for (Type.DeviceInfo di : list) {
                db.insertWithOnConflict(DEVICE_TABLE, null, deviceValues(di), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int updateDeviceOnline(String sn, int online) {
        ContentValues cv = new ContentValues();
        cv.put(DEVICE_STATUS, online);
        // Returns 0 when no row has that serial.
        return db().update(DEVICE_TABLE, cv, DEVICE_SERIALNUM + "=?", new String[]{sn});
    }

    public int updateAllDeviceOffline() {
        ContentValues cv = new ContentValues();
        cv.put(DEVICE_STATUS, 0);
        // A null where clause updates every row.
        return db().update(DEVICE_TABLE, cv, null, null);
    }

    /** Kept as JSON under the misc key default_device. */
    public boolean saveDefaultDevice(Type.DeviceInfo di) {
        // Without a serial nothing is written and the method returns false.
        if (di == null || di.serial == null) {
            return false;
        }
        JSONObject jso = new JSONObject();
        try {
            jso.put("sn", di.serial);
            jso.put("nickname", di.nickName);
            jso.put("module", di.moduleType);
            jso.put("manufact", di.manufacturer);
            jso.put("fw", di.firmware);
            jso.put("bondtime", di.bondupdatetime);
            jso.put("online", di.online);
            jso.put("flag", di.flag);
            jso.put("imei", di.imei);
            jso.put("iccid", di.iccid);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Stored through the misc table, so a new default overwrites the old one.
        return saveKeyValue(MISC_DEFAULT_DEVICE, jso.toString());
    }

    /** The saved default device, refreshed from the device table when it is there; null if none. */
    public Type.DeviceInfo getDefaultDevice() {
        String value = getKeyValue(MISC_DEFAULT_DEVICE);
        // A missing or empty value means no default device.
        if (value == null || value.length() == 0) {
            return null;
        }
        Type.DeviceInfo saved;
        try {
            saved = Type.DeviceInfo.parseDeviceInfo(new JSONObject(value));
        } catch (Exception e) {
            Log.w(TAG, "bad default device: " + value);
            return null;
        }
        // A matching row in the device table is returned instead of the saved copy, so fields such
        // as online come from the latest list. A device that is no longer bound comes back as the
        // saved copy.
        Cursor c = db().query(DEVICE_TABLE, null, DEVICE_SERIALNUM + "=?", new String[]{saved.serial}, null, null, null);
        try {
            return c.moveToFirst() ? readDevice(c) : saved;
        } finally {
            c.close();
        }
    }

    // ---- users (device side) ----

    public ArrayList<Type.UserInfo> getUserList() {
        // Same null handling as readDevice: strings become "" and a bad bond time becomes 0.
        ArrayList<Type.UserInfo> list = new ArrayList<Type.UserInfo>();
        Cursor c = db().query(USER_TABLE, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                Type.UserInfo ui = new Type.UserInfo();
                ui.unionId = str(c, USER_UNIONID);
                ui.status = c.getInt(c.getColumnIndex(USER_STATUS));
                ui.nickName = str(c, USER_NICKNAME);
                ui.headImgUrl = str(c, USER_HEADIMAGEURL);
                try {
                    ui.bondupdatetime = Long.parseLong(str(c, USER_BONDUPDATETIME));
                } catch (NumberFormatException e) {
                    ui.bondupdatetime = 0;
                }
                list.add(ui);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void saveUserList(List<Type.UserInfo> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Same whole-table replace as saveDeviceList.
            db.delete(USER_TABLE, null, null);
            for (Type.UserInfo ui : list) {
                ContentValues cv = new ContentValues();
                cv.put(USER_UNIONID, ui.unionId);
                cv.put(USER_STATUS, ui.status);
                cv.put(USER_NICKNAME, ui.nickName);
                cv.put(USER_HEADIMAGEURL, ui.headImgUrl);
                cv.put(USER_BONDUPDATETIME, String.valueOf(ui.bondupdatetime));
                db.insertWithOnConflict(USER_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- notifications ----

    public long insertNotification(Type.NotificationInfo ni) {
        ContentValues cv = new ContentValues();
        cv.put(NOTIFICATION_TYPE, ni.type);
        cv.put(NOTIFICATION_INFO, ni.info);
        cv.put(NOTIFICATION_SN, ni.sn);
        cv.put(NOTIFICATION_TEXT, ni.text);
        cv.put(NOTIFICATION_TIME, ni.time);
        cv.put(NOTIFICATION_FLAG, ni.flag);
        // Returns the new row id or -1, but unlike insertMsg it does not write the id into ni;
        // deleteNotification needs the id that getAllNotification reads back.
        return db().insert(NOTIFICATION_TABLE, null, cv);
    }

    /** All stored notifications grouped by type, oldest first in each list. */
    public Map<Integer, List<Type.NotificationInfo>> getAllNotification() {
        Map<Integer, List<Type.NotificationInfo>> map = new HashMap<Integer, List<Type.NotificationInfo>>();
        // Ordering by id keeps each list oldest first. For example, rows (id 1, type 2), (id 2,
        // type 5) and (id 3, type 2) give {2: [1, 3], 5: [2]}.
        Cursor c = db().query(NOTIFICATION_TABLE, null, null, null, null, null, NOTIFICATION_ID);
        try {
            while (c.moveToNext()) {
                Type.NotificationInfo ni = new Type.NotificationInfo();
                ni.id = c.getLong(c.getColumnIndex(NOTIFICATION_ID));
                ni.type = c.getInt(c.getColumnIndex(NOTIFICATION_TYPE));
                ni.info = c.getLong(c.getColumnIndex(NOTIFICATION_INFO));
                ni.sn = str(c, NOTIFICATION_SN);
                ni.text = str(c, NOTIFICATION_TEXT);
                ni.time = c.getLong(c.getColumnIndex(NOTIFICATION_TIME));
                ni.flag = c.getLong(c.getColumnIndex(NOTIFICATION_FLAG));
                List<Type.NotificationInfo> list = map.get(ni.type);
                if (list == null) {
                    list = new ArrayList<Type.NotificationInfo>();
                    map.put(ni.type, list);
                }
                list.add(ni);
            }
        } finally {
            c.close();
        }
        return map;
    }

    public int deleteNotification(Type.NotificationInfo ni) {
        // Matches on ni.id only; returns 0 when that id is gone.
        return db().delete(NOTIFICATION_TABLE, NOTIFICATION_ID + "=?", new String[]{String.valueOf(ni.id)});
    }

    public int clearAllNotificationsByType(int type) {
        return db().delete(NOTIFICATION_TABLE, NOTIFICATION_TYPE + "=?", new String[]{String.valueOf(type)});
    }

    /**
     * Puts the IMEI and ICCID of device sn into the default preferences (currentDeviceSn,
     * currentDeviceImei, currentDeviceIccid) in the background. When the stored bond list lacks
     * them and the cloud is signed in, the bond list is fetched again first.
     */
    public static void fetchImeiIccidAsync(final String sn) {
        // Returns at once when there is no storage or no sn.
        final CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs == null || sn == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean asked = false;
                // Polls up to 20 times, 100 ms apart, about 2 s in all, and gives up without
                // touching preferences.
                for (int i = 0; i < 20; i++) {
                    for (Type.DeviceInfo di : cs.getDeviceList()) {
                        // Needs both IMEI and ICCID to be non-empty; str() ensures they are never
                        // null.
                        if (sn.equals(di.serial) && di.imei.length() > 0 && di.iccid.length() > 0) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cs.mContext);
                            // apply() writes the three keys together in the background.
                            sp.edit().putString("currentDeviceSn", sn).putString("currentDeviceImei", di.imei)
                                    .putString("currentDeviceIccid", di.iccid).apply();
                            return;
                        }
                    }
                    // The bond list is requested at most once per call and only while logged in;
                    // the loop then keeps polling the table.
                    if (!asked && WebSocketUtil.getInstance() != null
                            && WebSocketUtil.getStatus() == WebSocketUtil.STATUS_LOGINED) {
                        WebSocketUtil.getInstance().getBondList();
                        asked = true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without writing anything.
                        return;
                    }
                }
            }
        }, "imei fetch").start();
    }
}
