/*
 * Receives autostop events: a request to stop playback, and timeout changes passed as text.
 */
package com.av3715.player.interfaces;

/**
 * Interface for objects notified by autostop
 */
public interface autostopOnAutoStopListener {
    /**
     * notify object that it should stop player.
     */
    public void onAutoStop();

    public void onStateChanged(String timeout);
}
