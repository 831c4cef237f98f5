/*
 * Wraps the State enum, which lists five playback states, starting with UNDEFINED.
 */
package com.av3715.player.structures;

public class PlaybackState
{
    public enum State
    {
        UNDEFINED,
        PLAY,
        PAUSE,
        COMPLETE,
        ERROR
    }
}
