/*
 * Reads the 4-byte MPEG audio header at pos. frameSize checks sync, version and layer and works
 * out the frame length. getFormat runs the same check before it reports sample rate, channels and
 * samples per frame.
 */
package com.av3715.player.bookplayer;

/**
 * MPEG audio Layer III (MP3) frame headers: the 4 bytes at pos, nothing after them is read.
 */
public class MP3Frame
{
    // kbit/s by bitrate index; 0 (free format) and 15 are not usable
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    // Hz by sample rate index, for MPEG-1; MPEG-2 halves it and MPEG-2.5 quarters it
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000, 0};

    private static int version(byte[] buf, int pos) { return (buf[pos + 1] >> 3) & 3; }     // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5

    private static int sampleRate(byte[] buf, int pos) {
        // Example: MPEG-2.5 with rate index 0 gives 44100 >> 2 = 11025 Hz; index 3 gives 0, which
        // frameSize refuses.
        return SAMPLE_RATES[(buf[pos + 2] >> 2) & 3] >> (version(buf, pos) == 3 ? 0 : version(buf, pos) == 2 ? 1 : 2);
    }

    /**
     * Length in bytes of the whole frame whose header is at pos, padding included, e.g. 156 or 157
     * for 22050 Hz at 48 kbit/s. 0 when the bytes are not a usable Layer III header.
     */
    public static int frameSize(byte[] buf, int pos)
    {
        if ((buf[pos] & 0xFF) != 0xFF || (buf[pos + 1] & 0xE0) != 0xE0)
            return 0;
        int version = version(buf, pos);
        // Version 1 is reserved, and the layer bits must be 01, which means Layer III; every other
        // layer is refused.
        if (version == 1 || ((buf[pos + 1] >> 1) & 3) != 1)
            return 0;
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[(buf[pos + 2] >> 4) & 15];
        int sampleRate = sampleRate(buf, pos);
        if (bitrate == 0 || sampleRate == 0)
            return 0;
        int padding = (buf[pos + 2] >> 1) & 1;
        // 144 and 72 are samples per frame divided by 8 (1152/8 and 576/8). Example: MPEG-1 at 128
        // kbit/s and 44100 Hz gives 18432000 / 44100 = 417, or 418 with padding. The largest
        // product, 46,080,000, fits in an int.
        return (version == 3 ? 144 : 72) * bitrate * 1000 / sampleRate + padding;
    }

    /**
     * Sample rate, channels (1 for mono, else 2) and samples per channel in one frame (1152 for
     * MPEG-1, 576 for MPEG-2/2.5). A header frameSize refuses gives sample rate 0.
     */
    public static AudioFormat getFormat(byte[] buf, int pos)
    {
        if (frameSize(buf, pos) == 0)
            return new AudioFormat(0, 0, 0);
        return new AudioFormat(sampleRate(buf, pos),
                ((buf[pos + 3] >> 6) & 3) == 3 ? 1 : 2,
                version(buf, pos) == 3 ? 1152 : 576);
    }
}
