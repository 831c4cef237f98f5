/*
 * Contract for a streaming audio player. A data source is set, optionally with a decoder start
 * position, and prepareAsync makes it ready, while events go to the listener set with
 * setOnPlaybackProgressListener. start, pause, seekTo, stop and reset drive playback, and tempo,
 * stream type, the next data source and fade-out are further controls. The query methods report
 * state, position, duration, the current URL and whether the download is complete.
 */
package com.av3715.player.bookplayer;

import java.io.IOException;

public interface PlayerInterface {

    public void prepareAsync();
    public void setSessionID(String sessionID);
    public void setAudioStreamType(int type);
    public void setAudioStreamTypeMusic();
    public boolean setTempoSupported();
    public void setTempo(int tempo) throws Exception;
    public int getTempo();
    public int getDuration();
    public boolean streamFilterSupported();
    public void seekTo(int position);
    public void pause();
    public int getPlayedDuration();
    public int getCurrentPosition();
    public void setNextDataSource(String url);
    public void start();
    public void reset();
    public void cleanup();
    public void setOnPlaybackProgressListener(OnPlaybackProgressListener listener);
    public void setDataSource(String src) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;
    public void setDataSource(String src, int decoderPosition) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;
    public boolean isPlaying();
    public boolean isPreparing();
    public boolean isPrepared();
    public String currentURL();
    public void unregisterListeners();
    public void stop();
    public void fadeOut(int seconds);
    public void cancelFadeOut();
    public boolean isDownloaded();
}
