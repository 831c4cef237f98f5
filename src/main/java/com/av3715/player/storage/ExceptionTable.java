/*
 * Keeps a local SQLite queue of exception reports in its own database file, so reports can be sent
 * later. add writes rows, getAll reads them back in id order and remove deletes them by id once
 * uploaded; the id and timestamp come from the database, not from the caller. add, remove and
 * getAll are synchronized and each opens and closes its own database handle, so calls from
 * different threads on one instance run one after another. Raising DATABASE_VERSION wipes the
 * queue through onUpgrade.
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

public class ExceptionTable
        extends SQLiteOpenHelper
{

    /**
     * Any change to this number makes onUpgrade drop and recreate the table, losing queued
     * reports.
     */
    private static final int DATABASE_VERSION   = 4;
    private static final String DATABASE_NAME   = "exceptions.db";
    private static final String TABLE_NAME      = "exceptions";

    public ExceptionTable(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Logger.w(ExceptionTable.class.getName(), "Create exceptions table");

        // id autoincrements and dt defaults to the insert time, so add supplies neither.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dt DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "email varchar(128), "+
                "module varchar(128), " +
                "message varchar(128), " +
                "name varchar(128), " +
                "stacktrace TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(ExceptionTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The table is dropped, not migrated; onCreate then rebuilds it empty with the current
        // schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public synchronized  void add(String email, String module, String message, String name, String stacktrace){
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("module", module);
        values.put("message", message);
        values.put("name", name);
        values.put("stacktrace", stacktrace);

        SQLiteDatabase db = this.getWritableDatabase();

        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection

    }

    /**
     * Deletes the given ids by joining them into an IN list, e.g. ids 3 and 7 give "where id in
     * (3,7)". An empty vector returns before the database is opened.
     */
    public synchronized void remove(Vector<Integer> ids){
        Logger.d(ExceptionTable.class.getName(), "remove("+TextUtils.join(",", ids)+")");
        if(ids.size() == 0)
            return;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+TABLE_NAME+" where id in ("+ TextUtils.join(",", ids)+")");
        db.close();
    }

    public synchronized  Vector<ExceptionInfo> getAll(){
        Logger.d(ExceptionTable.class.getName(), "getAll()");
        Vector<ExceptionInfo> res = new Vector<ExceptionInfo>();

        // Any exception is logged and the rows read before it are returned, so the result is never
        // null, only possibly empty.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Ordering by the autoincrement id returns reports in insert order.
            Cursor c = db.rawQuery("SELECT id,dt,email,module,message,name,stacktrace FROM " + TABLE_NAME + " order by id", null);

            if (c.moveToFirst()) {
                do {
                    res.add(new ExceptionInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)));
                } while (c.moveToNext());
            }
            c.close();
            db.close();

            Logger.d(ExceptionTable.class.getName(), "getAll - return " + res.size() + " exceptions");
        }
        catch(Exception ex){
            Logger.logException(ExceptionTable.class.getName(), "getAll() exception", ex);
        }
        return res;
    }

    /**
     * Only the text fields are copied; the database gives the row a new id and dt, so adding a
     * record read back from getAll inserts a second row instead of updating the first.
     */
    public void add(ExceptionInfo e) {
        add(e.email, e.module, e.message, e.name, e.stacktrace);
    }
}
