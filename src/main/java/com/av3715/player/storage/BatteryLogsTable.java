/*
 * Records battery samples in a local SQLite table and uploads the unsent ones as one JSON
 * document. add inserts a row whose sended column defaults to 0. uploadLog reads every row still
 * at sended=0 through get and getJSONArray, wraps the rows with device details and PUTs the
 * document over HTTP. When the response carries a "log" array, mark_sended_JSONArray takes the id
 * of each entry and sets sended=1 for those rows only. Each method opens and closes its own
 * database connection.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.av3715.player.bookplayer.Logger;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryLogsTable extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "battery_logs";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, discarding every stored
     * row.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "battery_logs.db";

    public BatteryLogsTable(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.w(BatteryLogsTable.class.getName(), "Create battery_logs table");
        // SQLite fills dt with the insertion time. sended starts at 0, which is what marks a row
        // as waiting for upload.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, dt DATETIME DEFAULT CURRENT_TIMESTAMP, playback_mode int, level int, ms int, sended int default 0, experimental_playback int, tempo int, is_downloaded int, session int, books_id varchar(64))");
        // Serves the sended=0 filter used by get.
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_sended_index" + " ON " + TABLE_NAME + "(sended)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(BatteryLogsTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The index is dropped before its table; onCreate then rebuilds both.
        db.execSQL("DROP INDEX " + TABLE_NAME + "_sended_index");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * id, dt and sended are not set here; the table defaults supply them. The method is
     * synchronized on this helper, so it does not overlap get or the mark methods while they open
     * and close the database.
     */
    public synchronized void add(int playback_mode, int level, int ms, int experimental_playback, int tempo, int is_downloaded, long session, String books_id)
    {
        Logger.w(BatteryLogsTable.class.getName(), String.format("add(" + playback_mode + "," + level + "," + ms + "," + experimental_playback + "," + tempo+ "," + is_downloaded + "," + session + "," + books_id + ")"));
        ContentValues values = new ContentValues();
        values.put("playback_mode", playback_mode);
        values.put("level", level);
        values.put("ms", ms);
        values.put("experimental_playback", experimental_playback);
        values.put("tempo", tempo);
        values.put("is_downloaded", is_downloaded);
        values.put("session", session);
        values.put("books_id", books_id);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Returns unsent rows in id order, which is insertion order. Any exception is logged, and the
     * rows collected up to that point are returned, so a failed query yields an empty or partial
     * vector instead of an error.
     */
    public synchronized Vector<BatteryLogRow> get() {
        Logger.d(BatteryLogsTable.class.getName(), "get()");
        Vector<BatteryLogRow> res = new Vector<BatteryLogRow>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT id,dt,playback_mode,level,ms,sended,experimental_playback,tempo,is_downloaded,session,books_id FROM " + TABLE_NAME + " where sended=0 order by id", null);
            if (cursor.moveToFirst()) {
                do {
                    // Column positions 0 to 10 follow the SELECT list, which also matches the
                    // order of the BatteryLogRow constructor parameters. session is read with
                    // getLong.
                    res.add(new BatteryLogRow(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getLong(9), cursor.getString(10)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            Logger.d(ExceptionTable.class.getName(), "get - return " + res.size() + " rows");
        } catch (Exception e) {
            Logger.logException(ExceptionTable.class.getName(), "get() exception", e);
        }
        return res;
    }

    /**
     * Joins the ids into a SQL IN list; for example, ids 3, 7 and 9 become "where id in (3,7,9)".
     * An empty vector returns before touching the database, since "in ()" is not valid SQL.
     */
    public synchronized void mark_sended(Vector<Integer> ids)
    {
        Logger.d(BatteryLogsTable.class.getName(), "mark_sended("+(TextUtils.join(",", ids))+")");
        if (ids.size() == 0) return;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("update " + TABLE_NAME + " set sended=1 where id in (" + TextUtils.join(",", ids) + ")");
        db.close();
    }

    public synchronized void mark_sended_JSONArray(JSONArray _log)
    {
        Vector<Integer> ids=new Vector<Integer>();
        try {
            // If an entry lacks an integer id, the exception ends the loop there, but the ids
            // gathered before it are still marked.
            for (int i = 0; i < _log.length(); i++) ids.add(_log.getJSONObject(i).getInt("id"));
        }
        catch (Exception e)
        {
            Logger.logException(BatteryLogsTable.class.getName(), "mark_sended_JSONArray exception", e);
        }
        if (ids.size() == 0) return;
        mark_sended(ids);
    }

    /**
     * Not synchronized itself; the read goes through the synchronized get. Each row becomes one
     * array element, in id order.
     */
    public JSONArray getJSONArray()
    {
        JSONArray r=new JSONArray();
        Vector<BatteryLogRow> log=get();
        for(int i=0;i<log.size();i++) r.put(log.get(i).asJSON());
        return r;
    }

    /**
     * Nothing is sent when no rows are unsent. The document carries the device model, manufacturer
     * and OS release, plus Logger.email and Logger.version, next to the rows.
     */
    public void uploadLog()
    {
        try {
            final JSONArray log = getJSONArray();
            if (log.length() == 0) return;
            JSONObject data = new JSONObject();
            data.put("model", Build.MODEL);
            data.put("email", Logger.email);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("build_version", Build.VERSION.RELEASE);
            data.put("version", Logger.version);
            data.put("log", log);
            new HTTPPutJSONObject("http://203.0.113.1/do/log_battery.php", new HTTPPutJSONObjectResultListener() {
                @Override
                public void onHTTPPutJSONObjectResult(JSONObject data) {
                    // When the listener receives null, nothing is marked. The rows stay at
                    // sended=0 and are included again in the next upload.
                    if (data != null) {
                        try {
                            // Only ids echoed back in the response's log array are marked, so any
                            // row the server leaves out is sent again.
                            mark_sended_JSONArray(data.getJSONArray("log"));
                        } catch (Exception e) {
                            Logger.logException(BatteryLogsTable.class.getName(), "onHTTPPutJSONObjectResult exception", e);
                        }
                    }
                }
            }).put(data);
        }
        catch (Exception e)
        {
            Logger.logException(BatteryLogsTable.class.getName(), "uploadLog exception", e);
        }
    }
}
