/*
 * Wraps one writable database handle for inserting, updating, deleting and querying sysplace rows
 * as SysPlace objects. The constructor opens the handle and every method reuses it, so closeDB
 * belongs last. Batch inserts run in a single transaction. Queries are mapped column by column
 * into new SysPlace objects.
 */
package cn.welrotia.www.emsuser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DBHelper helper;
    private SQLiteDatabase db;

    /**
     * getWritableDatabase creates the file and table through DBHelper.onCreate on first open.
     */
    public DBManager(Context context) {
        helper = new DBHelper(context);
        // 要确保context已初始化,可以把实例化DBManager(Context)的步骤放在Activity的onCreate里
        db = helper.getWritableDatabase();
    }

    /**
     * add system place
     *
     * @param places
     */
    public void addSysPlace(List<SysPlace> places) {
        // 采用事务操作
        db.beginTransaction();
        // All inserts share one transaction. If any row fails, for example a duplicate iid
        // breaking the primary key, setTransactionSuccessful is skipped and endTransaction rolls
        // back the whole batch.
        try {
            for (SysPlace place : places) {
                // Values are bound in table column order: iid, area, type, code, scan, name,
                // namee, zipcode, c2, c3.
                db.execSQL("INSERT INTO sysplace VALUES(?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{
                                place.iID, place.iArea, place.iType, place.sCode,place.sScan,
                                place.sName,place.sNameE,place.sZipCode,place.sC2,place.sC3});
            }
            db.setTransactionSuccessful();
        } finally {
            // 使用SQLITE的事务时，必须用endTransaction()来结束事务。
            // 除非设置了事务成功的标记，否则在执行endTransaction()时会回滚事务。
            db.endTransaction();
        }
    }

    /**
     * update system place according to ID
     *
     * @param place
     */
    public void updateSysPlace(SysPlace place) {
        ContentValues cv = new ContentValues();
        cv.put("area", place.iArea);
        cv.put("type", place.iType);
        cv.put("code", place.sCode);
        cv.put("scan", place.sScan);
        cv.put("name", place.sName);
        cv.put("namee", place.sNameE);
        cv.put("zipcode", place.sZipCode);
        cv.put("c2", place.sC2);
        cv.put("c3", place.sC3);
        // Matches on iid only. If no row has that ID, nothing changes and no row is added.
        db.update("sysplace", cv, "iid = ?",
                new String[]{String.valueOf(place.iID)});
    }

    /**
     * delete placeInfo whose ID is not less than the given ID
     *
     * @param place
     */
    public void deleteOldSysPlace(SysPlace place) {
        // Only iID is read. With iID 100, rows 100, 101 and higher are removed, while 99 and below
        // stay.
        db.delete("sysplace", "iid >= ?",
                new String[]{String.valueOf(place.iID)});
    }

    /**
     * query placeInfo with the given SQL, return list
     *
     * @return List<SysPlace>
     */
    public List<SysPlace> querySysPlace(String sQuery) {
        // sQuery must return the ten sysplace columns by their names, since each value is found
        // through getColumnIndex. An empty result gives an empty list.
        ArrayList<SysPlace> places = new ArrayList<SysPlace>();
        Cursor c = queryTheSysPlaceCursor(sQuery);
        while (c.moveToNext()) {
            SysPlace place = new SysPlace();
            place.iID = c.getInt(c.getColumnIndex("iid"));
            place.iArea = c.getInt(c.getColumnIndex("area"));
            place.iType = c.getInt(c.getColumnIndex("type"));
            place.sCode = c.getString(c.getColumnIndex("code"));
            place.sScan = c.getString(c.getColumnIndex("scan"));
            place.sName = c.getString(c.getColumnIndex("name"));
            place.sNameE = c.getString(c.getColumnIndex("namee"));
            place.sZipCode = c.getString(c.getColumnIndex("zipcode"));
            place.sC2 = c.getString(c.getColumnIndex("c2"));
            place.sC3 = c.getString(c.getColumnIndex("c3"));
            places.add(place);
        }
        // The cursor is closed here, so the returned list is independent of it.
        c.close();
        return places;
    }

    /**
     * query placeInfo with the given SQL, return cursor
     *
     * @return Cursor
     */
    public Cursor queryTheSysPlaceCursor(String sQuery) {
        // Runs the SQL text as given with no bound arguments; the caller must close the returned
        // cursor.
        return db.rawQuery(sQuery, null);
    }

    /**
     * close database,important
     */
    public void closeDB() {
        // 释放数据库资源
        db.close();
    }
}
