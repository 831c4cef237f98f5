/*
 * Callbacks a player sends for preparation, state changes, completion, a filled cache and playback
 * progress, each with the player.
 */
package com.av3715.player.bookplayer;

import com.av3715.player.structures.PlaybackState;

public interface OnPlaybackProgressListener {
    void onPrepared(PlayerInterface mgr);
    void onStateChanged(PlayerInterface mgr, PlaybackState.State state);
    void onCompletion(PlayerInterface mgr);
    void onCacheFilled(PlayerInterface mgr);
    void onProgress(PlayerInterface mgr, int position, int duration, int bufferedBytes);
}
