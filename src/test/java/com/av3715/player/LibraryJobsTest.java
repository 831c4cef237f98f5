/*
 * Drives the app's online jobs end to end through Device command strings ("tap", "type", "menu",
 * "hold", "back", "screen", "wait"). Each test checks what the device shows, toasts and dialogs
 * included, and what LibraryServer recorded: its call log, shelf, rates and received posts. Every
 * test starts from a freshly reset server, so the counts and sets it asserts come from that test
 * alone. Most tests begin logged on through online(). The first-start and update tests build their
 * Device themselves, because they need the logon or the update offer that online() settles. A few
 * tests skip the UI and drive libraryClass, BooksAdapter or the rating dialog class directly.
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.navigation.BooksAdapter;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import device.Device;
import server.LibraryServer;

/** The online jobs, run by the user on the device stand-in against the library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Before
    public void library() throws Exception {
        // The server is started before it is reset. The reset clears what earlier tests left, and
        // the exact logOn list, shelf set and rate map asserted below depend on that.
        LibraryServer.start();
        LibraryServer.reset();
    }

    /** Started with the reader's account (and the given settings), logged on, the update offers declined. */
    static Device online(Object... prefs) throws Exception {
        // Settings go on to Reader.start as given, for example a key followed by its value, as in
        // online("prefTextSearchPreffered", true).
        return Reader.start(prefs);
    }

    /**
     * Fails with the whole output in the message when the text occurs anywhere in it; it proves a
     * list stops where expected, for example that no "2. " row exists.
     */
    static void assertLacks(String out, String what) {
        assertFalse("unexpected \"" + what + "\" in:\n" + out, out.contains(what));
    }

    @Test
    public void firstStartTheAccountEnteredInSettingsLogsOnAndAWrongPasswordIsTold() {
        // With an empty settings map there is no account, and the test can tap the email setting
        // at once.
        Device d = Device.start(Collections.emptyMap());
        d.run("tap Электронная почта");
        d.run("type reader@library.example");
        d.run("tap OK");
        d.run("tap Пароль");
        d.run("type 4321");
        d.run("tap OK");
        // Leaving settings with the wrong password 4321 starts a logon that fails; both the toast
        // and the error screen with its reconnect row are checked.
        assertHas(d.run("back"), "toast: Не удалось подключиться к библиотеке - проверьте учётные данные");
        assertHas(d.run("screen"), "Ошибка подключения (неверные учётные данные)\n1. Подключиться к библиотеке");
        // The prompt shown with the error is declined, and the password is corrected through the
        // menu's settings instead.
        d.run("tap Нет");
        d.run("menu Настройки");
        d.run("tap Пароль");
        d.run("type 1234");
        d.run("tap OK");
        d.run("back");
        assertHas(d.run("screen"), "Приёмная\n1. Поиск\n2. Каталог\n3. Личный кабинет");
        // The server saw exactly two logons in this order, flagged false for the wrong password
        // and true for the right one; any extra logon breaks this equality.
        assertEquals(List.of("logOn reader@library.example false", "logOn reader@library.example true"),
                LibraryServer.calls().stream().filter(c -> c.startsWith("logOn")).collect(Collectors.toList()));
    }

    @Test
    public void browsingOpensSubmenusAndABookListAndBackReturnsToTheParent() throws Exception {
        Device d = online();
        d.run("tap Каталог");
        assertHas(d.run("screen"), "Каталог\n1. Рассказы\n2. Повести");
        d.run("tap Рассказы");
        String list = d.run("screen");
        // Rows read "author - title (narrator)" and are numbered from 1 in list order.
        assertHas(list, "1. Иван Петров - Летний сад (Анна Лебедева)\n2. Иван Петров - Осенний дождь (Борис Орлов)");
        d.run("back");
        assertHas(d.run("screen"), "Каталог\n1. Рассказы");
        d.run("back");
        assertHas(d.run("screen"), "Приёмная");
    }

    @Test
    public void textSearchListsTheMatchingBooksAndAnEmptyQueryIsRefused() throws Exception {
        Device d = online("prefTextSearchPreffered", true);
        // With this setting Поиск opens a text dialog, into which the query is typed and
        // confirmed.
        assertHas(d.run("tap Поиск"), "dialog: Поиск по библиотеке");
        d.run("type сад");
        d.run("tap Ok");
        String found = d.run("screen");
        assertHas(found, "Результаты поиска: сад\n1. Иван Петров - Летний сад (Анна Лебедева)\n");
        // Only one row may be listed for "сад".
        assertLacks(found, "2. ");
        d.run("back");
        d.run("tap Поиск");
        d.run("type ёж");
        d.run("tap Ok");
        String none = d.run("screen");
        assertHas(none, "Результаты поиска: ёж");
        // A query with no matches still opens the results screen, but with no rows.
        assertLacks(none, "1. ");
        d.run("back");
        d.run("tap Поиск");
        d.run("type");
        // The empty query is refused on the device with a toast.
        assertHas(d.run("tap Ok"), "toast: Введён пустой поисковый запрос");
        // Only the two non-empty queries reached the server, so the empty one made no request.
        assertEquals(2, LibraryServer.calls().stream().filter(c -> c.startsWith("getQuestions searchrequest")).count());
    }

    @Test
    public void theOptionsMenuOfAnOpenBookListsTheBooksOfItsAuthorAndItsNarrator() throws Exception {
        Device d = online();
        d.run("tap Каталог");
        d.run("tap Рассказы");
        d.run("tap 1");
        // The open book's options menu names its author, and choosing that item lists all of the
        // author's books.
        d.run("menu Все книги автора Иван Петров");
        assertHas(d.run("screen"), "Книги автора: Иван Петров\n1. Иван Петров - Летний сад (Анна Лебедева)\n"
                + "2. Иван Петров - Осенний дождь (Борис Орлов)");
        d.run("tap 2");
        d.run("menu Все книги диктора Борис Орлов");
        // Зимняя дорога carries the shelf mark because the shelf already holds it when the test
        // starts; the next test relies on the same starting shelf.
        assertHas(d.run("screen"), "Книги в исполнении: Борис Орлов\n1. Ольга Сидорова - Зимняя дорога (Борис Орлов)"
                + " (на книжной полке)\n2. Иван Петров - Осенний дождь (Борис Орлов)");
    }

    @Test
    public void booksGoOnTheShelfAndOffItByRowMenusAndPlayerButtons() throws Exception {
        Device d = online();
        d.run("tap Каталог");
        d.run("tap Рассказы");
        // Holding a row opens its menu; row 2 is not on the shelf yet, so the menu offers to put
        // it there.
        assertHas(d.run("hold 2"), "Поставить на книжную полку");
        assertHas(d.run("tap Поставить на книжную полку"), "toast: Книга добавлена на книжную полку");
        d.run("tap 1");
        // The player's issue_book button does the same for the book opened from row 1.
        assertHas(d.run("tap issue_book"), "toast: Книга добавлена на книжную полку");
        // 1002 was on the shelf from the start, and 1001 and 1003 were just added, one through
        // each route, so both routes reach the server.
        assertEquals(Set.of("1001", "1002", "1003"), LibraryServer.shelf());
        d.run("back");
        // Going back shows the list again, and both rows now carry the shelf mark.
        assertHas(d.run("screen"), "1. Иван Петров - Летний сад (Анна Лебедева) (на книжной полке)\n"
                + "2. Иван Петров - Осенний дождь (Борис Орлов) (на книжной полке)\n");
        d.run("hold 2");
        // Taking a book off asks for confirmation, and only after Да is row 2 shown without the
        // mark.
        assertHas(d.run("tap Снять с книжной полки"), "dialog: Снятие с книжной полки");
        d.run("tap Да");
        assertHas(d.run("screen"), "2. Иван Петров - Осенний дождь (Борис Орлов)\n");
        d.run("back");
        d.run("back");
        d.run("tap Личный кабинет");
        d.run("tap Книжная полка");
        // The shelf screen lists the two books still on it, with 1001 as row 2.
        assertHas(d.run("screen"), "Книжная полка\n1. Ольга Сидорова - Зимняя дорога (Борис Орлов)\n"
                + "2. Иван Петров - Летний сад (Анна Лебедева)\n");
        d.run("tap 2");
        // Removing a book from the player asks the same confirmation as the row menu.
        assertHas(d.run("tap return_book"), "dialog: Снятие с книжной полки");
        assertHas(d.run("tap Да"), "toast: Книга снята с книжной полки");
        // the player closes on the shelf, which no longer lists the book
        String shelf = d.run("screen");
        assertHas(shelf, "Книжная полка\n1. Ольга Сидорова - Зимняя дорога (Борис Орлов)\n");
        assertLacks(shelf, "2. ");
        // Only the book held before the test remains.
        assertEquals(Set.of("1002"), LibraryServer.shelf());
    }

    @Test
    public void aRateSavedFromTheOptionsMenuIsStoredAndTheMenuOffersToChangeIt() throws Exception {
        Device d = online();
        d.run("tap Каталог");
        d.run("tap Рассказы");
        d.run("tap 1");
        // The menu item opens a choice list that includes Средне; Отлично is then picked and a
        // comment typed.
        assertHas(d.run("menu Установить оценку для книги"), "choice: Средне");
        d.run("tap Отлично");
        d.run("type Хорошая книга");
        assertHas(d.run("tap Сохранить"), "toast: Оценка сохранена. Спасибо!");
        // Отлично is stored as rate 5 for book 1001.
        assertEquals(Map.of("1001", 5), LibraryServer.rates());
        // The rate travels as one getQuestions call whose argument joins the id, the rate and the
        // comment with colons.
        assertTrue(LibraryServer.calls().contains("getQuestions ratebook=1001:5:Хорошая книга"));
        d.run("back");
        d.run("tap 1");
        // Once the book is rated, its menu offers to change the rate rather than set it.
        assertHas(d.run("menu"), "Изменить оценку для книги");
    }

    /** A list row reused for another book of the same title is bound to that book. */
    @Test
    public void aRowReusedForABookOfTheSameTitleTakesThatBook() throws Exception {
        Device d = online();
        // The two books share a title but have different ids, so only the id tells the rows apart.
        Vector<QUESTION> books = new Vector<>(List.of(new QUESTION("1001", "Летний сад"), new QUESTION("1005", "Летний сад")));
        BooksAdapter adapter = new BooksAdapter(d.main(), d.main().catController, d.main().library, new doResponse("search", "Поиск", books, true, false));
        // The view made for row 0 is handed back as the recycled view for row 1, as ListView does
        // when it scrolls.
        View row = adapter.getView(0, null, d.main().lv);
        // After reuse, the row's tag must be the second QUESTION itself.
        assertEquals(books.get(1), adapter.getView(1, row, d.main().lv).getTag());
    }

    /** The system makes a shown rating dialog anew after a rotation, as Fragment.instantiate does. */
    @Test
    public void theRatingDialogCanBeMadeAnewByTheSystem() {
        // Fragment.instantiate builds the class by reflection through a public no-argument
        // constructor and throws otherwise, so this holds only while userRateDialog keeps such a
        // constructor.
        assertTrue(android.app.Fragment.instantiate(org.robolectric.RuntimeEnvironment.getApplication(),
                userRateDialog.class.getName(), null) instanceof userRateDialog);
    }

    @Test
    public void theUpdateOfferedAtStartIsFetchedAndHandedToTheInstaller() throws Exception {
        // The Device is built from raw settings rather than through online(), which declines
        // update offers, so the offer stays on screen.
        Device d = Device.start(Map.of("prefEmail", "reader@library.example", "prefPassword", "1234"));
        // flush shows the dialog raised at start, naming the offered version and the installed
        // one.
        assertHas(d.flush(), "dialog: Доступна новая версия 0.6.3\n  Установить версию 0.6.3 вместо 0.6.2k?");
        String out = d.run("tap Да");
        assertHas(out, "toast: Запущена процедура обновления");
        // The installer is started with a VIEW intent whose data is a content: URI ending in
        // av3715update.apk; the group captures that URI.
        Matcher installer = Pattern.compile("system: android.intent.action.VIEW (content:\\S+av3715update.apk)").matcher(out);
        assertTrue(out, installer.find());
        try (InputStream apk = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(installer.group(1)))) {
            // The file behind the URI, read through the app's ContentResolver, must match the
            // server's update file byte for byte.
            assertArrayEquals(LibraryServer.updateFile(), apk.readAllBytes());
        }
    }

    @Test
    public void theJournalAndTheQueuedExceptionsReachTheDeveloper() throws Exception {
        Device d = online();
        String out = d.run("menu Отправить журнал разработчику");
        // The dialog reports a numeric label, which the group captures so it can be matched
        // against the upload.
        Matcher label = Pattern.compile("dialog: Журнал успешно отправлен\n  Метка (\\d+)").matcher(out);
        assertTrue(out, label.find());
        List<String> logs = LibraryServer.received("/support/post.php");
        assertEquals(1, logs.size());
        // The posted journal carries that label as its JSON "id" and includes the entry for this
        // send.
        assertHas(logs.get(0), "\"id\":\"" + label.group(1) + "\"");
        assertHas(logs.get(0), "Send journal");
        // a thread of the app fails: its uncaught-exception handler queues the exception for upload
        Thread t = new Thread(() -> {
            throw new IllegalStateException("decoder gave up");
        }, "decoder");
        // The exception escapes run(), so it reaches the app's uncaught-exception handler rather
        // than the test.
        t.start();
        d.run("wait 1");
        // After the device's wait, settle is called so that the queued upload can reach the server
        // before its log is read.
        d.settle();
        assertHas(LibraryServer.received("/support/log_exceptions.php").toString(), "decoder gave up");
    }

    /** The library's requests driven straight: a request started in a reply's callback, an input question, a log-off. */
    @Test
    public void aRequestFromACallbackGetsItsReplyAnInputQuestionItsLabelAndALogOffEndsTheSession() throws Exception {
        Device d = online();
        // A second libraryClass is built on the running activity and given the same account, so
        // its requests are made apart from the screen.
        libraryClass library = new libraryClass(MainActivity.mThis);
        library.updateCredentials("reader@library.example", "1234");
        List<doResponse> replies = new ArrayList<>();
        taskCompleteListener listener = new taskCompleteListener() {
            public void onTaskComplete(doResponse r) {
                replies.add(r);
                // Only the first reply starts a further request, from inside the callback; later
                // replies are just recorded, so exactly two arrive before the log-off.
                if (replies.size() == 1) library.getUsersResponses(this, "root", "search");
            }
            public void onLogOff() {
            }
        };
        library.getDefault(listener);
        d.run("wait 2");
        // The second reply answers the request made from the callback.
        assertEquals(2, replies.size());
        assertEquals("searchrequest", replies.get(1).id);
        assertEquals("Поиск", replies.get(1).label);
        // The permit count is back to 1 after both requests, so neither of them kept the permit.
        assertEquals(1, library.connectionProcess.availablePermits());

        library.logOff(listener);
        d.run("wait 1");
        // logOn calls are counted after the log-off, so the next check sees only a new one.
        long logOns = LibraryServer.calls().stream().filter(c -> c.startsWith("logOn")).count();
        library.getDefault(listener);
        d.run("wait 1");
        // After a log-off, the next request must log on again: exactly one more logOn call.
        assertEquals(logOns + 1, LibraryServer.calls().stream().filter(c -> c.startsWith("logOn")).count());
        // The reply to that request is the third one recorded and carries the root id.
        assertEquals("root", replies.get(2).id);
    }

    @Test
    public void exitFinishesTheApp() throws Exception {
        // the session opened at start leaves ConnectionProcess set, so the code exits without logOff
        Device d = online();
        d.run("tap Каталог");
        // menu Выход ends the app, and the device reports it as finished.
        assertHas(d.run("menu Выход"), "app: finished");
    }
}
