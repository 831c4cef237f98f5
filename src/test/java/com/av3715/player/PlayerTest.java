/*
 * Tests the player along its three playback routes: plain .mp3 fragments streamed by MediaPlayer,
 * .lkf fragments passed through StreamProxy on a local port, and lkfsplits files played by the
 * BookPlayer stack. The UI tests open a book from a catalogue list, act on the player's views and
 * keys, and read times from the screen in whole seconds, so most checks allow a window of one or
 * two seconds. Sound is judged by Audio.playedMs, the milliseconds the speaker played, and tempo
 * is judged by comparing that figure with the gain in book position. The lower-level tests drive
 * StreamProxy, PlaylistPlayer, playerService and BookPlayerController directly. They poll
 * LibraryServer's request log in real time through within().
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static com.av3715.player.Reader.seconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.av3715.player.bookplayer.BookPlayer;
import com.av3715.player.bookplayer.BookPlayerController;
import com.av3715.player.bookplayer.MP3Frames;
import com.av3715.player.bookplayer.OnPlaybackProgressListener;
import com.av3715.player.bookplayer.PlayerInterface;
import com.av3715.player.controllers.PlaylistPlayer;
import com.av3715.player.controllers.playerService;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.mediaplayer.MusicPlayer;
import com.av3715.player.storage.BookDownloader;
import com.av3715.player.structures.PlaybackState;
import com.av3715.player.structures.doBookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import device.Audio;
import device.Device;
import device.Media;
import server.LibraryServer;

/**
 * The player on the device stand-in against the library stand-in. The three books take three
 * paths: 1001 (.mp3, 13.8 s in two fragments) streams through MediaPlayer, 1002 (.lkf, the same
 * lengths) through the app's StreamProxy, 1003 (lkfsplits, 9.2 s) through the BookPlayer stack.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Starts the app with the reader's account and plays a book from a catalogue list. */
    static Device open(String list, int row) throws Exception {
        // The list is tapped by its name and the book by its row number.
        Device d = Reader.start();
        d.run("tap Каталог");
        d.run("tap " + list);
        // Every book starts at its beginning, which the player announces in a toast.
        assertHas(d.run("tap " + row), "toast: Начало книги");
        return d;
    }

    static void assertBetween(String screen, String field, int from, int to) {
        // seconds reads the field's time from the screen text, and both bounds are inclusive.
        int s = seconds(screen, field);
        assertTrue(field + " " + s + " not in " + from + ".." + to + " in:\n" + screen, s >= from && s <= to);
    }

    /** Book time per speaker time while the device waits: 1.0 when the sound is not stretched. */
    static double stretch(Device d, double wait) {
        // The book position in ms, taken before the wait.
        int position = d.main().playController.getPlayer().getCurrentPosition();
        double played = Audio.playedMs;
        d.run("wait " + wait);
        // Book ms gained divided by speaker ms played over the same wait: at 120% tempo, 2400 book
        // ms over 2000 speaker ms gives 1.2.
        return (d.main().playController.getPlayer().getCurrentPosition() - position) / (Audio.playedMs - played);
    }

    /** The speaker stays silent while the device waits a second. */
    static void assertSilent(Device d) {
        double played = Audio.playedMs;
        d.run("wait 1");
        // A change of up to 100 ms still counts as silent.
        assertEquals("the speaker played on", played, Audio.playedMs, 100);
    }

    /** A book of two .mp3 fragments, 7680 ms and 6144 ms by their sizes, the second from 7680 ms. */
    static final String TWO_FRAGMENTS = "<ns1:resource uri=\"https://library.example/books/1001/01.mp3\" mimeType=\"audio/mpeg\""
            + " size=\"46080\" localURI=\"01.mp3\"/><ns1:resource uri=\"https://library.example/books/1001/02.mp3\""
            + " mimeType=\"audio/mpeg\" size=\"36864\" localURI=\"02.mp3\"/>";
    /**
     * Only a title and the identifier 1001; the tests built on it need nothing more.
     */
    static final String METADATA = "<dc:title>Летний сад</dc:title><dc:identifier>1001</dc:identifier>";

    /** What the proxy answers to a GET of the path with these header lines, byte for byte as ISO-8859-1. */
    static String answer(StreamProxy sp, String path, String... headers) throws Exception {
        // Each call opens its own connection and reads until the proxy closes it, so the proxy
        // must end its reply.
        try (Socket s = new Socket("127.0.0.1", sp.getPort())) {
            // The headers are joined in the given order, which lets the test place Range first or
            // last.
            String request = "GET /" + path + " HTTP/1.1\r\n" + String.join("\r\n", headers) + "\r\n\r\n";
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            // ISO-8859-1 maps each byte to one char, so the substring offsets below are byte
            // offsets in the reply.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void theProxyServesADownloadedFileFromTheRangeThePlayerAsks() throws Exception {
        String url = "https://library.example/books/1009/01.lkf";
        // Every method of this platformInterface answers the path of a new temporary directory, so
        // uri2file places the file under it.
        platformInterface platform = (platformInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{platformInterface.class}, (p, m, a) -> Files.createTempDirectory("downloads").toString());
        File file = BookDownloader.uri2file(url, platform);
        file.getParentFile().mkdirs();
        byte[] data = new byte[3000];
        // Seeded random bytes make the file's content repeatable.
        new Random(1).nextBytes(data);
        Files.write(file.toPath(), data);
        StreamProxy sp = new StreamProxy();
        sp.init();
        sp.start();
        // The proxy is asked for the .mp3 name of the stored .lkf URL, the same form MediaPlayer
        // is given in eachBookPlaysFromItsListOnItsOwnPath.
        String mp3 = url.replace(".lkf", ".mp3");
        // A request with no Range gives the whole body, which the ranged replies are compared
        // against.
        String whole = answer(sp, mp3, "Host: 127.0.0.1");
        // a seek to a block boundary, its Range the last header or the first
        for (String[] headers : new String[][]{{"Host: 127.0.0.1", "Range: bytes=1024-"}, {"Range: bytes=1024-", "Host: 127.0.0.1"}}) {
            String part = answer(sp, mp3, headers);
            assertHas(part, "HTTP/1.1 206");
            // Each body starts after the first "\n\n". The 206 body must equal the whole body from
            // byte 1024 on, wherever the Range header was placed.
            assertEquals(whole.substring(whole.indexOf("\n\n") + 2 + 1024), part.substring(part.indexOf("\n\n") + 2));
        }
        sp.stop();
    }

    @Test
    public void theServiceTakesABookBeforeTheActivityAndClosesItsProxyWhenDestroyed() throws Exception {
        // With no activity present, the service alone must accept the book.
        MainActivity.mThis = null;
        ServiceController<playerService> service = Robolectric.buildService(playerService.class).create();
        service.get().setBook(new doBookInfo(METADATA, TWO_FRAGMENTS), true);
        // The proxy's port is read from the service's private field before the service is
        // destroyed.
        int port = ((StreamProxy) ReflectionHelpers.getField(service.get(), "sp")).getPort();
        service.destroy();
        // A refused connection after destroy shows the proxy's socket was closed.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void aPositionAtAFragmentsStartPlaysThatFragmentAndZeroTheFirst() throws Exception {
        doBookInfo book = new doBookInfo(METADATA, TWO_FRAGMENTS);
        // The same steps run first on PlaylistPlayer and then on the player singleton, and both
        // must pick the same fragments.
        PlaylistPlayer pp = new PlaylistPlayer();
        pp.setPlayer(new MusicPlayer());
        pp.setBook(book, true);
        pp.playposition(0, true);
        assertEquals(0, pp.currentFileId());
        // 7680 ms is where fragment 1 begins, since 46080 bytes at 6 bytes per ms is 7680; a seek
        // to exactly that point selects fragment 1, not the end of fragment 0.
        pp.seek(7680);
        assertEquals(1, pp.currentFileId());
        // Going to 0 first means the next call must move from fragment 0 rather than stay on
        // fragment 1.
        pp.playposition(0, true);
        pp.playposition(7680, true);
        assertEquals(1, pp.currentFileId());

        // getInstance(null) gives the shared player, which is handed the book's resources as its
        // playlist.
        player p = player.getInstance(null);
        p.setPlaylist(book.resources, null);
        p.playposition(0);
        assertEquals(0, p.currentFileId());
        p.seek(7680);
        assertEquals(1, p.currentFileId());
        p.playposition(0);
        p.playposition(7680);
        assertEquals(1, p.currentFileId());
        p.sp.stop();
    }

    @Test
    public void eachBookPlaysFromItsListOnItsOwnPath() throws Exception {
        // Row 1 of Рассказы is book 1001, the .mp3 route.
        Device d = open("Рассказы", 1);
        String mp3 = d.run("screen");
        assertHas(mp3, "player_title: Иван Петров - Летний сад (Анна Лебедева)");
        assertHas(mp3, "player_file: 1 из 2");
        assertHas(mp3, "player_duration: 0:00:13");
        // The MediaPlayer route shows no tempo view.
        assertFalse("MediaPlayer has no tempo:\n" + mp3, mp3.contains("player_current_tempo"));
        d.run("wait 2");
        String later = d.run("screen");
        // After a 2 s wait the position has moved 1 to 4 s, which allows for whole-second
        // rounding.
        assertBetween(later, "player_position", seconds(mp3, "player_position") + 1, seconds(mp3, "player_position") + 4);
        // Remain plus position is about 13 s, the book's 13.8 s rounded; for example, at 3 s the
        // remain lies in 9..11.
        assertBetween(later, "player_remain", 12 - seconds(later, "player_position"), 14 - seconds(later, "player_position"));

        d.run("back");
        // Row 2 is 1003, the lkfsplits route, which does show a tempo.
        assertHas(d.run("tap 2"), "toast: Начало книги");
        double played = Audio.playedMs;
        String lkfsplits = d.run("screen");
        assertHas(lkfsplits, "player_title: Иван Петров - Осенний дождь (Борис Орлов)");
        assertHas(lkfsplits, "player_duration: 0:00:09");
        assertHas(lkfsplits, "player_current_tempo: Скорость: 100%");
        d.run("wait 2");
        assertBetween(d.run("screen"), "player_position", seconds(lkfsplits, "player_position") + 1, seconds(lkfsplits, "player_position") + 4);
        // More than 1.5 s of sound during a 2 s wait shows this route's sound reaches the speaker.
        assertTrue("the speaker played " + (Audio.playedMs - played) + " ms", Audio.playedMs - played > 1500);

        d.run("back");
        d.run("back");
        d.run("tap Повести");
        // Row 1 of Повести is 1002, the .lkf route.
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
        // Pausing changes the title bar, and the button then offers play.
        d.run("tap player_playpause");
        String paused = d.run("screen");
        assertHas(paused, "av3715PocketReader / Пауза");
        assertHas(paused, "player_playpause: Воспроизвести");
        d.run("wait 1");
        // A one-second wait while paused must leave the position unchanged.
        assertEquals(seconds(paused, "player_position"), seconds(d.run("screen"), "player_position"));
        d.run("tap player_playpause");
        String resumed = d.run("screen");
        assertHas(resumed, "av3715PocketReader / Прослушивание");
        assertHas(resumed, "player_playpause: Пауза");
        // Resuming continues from the paused position, within 2 s of it.
        assertBetween(resumed, "player_position", seconds(paused, "player_position"), seconds(paused, "player_position") + 2);

        // pressed again within 1.5 s, pause goes 15 s back (to the start here) and plays on there
        d.run("tap player_playpause");
        d.run("tap player_playpause");
        // Going 15 s back from about 3 s would pass the start, so the position becomes 0..1.
        assertBetween(d.run("screen"), "player_position", 0, 1);
        d.run("wait 3");
        String after = d.run("screen");
        assertHas(after, "player_file: 1 из 2");
        // Playback goes on from there: 3 s later it is at 3..6 s, still in fragment 1.
        assertBetween(after, "player_position", 3, 6);

        // The hardware media key toggles the same way; its output and the screen are checked
        // together.
        assertHas(d.run("key MEDIA_PLAY_PAUSE") + d.run("screen"), "player_playpause: Воспроизвести");
        d.run("wait 1");
        assertHas(d.run("key MEDIA_PLAY_PAUSE") + d.run("screen"), "player_playpause: Пауза");

        // the media session: a headset while the window is not in front, or a remote control
        d.run("session pause");
        // session pause and session play act on the media session, as a headset or a remote
        // control would.
        assertHas(d.run("session") + d.run("screen"), "session: paused");
        d.run("session play");
        d.run("wait 1.2");
        String session = d.run("session") + d.run("screen");
        assertHas(session, "player_playpause: Пауза");
        // At the default tempo the session reports speed 1.0.
        assertHas(session, "speed 1.0");

        // the BookPlayer stack stops its sound and goes on from where it stopped
        d.run("back");
        d.run("tap 2");
        d.run("wait 1");
        d.run("tap player_playpause");
        String bookPaused = d.run("screen");
        // On the BookPlayer route, pausing must silence the speaker and not only stop the
        // position.
        assertSilent(d);
        double played = Audio.playedMs;
        d.run("tap player_playpause");
        d.run("wait 1");
        // More than 500 ms is played in the second after resuming.
        assertTrue(Audio.playedMs - played > 500);
        // The position has also moved on 1..3 s from where it was paused.
        assertBetween(d.run("screen"), "player_position", seconds(bookPaused, "player_position") + 1,
                seconds(bookPaused, "player_position") + 3);
    }

    @Test
    public void nextPreviousFragmentAndRewindStepsWhilePaused() throws Exception {
        Device d = open("Повести", 1);
        d.run("wait 1");
        // On the .lkf book, next during playback goes to the next fragment, and the toast
        // announces its number.
        assertHas(d.run("tap player_next"), "toast: 2");
        String second = d.run("screen");
        assertHas(second, "player_file: 2 из 2");
        // Fragment 2 starts at 7.68 s, so the shown book position is 7..9 s.
        assertBetween(second, "player_position", 7, 9);
        d.run("wait 1");
        // In fragment 2, MEDIA_PREVIOUS goes back to the start of the book.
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
        // Each further press adds another 10 s, making 20 s in all.
        assertHas(d.run("tap player_next"), "toast: двадцать секунд");
        assertBetween(d.run("screen"), "player_position", at + 20, at + 21);
        // Previous takes one step back, to 10 s ahead of the paused point.
        assertHas(d.run("tap player_previos"), "toast: десять секунд");
        d.run("tap player_playpause");
        String resumed = d.run("screen");
        assertHas(resumed, "player_file: 2 из 2");
        assertHas(resumed, "player_playpause: Пауза");
        // Playback resumes from at + 10 s; because at is at least 0, that is at least 10 s, past
        // 7.68 s, so it is in fragment 2.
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
        // Row 2 is the 9.2 s lkfsplits book.
        Device d = open("Рассказы", 2);
        assertHas(d.run("tap player_position"), "Переход по времени");
        // Each accepted entry is checked only by where it lands: **3 at 6..7 s, *2 at 4..6 s and
        // 0#01 at 1..2 s.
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
        // +4 is relative: from 1..2 s it lands at 5..6 s, inside the 5..7 window, and playback
        // runs.
        d.run("type +4");
        d.run("tap Перейти");
        String plus = d.run("screen");
        assertBetween(plus, "player_position", 5, 7);
        assertHas(plus, "player_playpause: Пауза");
        d.run("tap player_position");
        // 1#99 and 12 are both refused with a toast.
        d.run("type 1#99");
        assertHas(d.run("tap Перейти"), "toast: Недопустимый ввод");
        d.run("tap player_position");
        d.run("type 12");
        assertHas(d.run("tap Перейти"), "toast: Недопустимый ввод");
        String refused = d.run("screen");
        // After the refused entries the player is paused, its position at most 2 s past the +4
        // jump.
        assertHas(refused, "player_playpause: Воспроизвести");
        assertBetween(refused, "player_position", seconds(plus, "player_position"), seconds(plus, "player_position") + 2);

        d.run("back");
        d.run("tap 1");
        // For the two-fragment book the dialog states the valid range 1-2; entry 2 lands at
        // fragment 2's start and entry 3 is refused.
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
        // Tapping duration and then remain switches both views to the current fragment; fragment 1
        // lasts 7.68 s and shows as 0:00:07.
        d.run("tap player_duration");
        d.run("tap player_remain");
        String first = d.run("screen");
        assertHas(first, "player_file: 1 из 2");
        assertHas(first, "player_duration: 0:00:07");
        // Remain now counts what is left of the fragment, so at position 0 it lies in 6..7 s.
        assertBetween(first, "player_remain", 6 - seconds(first, "player_position"), 7 - seconds(first, "player_position"));
        d.run("tap player_playpause");
        // While paused, next steps 10 s, which lands in fragment 2.
        d.run("tap player_next");
        d.run("tap player_playpause");
        // The long press on position leaves it 0..2 s into fragment 2, now shown in fragment time.
        d.run("hold player_position");
        String second = d.run("screen");
        assertHas(second, "player_file: 2 из 2");
        assertHas(second, "player_duration: 0:00:06");
        assertBetween(second, "player_position", 0, 2);
        d.run("tap player_duration");
        d.run("tap player_remain");
        // Switched back to book time, the same long press shows the fragment position plus about 7
        // s, the length of fragment 1.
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
        // After 2 s of playback, holding duration brings the position back to 0..1 s.
        d.run("hold player_duration");
        assertBetween(d.run("screen"), "player_position", 0, 1);
    }

    @Test
    public void tempoButtonsStretchTheSoundAndTheBookKeepsItsTempo() throws Exception {
        Device d = open("Рассказы", 2);
        // Each press changes the tempo by 10 percentage points, and the toast announces the total
        // change.
        assertHas(d.run("tap player_speedup"), "toast: Скорость плюс 10 процентов");
        assertHas(d.run("tap player_speedup"), "toast: Скорость плюс 20 процентов");
        assertHas(d.run("screen"), "player_current_tempo: Скорость: 120%");
        // A measured stretch of 1.2 ± 0.06 over 2 s confirms that the sound speeds up, not just
        // the label.
        assertEquals(1.2, stretch(d, 2), 0.06);
        // The media session reports the new speed.
        assertHas(d.run("session"), "speed 1.2");
        // Slowing down once from 120% announces plus 10 percent, that is 110%.
        assertHas(d.run("tap player_slowdown"), "toast: Скорость плюс 10 процентов");

        d.run("back");
        // Reopening the same book announces 110% and keeps it.
        assertHas(d.run("tap 2"), "Скорость плюс 10 процентов");
        assertHas(d.run("screen"), "player_current_tempo: Скорость: 110%");
        assertEquals(1.1, stretch(d, 2), 0.05);
    }

    @Test
    public void screenReaderNextAndPreviousGranularityStepTheFragmentsForwardAndBack() throws Exception {
        Device d = open("Повести", 1);
        MainActivityAccessibilityDelegate reader = new MainActivityAccessibilityDelegate(d.main());
        // 256 and 512 are the AccessibilityNodeInfo actions for next and previous at movement
        // granularity, sent as a screen reader would send them; next goes to fragment 2 and
        // previous goes back to fragment 1.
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
        // The list keeps the opened book selected: position 1 counts from 0, so it is row 2.
        assertEquals(1, d.main().lv.getSelectedItemPosition());
        // Leaving the player stops the sound.
        assertSilent(d);

        d.run("tap 2");
        d.run("wait 1");
        assertHas(d.run("menu Выход"), "app: finished");
        // Exit must leave the speaker silent as well.
        assertSilent(d);
    }

    static final String ONE = "https://library.example/books/lkfsplits/1003/01.lkf", TWO = "https://library.example/books/lkfsplits/1004/01.lkf";

    /** Lets real time pass until the condition holds, at most the given seconds. */
    static void within(int seconds, String what, BooleanSupplier ok) throws InterruptedException {
        // This uses wall-clock time and polls every 50 ms; on timeout the failure message shows
        // what the server was asked.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!ok.getAsBoolean()) {
            assertTrue(what + " in:\n" + LibraryServer.requests(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** How often the library was asked for a book file from the given byte on. */
    static int asked(String url, int from) {
        // url.substring(23) leaves, for example, /books/lkfsplits/1003/01.lkf, and only requests
        // with exactly that Range start are counted.
        return Collections.frequency(LibraryServer.requests(), "GET library.example " + url.substring(23) + " bytes=" + from + "-");
    }

    static Set<Thread> downloads() {
        // Collects the live MP3Frames threads; a set taken before stop() lets the test wait for
        // exactly those to end.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MP3Frames && t.isAlive()).collect(Collectors.toSet());
    }

    /** A BookPlayer stack of its own, started on a file, with the next one named. */
    static BookPlayerController playing(String url, String next, List<String> events) {
        BookPlayerController c = new BookPlayerController();
        // Each callback records its event name in the order it arrives; progress is ignored.
        c.setOnPlaybackProgressListener(new OnPlaybackProgressListener() {
            public void onPrepared(PlayerInterface mgr) { events.add("prepared"); }
            public void onStateChanged(PlayerInterface mgr, PlaybackState.State state) { events.add(state.toString()); }
            public void onCompletion(PlayerInterface mgr) { events.add("completion"); }
            public void onCacheFilled(PlayerInterface mgr) { events.add("cacheFilled"); }
            public void onProgress(PlayerInterface mgr, int position, int duration, int bufferedBytes) { }
        });
        // The next file is named before prepareAsync and start, which is the order in which the
        // stack is set up to preload it.
        c.setDataSource(url, 0);
        c.setNextDataSource(next);
        c.prepareAsync();
        c.start();
        return c;
    }

    @Test
    public void bookPlayerTakesThePreloadedNextFileOnlyFromItsStartAtTheNewTempoAndStopDropsIt() throws Exception {
        Reader.start();
        // The bandwidth is throttled so that downloads are still running when the test looks at
        // them.
        LibraryServer.bandwidth(24000);
        BookPlayerController c = playing(ONE, TWO, new CopyOnWriteArrayList<>());
        // A fetch of the next file from byte 0 shows it is preloading while ONE plays.
        within(10, "the next file preloaded", () -> asked(TWO, 0) == 1);
        // from 5 s on, the next file is asked for from there (5000 ms x 6 bytes, down to 512 bytes)
        c.setDataSource(TWO, 5000);
        c.prepareAsync();
        // 5000 ms × 6 bytes is 30000, rounded down to a multiple of 512: 58 × 512 = 29696. The
        // preload from 0 is therefore set aside, and a new Range is requested.
        within(5, "the next file from 5 s", () -> asked(TWO, 29696) == 1);
        // stop ends every download, the preloaded file's too (once it is prepared)
        Thread.sleep(1000);
        Set<Thread> downloads = downloads();
        c.stop();
        // Every download thread alive before stop must end within 3 s.
        within(3, "downloads ended", () -> downloads.stream().noneMatch(Thread::isAlive));

        // the tempo set while the next file is preloaded is the one it plays at
        c = playing(ONE, ONE, new CopyOnWriteArrayList<>());
        // Three fetches of ONE from byte 0 are expected: one by the first stack, and two by this
        // one as it plays ONE and preloads it as its own next file.
        within(10, "the next file preloaded", () -> asked(ONE, 0) == 3);
        Thread.sleep(1500);
        // The tempo is set while the preloaded copy waits, and then the same file is taken from 0.
        c.setTempo(20);
        c.setDataSource(ONE, 0);
        c.prepareAsync();
        c.start();
        Thread.sleep(500);
        int position = c.getCurrentPosition();
        double played = Audio.playedMs;
        Thread.sleep(2000);
        // Over 2 s the book advances 1.2 times the speaker time, so the preloaded file plays at
        // the new tempo.
        assertEquals(1.2, (c.getCurrentPosition() - position) / (Audio.playedMs - played), 0.06);
        c.stop();
    }

    @Test
    public void aBookPlayerPlaylistGoesOnToItsNextFileOnThePlayerPreloadedForIt() throws Exception {
        Reader.start();
        PlaylistPlayer pp = new PlaylistPlayer();
        pp.setPlayer(new BookPlayerController());
        // 55296 bytes at 6 bytes per ms is 9216 ms, the 9.2 s of 1003.
        pp.setBook(new doBookInfo(METADATA, "<ns1:resource uri=\"" + ONE + "\" mimeType=\"audio/mpeg\" size=\"55296\" localURI=\"01.lkf\"/>"
                + "<ns1:resource uri=\"" + TWO + "\" mimeType=\"audio/mpeg\" size=\"539136\" localURI=\"02.lkf\"/>"), true);
        pp.playfile(0);
        // Up to 30 s is allowed for the first file to play out and the second one to start.
        within(30, "the second file playing", () -> pp.currentFileId() == 1 && pp.isPlaying());
        // the second file was fetched once from its start, by the player preloaded while the first played
        assertEquals(LibraryServer.requests().toString(), 1, asked(TWO, 0));
        pp.stop();
    }

    @Test
    public void bookPlayerEndsAFileWhoseConnectionDropsAndStopsAtASourceError() throws Exception {
        Reader.start();
        // A slow bandwidth keeps TWO downloading when the server stops.
        LibraryServer.bandwidth(12000);
        List<String> events = new CopyOnWriteArrayList<>();
        BookPlayerController c = playing(TWO, null, events);
        Thread.sleep(1500);
        // the server goes down: the file ends with what came
        LibraryServer.stop();
        try {
            // Completion must arrive within 10 s. The finally block restarts the server even if it
            // does not, so the rest of this test and later tests can still reach it.
            within(10, "completion " + events, () -> events.contains("completion"));
        } finally {
            LibraryServer.start();
        }

        // an error from the source while playing: the listener hears of it, and the file does not complete
        LibraryServer.bandwidth(3000);
        events.clear();
        c = playing(ONE, null, events);
        within(10, "playing", c::isPlaying);
        Thread.sleep(500);
        // The BookPlayer is taken from the controller's private field so that onError can be
        // called directly.
        BookPlayer bp = ReflectionHelpers.getField(c, "bp");
        bp.onError(null);
        within(5, "ERROR " + events, () -> events.contains("ERROR"));
        Thread.sleep(1000);
        // A further second without a completion event shows the error is not reported as a
        // completion.
        assertFalse(events.toString(), events.contains("completion"));
        c.stop();
    }
}
