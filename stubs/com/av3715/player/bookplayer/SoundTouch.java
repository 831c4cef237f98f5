// Stand-in for the native time-stretch and stream-filter library (see the class comment).
package com.av3715.player.bookplayer;

import com.av3715.player.LkfBlockFilter;

import sonic.Sonic;

/**
 * Stand-in for the native time-stretch library, which cannot be loaded here. Tempo changes at
 * constant pitch are handed on to Debian's libsonic-java (sonic.Sonic); the .lkf stream filter is
 * the project's own userInputFix (through LkfBlockFilter). All PCM is 16-bit little-endian,
 * interleaved.
 */
public class SoundTouch
{
    private Sonic sonic = null;
    // streamFilter runs on the download thread while processSamples runs on the player's thread,
    // so the two keep separate state and separate locks.
    private final LkfBlockFilter filter = new LkfBlockFilter();

    public SoundTouch()
    {
    }

    /**
     * Starts afresh for sampleRate, channels and tempo in percent over normal speed (20 is 1.2x).
     */
    public synchronized void init(int sampleRate, int channels, int tempo)
    {
        sonic = new Sonic(sampleRate, channels);
        sonic.setSpeed(1f + tempo / 100f);
    }

    /**
     * Takes the inBytes at the start of buf and puts the stretched output ready so far in their
     * place, at most capacity bytes. Returns the output's length.
     */
    public synchronized int processSamples(byte[] buf, int inBytes, int capacity)
    {
        sonic.writeBytesToStream(buf, inBytes);
        return sonic.readBytesFromStream(buf, capacity);
    }

    /**
     * Pushes out the samples still held, for getSamples.
     */
    public synchronized void flush()
    {
        if (sonic != null) sonic.flushStream();
    }

    public synchronized int getSamples(byte[] buf, int maxBytes)
    {
        return sonic == null ? 0 : sonic.readBytesFromStream(buf, maxBytes);
    }

    /**
     * Undoes the .lkf scrambling of buf[0..len) in place, block by 512-byte block.
     */
    public void streamFilter(byte[] buf, int len)
    {
        filter.detach(buf, len);
    }
}
