/*
 * Defines the schema of car_ad.db: an ad table keyed by ad id, a report table keyed by an
 * auto-assigned _id, and a key-value misc table keyed by text. The column constants and projection
 * arrays give the names that ADStorage queries and writes by. Any version upgrade drops all three
 * tables and recreates them empty, so stored ads, reports and misc values do not survive it.
 */
package com.car.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ADStorageHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes the next open run onUpgrade, which erases every table.
     */
    private static final int DB_VERSION = 12;

    static final String AD_TABLE = "t_ad";
    static final String AD_ADID = "f_adid";
    static final String AD_ADURL = "f_adurl";
    static final String AD_ADLINK = "f_adlink";
    static final String AD_POSITION = "f_position";
    static final String AD_EXPIREDTIME = "f_expiredtime";
    static final String AD_ADFILE = "f_adfile";
    static final String AD_PROP = "f_prop";
    static final String AD_SINGLEPLAYCOUNT = "f_singleplaycount";

    /**
     * Columns read by loadADItemList. It finds each column by name, so the index comments only
     * describe the order listed here.
     */
    static final String[] sADProjection = new String[]{
            AD_ADID,        // 0 f_adid
            AD_ADURL,       // 1 f_adurl
            AD_ADLINK,      // 2 f_adlink
            AD_POSITION,    // 3 f_position
            AD_EXPIREDTIME, // 4 f_expiredtime
            AD_ADFILE,      // 5 f_adfile
            AD_PROP,        // 6 f_prop
            AD_SINGLEPLAYCOUNT,      // 7 f_singleplaycount
    };

    /**
     * Report columns. f_adid has the same name as the ad table's key, but no foreign key links the
     * two tables.
     */
    static final String REPORT_TABLE = "t_report";
    static final String REPORT_ID = "_id";
    static final String REPORT_ADID = "f_adid";
    static final String REPORT_CLIENTID = "f_clientid";
    static final String REPORT_PLAYTIME = "f_playtime";
    static final String REPORT_CLICKED = "f_clicked";
    static final String REPORT_CITY = "f_city";
    static final String REPORT_MODEL = "f_model";
    static final String REPORT_TOKEN = "f_token";

    /**
     * Columns read by loadADReportItemList, including _id so that reports can later be deleted by
     * it.
     */
    static final String[] sReportProjection = new String[]{
            REPORT_ID,            // 0
            REPORT_ADID,       // 1
            REPORT_CLIENTID,      // 2
            REPORT_PLAYTIME,    // 3
            REPORT_CLICKED, // 4
            REPORT_CITY,      // 5
            REPORT_MODEL,        // 6
            REPORT_TOKEN,      // 7
    };

    static final String MISC_TABLE = "t_misc";
    static final String MISC_KEY = "misc_key";
    static final String MISC_VALUE = "misc_value";

    /**
     * getKeyValue uses this projection and reads only the value column from it.
     */
    static final String[] sMiscProjection = new String[]{
            MISC_KEY,    // 0
            MISC_VALUE,   // 1
    };

    // 广告表
    private static final String CREATE_AD_TABLE = "CREATE TABLE " + AD_TABLE + " (" +
            AD_ADID + " INTEGER PRIMARY KEY," +     // 0, f_adid
            AD_ADURL + " TEXT," + // 1 f_adurl
            AD_ADLINK + " TEXT," + // 2 f_adlink
            AD_POSITION + " TEXT," + // 3 f_position
            AD_EXPIREDTIME + " INTEGER," + // 4 f_expiredtime
            AD_ADFILE + " TEXT," + // 5 f_adfile
            AD_PROP + " TEXT," + // 6 f_prop
            AD_SINGLEPLAYCOUNT + " INTEGER" + // 7 f_singleplaycount
            ");";

    // 上报表
    private static final String CREATE_REPORT_TABLE = "CREATE TABLE " + REPORT_TABLE + " (" +
            REPORT_ID + " INTEGER PRIMARY KEY," +     // 0, _id
            REPORT_ADID + " INTEGER," + // 1 f_adid
            REPORT_CLIENTID + " INTEGER," + // 2 f_clientid
            REPORT_PLAYTIME + " INTEGER," + // 3 f_playtime
            REPORT_CLICKED + " INTEGER DEFAULT 0," + // 4 f_clicked
            REPORT_CITY + " TEXT," + // 5 f_city
            REPORT_MODEL + " TEXT," + // 6 f_model
            REPORT_TOKEN + " TEXT" + // 7 f_token
            ");";

    // Misc表
    private static final String CREATE_MISC_TABLE = "CREATE TABLE " + MISC_TABLE + " (" +
            MISC_KEY + " TEXT PRIMARY KEY," +     // 0, misc_key
            MISC_VALUE + " TEXT" + // 1 misc_value
            ");";

    /**
     * A null factory gives default cursors. The file is opened lazily, on the first
     * getWritableDatabase call.
     */
    ADStorageHelper(Context context, String dbname) {
        super(context, dbname, null, DB_VERSION);
    }

    /**
     * Runs only when the database file is new, and creates all three tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_AD_TABLE);
        db.execSQL(CREATE_REPORT_TABLE);
        db.execSQL(CREATE_MISC_TABLE);
    }

    /**
     * Called when the stored version is lower than DB_VERSION. Neither version argument is used,
     * so every older schema is wiped the same way.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop all tables and recreate them
        db.execSQL("DROP TABLE IF EXISTS " + AD_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + REPORT_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MISC_TABLE);
        // Recreating through onCreate keeps an upgraded schema identical to a fresh install.
        onCreate(db);
    }
}
