/*
 * Wraps the system download service as a process-wide singleton that queues book downloads and
 * reacts to completion broadcasts. addToQueue records the book in DownloadsTable, enqueues a
 * request and remembers the system download id against its URI in the enqueue map. onReceive is
 * registered on the application context for ACTION_DOWNLOAD_COMPLETE. It scans the system's
 * downloads, and for each id found in the map it removes that id and plays the downloaded file
 * with a new MediaPlayer. getState only reports whether the key is present in DownloadsTable.
 */
package com.av3715.player.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;

import java.util.HashMap;
import java.util.Map;

public class DownloadManager extends BroadcastReceiver {
    private static DownloadManager instance;
    DownloadsTable downloadsTable=null;
    MainActivity mainactivity = null;
    private android.app.DownloadManager dm = null;
    MediaPlayer mp = null;
    /**
     * Maps system download ids, narrowed to int, to the URI enqueued for them. Entries leave the
     * map when onReceive handles them.
     */
    private Map<Integer,String> enqueue = new HashMap<Integer,String> ();

    private DownloadManager() {}

    private DownloadManager(MainActivity _mainactivity) {
        mainactivity = _mainactivity;
        downloadsTable=new DownloadsTable(mainactivity);
        dm = (android.app.DownloadManager) mainactivity.getSystemService(Context.DOWNLOAD_SERVICE);
        mainactivity.getApplicationContext().registerReceiver(this, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * The first call builds the instance, which registers the receiver once. Later calls only
     * replace the activity; DownloadsTable and the receiver registration still come from the first
     * activity.
     */
    public static DownloadManager getInstance(MainActivity _mainactivity) {
        if (instance == null) {
            instance = new DownloadManager(_mainactivity);
        }
        instance.mainactivity = _mainactivity;
        return instance;
    }

    /**
     * Any stored record gives a fresh QUEUE state at 0%, and no record gives null. The system
     * download service is not consulted.
     */
    public DownloadState getState(String uri)
    {
        Logger.d("DownloadManager", "getState(" + uri + ")");
        if(downloadsTable.get(uri)==null) {
            Logger.d("DownloadManager", "record not found");
            return null;
        }
        return new DownloadState(DownloadState.State.QUEUE,0);
    }

    public boolean addToQueue(doBookInfo book)
    {
        Logger.d("DownloadManager", "addToQueue("+book.id+")");
        // A book already in DownloadsTable is refused with false, so each book id is queued at
        // most once.
        if(downloadsTable.get(book.id)!=null) {
            Logger.d("DownloadManager", "already in queue");
            return false;
        }
        dm = (android.app.DownloadManager) mainactivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the first resource of the book is enqueued
        for (doResource rs : book.resources) {
            String uri=rs.uri;
            Logger.d("DownloadManager", "Download: "+uri);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(uri));
            request.setTitle("Загрузка книги "+book.title);
            request.setVisibleInDownloadsUi(true);
            // The Cookie header carries android=true and the library's current session id.
            request.addRequestHeader("Cookie","android=true;dosessionid="+mainactivity.library.getSessionId());
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
            // The target is the app's external files Downloads directory, under the file name
            // "do".
            request.setDestinationInExternalFilesDir(mainactivity,Environment.DIRECTORY_DOWNLOADS,"do");
            // The long id from enqueue is narrowed to int to match the map key.
            int downloadId = (int)dm.enqueue(request);
            enqueue.put(downloadId,uri);
            break;
        }
        // The book is recorded even when it has no resources and nothing was enqueued.
        downloadsTable.add(book);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            Logger.w("DownloadManager", "onDownloadComplete (downloadId: "+intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID,0));
            android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
            // The query has no filter, so every download the service knows about is scanned; only
            // ids in enqueue are acted on.
            Cursor cursor = dm.query(query);
            if (cursor.moveToFirst()) {
                do {
                    Logger.w("DownloadManager", "onDownloadComplete (check: "+cursor.getString(cursor.getColumnIndex( android.app.DownloadManager.COLUMN_ID )));
                    if (enqueue.containsKey(cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID)) )) {
                        // Removing the id before playback means a later pass over the same id does
                        // nothing.
                        enqueue.remove(cursor.getInt(cursor.getColumnIndex( android.app.DownloadManager.COLUMN_ID )));
                        String uriString = cursor.getString(cursor.getColumnIndex( android.app.DownloadManager.COLUMN_LOCAL_URI ));
                        Logger.w("DownloadManager", "uriString: "+uriString);
                        // Each handled file gets a new MediaPlayer stored in mp, and playback
                        // starts as soon as prepare returns. Failures are only logged.
                        mp = new MediaPlayer();
                        try {
                            mp.setDataSource(mainactivity, Uri.parse(uriString));
                            mp.prepare();
                            mp.start();
                        } catch (Exception e) {
                            Logger.e("DownloadManager", "MediaPlayer exception: " + e.getMessage());
                        }
                    }
                } while(cursor.moveToNext());
                cursor.close();
            }
        }
    }
}
