/*
 * Opens the local SQLite file emsuser.db through SQLiteOpenHelper and creates the sysplace table
 * on first use; DBManager does all reads and writes on that table.
 */
package cn.welrotia.www.emsuser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    // 版本号，只要你的版本号发生变化就会调用onUpgrade()方法
    private static final int DATABASE_VERSION = 1;
    /**
     * Raising DATABASE_VERSION above the stored version makes onUpgrade run on the next open.
     */
    private static final String DATABASE_NAME = "emsuser.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here must match the ten positional values that DBManager.addSysPlace
        // inserts.
        db.execSQL("CREATE TABLE IF NOT EXISTS sysplace"
                + "(iid INTEGER PRIMARY KEY, area INTEGER,type INTEGER,code VARCHAR,scan VARCHAR,"
                + "name VARCHAR,namee VARCHAR,zipcode VARCHAR,c2 VARCHAR,c3 VARCHAR)");

    }

    /**
     * Adds the column other to sysplace whenever the helper sees a higher version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 当数据库版本发生变化的时候就会调用onUpgrade()方法
        db.execSQL("ALTER TABLE sysplace ADD COLUMN other STRING");

    }

}
