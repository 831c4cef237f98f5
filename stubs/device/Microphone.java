/*
 * Stand-in for the device's microphone under Robolectric: AudioRecord reads 16-bit mono samples at
 * the rate it was opened with, as fast as the device's clock (the looper clock Device advances)
 * goes, so a recording lasts as long in device time as it would on a phone. The room is silent
 * but for what the user says: `mic <file.wav>` speaks the file into the running recording.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static volatile Microphone recording;
    static volatile short[] speech = new short[0];   // what the user says, not yet heard
    static volatile int spoken;

    final AudioRecord recorder;
    final long start = SystemClock.uptimeMillis();
    volatile long heard;          // samples handed to the app so far
    volatile long lastRead = start;
    volatile boolean reading;

    Microphone(AudioRecord recorder) {
        this.recorder = recorder;
    }

    static void install(Device d) {
        // the user allowed the app to record when it asked
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recording = null;
        ShadowAudioRecord.setSourceProvider(r -> {
            Microphone m = recording;
            if (m == null || m.recorder != r) recording = m = new Microphone(r);
            return m;
        });
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        reading = true;
        // The blocking flag is ignored: even a non-blocking read waits until the device clock has
        // produced every sample asked for, whereas AudioRecord's READ_NON_BLOCKING returns at once
        // with what is there.
        try {
            while ((SystemClock.uptimeMillis() - start) * recorder.getSampleRate() / 1000 < heard + size) Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        } finally {
            reading = false;
        }
        // Each short counts as one sample, so a recorder opened in stereo gets mono speech, and
        // its reads take twice the device time they would on a phone.
        for (int i = 0; i < size; i++) {
            short[] s = speech;
            data[offset + i] = spoken < s.length ? s[spoken++] : 0;
        }
        heard += size;
        lastRead = SystemClock.uptimeMillis();
        return size;
    }

    /** The user speaks a WAV file into the microphone while the app records; returns when it stops. */
    static void speak(Device d, String file) {
        Microphone m = recording;
        if (m == null || !m.recording()) throw new IllegalArgumentException("the microphone is not recording");
        try {
            speech = pcm(new File(file), m.recorder.getSampleRate());
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + file + ": " + e.getMessage());
        }
        spoken = 0;
        while (m.recording()) d.pump(100);
        speech = new short[0];
    }

    /** A recorder reads, or has read in the last 300 ms of device time. */
    boolean recording() {
        return reading || SystemClock.uptimeMillis() - lastRead < 300;
    }

    /** The file's sound as 16-bit mono samples at the given rate. */
    static short[] pcm(File file, int rate) throws Exception {
        AudioFormat mono = new AudioFormat(rate, 16, 1, true, false);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(mono, AudioSystem.getAudioInputStream(file))) {
            byte[] b = in.readAllBytes();
            short[] s = new short[b.length / 2];
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            return s;
        }
    }
}
