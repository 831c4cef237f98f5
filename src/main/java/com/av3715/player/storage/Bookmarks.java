/*
 * Stores one saved playback position per book id in a SQLite table and implements
 * bookmarksInterface with set, get and unset. Each call opens and closes its own connection, and
 * the only upgrade path drops the table.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.bookmarksInterface;

public class Bookmarks extends SQLiteOpenHelper implements bookmarksInterface {
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "bookmarks.db";

    public Bookmarks(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.w(Bookmarks.class.getName(), "Create bookmarks table");
        // set only ever inserts, so updating an existing bookmark depends on the ON CONFLICT
        // REPLACE clause on booksId.
        db.execSQL("CREATE TABLE bookmarks (booksId VARCHAR(64) PRIMARY KEY, position INTEGER, UNIQUE (booksId) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(Bookmarks.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Every stored bookmark is lost on a version change.
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        onCreate(db);
    }

    @Override
    public void set(String booksId, int position) {
        // The position is logged in milliseconds, which is the unit the int position is expected
        // to hold.
        Logger.w(Bookmarks.class.getName(), String.format("set: %1$s->%2$dms", booksId, position));
        ContentValues values = new ContentValues();
        values.put("booksId", booksId);
        values.put("position", position);
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("bookmarks", null, values);
        db.close();
    }

    @Override
    public int get(String booksId) {
        int r = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT position FROM bookmarks WHERE booksId=?", new String[]{booksId});
        if (cursor.moveToFirst())
            r = cursor.getInt(0);
        cursor.close();
        db.close();
        Logger.w(Bookmarks.class.getName(), String.format("get: %1$s->%2$dms", booksId, r));
        return r;
    }

    @Override
    public void unset(String booksId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting an id that has no bookmark changes nothing and raises no error.
        db.execSQL("delete from bookmarks where booksId=?", new Object[]{booksId});
        db.close();
    }

}
