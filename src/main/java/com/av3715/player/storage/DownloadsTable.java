/*
 * Stores the download queue in SQLite as one row per book id, with the metadata and resource
 * strings that doBookInfo is built from. The is_downloaded timestamp column is non-null once a
 * book is marked complete. Each database method opens the writable database, runs one statement
 * and closes it. The database methods are synchronized, so calls from the download thread and the
 * UI take turns on this instance. getAllFiles and getFileInfo both work from a fresh getAll
 * snapshot, turning each book's resources into disk paths or finding one resource by URI.
 */
package com.av3715.player.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.DownloadsInterface;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DownloadsTable extends SQLiteOpenHelper implements DownloadsInterface
{
	private static final String TABLE_NAME = "downloads";
	private static final String DATABASE_NAME = "downloads.db";
	/**
	 * At version 4, onUpgrade keeps rows when coming from version 3 and drops the table in every
	 * other case.
	 */
	private static final int DATABASE_VERSION = 4;
	
	public 
	DownloadsTable(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void 
	onCreate(SQLiteDatabase db) 
	{
		Logger.w (DownloadsTable.class.getName(), "Create "+TABLE_NAME+" table" );
		String CREATE_BOOKS_TABLE ="CREATE TABLE $TABLE_NAME (booksId VARCHAR(64), metadata_string TEXT, resources_string TEXT, is_downloaded DATETIME DEFAULT NULL, PRIMARY KEY (booksId), UNIQUE (booksId))";
		db.execSQL(CREATE_BOOKS_TABLE.replace("$TABLE_NAME", TABLE_NAME));	
	}

	@Override
	public void 
	onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Logger.w(DownloadsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
		
		// Coming from version 3 the rows are kept, and the new column starts as NULL, so every
		// existing book begins unmarked. Any other version pair drops the table and recreates it
		// empty.
		if (oldVersion==3 && newVersion==4) {
			db.execSQL("ALTER TABLE downloads ADD is_downloaded DATETIME DEFAULT NULL");
			return;
		}
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	@Override
	public synchronized void 
	add(doBookInfo book_info)
	{
		Logger.w (DownloadsTable.class.getName(), String.format("set("+book_info.id+")"));
		// Adding an id that is already stored does nothing, so the existing row keeps its mark. A
		// new row starts with is_downloaded NULL, meaning not downloaded.
		if (get(book_info.id)!=null)
			return;

		ContentValues values = new ContentValues();
		values.put("booksId", book_info.id);
		values.put("metadata_string", book_info.metadata_string);
		values.put("resources_string", book_info.resources_string);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_NAME, null, values);
		db.close(); 
	}
	
	@Override
	public synchronized doBookInfo 
	get(String id)
	{
		Logger.d(DownloadsTable.class.getName(), "get("+id+")");
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT metadata_string, resources_string, is_downloaded FROM " + TABLE_NAME +" WHERE booksId=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        
		doBookInfo result=null;
        if (cursor.moveToFirst()) 
        	result = new doBookInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)!=null);
		cursor.close();
        db.close();
    
		return result;
	}
	
	
	@Override
	public synchronized void 
	remove(String id)
	{
		Logger.d(DownloadsTable.class.getName(), "remove("+id+")");
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "delete from " + TABLE_NAME +" where booksId=?";
		db.execSQL(selectQuery, new Object[]{String.valueOf(id)});
	    db.close();      
	}	
	
	
	@Override
	public synchronized Map<String, doBookInfo>
	getAll()
	{
		Logger.d(DownloadsTable.class.getName(), "getAll()");
		Map<String, doBookInfo> result = new HashMap<String, doBookInfo>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT booksId, metadata_string, resources_string, is_downloaded FROM " + TABLE_NAME ;
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
                do 
                {					
					// Rows are keyed by booksId in a HashMap, so iteration order is unspecified.
					result.put( cursor.getString(0), new doBookInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3)!=null));
                } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    
        Logger.d(DownloadsTable.class.getName(), "getAll - return "+result.size()+" books");

        return result;			
	}
	
	@Override
	public synchronized Set<String>
	getAllIds()
	{
		Logger.d(DownloadsTable.class.getName(), "getAllIds()");
		Set<String> result = new TreeSet<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Ids come back sorted, both by the ORDER BY clause and by the TreeSet.
		String selectQuery = "SELECT booksId FROM " + TABLE_NAME+" order by booksId";
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
                do 
                {					
					result.add( cursor.getString(0));
                } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return result;			
	}	
	
	@Override
	public synchronized Set<String> 
	getAllFiles(platformInterface platform)
	{
		Logger.d(DownloadsTable.class.getName(), "getAllFiles()");
		Map<String,doBookInfo> leftBooks = getAll();
		
		Set<String> result=new TreeSet<String>();
		Iterator<Map.Entry<String,doBookInfo>> i=leftBooks.entrySet().iterator();
    	while (i.hasNext())
    	{
    		Map.Entry<String, doBookInfo> left = i.next();
    		for (doResource r : left.getValue().resources)
    		{
    			// Paths are stored as File.toString() text, the same form verifyFiles compares
    			// against.
    			File f=BookDownloader.uri2file(r.uri, platform);
    			result.add(f.toString());
    		}
    	}
		return result;		
		
	}
	
	@Override
	public doResource
	getFileInfo(String av3715_link, platformInterface platform)
	{
		// Not synchronized itself, but getAll is, so the snapshot is still read under the lock.
		Map<String,doBookInfo> leftBooks = getAll();
		
		Iterator<Map.Entry<String,doBookInfo>> i=leftBooks.entrySet().iterator();
    	while (i.hasNext())
    	{
    		Map.Entry<String, doBookInfo> left = i.next();
    		for (doResource r : left.getValue().resources)
    		{
    			// Returns the first resource whose URI matches exactly, or null if none does. If
    			// two books share a URI, the HashMap order decides which one is returned.
    			if (r.uri.equals(av3715_link))
    				return r;
    		}
    	}
		return null;				
	}

	@Override
	public synchronized void
	markAsDownloaded(doBookInfo b)
	{
		Logger.d(DownloadsTable.class.getName(), "markAsDownloaded("+b.id+")");
		mark(b.id, true);
	}
	
	@Override
	public synchronized void
	unmarkAsDownloaded(doBookInfo b)
	{
		Logger.d(DownloadsTable.class.getName(), "unmarkAsDownloaded("+b.id+")");
		mark(b.id, false);
	}
	
	
	private void
	mark(String id, boolean mark)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Only whether the value is null is read back by get and getAll; the timestamp itself is
		// not used. An id with no row updates nothing.
		String selectQuery = "update " + TABLE_NAME +" set is_downloaded = "+(mark?"CURRENT_TIMESTAMP":"NULL")+" where booksId = ?";
		db.execSQL(selectQuery, new Object[]{String.valueOf(id)});
	    db.close();      		
	}
	
}
