/*
 * Keeps the province and city list in a one-table SQLite database and exposes it as RxJava values.
 * Each public method wraps its work in fromCallable or fromAction, so nothing touches the database
 * until subscription, and the caller picks the thread. All paths share one lazily opened helper,
 * and rows come back in table insertion order.
 */
package com.mibevel.rearviewmirror.db.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mibevel.rearviewmirror.app.MyApplication;
import com.mibevel.rearviewmirror.db.entity.CityModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * 本地省市数据库(SQLite), 首次启动由 assets/CityModel.json 填充
 */
public class CityModeManager {
    private static final String TABLE = "city";
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "city.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, parentId TEXT, areaName TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so two threads can't both create a helper. The first call opens the database
     * and runs onCreate to make the table.
     */
    private static synchronized SQLiteDatabase db() {
        if (helper == null) helper = new DbHelper(MyApplication.getInstance());
        return helper.getWritableDatabase();
    }

    private static List<CityModel> query(String where, String arg) {
        List<CityModel> list = new ArrayList<>();
        // Sorting by rowid returns rows in insertion order. A row replaced through insertCityList
        // is deleted and re-added by SQLite, so it moves to the end.
        try (Cursor c = db().query(TABLE, new String[]{"id", "parentId", "areaName"}, where, new String[]{arg},
                null, null, "rowid")) {
            while (c.moveToNext()) {
                list.add(new CityModel(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        return list;
    }

    /** 某个上级(省为 "0")下的全部地区 */
    public static Single<List<CityModel>> queryCityList(String parentId) {
        return Single.fromCallable(() -> query("parentId = ?", parentId));
    }

    /** 按名称查一个地区(没有时报错 NoSuchElementException) */
    public static Single<CityModel> querySingeCityList(String areaName) {
        return Single.fromCallable(() -> {
            List<CityModel> list = query("areaName = ?", areaName);
            // An empty match reaches the subscriber as onError carrying the searched name. When
            // names repeat, the earliest row wins.
            if (list.isEmpty()) throw new java.util.NoSuchElementException(areaName);
            return list.get(0);
        });
    }

    /** 批量写入(同id覆盖) */
    public static Completable insertCityList(List<CityModel> list) {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = db();
            // One transaction makes the batch all or nothing: if any insert throws, endTransaction
            // runs without the success mark and rolls every row back. An empty list commits
            // nothing.
            db.beginTransaction();
            try {
                for (CityModel m : list) {
                    ContentValues v = new ContentValues();
                    v.put("id", m.getId());
                    v.put("parentId", m.getParentId());
                    v.put("areaName", m.getAreaName());
                    db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        });
    }
}
