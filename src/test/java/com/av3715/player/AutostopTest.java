/*
 * Tests autostop end to end through the Device commands. The first test sets a spoken warning and
 * a fade-out in the settings and picks the 70-second interval. It samples the decoded audio with a
 * ShadowAudioTrack listener to see the volume drop. The second test calls MainActivity and its
 * playController directly to check the default tones, then the spoken forms.
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import device.Device;

/** Autostop: the dialog sets an interval, a minute ahead a warning, at the end playback stops. */
@RunWith(RobolectricTestRunner.class)
public class AutostopTest {

    /**
     * Written by the audio data listener and read by loudness, hence volatile.
     */
    static volatile int loudest;

    /** The loudest sample the speaker plays from now on. */
    static int loudness(int ms, Device d) {
        loudest = 0;
        d.run("wait " + ms / 1000.0);
        return loudest;
    }

    @Test
    public void theSeventySecondIntervalWarnsAMinuteAheadThenFadesAndPauses() throws Exception {
        Device d = Reader.online();
        d.run("menu Настройки");
        d.run("tap Предупреждение за минуту до автостопа");
        d.run("tap Голосовое сообщение");
        d.run("tap Действие автостопа");
        d.run("tap Плавное затухание");
        d.run("back");
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            for (int i = 0; i + 1 < pcm.length; i += 2)
                loudest = Math.max(loudest, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
        });
        Reader.play(d, "Долгая");
        assertHas(d.run("tap player_autostop"), "item: одна минута десять секунд");
        d.run("tap одна минута десять секунд");
        long start = System.currentTimeMillis();
        d.run("back");
        assertHas(d.run("screen"), "player_autostop: Автостоп - одна минута десять секунд");

        // With 70 s set, the one-minute warning is due about 10 s in, so it must be absent by 8.5
        // s and present by 12 s.
        String early = Reader.until(d, start, 8500);
        assertFalse(early, early.contains("Автостоп через одну минуту"));
        assertHas(Reader.until(d, start, 12000), "say: Автостоп через одну минуту");

        Reader.until(d, start, 44000);
        int full = loudness(2000, d);
        Reader.until(d, start, 64000);
        int fading = loudness(2000, d);
        // The fade is judged by peak level: peaks above 4000 at full volume, and late in the fade
        // below half of that.
        assertTrue("full " + full + ", fading " + fading, full > 4000 && fading < full / 2);

        Reader.until(d, start, 72000);
        String paused = d.run("screen");
        assertHas(paused, "title: av3715PocketReader / Пауза (автостоп)");
        assertHas(paused, "player_playpause: Воспроизвести");
        d.run("wait 2");
        // An unchanged position across two seconds shows that playback really stopped, not just
        // its label.
        assertEquals(Reader.seconds(paused, "player_position"), Reader.seconds(d.run("screen"), "player_position"));
    }

    /** The warning and the stop sound their tones by default, and speak when set to speech. */
    @Test
    public void theWarningAndTheStopSoundOrSpeakAsSet() throws Exception {
        Device d = Reader.online();
        Reader.stories(d, "tap", "Иван Петров - Летний сад (Анна Лебедева)");
        MainActivity m = d.main();
        m.updatePlaybackProgress(0, 2, 1000, 13824, true);
        assertTrue(m.autostop_notify.isPlaying());
        m.playController.onAutoStop();
        assertTrue(m.autostop.isPlaying());
        assertHas(d.run("screen"), "Пауза (автостоп)");

        // Resumes playback from the autostop pause before both preferences are switched to speech.
        d.run("tap player_playpause");
        d.run("pref prefAutostopNotify tts");
        d.run("pref prefAutostop tts");
        m.updatePlaybackProgress(0, 2, 2000, 13824, true);
        assertHas(d.run("screen"), "say: Автостоп через одну минуту");
        m.playController.onAutoStop();
        String out = d.run("screen");
        // The newline requires the spoken line to be exactly "Автостоп", so the earlier warning
        // text cannot satisfy it.
        assertHas(out, "say: Автостоп\n");
        assertHas(out, "Пауза (автостоп)");
    }
}
