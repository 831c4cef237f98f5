/*
 * Wraps raw 16-bit mono samples in a complete WAV byte array with one call.
 */
package com.av3715.player.structures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * In-memory WAV files.
 */
public class WaveFile
{
    /**
     * A whole WAV file: the 44-byte RIFF header for PCM, mono, 16 bits at the given rate, then the
     * samples, all little-endian.
     */
    public static byte[] RawToWav(int sampleRate, short[] samples)
    {
        int dataSize = samples.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: 36 header bytes plus the
        // data, so 1000 samples give 2036.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1)            // PCM
                .putShort((short) 1)            // mono
                .putInt(sampleRate)
                .putInt(sampleRate * 2)         // bytes per second
                .putShort((short) 2)            // bytes per sample frame
                .putShort((short) 16);          // bits per sample
        b.put("data".getBytes()).putInt(dataSize);
        // The short view starts at the buffer's current position, byte 44, and takes its
        // little-endian order, so the samples follow the header directly.
        b.asShortBuffer().put(samples);
        return b.array();
    }
}
