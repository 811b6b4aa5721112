/*
 * Keeps ad data in a local SQLite file named car_ad.db, which the constructor opens writable once
 * and holds for the object's lifetime. Ad rows are mirrored in an in-memory list loaded at
 * construction. getADItemList hands out that list, and saveADItemList replaces both the list and
 * the table together. Play reports are appended one at a time, read back with their generated row
 * ids and deleted by those ids, while a key-value table backs getKeyValue and saveKeyValue. All
 * reads and writes go through private helpers that return null, -1 or 0 when the database
 * reference is null.
 */
package com.car.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class ADStorage {
    private static final String TAG = "CarAD_ADStorage";
    private static final String DB_NAME = "car_ad.db";
    private static final boolean DEBUG = true;

    private ADStorageHelper mADStorageHelper;
    private SQLiteDatabase mDB;
    private Context mContext;

    /**
     * Cache of ad rows. The constructor replaces this empty list with the one built by
     * loadADItemList, and saveADItemList refills it in place.
     */
    private List<ADItem> mADItemList = new ArrayList<ADItem>();

    ADStorage(Context context) {
        mContext = context;
        mADStorageHelper = new ADStorageHelper(mContext, DB_NAME);
        // Opening writable runs ADStorageHelper.onCreate on a new file or onUpgrade on a version
        // change, so the tables exist before loadADItemList reads them.
        mDB = mADStorageHelper.getWritableDatabase();

        // load ad list
        mADItemList = loadADItemList();
    }

    /**
     * Closes the shared connection that every other method uses, so call it only once this storage
     * is no longer needed.
     */
    void closeADStorage() {
        if (mDB != null) {
            mDB.close();
        }
    }

    /**
     * Looks up the misc row whose key matches, binding the key as a ? argument. misc_key is the
     * primary key, so at most one row comes back. Returns null when there is no such row or no
     * database.
     */
    String getKeyValue(String key) {
        String value = null;
        Cursor ret = query(ADStorageHelper.MISC_TABLE, ADStorageHelper.sMiscProjection,
                ADStorageHelper.MISC_KEY + "=?", new String[]{key}, null);
        if (ret != null) {
            if (ret.moveToFirst()) {
                int value_index = ret.getColumnIndex(ADStorageHelper.MISC_VALUE);
                value = ret.getString(value_index);
            }
            ret.close();
        }
        return value;
    }

    /**
     * Upsert: tries an update first and inserts only when no row matched. Example: the first save
     * of key "k" updates 0 rows, so the insert runs and returns true if it gets a row id above 0.
     * A later save of "k" updates 1 row and returns true without inserting.
     */
    boolean saveKeyValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(ADStorageHelper.MISC_VALUE, value);
        int num = update(ADStorageHelper.MISC_TABLE, values, ADStorageHelper.MISC_KEY + "=?", new String[]{key});
        if (num > 0) {
            return true;
        }

        // The key column is added only on the insert path, since the update path matched on it
        // through the selection.
        values.put(ADStorageHelper.MISC_KEY, key);
        return insert(ADStorageHelper.MISC_TABLE, values) > 0;
    }

    /**
     * Returns the cached list itself, so a caller's changes show up in the cache but are not
     * written to the table.
     */
    List<ADItem> getADItemList() {
        return mADItemList;
    }

    /**
     * Replaces all ads. The cache and the table are both emptied before the new items are added,
     * so the stored set equals the given list instead of being merged with it. The cache holds the
     * caller's own item objects.
     */
    void saveADItemList(List<ADItem> list) {
        // clear memory
        mADItemList.clear();

        // clear db
        deleteAllADItem();

        // add all
        mADItemList.addAll(list);

        // All rows are written inside one transaction in batchInsertADItem.
        batchInsertADItem(list);
    }

    /**
     * Deletes the table row by adid, which is written straight into the selection. The cached list
     * stays unchanged until the next save or load.
     */
    int deleteADItem(ADItem item) {
        return delete(ADStorageHelper.AD_TABLE, ADStorageHelper.AD_ADID + "=" + item.adid, null);
    }

    /**
     * Appends a report row. _id is not set, so SQLite assigns the next row id. That id is written
     * back to item.id for deleteADReportItem, and it is -1 if the insert failed or there is no
     * database.
     */
    void insertADReportItem(ADReportItem item) {
        ContentValues values = new ContentValues();
        values.put(ADStorageHelper.REPORT_ADID, item.adid);
        values.put(ADStorageHelper.REPORT_CLIENTID, item.clientid);
        values.put(ADStorageHelper.REPORT_PLAYTIME, item.playtime);
        values.put(ADStorageHelper.REPORT_CLICKED, item.clicked);
        values.put(ADStorageHelper.REPORT_CITY, item.city);
        values.put(ADStorageHelper.REPORT_MODEL, item.model);
        values.put(ADStorageHelper.REPORT_TOKEN, item.token);
        long id = insert(ADStorageHelper.REPORT_TABLE, values);
        item.id = id;
    }

    /**
     * Reads every report row in no particular order. Returns an empty list when the table is empty
     * or there is no database.
     */
    List<ADReportItem> loadADReportItemList() {
        List<ADReportItem> list = new ArrayList<ADReportItem>();

        Cursor ret = query(ADStorageHelper.REPORT_TABLE, ADStorageHelper.sReportProjection, null, null, null);
        if (ret != null) {
            if (ret.moveToFirst()) {
                // Column positions are looked up by name once, before the loop, so the projection
                // order does not matter.
                int id_index = ret.getColumnIndex(ADStorageHelper.REPORT_ID);
                int adid_index = ret.getColumnIndex(ADStorageHelper.REPORT_ADID);
                int clientid_index = ret.getColumnIndex(ADStorageHelper.REPORT_CLIENTID);
                int playtime_index = ret.getColumnIndex(ADStorageHelper.REPORT_PLAYTIME);
                int clicked_index = ret.getColumnIndex(ADStorageHelper.REPORT_CLICKED);
                int city_index = ret.getColumnIndex(ADStorageHelper.REPORT_CITY);
                int model_index = ret.getColumnIndex(ADStorageHelper.REPORT_MODEL);
                int token_index = ret.getColumnIndex(ADStorageHelper.REPORT_TOKEN);

                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row.
                do {
                    ADReportItem item = new ADReportItem();
                    item.id = ret.getLong(id_index);
                    item.adid = ret.getLong(adid_index);
                    item.clientid = ret.getLong(clientid_index);
                    item.playtime = ret.getLong(playtime_index);
                    item.clicked = ret.getInt(clicked_index);
                    item.city = ret.getString(city_index);
                    item.model = ret.getString(model_index);
                    item.token = ret.getString(token_index);

                    list.add(item);
                } while (ret.moveToNext());
            }
            ret.close();
        }
        // With DEBUG on, every loaded report is logged between marker lines.
        if (DEBUG) {
            Log.i(TAG, "====loadADReportItemList====");
            for (ADReportItem it : list) {
                Log.i(TAG, it.toString());
            }
            Log.i(TAG, "============================");
        }
        return list;
    }

    /**
     * Deletes by the row id that insertADReportItem or loadADReportItemList stored in item.id.
     */
    int deleteADReportItem(ADReportItem item) {
        return delete(ADStorageHelper.REPORT_TABLE, ADStorageHelper.REPORT_ID + "=" + item.id, null);
    }

    /**
     * Reads every ad row into new ADItem objects. An empty table gives an empty list.
     */
    List<ADItem> loadADItemList() {
        List<ADItem> list = new ArrayList<ADItem>();

        Cursor ret = query(ADStorageHelper.AD_TABLE, ADStorageHelper.sADProjection, null, null, null);
        if (ret != null) {
            if (ret.moveToFirst()) {
                int adid_index = ret.getColumnIndex(ADStorageHelper.AD_ADID);
                int adurl_index = ret.getColumnIndex(ADStorageHelper.AD_ADURL);
                int adlink_index = ret.getColumnIndex(ADStorageHelper.AD_ADLINK);
                int position_index = ret.getColumnIndex(ADStorageHelper.AD_POSITION);
                int expiredtime_index = ret.getColumnIndex(ADStorageHelper.AD_EXPIREDTIME);
                int adfile_index = ret.getColumnIndex(ADStorageHelper.AD_ADFILE);
                int prop_index = ret.getColumnIndex(ADStorageHelper.AD_PROP);
                int singleplaycount_index = ret.getColumnIndex(ADStorageHelper.AD_SINGLEPLAYCOUNT);

                do {
                    ADItem item = new ADItem();
                    item.adid = ret.getLong(adid_index);
                    item.adurl = ret.getString(adurl_index);
                    item.adlink = ret.getString(adlink_index);
                    item.position = ret.getString(position_index);
                    item.expiredtime = ret.getLong(expiredtime_index);
                    item.adfile = ret.getString(adfile_index);
                    item.prop = ret.getString(prop_index);
                    item.singleplaycount = ret.getInt(singleplaycount_index);

                    // parseProp is called only after all columns, prop included, have been copied
                    // into the item.
                    item.parseProp();

                    list.add(item);
                } while (ret.moveToNext());
            }
            ret.close();
        }
        if (DEBUG) {
            Log.i(TAG, "====loadADItemList====");
            for (ADItem it : list) {
                Log.i(TAG, it.toString());
            }
            Log.i(TAG, "======================");
        }

        return list;
    }

    /**
     * Inserts all items in one transaction, and calling setTransactionSuccessful before
     * endTransaction makes them commit together. Each insert's result is ignored, so a failing row
     * is skipped while the rest commit. For example, adid is the primary key, so a second item
     * with the same adid is dropped.
     */
    private void batchInsertADItem(List<ADItem> list) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        for (ADItem item : list) {
            ContentValues values = new ContentValues();
            values.put(ADStorageHelper.AD_ADID, item.adid);
            values.put(ADStorageHelper.AD_ADURL, item.adurl);
            values.put(ADStorageHelper.AD_ADLINK, item.adlink);
            values.put(ADStorageHelper.AD_POSITION, item.position);
            values.put(ADStorageHelper.AD_EXPIREDTIME, item.expiredtime);
            values.put(ADStorageHelper.AD_ADFILE, item.adfile);
            values.put(ADStorageHelper.AD_PROP, item.prop);
            values.put(ADStorageHelper.AD_SINGLEPLAYCOUNT, item.singleplaycount);

            db.insert(ADStorageHelper.AD_TABLE, null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A null selection deletes every ad row, and the count of deleted rows is returned.
     */
    private int deleteAllADItem() {
        int num = delete(ADStorageHelper.AD_TABLE, null, null);
        return num;
    }

    private SQLiteDatabase getDatabase() {
        return mDB;
    }

    /**
     * Builds a single-table query with no grouping. The caller owns the returned cursor and must
     * close it.
     */
    private Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return c;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or there is no database.
     */
    private long insert(String table, ContentValues values) {
        long rowId = -1;

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return rowId;
        }

        rowId = db.insert(table, null, values);

        return rowId;
    }

    /**
     * Returns the number of rows changed. A result of 0 also covers the case where there is no
     * database.
     */
    private int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return count;
        }

        count = db.update(table, values, selection, selectionArgs);

        return count;
    }

    /**
     * Returns the number of rows deleted, or 0 when there is no database.
     */
    private int delete(String table, String selection, String[] selectionArgs) {
        int count = 0;

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return count;
        }

        count = db.delete(table, selection, selectionArgs);

        return count;
    }

}
