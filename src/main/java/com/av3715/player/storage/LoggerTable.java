/*
 * Keeps application log lines in their own SQLite database until they are uploaded. add inserts a
 * row whose id and millisecond timestamp come from the database, getAll returns every row ordered
 * by that timestamp and remove deletes uploaded rows by id. clean empties the table and cleanupOld
 * deletes rows older than one hour. add, remove and getAll are synchronized; clean and cleanupOld
 * are not.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.av3715.player.bookplayer.Logger;

import java.util.Vector;

public class LoggerTable
        extends SQLiteOpenHelper
{

    private static final int DATABASE_VERSION   = 2;
    private static final String DATABASE_NAME   = "logger.db";
    private static final String TABLE_NAME      = "logger";

    public LoggerTable(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Logger.w(LoggerTable.class.getName(), "Create logger table");

        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "dt DATETIME DEFAULT(STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')), "+
                "module varchar(128), "+
                "level varchar(16), "+
                "message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(LoggerTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public synchronized  void add(String module, String level, String message){

        ContentValues values = new ContentValues();
        values.put("module", module);
        values.put("level", level);
        values.put("message", message);

        SQLiteDatabase db = this.getWritableDatabase();

        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection

    }

    public synchronized void remove(Vector<Integer> ids){
        // An empty vector returns before the database is opened.
        if(ids.size() == 0)
            return;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+TABLE_NAME+" where id in ("+ TextUtils.join(",", ids)+")");
        db.close();
    }

    public synchronized  Vector<LoggerInfo> getAll(){
        Logger.d(LoggerTable.class.getName(), "getAll()");
        Vector<LoggerInfo> res = new Vector<LoggerInfo>();

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // dt is re-formatted with milliseconds on the way out, and rows are ordered by dt
            // rather than by id.
            Cursor c = db.rawQuery("SELECT id, STRFTIME('%Y-%m-%d %H:%M:%f', dt) _dt, module, level, message FROM " + TABLE_NAME + " order by dt", null);

            if (c.moveToFirst()) {
                do {
                    // Column 3 is level and column 2 is module, matching the constructor's
                    // level-before-module order.
                    res.add(new LoggerInfo(c.getInt(0), c.getString(1), c.getString(3), c.getString(2), c.getString(4)));
                } while (c.moveToNext());
            }
            c.close();
            db.close();

            Logger.d(LoggerTable.class.getName(), "getAll - return " + res.size() + " logs");
        }
        catch(Exception ex){
            Logger.logException(LoggerTable.class.getName(), "getAll() logs", ex);
        }
        return res;
    }
    /**
     * Deletes every row, whether it was sent or not.
     */
    public void clean(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+TABLE_NAME);
        db.close();
    }

    public void cleanupOld(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Both the stored dt and datetime('now', '-1 hour') are UTC text in the same year-first
        // layout, so this string comparison follows time order.
        db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE dt <= datetime('now', '-1 hour')");
    }
}
