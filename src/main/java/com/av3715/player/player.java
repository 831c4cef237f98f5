/*
 * Plays a book's audio files as one timeline through a single Android MediaPlayer, in a singleton
 * created with the first activity passed in. setPlaylist keeps only .lkf and .mp3 resources,
 * routes .lkf ones through the local StreamProxy, and records each file's start on the book
 * timeline in fileStartPositions, with the summed lengths in totalDuration. playfile stops, resets
 * and prepares asynchronously; onPrepared seeks to the saved offset and starts, and onCompletion
 * moves on to the next file. seek and playposition map a book position to a file and an offset
 * within it, and fileid equal to the playlist size marks the end of the book.
 */
package com.av3715.player;

import android.media.MediaPlayer;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.playerProgressListener;
import com.av3715.player.structures.doResource;
import com.av3715.player.structures.m3uClass;

import java.util.Vector;

public class player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Created once by getInstance; later calls keep the activity passed first.
     */
    static player instance;
    private playerProgressListener progressListener = null;
    private MainActivity mainactivity;
    private MediaPlayer mp = null;
    Vector<doResource> playlist = null;
    /**
     * Parallel to playlist: entry i is the book-timeline start of file i, in the same units as
     * totalDuration.
     */
    Vector<Integer> fileStartPositions = null;
    /**
     * Ranges from 0 to playlist.size(); the upper value means the book has ended.
     */
    int fileid = 0;
    int totalSize = 0;
    int totalDuration = 0;
    StreamProxy sp = null;
    /**
     * Set by stop and cleared by playfile once the data source is set; onPrepared does not start
     * playback while it is set.
     */
    private boolean stopped = true;
    /**
     * True from prepareAsync until onPrepared; in between, completions are ignored and onPulse
     * sends no progress.
     */
    private boolean preparing = false;
    private boolean seeking = false;
    /**
     * Offset inside the file to seek to once preparation finishes.
     */
    private int startPos;
    boolean paused = false;

    protected player(MainActivity activity) { // выставляем протектед
        this.mainactivity = activity;

        Logger.d("player", "create instance");

        // The proxy is started here so its port is known before setPlaylist builds proxy URLs.
        sp = new StreamProxy();
        sp.init();
        sp.start();
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnInfoListener(this);
        playlist = new Vector<doResource>();
        fileStartPositions = new Vector<Integer>();
    }

    public void setProgressListener(playerProgressListener listener) {
        progressListener = listener;
    }

    public static player getInstance(MainActivity activity) // активити передаем
    {
        if (instance == null) {
            // создаем обьект с активити
            instance = new player(activity);
        }
        return instance;
    }

    public void setPlaylist(Vector<doResource> vector, m3uClass mc) {
        Logger.d("player", "setPlaylist");
        playlist.clear();
        totalSize = 0;
        totalDuration = 0;
        fileStartPositions.clear();
        for (doResource dres : vector) {
            String extension = "";
            if (dres.uri.lastIndexOf(".") > 0)
                extension = dres.uri.substring(dres.uri.lastIndexOf(".") + 1).toLowerCase();
            if (extension.equals("lkf")) {
                // The default length is size / 6: a size of "60000" gives 10000. When mc is given,
                // its length times 1000 is used unless that is 0. mc is asked with the original
                // .lkf URI, before the rewrite below.
                int fileLen = Integer.parseInt(dres.size) / 6;
                if (mc != null)
                    fileLen = mc.getFileLen(dres.uri) * 1000;
                if (fileLen == 0)
                    fileLen = Integer.parseInt(dres.size) / (6);
                // The caller's doResource object is changed in place, so it now holds the proxy
                // URL.
                dres.uri = String.format("http://127.0.0.1:%d/%s", sp.getPort(), dres.uri.replace(".lkf", ".mp3"));
                playlist.add(dres);
                fileStartPositions.add(totalDuration);
                totalDuration += fileLen;
            }
            // Resources with any other extension are left out of the playlist and the timeline.
            if (extension.equals("mp3")) {
                playlist.add(dres);
                int fileLen = Integer.parseInt(dres.size) / 6;
                if (mc != null)
                    fileLen = mc.getFileLen(dres.uri) * 1000;
                if (fileLen == 0)
                    fileLen = Integer.parseInt(dres.size) / (6);
                fileStartPositions.add(totalDuration);
                totalDuration += fileLen;
            }
        }
    }

    public void playpause() {

        if (bookEnd())
            return;

        if (mp.isPlaying()) {
            paused = true;
            mp.pause();
        } else {
            paused = false;
            mp.start();
        }
    }

    /**
     * From the second file on, picks the first file whose start is above position, then steps
     * back one. With starts 0 and 3000, position = 4000 gives file 1 at 1000, position = 3000
     * file 1 at 0, position = 0 file 0.
     */
    public void playposition(int position) {
        int newFileID = 0;
        for (newFileID = 1; (newFileID < playlist.size()) && (fileStartPositions.get(newFileID) <= position); newFileID++)
            ;
        newFileID--;
        playfile(newFileID, position - fileStartPositions.get(newFileID));
    }

    public void playfile(int fileIndex) {
        playfile(fileIndex, 0);
    }

    public void playfile(int fileIndex, int startTime) {
        Logger.d("player", String.format("playfile #%1$d from position %2$d", fileIndex, startTime));
        if (playlist.size() < 1) return;

        fileid = fileIndex;

        stop();

        // An index one past the last file reports the full duration and signals book end instead
        // of loading anything.
        if (fileid == playlist.size()) {
            if (progressListener != null)
                progressListener.onPlayerProgress(fileid, playlist.size(), totalDuration, totalDuration, 0);
            mainactivity.playController.onBookEnd();
            return;
        }

        Logger.d("player", "playfile: " + playlist.get(fileid).uri);

        Logger.d("player", "reset");
        // reset returns the MediaPlayer to its idle state so setDataSource can be called again
        // after the previous file.
        mp.reset();

        Logger.d("player", "setAudioStreamType");

        if (progressListener != null)
            progressListener.onPlayerProgress(fileid, playlist.size(), fileStartPositions.get(fileid) + startTime, totalDuration, 0);

        try {
            Logger.d("player", "setDataSource");
            // If this throws, the exception is ignored and stopped stays true from stop(), so
            // nothing plays.
            mp.setDataSource(playlist.get(fileIndex).uri);
            startPos = startTime;
            stopped = false;
            paused = false;
            Logger.d("player", "prepareAsync");
            preparing = true;
            seeking = false;
            mp.prepareAsync();

        } catch (Exception e) {

        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.d("player", "onCompletition");
        // A completion that arrives while the next file is being prepared is ignored, so it cannot
        // skip a file.
        if (preparing) {
            Logger.d("player", "in " + (preparing ? "preparing" : "seeking") + " state - skip step to next file");
            return;
        }
        // After the last file, fileid + 1 equals the playlist size, so playfile takes its book-end
        // branch.
        if (fileid < playlist.size())
            playfile(fileid + 1);

    }

    public int getDuration() {
        return totalDuration;
    }


    public int getCurrentPosition() {
        if (fileid < 0)
            return 0;
        if (fileid >= playlist.size()) // возвращаем длительность книги
            return totalDuration;

        int ret = 0;
        try {
            ret = mp.getCurrentPosition();
        } catch (Exception e) {
            Logger.d("player", "getCurrentPosition exception");
        }
        // Book position is the file's timeline start plus the position within the file; a
        // MediaPlayer error counts as 0.
        return fileStartPositions.get(fileid) + ret;
    }

    public void seek(int position) {
        seek(position, true);
    }

    public void seek(int position, boolean update) {

        Logger.d("player", String.format("seekto: %ds", position / 1000));

        // Clamped into the book: with totalDuration 5000, 7000 becomes 4999 and -5 becomes 0.
        if (position >= totalDuration) position = totalDuration - 1;
        if (position < 0) position = 0;

        int newFileID = 0;
        for (newFileID = 1; (newFileID < playlist.size()) && (fileStartPositions.get(newFileID) <= position); newFileID++) ;
        newFileID--;
        Logger.d("player", String.format("select file: %d", newFileID));

        // Progress is reported here only when staying in the same file or when update is false; a
        // file change reports through playfile.
        if (progressListener != null && (newFileID == fileid || !update)) // можн апосмотреть только если нет смены файла, либо ещё и не нужно переключать
            progressListener.onPlayerProgress(newFileID, playlist.size(), position, totalDuration, 0);
        if (!update) return; // если не нужно переключать, то отказываем

        if (newFileID != fileid)
            playfile(newFileID, position - fileStartPositions.get(newFileID));
        else {
            seeking = true;
            // Within the current file a plain seek is enough, with no new preparation.
            mp.seekTo(position - fileStartPositions.get(newFileID));
        }
    }

    public double getRelativePos() {
        if (mp.isPlaying()) {
            // Fraction of the current file played; 0 when not playing or when the duration is
            // below 1.
            if (mp.getDuration() >= 1) return (double) mp.getCurrentPosition() / mp.getDuration();
            else return 0;
        } else
            return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.d("player", "onPrepared");

        preparing = false;
        // A stop made after prepareAsync keeps the prepared file from starting.
        if (stopped) return;
        // With a single file, the estimated length is replaced by the real one.
        if (playlist.size() == 1)
            totalDuration = mp.getDuration();
        if (startPos > 0) {
            seeking = true;
            mp.seekTo(startPos);
        }
        mp.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.d("player", String.format("onInfo (what: %1$d, extra: %2$d)", what, extra));
        // Returning false marks the info event as not handled.
        return false;
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public boolean isPaused() {
        return (!bookEnd() && paused);
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void start() {
        if (bookEnd()) return;
        mp.start();
        paused = false;
    }

    public void pause() {
        if (bookEnd()) return;
        mp.pause();
        paused = true;
    }

    public void stop() {
        stopped = true;
        if (mp.isPlaying())
            mp.stop();
    }

    public boolean bookEnd() {
        // With an empty playlist and fileid 0 this is also true, so playpause, start and pause
        // then do nothing.
        return fileid == playlist.size();
    }

    public void setFileId(int itemid) {

    }

    public int currentFileId() {
        return fileid;
    }


    public void onPulse() {
        if (stopped) return;
        if (preparing) return;
        // Progress goes out only while audio is actually playing, using the book-wide position.
        if (mp.isPlaying()) {
            if (progressListener != null)
                progressListener.onPlayerProgress(fileid, playlist.size(), getCurrentPosition(), totalDuration, 0);
        }
    }

    public int filesCount() {
        return playlist.size();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        seeking = false;
    }
}
