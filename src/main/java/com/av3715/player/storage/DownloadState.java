/*
 * Mutable progress record for one download: its stage, a percent, the bytes of the current file
 * and a cancel flag. toString gives the stage name, adding the percent only for PROGRESS.
 */
package com.av3715.player.storage;

public class DownloadState {
    public static enum State {QUEUE, PROGRESS, COMPLETE}
    ;

    public State state;
    public int progress_percente;
    public int progress_bytes;
    /**
     * volatile so a cancel set on one thread is seen by the thread running the download loop,
     * which checks it after each file.
     */
    public volatile boolean download_canceled;

    /**
     * Package-private; progress_bytes always starts at 0 and the cancel flag at false, whatever
     * stage is given.
     */
    DownloadState(State _state, int _progress_percente) {
        state = _state;
        progress_percente = _progress_percente;
        progress_bytes=0;
        download_canceled=false;
    }

    public String toString() {
        switch (this.state) {
            case QUEUE:
                return "QUEUE";
            case PROGRESS:
                return "PROGRESS (" + this.progress_percente + "%)";
            case COMPLETE:
                return "COMPLETE";
        }
        return "?";
    }
}
