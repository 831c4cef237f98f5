/*
 * Checks that downloaded books stay usable without the library. The app is switched to offline
 * mode once its downloads finish, and the shelf and bookmarks then list only books stored on the
 * device, which still play. One test restarts the app offline with no book being listened to,
 * another stops LibraryServer partway through, and a plain unit check covers how doBookInfo sorts.
 * Because a test stops the server, the server is restarted after every test.
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.av3715.player.structures.doBookInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.Device;

/** Offline mode: downloaded books are listed and played from the device's files while the library is down. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void libraryBackUp() throws Exception {
        // Runs after each test, so a test that stopped the server leaves it running for the tests
        // that follow.
        server.LibraryServer.start();
    }

    /** Started offline with no book being listened to, the app still counts its downloaded books as on the shelf. */
    @Test
    public void offlineAFreshStartWithoutACurrentBookKnowsTheDownloadedBookIsOnTheShelf() {
        Device d = SelfSpeakTest.start();
        // These gestures, driven through SelfSpeakTest, lead to a download; the spoken message
        // within the 5 s wait confirms that writing has ended.
        SelfSpeakTest.run(d, "swipe right", "swipe right", "swipe down", "swipe right", "swipe down", "swipe down long");
        assertHas(d.run("wait 5"), "say: Запись книг завершена");
        // A new Device is started with offline mode on and without a current book.
        d = SelfSpeakTest.start("prefOfflineMode", true);
        d.run("swipe down");
        // its state is told; it is not issued again
        String said = d.run("swipe down long");
        assertHas(said, "say: Книга ");
        // Because the downloaded book counts as on the shelf, its state is spoken and the offer to
        // put it on the shelf is not.
        assertFalse(said, said.contains("на книжную полку"));
    }

    @Test
    public void offlineTheDownloadedBookIsListedAndPlaysFromTheCardWithTheLibraryDown() throws Exception {
        Device d = Reader.online();
        // This book is downloaded from its row menu in the catalogue, the other one from the
        // shelf.
        Reader.stories(d, "hold", "Иван Петров - Осенний дождь (Борис Орлов)");
        d.run("tap Загрузить");
        Reader.toRoot(d);
        d.run("tap Личный кабинет");
        d.run("tap Книжная полка");
        d.run("hold Ольга Сидорова - Зимняя дорога (Борис Орлов)");
        d.run("tap Загрузить");
        Reader.waitFor(d, "Зимняя дорога (Борис Орлов) (загружена)", 10);
        // Each download is waited for, up to 10 s, until its row shows the downloaded mark.
        assertHas(Reader.waitFor(d, "Осенний дождь (Борис Орлов) (загружена)", 10), "Осенний дождь (Борис Орлов) (загружена)");
        d.run("tap Ольга Сидорова - Зимняя дорога (Борис Орлов) (загружена)");
        d.run("wait 1");
        // The bookmark set here must be the only one the offline bookmarks list shows.
        assertHas(d.run("tap player_add_bookmark"), "toast: Закладка добавлена");
        d.run("back");

        // With the server down, everything after this line must come from the device's own files.
        server.LibraryServer.stop();
        d.run("menu Настройки");
        d.run("pref prefOfflineMode true");
        d.run("back");
        String menu = d.run("screen");
        assertHas(menu, "Offline-режим");
        assertHas(menu, "Книжная полка");
        assertHas(menu, "Закладки");

        d.run("tap Книжная полка");
        String shelf = d.run("screen");
        // Only the two downloaded books are listed, under the heading for recorded books only.
        assertHas(shelf, "Книжная полка (только записанные книги)");
        assertHas(shelf, "1. Иван Петров - Осенний дождь (Борис Орлов)\n");
        assertHas(shelf, "2. Ольга Сидорова - Зимняя дорога (Борис Орлов)\n");
        // the .lkf book through the stream proxy, the lkfsplits book through the BookPlayer stack
        for (String book : new String[]{"2", "1"}) {
            d.run("tap " + book);
            int from = Reader.seconds(d.run("screen"), "player_position");
            d.run("wait 3");
            String player = d.run("screen");
            assertHas(player, "player_title: " + (book.equals("2") ? "Ольга Сидорова - Зимняя дорога" : "Иван Петров - Осенний дождь"));
            // At least 2 s of the 3 s wait must have played, showing the file plays with no
            // server.
            assertTrue(player, Reader.seconds(player, "player_position") >= from + 2);
            d.run("back");
        }
        d.run("back");
        d.run("tap Закладки");
        String marked = d.run("screen");
        assertHas(marked, "Закладки (только записанные книги)");
        assertHas(marked, "1. Ольга Сидорова - Зимняя дорога (Борис Орлов)");
        // Осенний дождь was never bookmarked, so it is absent.
        assertFalse(marked, marked.contains("Осенний дождь"));
    }

    /** Books sort by title, a book whose metadata gave no title among them. */
    @Test
    public void booksWithoutATitleSortFirst() {
        // The second argument is the resource list; it is left empty because no resources are
        // needed to order the books.
        doBookInfo titled = new doBookInfo("<dc:title>A - B</dc:title><dc:identifier>9</dc:identifier>", "");
        doBookInfo untitled = new doBookInfo("<dc:identifier>8</dc:identifier>", "");
        List<doBookInfo> books = new ArrayList<>(Arrays.asList(titled, untitled));
        // Collections.sort uses doBookInfo's own ordering, and the book with no title must come
        // before "A - B".
        Collections.sort(books);
        assertEquals(Arrays.asList(untitled, titled), books);
    }
}
