/*
 * Defines a SQLite schema of five tables: messages, bound devices, bound users, notifications and
 * a key-value misc table. The constants name tables, columns, message send states, message type
 * strings, notification type codes and the keys kept in the misc table, for callers that build
 * their own queries. onCreate builds and runs the CREATE statements. onUpgrade drops all five
 * tables and calls onCreate, so moving to a new version clears every stored row.
 */
package com.car.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CloudStorageHelper extends SQLiteOpenHelper {
    /**
     * Values for the f_sentdone column. The column defaults to 0, so a message row inserted
     * without a status reads as sent.
     */
    public final static int MSG_SEND_FAILED = -1;
    public final static int MSG_SEND_DONE = 0;
    public final static int MSG_SEND_ING = 1;
    /**
     * Raising this wipes all stored data on the next open, because onUpgrade drops every table.
     */
    private static final int DB_VERSION = 14;
    public final static String MSG_TABLE = "t_msg";
    /**
     * Log tag. Unlike the other constants, it is a non-static, package-visible instance field.
     */
    final String TAG = "Car_CloudStorageHelper";
    public final static String MSG_ID = "_id";
    /**
     * Message sequence index. The column defaults to -1 when an insert does not set it.
     */
    public final static String MSG_INDEX = "f_msgindex";
    public final static String MSG_FROM = "f_from";
    public final static String MSG_TO = "f_to";
    public final static String MSG_SENDTIME = "f_sendtime";
    public final static String MSG_TYPE = "f_msgtype";
    public final static String MSG_SENTDONE = "f_sentdone";
    public final static String MSG_CONTENT = "f_content";
    public final static String MSG_DOWNLOAD = "f_download";

    /**
     * Message type strings, stored as text in f_msgtype.
     */
    public final static String MSG_TYPE_TEXT = "text";
    public final static String MSG_TYPE_ALARM = "alarm";
    public final static String MSG_TYPE_NOTICE = "notice";
    public final static String MSG_TYPE_SYSTEM = "system";
    public final static String MSG_TYPE_FORUM = "forum";
    public final static String MSG_TYPE_APPOINTMENT = "appointment";
    public final static String MSG_TYPE_PICKUP = "pickup";
    // 设备
    public final static String DEVICE_TABLE = "t_device";
    /**
     * The serial number is the device table's primary key, so there is one row per device.
     */
    public final static String DEVICE_SERIALNUM = "f_serialnum";
    /**
     * DEVICE_STATUS and USER_STATUS share the name f_status, and the nickname and bond update time
     * columns are shared the same way. They sit in different tables, so the names do not clash.
     */
    public final static String DEVICE_STATUS = "f_status";
    public final static String DEVICE_FLAG = "f_flag";
    public final static String DEVICE_IMEI = "f_imei";
    public final static String DEVICE_ICCID = "f_iccid";
    public final static String DEVICE_NICKNAME = "f_nickname";
    public final static String DEVICE_MODULETYPE = "f_moduletype";
    public final static String DEVICE_MANUFACTURER = "f_manufacturer";
    public final static String DEVICE_FIRMWARE = "f_firmware";
    /**
     * Stored as TEXT in both the device and user tables, while the message send time is INTEGER.
     */
    public final static String DEVICE_BONDUPDATETIME = "f_bondupdatetime";
    // 用户
    public final static String USER_TABLE = "t_user";
    /**
     * The union id is the user table's primary key.
     */
    public final static String USER_UNIONID = "f_unionid";
    public final static String USER_STATUS = "f_status";
    public final static String USER_NICKNAME = "f_nickname";
    public final static String USER_HEADIMAGEURL = "f_headimageurl";
    public final static String USER_BONDUPDATETIME = "f_bondupdatetime";
    public final static String NOTIFICATION_TABLE = "t_notification";
    public final static String NOTIFICATION_ID = "_id";
    /**
     * Holds one of the NOTIFICATION_TYPE_* codes below, stored as INTEGER.
     */
    public final static String NOTIFICATION_TYPE = "type";
    public final static int NOTIFICATION_TYPE_NONE = 0;
    public final static int NOTIFICATION_TYPE_ALARM = 1;
    public final static int NOTIFICATION_TYPE_CHAT = 2;
    public final static int NOTIFICATION_TYPE_FORUM = 3;
    public final static int NOTIFICATION_TYPE_SYSTEM = 4;
    /**
     * Notification columns use plain names without the f_ prefix used by the other tables.
     */
    public final static String NOTIFICATION_INFO = "info";
    public final static String NOTIFICATION_SN = "sn";
    public final static String NOTIFICATION_TEXT = "text";
    public final static String NOTIFICATION_TIME = "time";
    public final static String NOTIFICATION_FLAG = "flag";
    public final static String NOTIFICATION_IMEI = "imei";
    public final static String NOTIFICATION_ICCID = "iccid";
    // Misc
    public final static String MISC_TABLE = "t_misc";
    /**
     * MISC_KEY is the primary key, so each key maps to at most one stored value.
     */
    public final static String MISC_KEY = "misc_key";
    public final static String MISC_VALUE = "misc_value";
    /**
     * This and the later MISC_* strings are row keys stored in misc_key, not column names.
     */
    public final static String MISC_MSG_INDEX = "msgindex";
    // 用户上次拉取查询绑定关系的时间，戳
    public final static String MISC_BONDLIST_LASTTIME = "bondlist_lasttime";
    // 登录用户信息
    public final static String MISC_LOGIN_NICKNAME = "login_nickname";
    public final static String MISC_LOGIN_HEADIMGURL = "login_headimgurl";
    public final static String MISC_LOGIN_MODULETYPE = "login_moduletype";
    public final static String MISC_LOGIN_MANUFACTURER = "login_manufacturer";
    public final static String MISC_LOGIN_FIRMWARE = "login_firmware";
    // 登录用户默认绑定的设备
    public final static String MISC_DEFAULT_DEVICE = "default_device";

    /**
     * A null factory gives default cursors. onCreate or onUpgrade runs on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public CloudStorageHelper(Context context, String dbname) {
        super(context, dbname, null, DB_VERSION);
    }

    /**
     * Runs once for a new file. The CREATE statements are assembled locally because nothing else
     * uses them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 消息表
        String CREATE_MSG_TABLE = "CREATE TABLE " + MSG_TABLE + " (" +
                MSG_ID + " INTEGER PRIMARY KEY," + // [0]
                MSG_INDEX + " INTEGER DEFAULT -1," + // [1] 消息的 索引序号
                MSG_FROM + " TEXT," + // [2]
                MSG_TO + " TEXT," + // [3]
                MSG_SENDTIME + " INTEGER," + // [4] send time
                MSG_TYPE + " TEXT," + // [5]
                MSG_CONTENT + " TEXT," + // [6]
                MSG_DOWNLOAD + " TEXT," + // [7]
                MSG_SENTDONE + " INTEGER DEFAULT 0" + // [8] sent status 0: send done, 1: sending, -1: send failed
                ");";
        // 设备表
        String CREATE_DEVICE_TABLE = "CREATE TABLE " + DEVICE_TABLE + " (" +
                DEVICE_SERIALNUM + " TEXT PRIMARY KEY," +
                DEVICE_STATUS + " INTEGER," + // 在线状态
                DEVICE_FLAG + " INTEGER" +
                "," + DEVICE_IMEI + " TEXT" +
                "," + DEVICE_ICCID + " TEXT" +
                "," + DEVICE_NICKNAME + " TEXT" +
                "," + DEVICE_MODULETYPE + " TEXT" +
                "," + DEVICE_MANUFACTURER + " TEXT" +
                "," + DEVICE_FIRMWARE + " TEXT" +
                "," + DEVICE_BONDUPDATETIME + " TEXT" +
                ");";

        // 用户表
        String CREATE_USER_TABLE = "CREATE TABLE " + USER_TABLE + " (" +
                USER_UNIONID + " TEXT PRIMARY KEY," +
                USER_STATUS + " INTEGER" +
                "," + USER_NICKNAME + " TEXT" +
                "," + USER_HEADIMAGEURL + " TEXT" +
                "," + USER_BONDUPDATETIME + " TEXT" +
                ");";
        // 通知表
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + NOTIFICATION_TABLE + " (" +
                NOTIFICATION_ID + " INTEGER PRIMARY KEY" +
                "," + NOTIFICATION_TYPE + " INTEGER" +
                "," + NOTIFICATION_INFO + " INTEGER" +
                "," + NOTIFICATION_SN + " TEXT" +
                "," + NOTIFICATION_TEXT + " TEXT" +
                "," + NOTIFICATION_TIME + " INTEGER" +
                "," + NOTIFICATION_FLAG + " INTEGER" +
                "," + NOTIFICATION_IMEI + " TEXT" +
                "," + NOTIFICATION_ICCID + " TEXT" +
                ");";
        // Misc表
        String CREATE_MISC_TABLE = "CREATE TABLE " + MISC_TABLE + " (" +
                MISC_KEY + " TEXT PRIMARY KEY," + // [0]
                MISC_VALUE + " TEXT" + // [1]
                ");";

        // create table
        db.execSQL(CREATE_MSG_TABLE);
        // The creation order does not matter, because no table references another.
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);
        db.execSQL(CREATE_MISC_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table is dropped only if present, so a partly created file still upgrades.
        Log.d(TAG, "onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS " + MSG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MISC_TABLE);
        // Rebuilds the current schema with empty tables.
        onCreate(db);
    }
}
