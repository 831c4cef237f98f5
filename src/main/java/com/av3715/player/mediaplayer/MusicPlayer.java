/*
 * Adapts an Android MediaPlayer to the app's PlayerInterface by forwarding transport calls to it
 * and keeping some extra state. A caller sets a source, optionally with a start position, and then
 * calls prepareAsync. When the player calls back onPrepared, any pending start position is applied
 * and the progress listener is told. Seeks and position queries record the range played since the
 * last seek, which getPlayedDuration reports. Interface features this player lacks, such as tempo
 * or fading, are empty methods or report that they are unsupported.
 */
package com.av3715.player.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.bookplayer.OnPlaybackProgressListener;
import com.av3715.player.bookplayer.PlayerInterface;

import java.io.IOException;

public class MusicPlayer implements PlayerInterface, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private MediaPlayer mp;

    /**
     * Only onPrepared sets this, and setDataSource clears it. isPreparing returns its negation, so
     * the player also counts as preparing before prepareAsync is called.
     */
    boolean prepared = false;
    /**
     * Start position to seek to once prepared; -1 means there is none.
     */
    int seekOnPrepare = -1;
    OnPlaybackProgressListener onPlaybackProgressListener = null;
    /**
     * Positions in milliseconds: the last seek target and the last position read.
     * getPlayedDuration subtracts the first from the second.
     */
    long listenedStartPos = 0;
    long currentPos = 0;

    String url = "";

    public MusicPlayer(){
        mp = new MediaPlayer();
    }

    /**
     * Every other method dereferences mp, so none of them may be called after this one.
     */
    public void release(){
        mp.release();
        mp = null;
    }

    public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        url = path;
        mp.setDataSource(path);

        // Listeners are registered again for each new source. The state below is reset so that a
        // previous source's pending seek or played range does not carry over.
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);

        prepared = false;
        seekOnPrepare = -1;
        listenedStartPos = 0;
        currentPos = 0;
    }

    public void prepareAsync() {
        mp.prepareAsync();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public void start() {
        mp.start();
    }

    public void pause() {
        mp.pause();
    }

    public void stop() {
        mp.stop();
    }

    public void reset() {
        mp.reset();
    }

    public void setAudioStreamType(int streamType) {
        mp.setAudioStreamType(streamType);
    }

    public int getCurrentPosition() {
        // Caches the position for getPlayedDuration, so that value only moves forward when this
        // method is called.
        return (int)(currentPos = mp.getCurrentPosition());
    }

    public void seekTo(int msec) {
        currentPos = listenedStartPos = msec;
        mp.seekTo(msec);
    }

    public int getDuration() {
        return mp.getDuration();
    }

    @Override
    public void setOnPlaybackProgressListener(OnPlaybackProgressListener listener) {
        onPlaybackProgressListener = listener;
    }

    @Override
    public void setTempo(int tempo) throws Exception {
        throw new Exception("Tempo change not supported!");
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void unregisterListeners() {
        onPlaybackProgressListener = null;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void fadeOut(int seconds) {

    }

    @Override
    public void cancelFadeOut() {

    }

    @Override
    public void setSessionID(String session_id) {

    }

    @Override
    public void setAudioStreamTypeMusic() {
        setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean streamFilterSupported() {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.d("MusicPlayer", "onCompletition");
        if (onPlaybackProgressListener!=null)
            onPlaybackProgressListener.onCompletion(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.d("MusicPlayer", "onPrepared");
        prepared = true;
        // Only a positive position triggers a seek, so a start position of 0 leaves the position
        // unchanged.
        if (seekOnPrepare > 0){
            seekTo(seekOnPrepare);
            seekOnPrepare = -1;
        }
        if (onPlaybackProgressListener!=null)
            onPlaybackProgressListener.onPrepared(this);
    }

    @Override
    public boolean isPreparing() {
        return !prepared;
    }

    @Override
    public boolean setTempoSupported() {
        return false;
    }

    @Override
    public int getTempo() {
        return 0;
    }

    @Override
    public int getPlayedDuration() {
        // Example: after seekTo(60000) and a later getCurrentPosition that returns 90000, this
        // gives 30000. A negative difference is clamped to 0.
        int dur = (int)(currentPos-listenedStartPos);
        return (dur<0)?0: dur ;
    }

    @Override
    public void setDataSource(String url, int startPosition) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        setDataSource(url);
        // This is set after setDataSource, because that call resets it to -1. onPrepared then
        // performs the seek.
        seekOnPrepare = startPosition;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public String currentURL() {
        return url;
    }

    @Override
    public void setNextDataSource(String data_source) {

    }

}
