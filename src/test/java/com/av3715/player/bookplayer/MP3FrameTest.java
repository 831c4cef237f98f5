package com.av3715.player.bookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The files in src/test/resources/mp3 are one second of a 440 Hz tone (16-bit WAV written by
 * Python's wave module) encoded with Debian's lame 3.100:
 *   lame -m m -b 48 --cbr tone22050m.wav mono22050-48k.mp3          (22050 Hz mono)
 *   lame -m j -b 128 --cbr tone44100s.wav stereo44100-128k.mp3      (44100 Hz joint stereo)
 */
public class MP3FrameTest {

    static byte[] read(String name) throws Exception {
        try (InputStream in = MP3FrameTest.class.getResourceAsStream("/mp3/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Walks the file frame by frame, as MP3Frames does once locked: the frames must tile it. */
    static TreeSet<Integer> frameSizes(byte[] mp3) {
        TreeSet<Integer> sizes = new TreeSet<>();
        int pos = 0;
        while (pos < mp3.length) {
            int size = MP3Frame.frameSize(mp3, pos);
            assertTrue("frame at " + pos, size > 0);
            sizes.add(size);
            pos += size;
        }
        assertEquals(mp3.length, pos);
        return sizes;
    }

    @Test
    public void framesOfLameFiles() throws Exception {
        byte[] mono = read("mono22050-48k.mp3");
        assertEquals("[156, 157]", frameSizes(mono).toString());
        AudioFormat f = MP3Frame.getFormat(mono, 0);
        assertEquals(22050, f.sample_rate);
        assertEquals(1, f.channels_count);
        assertEquals(576, f.samples_per_frame);

        byte[] stereo = read("stereo44100-128k.mp3");
        assertEquals("[417, 418]", frameSizes(stereo).toString());
        f = MP3Frame.getFormat(stereo, 0);
        assertEquals(44100, f.sample_rate);
        assertEquals(2, f.channels_count);
        assertEquals(1152, f.samples_per_frame);
    }

    @Test
    public void notAFrameHeader() throws Exception {
        byte[] mono = read("mono22050-48k.mp3");
        // inside a header, and an ID3 tag
        assertEquals(0, MP3Frame.frameSize(mono, 1));
        assertEquals(0, MP3Frame.frameSize("ID3\u0004".getBytes("ISO-8859-1"), 0));
        // the first header with one field made reserved or unusable at a time
        int[][] spoil = {
                {1, 0x18, 0x08},    // version 01 (reserved)
                {1, 0x06, 0x00},    // layer 00 (reserved)
                {1, 0x06, 0x04},    // layer II: not MP3
                {2, 0xF0, 0x00},    // bitrate index 0 (free format)
                {2, 0xF0, 0xF0},    // bitrate index 15
                {2, 0x0C, 0x0C},    // sample rate index 3
        };
        for (int[] s : spoil) {
            byte[] h = {mono[0], mono[1], mono[2], mono[3]};
            h[s[0]] = (byte) ((h[s[0]] & ~s[1]) | s[2]);
            assertEquals(0, MP3Frame.frameSize(h, 0));
            // MP3Frames takes sample rate 0 as "not ready"
            assertEquals(0, MP3Frame.getFormat(h, 0).sample_rate);
        }
    }
}
