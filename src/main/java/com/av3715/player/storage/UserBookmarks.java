/*
 * Stores playback bookmarks in a local SQLite table, one row per book id and position. Each call
 * to set, get, unset or getBookmarkedBooks opens the writable database, runs one statement or
 * query, and closes it again, so no connection is held between calls. A change of schema version
 * wipes every stored bookmark, because onUpgrade drops the table and recreates it.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.UserBookmarksInterface;

import java.util.Vector;

public class UserBookmarks extends SQLiteOpenHelper implements UserBookmarksInterface
{
    private static final String DATABASE_NAME = "user_bookmarks.db";
    /**
     * Raising this number makes the next open run onUpgrade, which discards all existing
     * bookmarks.
     */
    private static final int DATABASE_VERSION = 3;
    
    public UserBookmarks(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger.w(UserBookmarks.class.getName(), "Create user_bookmarks table");
        // The composite primary key keeps each book/position pair at most once, and the same pair
        // is also declared unique with REPLACE on conflict.
        db.execSQL("CREATE TABLE " + "user_bookmarks" + " (booksId VARCHAR(64), position INTEGER, PRIMARY KEY (booksId,position), UNIQUE (booksId, position) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.w(UserBookmarks.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The table is dropped rather than migrated, so bookmarks do not survive any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + "user_bookmarks");
        onCreate(db);
    }

    @Override
    public void set(String bookId, int position)
    {
        // The log labels the position in milliseconds.
        Logger.w(UserBookmarks.class.getName(), String.format("set: %1$s->%2$dms", bookId, position));
        ContentValues values = new ContentValues();
        values.put("booksId", bookId);
        values.put("position", position);
        
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("user_bookmarks", null, values);
        db.close();
    }

    @Override
    public Vector<Integer> get(String bookId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows come back in ascending position order. A book with no bookmarks gives an empty
        // vector, because moveToFirst then returns false.
        Cursor c = db.rawQuery("SELECT position FROM user_bookmarks WHERE booksId=? order by position", new String[] { String.valueOf(bookId) });
        Vector<Integer> result = new Vector<Integer>();
        if (c.moveToFirst()) 
        {
            do 
            {
                result.add(c.getInt(0));
                
                Logger.w(UserBookmarks.class.getName(), String.format("get: %1$s->%2$dms", bookId, c.getInt(0)));
            } while (c.moveToNext()); 
        }
        c.close();
        db.close();
        Logger.w(UserBookmarks.class.getName(), String.format("get: %1$s (count: %2$d)", bookId, result.size()));
        return result;
    }

    public void unset(String _bookId, int _position)
    {
        Logger.d("UserBookmarks", "unset(" + _bookId + "," + _position + ")");
    
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the exact book/position pair. If no row matches, nothing changes.
        db.execSQL("delete from user_bookmarks where booksId=? and position=?", new Object[] { String.valueOf(_bookId), _position });
        db.close();
    }

    @Override
    public Vector<String> getBookmarkedBooks()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // DISTINCT lists each book id once, however many positions it has. With no ORDER BY, the
        // order is whatever SQLite returns.
        Cursor c = db.rawQuery("SELECT DISTINCT booksId FROM user_bookmarks", null);
        Vector<String> result = new Vector<String>();
        if (c.moveToFirst()) 
        {
            do 
            {
                result.add(c.getString(0));
            } while (c.moveToNext()); 
        }
        c.close();
        db.close();
        Logger.w(UserBookmarks.class.getName(), String.format("get bookmarked books: (count: %1$d)",  result.size()));
        return result;
    }

}
