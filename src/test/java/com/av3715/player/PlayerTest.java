package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static com.av3715.player.Reader.seconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import device.Audio;
import device.Device;
import device.Media;

/**
 * The player on the device stand-in against the library stand-in. The three books take three
 * paths: 1001 (.mp3, 13.8 s in two fragments) streams through MediaPlayer, 1002 (.lkf, the same
 * lengths) through the app's StreamProxy, 1003 (lkfsplits, 9.2 s) through the BookPlayer stack.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Starts the app with the reader's account and plays a book from a catalogue list. */
    static Device open(String list, int row) throws Exception {
        Device d = Reader.start();
        d.run("tap Каталог");
        d.run("tap " + list);
        assertHas(d.run("tap " + row), "toast: Начало книги");
        return d;
    }

    static void assertBetween(String screen, String field, int from, int to) {
        int s = seconds(screen, field);
        assertTrue(field + " " + s + " not in " + from + ".." + to + " in:\n" + screen, s >= from && s <= to);
    }

    /** Book time per speaker time while the device waits: 1.0 when the sound is not stretched. */
    static double stretch(Device d, double wait) {
        int position = d.main().playController.getPlayer().getCurrentPosition();
        double played = Audio.playedMs;
        d.run("wait " + wait);
        return (d.main().playController.getPlayer().getCurrentPosition() - position) / (Audio.playedMs - played);
    }

    /** The speaker stays silent while the device waits a second. */
    static void assertSilent(Device d) {
        double played = Audio.playedMs;
        d.run("wait 1");
        assertEquals("the speaker played on", played, Audio.playedMs, 100);
    }

    @Test
    public void eachBookPlaysFromItsListOnItsOwnPath() throws Exception {
        Device d = open("Рассказы", 1);
        String mp3 = d.run("screen");
        assertHas(mp3, "player_title: Иван Петров - Летний сад (Анна Лебедева)");
        assertHas(mp3, "player_file: 1 из 2");
        assertHas(mp3, "player_duration: 0:00:13");
        assertFalse("MediaPlayer has no tempo:\n" + mp3, mp3.contains("player_current_tempo"));
        d.run("wait 2");
        String later = d.run("screen");
        assertBetween(later, "player_position", seconds(mp3, "player_position") + 1, seconds(mp3, "player_position") + 4);
        assertBetween(later, "player_remain", 12 - seconds(later, "player_position"), 14 - seconds(later, "player_position"));

        d.run("back");
        assertHas(d.run("tap 2"), "toast: Начало книги");
        double played = Audio.playedMs;
        String lkfsplits = d.run("screen");
        assertHas(lkfsplits, "player_title: Иван Петров - Осенний дождь (Борис Орлов)");
        assertHas(lkfsplits, "player_duration: 0:00:09");
        assertHas(lkfsplits, "player_current_tempo: Скорость: 100%");
        d.run("wait 2");
        assertBetween(d.run("screen"), "player_position", seconds(lkfsplits, "player_position") + 1, seconds(lkfsplits, "player_position") + 4);
        assertTrue("the speaker played " + (Audio.playedMs - played) + " ms", Audio.playedMs - played > 1500);

        d.run("back");
        d.run("back");
        d.run("tap Повести");
        assertHas(d.run("tap 1"), "toast: Начало книги");
        String lkf = d.run("screen");
        assertHas(lkf, "player_title: Ольга Сидорова - Зимняя дорога (Борис Орлов)");
        assertHas(lkf, "player_file: 1 из 2");
        d.run("wait 2");
        assertBetween(d.run("screen"), "player_position", seconds(lkf, "player_position") + 1, seconds(lkf, "player_position") + 4);
        // MediaPlayer was given the app's proxy, which unscrambles the .lkf as it serves it
        assertTrue(Media.opened.toString(), Media.opened.stream().anyMatch(
                s -> s.matches("http://127\\.0\\.0\\.1:\\d+/https://library\\.example/books/1002/01\\.mp3")));
    }

    @Test
    public void playPauseByButtonKeyAndSessionAndTheQuickSecondPressStepsBack() throws Exception {
        Device d = open("Рассказы", 1);
        d.run("wait 3");
        d.run("tap player_playpause");
        String paused = d.run("screen");
        assertHas(paused, "av3715PocketReader / Пауза");
        assertHas(paused, "player_playpause: Воспроизвести");
        d.run("wait 1");
        assertEquals(seconds(paused, "player_position"), seconds(d.run("screen"), "player_position"));
        d.run("tap player_playpause");
        String resumed = d.run("screen");
        assertHas(resumed, "av3715PocketReader / Прослушивание");
        assertHas(resumed, "player_playpause: Пауза");
        assertBetween(resumed, "player_position", seconds(paused, "player_position"), seconds(paused, "player_position") + 2);

        // pressed again within 1.5 s, pause goes 15 s back (to the start here) and plays on there
        d.run("tap player_playpause");
        d.run("tap player_playpause");
        assertBetween(d.run("screen"), "player_position", 0, 1);
        d.run("wait 3");
        String after = d.run("screen");
        assertHas(after, "player_file: 1 из 2");
        assertBetween(after, "player_position", 3, 6);

        assertHas(d.run("key MEDIA_PLAY_PAUSE") + d.run("screen"), "player_playpause: Воспроизвести");
        d.run("wait 1");
        assertHas(d.run("key MEDIA_PLAY_PAUSE") + d.run("screen"), "player_playpause: Пауза");

        // the media session: a headset while the window is not in front, or a remote control
        d.run("session pause");
        assertHas(d.run("session") + d.run("screen"), "session: paused");
        d.run("session play");
        d.run("wait 1.2");
        String session = d.run("session") + d.run("screen");
        assertHas(session, "player_playpause: Пауза");
        assertHas(session, "speed 1.0");

        // the BookPlayer stack stops its sound and goes on from where it stopped
        d.run("back");
        d.run("tap 2");
        d.run("wait 1");
        d.run("tap player_playpause");
        String bookPaused = d.run("screen");
        assertSilent(d);
        double played = Audio.playedMs;
        d.run("tap player_playpause");
        d.run("wait 1");
        assertTrue(Audio.playedMs - played > 500);
        assertBetween(d.run("screen"), "player_position", seconds(bookPaused, "player_position") + 1,
                seconds(bookPaused, "player_position") + 3);
    }

    @Test
    public void nextPreviousFragmentAndRewindStepsWhilePaused() throws Exception {
        Device d = open("Повести", 1);
        d.run("wait 1");
        assertHas(d.run("tap player_next"), "toast: 2");
        String second = d.run("screen");
        assertHas(second, "player_file: 2 из 2");
        assertBetween(second, "player_position", 7, 9);
        d.run("wait 1");
        assertHas(d.run("key MEDIA_PREVIOUS"), "toast: Начало книги");
        String first = d.run("screen");
        assertHas(first, "player_file: 1 из 2");
        assertBetween(first, "player_position", 0, 1);

        // while paused, next and previous step the position to resume from
        d.run("tap player_playpause");
        int at = seconds(d.run("screen"), "player_position");
        // (the paused screen may show the position of up to a second before the press)
        assertHas(d.run("tap player_next"), "toast: Перемотка десять секунд");
        assertBetween(d.run("screen"), "player_position", at + 10, at + 11);
        assertHas(d.run("tap player_next"), "toast: двадцать секунд");
        assertBetween(d.run("screen"), "player_position", at + 20, at + 21);
        assertHas(d.run("tap player_previos"), "toast: десять секунд");
        d.run("tap player_playpause");
        String resumed = d.run("screen");
        assertHas(resumed, "player_file: 2 из 2");
        assertHas(resumed, "player_playpause: Пауза");
        assertBetween(resumed, "player_position", at + 10, at + 12);
    }

    @Test
    public void holdingNextOrPreviousRewindsStepByStepWhileHeld() throws Exception {
        Device d = open("Рассказы", 1);
        int at = seconds(d.run("screen"), "player_position");
        // released while the first step is announced: playback goes on 10 s further
        assertHas(d.run("hold player_next"), "say: Перемотка вперёд на десять секунд");
        String forward = d.run("screen");
        assertHas(forward, "player_file: 2 из 2");
        assertHas(forward, "player_playpause: Пауза");
        assertBetween(forward, "player_position", at + 10, at + 12);

        // held on past it: the next step, 20 s back, would pass the start, which is where it plays on
        String held = d.run("hold player_previos 2.5");
        assertHas(held, "say: Перемотка назад на десять секунд");
        assertHas(held, "toast: Начало книги");
        String start = d.run("screen");
        assertHas(start, "player_file: 1 из 2");
        assertHas(start, "player_playpause: Пауза");
        assertBetween(start, "player_position", 0, 1);
    }

    @Test
    public void goToTimeAndGoToFragmentRefuseBadInput() throws Exception {
        Device d = open("Рассказы", 2);
        assertHas(d.run("tap player_position"), "Переход по времени");
        d.run("type **3");
        d.run("tap Перейти");
        assertBetween(d.run("screen"), "player_position", 6, 7);
        d.run("tap player_position");
        d.run("type *2");
        d.run("tap Перейти");
        assertBetween(d.run("screen"), "player_position", 4, 6);
        d.run("tap player_position");
        d.run("type 0#01");
        d.run("tap Перейти");
        assertBetween(d.run("screen"), "player_position", 1, 2);
        d.run("tap player_position");
        d.run("type +4");
        d.run("tap Перейти");
        String plus = d.run("screen");
        assertBetween(plus, "player_position", 5, 7);
        assertHas(plus, "player_playpause: Пауза");
        d.run("tap player_position");
        d.run("type 1#99");
        assertHas(d.run("tap Перейти"), "toast: Недопустимый ввод");
        d.run("tap player_position");
        d.run("type 12");
        assertHas(d.run("tap Перейти"), "toast: Недопустимый ввод");
        String refused = d.run("screen");
        assertHas(refused, "player_playpause: Воспроизвести");
        assertBetween(refused, "player_position", seconds(plus, "player_position"), seconds(plus, "player_position") + 2);

        d.run("back");
        d.run("tap 1");
        assertHas(d.run("tap player_file"), "Ведите номер фрагмента (1-2)");
        d.run("type 2");
        d.run("tap Перейти");
        String second = d.run("screen");
        assertHas(second, "player_file: 2 из 2");
        assertBetween(second, "player_position", 7, 9);
        d.run("tap player_file");
        d.run("type 3");
        assertHas(d.run("tap Перейти"), "toast: Недопустимый номер фрагмента");
    }

    @Test
    public void timeDisplaysSwitchToTheFragmentAndLongPressesJump() throws Exception {
        // fragment 1 lasts 7.68 s, fragment 2 6.14 s: 13.82 s in all
        Device d = open("Рассказы", 1);
        d.run("tap player_playpause");
        d.run("tap player_duration");
        d.run("tap player_remain");
        String first = d.run("screen");
        assertHas(first, "player_file: 1 из 2");
        assertHas(first, "player_duration: 0:00:07");
        assertBetween(first, "player_remain", 6 - seconds(first, "player_position"), 7 - seconds(first, "player_position"));
        d.run("tap player_playpause");
        d.run("tap player_next");
        d.run("tap player_playpause");
        d.run("hold player_position");
        String second = d.run("screen");
        assertHas(second, "player_file: 2 из 2");
        assertHas(second, "player_duration: 0:00:06");
        assertBetween(second, "player_position", 0, 2);
        d.run("tap player_duration");
        d.run("tap player_remain");
        d.run("hold player_position");
        String book = d.run("screen");
        assertHas(book, "player_duration: 0:00:13");
        assertEquals(book, seconds(second, "player_position") + 7, seconds(book, "player_position"), 1);
        assertBetween(book, "player_remain", 13 - seconds(book, "player_position"), 14 - seconds(book, "player_position"));

        // 15 s before the end: this book is shorter, so its start
        d.run("hold player_remain");
        String end = d.run("screen");
        assertHas(end, "player_file: 1 из 2");
        assertHas(end, "player_playpause: Пауза");
        assertBetween(end, "player_position", 0, 2);
        d.run("wait 2");
        d.run("hold player_duration");
        assertBetween(d.run("screen"), "player_position", 0, 1);
    }

    @Test
    public void tempoButtonsStretchTheSoundAndTheBookKeepsItsTempo() throws Exception {
        Device d = open("Рассказы", 2);
        assertHas(d.run("tap player_speedup"), "toast: Скорость плюс 10 процентов");
        assertHas(d.run("tap player_speedup"), "toast: Скорость плюс 20 процентов");
        assertHas(d.run("screen"), "player_current_tempo: Скорость: 120%");
        assertEquals(1.2, stretch(d, 2), 0.06);
        assertHas(d.run("session"), "speed 1.2");
        assertHas(d.run("tap player_slowdown"), "toast: Скорость плюс 10 процентов");

        d.run("back");
        assertHas(d.run("tap 2"), "Скорость плюс 10 процентов");
        assertHas(d.run("screen"), "player_current_tempo: Скорость: 110%");
        assertEquals(1.1, stretch(d, 2), 0.05);
    }

    @Test
    public void screenReaderNextAndPreviousGranularityStepTheFragmentsForwardAndBack() throws Exception {
        Device d = open("Повести", 1);
        MainActivityAccessibilityDelegate reader = new MainActivityAccessibilityDelegate(d.main());
        reader.performAccessibilityAction(d.main().pv, 256, null);
        assertHas(d.run("screen"), "player_file: 2 из 2");
        reader.performAccessibilityAction(d.main().pv, 512, null);
        assertHas(d.run("screen"), "player_file: 1 из 2");
    }

    @Test
    public void backReturnsToTheListAtTheBookAndExitEndsTheApp() throws Exception {
        Device d = open("Рассказы", 2);
        d.run("wait 1");
        d.run("back");
        String list = d.run("screen");
        assertHas(list, "av3715PocketReader / Рассказы");
        assertHas(list, "2. Иван Петров - Осенний дождь (Борис Орлов)");
        assertFalse(list, list.contains("player_"));
        assertEquals(1, d.main().lv.getSelectedItemPosition());
        assertSilent(d);

        d.run("tap 2");
        d.run("wait 1");
        assertHas(d.run("menu Выход"), "app: finished");
        assertSilent(d);
    }
}
