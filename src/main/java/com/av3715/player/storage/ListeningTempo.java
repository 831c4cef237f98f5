/*
 * Stores one tempo value in milliseconds per book id in its own SQLite database and implements
 * ListeningTempoInterface with it. set writes or replaces the value, get reads it back and unset
 * deletes it. Each method opens and closes its own database handle, and none is synchronized.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.ListeningTempoInterface;

public class ListeningTempo
        extends SQLiteOpenHelper implements ListeningTempoInterface {

    /**
     * Any change to this number makes onUpgrade drop the table, losing every stored tempo.
     */
    private static final int DATABASE_VERSION   = 3;
    private static final String DATABASE_NAME   = "listening_tempo.db";

    public ListeningTempo(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Logger.w(ListeningTempo.class.getName(), "Create listening_tempo table");

        // The ON CONFLICT REPLACE clause lets the plain insert in set overwrite the existing row
        // for a booksId, so set works as an upsert and each book keeps at most one row.
        db.execSQL("CREATE TABLE listening_tempo ("+
                "booksId VARCHAR(64) PRIMARY KEY, "+
                "tempo INTEGER, "+
                "UNIQUE (booksId) ON CONFLICT REPLACE)" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(ListeningTempo.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS listening_tempo");
        onCreate(db);
    }

    @Override
    public void set(String booksId, int msec){
        Logger.w(ListeningTempo.class.getName(), String.format("set: %1$s->%2$dms", booksId, msec));

        ContentValues values = new ContentValues();
        values.put("booksId", booksId);
        values.put("tempo", msec);

        SQLiteDatabase db = this.getWritableDatabase();

        // Inserting Row
        db.insert("listening_tempo", null, values);
        db.close(); // Closing database connection

    }

    public int get(String booksId){

        SQLiteDatabase db = this.getWritableDatabase();
        // Takes the first matching row; with no row res stays 0, so 0 comes back both when nothing
        // is stored and when 0 was stored.
        Cursor c = db.rawQuery("SELECT tempo FROM listening_tempo WHERE booksId=?", new String[]{String.valueOf(booksId)});
        int res = 0;

        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();

        db.close();
        Logger.w(ListeningTempo.class.getName(), String.format("get: %1$s->%2$dms", booksId, res));
        return res;
    }

    @Override
    public void unset(String booksId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is passed as a bound argument, so it never becomes part of the SQL text.
        db.execSQL("delete from listening_tempo where booksId=?", new Object[]{String.valueOf(booksId)});
        db.close();
    }

}
