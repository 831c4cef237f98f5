/*
 * Drives the app in self-speak mode the way a blind reader would, by gestures and keys, and checks
 * the speech the device returns for each command. start, assertHas and run are shared with the
 * other test classes: start sets self-speak and the account before the caller's pairs, assertHas
 * strips carriage returns so expectations are written with \n only, and run keeps only the last
 * command's output. The tests follow the announcements at each level, such as the list title on
 * entering a list, "Пункт n из m" after each item, and what the pause menu reads while a book
 * plays.
 */
package com.av3715.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import device.Device;

/** Self-speak mode as a blind reader uses it: gestures and keys, the app's own speech. */
@RunWith(RobolectricTestRunner.class)
public class SelfSpeakTest {

    /** The app in self-speak mode with the library's account, and the given settings as well. */
    static Device start(Object... prefs) {
        try {
            server.LibraryServer.start();
        } catch (Exception e) {
            // The server's checked exception is wrapped so that tests and helpers calling start
            // need no throws clause.
            throw new IllegalStateException(e);
        }
        server.LibraryServer.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("prefEmail", "reader@library.example");
        p.put("prefPassword", "1234");
        p.put("prefSelfSpeak", true);
        // Caller pairs are put last, so they can override prefSelfSpeak or the account.
        for (int i = 0; i < prefs.length; i += 2) p.put((String) prefs[i], prefs[i + 1]);
        return Device.start(p);
    }

    /** What the app said, each line as spoken (the app breaks lines with \r\n). */
    static void assertHas(String out, String what) {
        String said = out.replace("\r", "");
        assertTrue("expected \"" + what + "\" in:\n" + said, said.contains(what));
    }

    /** Runs the commands one by one and returns what the app said at the last. */
    static String run(Device d, String... commands) {
        String out = "";
        // Every command runs, but only the last output is kept; with no commands the result is "".
        for (String c : commands) out = d.run(c);
        return out;
    }

    @Test
    public void greetingThenSwipesAndKeysMoveOpenAndGoBack() {
        Device d = start();
        // flush returns what the app said on its own at startup, before any command: the greeting,
        // the root list's title and its first item.
        assertHas(d.flush(), "say: Добро пожаловать в библиотеку А Вэ 37 15.\nПриёмная.\nПоиск\nПункт 1 из 5.");
        String right = d.run("swipe right");
        assertHas(right, "sound: forward");
        // A right swipe both plays the forward sound and speaks the next item with its position.
        assertHas(right, "say: Каталог\nПункт 2 из 5.");
        // Swiping down enters the item: the list's title is spoken with a full stop, then its
        // first item.
        assertHas(d.run("swipe down"), "say: Каталог.\nРассказы\nПункт 1 из 2.");
        assertHas(d.run("swipe left"), "say: Повести\nПункт 2 из 2.");
        // Swiping up returns to the parent list at the item that was entered, here item 2 of 5.
        assertHas(d.run("swipe up"), "say: Приёмная.\nКаталог\nПункт 2 из 5.");
        // the D-pad does the same
        assertHas(d.run("key DPAD_RIGHT"), "say: Личный кабинет\nПункт 3 из 5.");
        assertHas(d.run("key DPAD_DOWN"), "say: Личный кабинет.\nЗакладки\nПункт 1 из 2.");
        assertHas(d.run("key DPAD_UP"), "say: Приёмная.\nЛичный кабинет\nПункт 3 из 5.");
        // held, a swipe or a key jumps ten items, up to the end of the list
        assertHas(d.run("swipe right long"), "say: Перемотка\nsay: Настройки\nПункт 5 из 5.");
        assertHas(d.run("key DPAD_LEFT long"), "say: Перемотка\nsay: Поиск\nПункт 1 из 5.");
    }

    @Test
    public void pauseMenuWhilePlaying() {
        Device d = start();
        run(d, "swipe right", "swipe down", "swipe down");
        assertHas(d.run("swipe down"), "say: Начало книги");
        // Two seconds of playback pass before the next swipe down pauses it.
        d.run("wait 2");
        assertHas(d.run("swipe down"), "say: Пауза");
        // The third swipe down reads the book's details, fragment count and battery level in one
        // announcement.
        String info = d.run("swipe down");
        assertHas(info, "Иван Петров - Летний сад (Анна Лебедева). Фрагмент 1 из 2.");
        assertHas(info, "Заряд аккумулятора: 80 процентов.");
        assertHas(d.run("swipe right"), "say: Установка автостопа");
        assertHas(d.run("swipe down"), "Автостоп отключен.");
        assertHas(d.run("swipe right"), "say: Автостоп через пятнадцать минут");
        assertHas(d.run("swipe down"), "say: Сохранено");
        d.run("swipe right");
        assertHas(d.run("swipe right"), "say: Закладки");
        assertHas(d.run("swipe down"), "say: Добавить закладку");
        assertHas(d.run("swipe down"), "say: Сохранено");
        assertHas(d.run("swipe right"), "say: Установить оценку для книги");
        assertHas(d.run("swipe down"), "Выберите оценку для книги. Средне");
        assertHas(d.run("swipe right"), "say: Хорошо");
        assertHas(d.run("swipe down"), "say: Оценка сохранена. Спасибо!");
        // The server stores the rate by book id, and choosing "Хорошо" one step right of "Средне"
        // is stored as 4.
        assertEquals(Integer.valueOf(4), server.LibraryServer.rates().get("1001"));
        assertHas(d.run("swipe right"), "say: Все книги диктора Анна Лебедева");
        assertHas(d.run("swipe right"), "say: Все книги автора Иван Петров");
        assertHas(d.run("swipe down"), "Книги автора: Иван Петров.\nИван Петров - Летний сад (Анна Лебедева)");
    }

    /** The theme is not used in self-speak mode, so a saved one does not restart the app after the settings screen. */
    @Test
    public void aSavedThemeDoesNotRestartTheAppAfterTheSettingsScreen() {
        Device d = start("prefTheme", "dark");
        run(d, "swipe triple", "swipe left", "swipe left", "swipe left", "swipe left");
        assertHas(d.run("swipe down long"), "say: Настройки программы");
        String back = d.run("back");
        // Going back from the settings screen must not end the app even though a theme was saved.
        assertFalse(back, back.contains("app: exit"));
    }

    /** Offline the pause menu is the short one: its fifth item rates the book and must say so. */
    @Test
    public void offlinePauseMenuNamesTheRatingItemItOpens() {
        Device d = start();
        run(d, "swipe right", "swipe right", "swipe down", "swipe right", "swipe down", "swipe down long");
        // Five seconds are allowed for the recording to finish before the app restarts.
        assertHas(d.run("wait 5"), "say: Запись книг завершена");
        // A second start, now offline, expects the book recorded on the first device to be on the
        // shelf.
        d = start("prefOfflineMode", true);
        assertHas(d.run("swipe down"), "Книжная полка (только записанные книги).\nОльга Сидорова - Зимняя дорога (Борис Орлов)");
        run(d, "swipe down", "wait 2", "swipe down");
        // Swiping left from the first item of the short menu reaches the author item, then the
        // rating item before it.
        assertHas(d.run("swipe left"), "say: Все книги автора Ольга Сидорова");
        assertHas(d.run("swipe left"), "say: Установить оценку для книги");
        assertHas(d.run("swipe down"), "say: Выберите оценку для книги. Средне");
    }
}
