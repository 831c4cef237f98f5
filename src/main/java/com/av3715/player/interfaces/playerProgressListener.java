/*
 * Receives playback progress as file index, file count, position, duration and played amount, plus
 * state changes for a PlayerInterface.
 */
package com.av3715.player.interfaces;

import com.av3715.player.bookplayer.PlayerInterface;
import com.av3715.player.structures.PlaybackState;

public interface playerProgressListener {
    public void onPlayerProgress(int fileId, int filesCount, int position, int duration, int played);
    public void onStateChanged(PlayerInterface player, PlaybackState.State state);
}
