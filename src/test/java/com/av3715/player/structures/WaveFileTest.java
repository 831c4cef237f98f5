/*
 * Checks that WaveFile.RawToWav makes a complete WAV file from 16-bit samples, by parsing it with
 * the JDK's javax.sound reader and comparing the format, length, samples and RIFF size.
 */
package com.av3715.player.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class WaveFileTest {

    @Test
    public void voiceSearchRecordingIsAWholeWavFile() throws Exception {
        // Both extremes and a two-byte value, so that sign and byte order are both checked.
        short[] sentence = {0, 1, -1, 0x1234, Short.MIN_VALUE, Short.MAX_VALUE};
        byte[] wav = WaveFile.RawToWav(16000, sentence);

        // read back by the JDK's own WAV reader
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat f = in.getFormat();
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, f.getEncoding());
        assertEquals(16000f, f.getSampleRate(), 0);
        assertEquals(1, f.getChannels());
        assertEquals(16, f.getSampleSizeInBits());
        assertEquals(false, f.isBigEndian());
        assertEquals(sentence.length, in.getFrameLength());

        byte[] data = in.readAllBytes();
        short[] back = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(back);
        assertArrayEquals(sentence, back);
        // A 44-byte header, then 2 bytes per sample: 6 samples give 56 bytes.
        assertEquals(44 + 2 * sentence.length, wav.length);
        // Bytes 4 to 7 hold the RIFF size, which is the file length less "RIFF" and that field
        // itself: 56 - 8 = 48.
        assertEquals(wav.length - 8, ByteBuffer.wrap(wav, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
