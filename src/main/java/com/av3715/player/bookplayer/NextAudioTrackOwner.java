/*
 * Declares a single hook that takes an AudioTrack and returns a boolean result.
 */
package com.av3715.player.bookplayer;

import android.media.AudioTrack;

public interface NextAudioTrackOwner {
    boolean transferAudioTrack(AudioTrack audioTrack);
}
