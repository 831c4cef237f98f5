/*
 * Exercises three ways of entering a library search: letter by letter with swipes, the phone's
 * recogniser fed by the hear command, and the app's own recorder fed a generated WAV through the
 * mic command. start, run and assertHas come from SelfSpeakTest. calls filters the requests logged
 * by server.LibraryServer, so tests can check what reached the server. tone writes its audio into
 * a per-test temporary folder. The last test drives SentenceRecorder directly with the activity's
 * begin, end and error sounds.
 */
package com.av3715.player;

import static com.av3715.player.SelfSpeakTest.assertHas;
import static com.av3715.player.SelfSpeakTest.run;
import static com.av3715.player.SelfSpeakTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.av3715.player.audioinput.SentenceRecorder;

import device.Device;

/** Searching the library by the spoken keyboard, by the phone's recogniser and by recorded speech. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Gives each test a fresh folder, deleted afterwards, for tone's file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 16 kHz mono WAV file: a second of 440 Hz tone, loud enough to be voice for the VAD. */
    File tone() throws Exception {
        // 16000 samples at 2 bytes each: one second at 16 kHz fills 32000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        // i / 16000 is the time in seconds, so 440 cycles fill the second; amplitude 8000 is about
        // a quarter of the 16-bit range.
        for (int i = 0; i < 16000; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        // Signed 16-bit mono with bigEndian false, matching the buffer's little-endian order.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        File f = folder.newFile("tone.wav");
        // The stream length is given in frames (16000), not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, 16000), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        // Keeps, in logged order, every server call starting with prefix; an empty prefix keeps
        // them all.
        for (String c : server.LibraryServer.calls()) if (c.startsWith(prefix)) found.add(c);
        return found;
    }

    @Test
    public void spokenKeyboardSearch() {
        Device d = start();
        // A long swipe down opens the spoken keyboard, which reads its prompt and then the first
        // letter.
        assertHas(d.run("swipe down long"), "Поиск по библиотеке.\nВведите текст.\nа\n");
        assertHas(d.run("swipe down"), "Введено а. Далее.\nЗавершить ввод");
        // Four right swipes move along the letters; the fifth reaches the one checked next.
        run(d, "swipe right", "swipe right", "swipe right", "swipe right");
        assertHas(d.run("swipe right"), "say: д\n");
        assertHas(d.run("swipe down"), "Введено ад. Далее.");
        // back takes the last letter away
        assertHas(d.run("swipe up"), "Введено а. Далее.");
        assertHas(d.run("swipe down"), "Введено ад. Далее.");
        // A further swipe down on the entered text completes the input and lists the results.
        assertHas(d.run("swipe down"), "Результаты поиска: ад.\nИван Петров - Летний сад (Анна Лебедева)");
        // The search reached the server with the entered text as searchrequest.
        assertTrue(calls("").contains("getQuestions searchrequest=ад"));
    }

    @Test
    public void recogniserSearchesAndTakesVoiceCommands() {
        // start takes a preference name and value; here voice search sounds are on, so the start
        // and stop sounds appear in the output.
        Device d = start("prefVoiceSearchSounds", true);
        d.run("swipe down");
        // hear with no words is a recognition that found nothing, which is spoken as not
        // recognised.
        assertHas(d.run("hear"), "say: Фраза не распознана");
        assertHas(d.run("swipe down"), "sound: voice_search_start");
        String found = d.run("hear сад");
        assertHas(found, "sound: voice_search_stop");
        assertHas(found, "Результаты поиска: сад.\nИван Петров - Летний сад (Анна Лебедева)");
        d.run("swipe up");
        d.run("swipe down");
        // A phrase matching a command opens a system intent instead of searching.
        assertHas(d.run("hear настройки системы"), "system: android.settings.SETTINGS");
        d.run("swipe down");
        String settings = d.run("hear настройки программы");
        assertHas(settings, "screen: ");
        assertHas(settings, "say: Настройки программы");
        d.run("back");
        d.run("swipe down");
        // The exit command asks for confirmation; the next swipe down confirms it and the app
        // finishes.
        assertHas(d.run("hear выход из программы"), "Если вы хотите выйти из программы проведите вниз в течении трёх секунд.");
        assertHas(d.run("swipe down"), "app: finished");
    }

    @Test
    public void recogniserScreenAnswersTheListInScreenReaderMode() {
        // Started through Device with only an account instead of SelfSpeakTest.start; results then
        // come back as a numbered screen list rather than spoken lines.
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("prefEmail", "reader@library.example");
        prefs.put("prefPassword", "1234");
        Device d = Device.start(prefs);
        // Dismisses up to three start-up dialogs, stopping as soon as none is shown.
        for (int i = 0; i < 3 && d.run("screen").contains("dialog:"); i++) d.run("tap Нет");
        d.run("tap Поиск");
        // The first recognition got no words, which here gives a toast.
        assertHas(d.run("hear"), "toast: Не удалось распознать речь");
        // A second tap fires the platform's recognise-speech intent, which the following hear
        // answers.
        assertHas(d.run("tap Поиск"), "system: android.speech.action.RECOGNIZE_SPEECH");
        d.run("hear сад");
        assertHas(d.run("screen"), "Результаты поиска: сад\n1. Иван Петров - Летний сад (Анна Лебедева)");
    }

    @Test
    public void recordedSpeechIsCutSentAndSilenceSoundsAnError() throws Exception {
        Device d = start("prefVoiceSearchAudioInput", true);
        assertHas(d.run("swipe down"), "sound: audio_initiate");
        // mic plays the given WAV file into the recorder.
        String found = d.run("mic " + tone());
        assertHas(found, "sound: audio_end");
        assertHas(found, "Все книги.\nИван Петров - Летний сад (Анна Лебедева)");
        List<String> sent = calls("getQuestions voiceinputru");
        assertEquals(1, sent.size());
        // The logged call gives the upload's size as "(N bytes WAV)"; the number is pulled out.
        Matcher m = Pattern.compile("\\((\\d+) bytes WAV\\)").matcher(sent.get(0));
        assertTrue(sent.get(0), m.find());
        // the second of speech with the recorder's margins, not the whole seven-second buffer
        int bytes = Integer.parseInt(m.group(1));
        // 32000 is the tone's PCM size; a whole seven-second buffer at 16 kHz would be 224000
        // bytes, far above the 128000 bound.
        assertTrue(sent.get(0), bytes > 32000 && bytes < 32000 * 4);

        d.run("swipe up");
        assertHas(d.run("swipe down"), "sound: audio_initiate");
        // With no input the recorder gives up within four seconds and plays its error sound.
        assertHas(d.run("wait 4"), "sound: sentence_error");
        // Still one call: the silent attempt sent nothing.
        assertEquals(1, calls("getQuestions voiceinputru").size());
    }

    /** One recorder started again hears the new sentence; stopped during its beep, it records nothing. */
    @Test
    public void aRecorderStartedAgainHearsItsNewSentenceAndOneStoppedDuringItsBeepRecordsNothing() throws Exception {
        Device d = start();
        MainActivity m = d.main();
        List<short[]> heard = new ArrayList<>();
        // Built directly from the activity's three sounds, outside any screen flow.
        SentenceRecorder recorder = new SentenceRecorder(m.sentence_begin, m.sentence_end, m.sentence_error);
        recorder.start(heard::add);
        d.run("wait 4");
        recorder.start(heard::add);
        d.run("wait 1");
        d.run("mic " + tone());
        d.run("wait 3");
        // Two sentences in all across both starts; the second holds the tone, so it has more than
        // 16000 samples.
        assertEquals(2, heard.size());
        assertTrue("heard " + heard.get(1).length, heard.get(1).length > 16000);

        SentenceRecorder stopped = new SentenceRecorder(m.sentence_begin, m.sentence_end, m.sentence_error);
        stopped.start(heard::add);
        // Interrupted straight after start, during its starting sound; four seconds later heard
        // must be unchanged.
        stopped.interrupt();
        d.run("wait 4");
        assertEquals(2, heard.size());
    }
}
