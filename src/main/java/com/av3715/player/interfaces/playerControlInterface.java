/*
 * Controls playback of one book split into numbered files. setBook loads the book; start, pause,
 * stop, seek and playfile then move through it, while tempo, seek mode and rewind mode tune its
 * behaviour. Positions are ints throughout, except file lookup by position, which takes a long.
 */
package com.av3715.player.interfaces;

import com.av3715.player.controllers.playerController;
import com.av3715.player.structures.doBookInfo;

public interface playerControlInterface {
    public void stop();
    public void start();
    public void fadeOut(int seconds);
    public void pause();
    public void seek(int seek);
    public void seek(int position, boolean start);
    public boolean isPreparing();
    public void playposition(int seek);
    public int getCurrentPosition();
    public int getDuration();
    public void playposition(int seek, boolean startImidiately);
    public int currentFileId();
    public int filesCount();
    /**
     * getFileIdByPos and getFileStartPosition convert in both directions between a long book
     * position and a file index.
     */
    public int getFileIdByPos(long pos);
    public long getFileStartPosition(int fileId);
    public boolean isDownloaded();
    public void playfile(int fileId);
    public void playfile(int fileId, int seek, boolean startImidiately);
    public void playpause();

    public int getCurrentFileDuration();
    public int getCurrentFilePosition();
    int getFileDuration();

    /**
     * Progress and playback-state callbacks go to the listener set here.
     */
    public void setProgressListener(playerProgressListener progressListener);
    public void onPulse();
    /**
     * The flag chooses the experimental playback path, which isExperimentalModuleUsing later
     * reports.
     */
    public void setBook(doBookInfo book, boolean experimentalPlayback);
    public void setSeekMode(int seekMode);
    public void setRelativeDuration(boolean relativeDuration);
    public boolean isPaused();
    public boolean isPlaying();
    public void setTempo(int tempo);
    public int getTempo();
    public boolean bookEnd();
    public boolean setTempoSupported();
    public void setSessionID(String id);
    public boolean isExperimentalModuleUsing();
    public void cleanup();
    public void setPreviousNextToRewindMode(boolean rewind);
    public void setPlayerController(playerController playerController);
    public void setBookUserRate(int userRate);
}
