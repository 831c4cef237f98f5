/*
 * Applies linear gain ramps in place to 16-bit little-endian PCM samples held in byte arrays.
 */
package com.av3715.player.bookplayer;

public class DSPUtils
{

    /**
     * Ramps at most the first 128 bytes. Fade-in scales the sample at relative byte k by k/N, and
     * fade-out by (N-k)/N; fade-out also zeroes the rest of the region. For example, k 64 of 128
     * halves the sample.
     */
    public static final void fadeIt(byte[] buf, int offset, int size, boolean fadeout)
    {
        int N = 128;
        if (size < N)
            N = size;

        for (int i = offset; i < offset + N - 1; i += 2)
        {
            short sample = (short) ((buf[i + 1] & 0xFF) << 8 | (buf[i] & 0xFF));
            if (!fadeout)
                sample = (short) (sample * ((i - offset) / (double) N));
            else
                sample = (short) (sample * ((N - (i - offset)) / (double) N));
            buf[i] = (byte) (sample & 0xFF);
            buf[i + 1] = (byte) ((sample >> 8) & 0xFF);
        }

        if (fadeout)
        {
            for (int i = offset + N; i < offset + size; i++)
                buf[i] = 0;
        }

        Logger.d("DSPUtils", fadeout ? "fadeOut" : "fadeIn");
    }

    /**
     * The ramp spans totalSize bytes and offset places this buffer inside it. For example,
     * totalSize 1000 with offset 500 scales the first sample by 0.5; samples past totalSize are
     * zeroed.
     */
    public static final void fadeOut(byte[] buf, int size, long offset, long totalSize)
    {
        for (int i = 0; i < size; i += 2)
        {
            short sample = (short) ((buf[i + 1] & 0xFF) << 8 | (buf[i] & 0xFF));
            if ((i + offset) < totalSize)
                sample = (short) (sample * ( (totalSize - i - offset) / (double) totalSize));
            else
                sample = 0;
            buf[i] = (byte) (sample & 0xFF);
            buf[i + 1] = (byte) ((sample >> 8) & 0xFF);
        }
    }
}
