/*
 * Keeps a SQLite table that maps a remote URL to the local path it was saved under, with one row
 * per remote URL. Each of add, get and unset opens the writable database, runs one statement and
 * closes it again, so they need no setup beyond the constructor and can be called in any order.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.av3715.player.bookplayer.Logger;

public class DownloadedFilesTable extends SQLiteOpenHelper
{
	private static final String TABLE_NAME = "downloaded_files";
	private static final String DATABASE_NAME = "downloaded_files.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which loses every stored
	 * mapping.
	 */
	private static final int DATABASE_VERSION = 3;
	
	public DownloadedFilesTable(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Logger.w (DownloadedFilesTable.class.getName(), "Create "+TABLE_NAME+" table" );
		// The $TABLE_NAME placeholder is replaced with the real name on the next line. remote_url
		// is the primary key, so the table holds at most one local path per remote URL.
		String CREATE_BOOKS_TABLE ="CREATE TABLE $TABLE_NAME (remote_url TEXT, local_url TEXT, PRIMARY KEY (remote_url), UNIQUE (remote_url))";
		db.execSQL(CREATE_BOOKS_TABLE.replace("$TABLE_NAME", TABLE_NAME));	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Logger.w(DownloadedFilesTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	public void add(String remote_url, String local_url)
	{
		Logger.w (DownloadedFilesTable.class.getName(), String.format("add(%s,%s)", remote_url, local_url));
		
		ContentValues values = new ContentValues();
		values.put("remote_url", remote_url);
		values.put("local_url", local_url);

		SQLiteDatabase db = this.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing, so adding
		// a remote URL that already has a row leaves the earlier local path in place.
		db.insert(TABLE_NAME, null, values);
		db.close(); 

	}
	
	
	
	//returns local_url
	public String get(String remote_url)
	{
		Logger.d(DownloadedFilesTable.class.getName(), "get("+remote_url+")");
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT local_url FROM " + TABLE_NAME +" WHERE remote_url=?";
        // String.valueOf turns a null argument into the text "null", which is then matched
        // literally. At most one row can match, and null is returned when none does.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(remote_url)});
        
        String local_url=null;
        
        if (cursor.moveToFirst()) {
			local_url = cursor.getString(0);
        }     
        cursor.close();
        
        db.close();
    
        return local_url;
	}
	
	public void unset(String remote_url)
	{
		Logger.d(DownloadedFilesTable.class.getName(), "unset("+remote_url+")");
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "delete from " + TABLE_NAME +" where remote_url=?";
		db.execSQL(selectQuery, new Object[]{String.valueOf(remote_url)});
	    db.close();      
	}
	
}
