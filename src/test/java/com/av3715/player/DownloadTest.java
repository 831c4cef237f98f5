/*
 * Tests offline downloads end to end against the local server.LibraryServer, whose bandwidth,
 * stop, start and ignoreRanges controls make slow, broken and range-less transfers. Downloaded
 * files are checked on the simulated card under SdCard.APP_FOLDER/downloads, where each is stored
 * scrambled with FileDownloader.padding. The later tests call storage classes directly:
 * FileDownloader, DownloadsTable, BookDownloader, DownloadedFilesTable and the app's
 * DownloadManager.
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;

import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.storage.BookDownloader;
import com.av3715.player.storage.DownloadManager;
import com.av3715.player.storage.DownloadState;
import com.av3715.player.storage.DownloadedFilesTable;
import com.av3715.player.storage.DownloadsTable;
import com.av3715.player.storage.FileDownloader;
import com.av3715.player.structures.doBookInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;

import device.Device;
import device.SdCard;

/** Downloading a book for offline listening, cancelling it, deleting it, and losing it with the shelf. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static File cached(String path) {
        // The server path is appended as it is, so "/books/1002/01.lkf" maps to
        // downloads/books/1002/01.lkf.cache.
        return new File(SdCard.APP_FOLDER, "downloads" + path + ".cache");
    }

    /** The stored file holds the library's 1002/01.lkf whole, scrambled as the app stores it. */
    static void assertHoldsTheServedFile(File f) throws Exception {
        byte[] served = java.nio.file.Files.readAllBytes(server.LibraryServer.dataDir().resolve("books/1002/01.lkf"));
        byte[] card = java.nio.file.Files.readAllBytes(f.toPath());
        // Lengths are compared first, so a truncated or doubled file fails before any byte is
        // checked.
        assertEquals(served.length, card.length);
        for (int i = 0; i < served.length; i++)
            assertEquals("byte " + i, served[i], card[i] ^ FileDownloader.padding[i & 15]);
    }

    static Device shelf() throws Exception {
        Device d = Reader.online();
        d.run("tap Личный кабинет");
        d.run("tap Книжная полка");
        return d;
    }

    @Test
    public void aDownloadShowsItsProgressFillsTheFolderAndIsDeleted() throws Exception {
        Device d = shelf();
        // A slowed link keeps the progress percentage on screen long enough to be seen.
        server.LibraryServer.bandwidth(20000);
        assertHas(d.run("hold 1"), "Загрузить");
        d.run("tap Загрузить");
        String progress = Reader.waitFor(d, "(выполняется загрузка ", 5);
        assertTrue(progress, progress.matches("(?s).*1\\. Ольга Сидорова - Зимняя дорога \\(Борис Орлов\\) \\(выполняется загрузка \\d+%\\).*"));
        String done = Reader.waitFor(d, "(загружена)", 10);
        assertHas(done, "1. Ольга Сидорова - Зимняя дорога (Борис Орлов) (загружена)");
        // Each file must be complete at its served length, 46080 and 36864 bytes.
        assertEquals(46080, cached("/books/1002/01.lkf").length());
        assertEquals(36864, cached("/books/1002/02.lkf").length());
        // The completion toast can come after the row changes, so the output of four more seconds
        // is included.
        assertHas(done + d.run("wait 4"), "toast: Запись книг завершена");

        assertHas(d.run("hold 1"), "Удалить загруженные аудиофайлы книги");
        d.run("tap Удалить загруженные аудиофайлы книги");
        d.run("tap Да");
        assertFalse(cached("/books/1002/01.lkf").exists() || cached("/books/1002/02.lkf").exists());
        String after = d.run("screen");
        // The trailing newline shows that no status suffix is left after deletion.
        assertHas(after, "1. Ольга Сидорова - Зимняя дорога (Борис Орлов)\n");
    }

    /** The shelf's book starts downloading over a slow network (10 kB/s). */
    static Device slowDownload() throws Exception {
        Device d = shelf();
        server.LibraryServer.bandwidth(10000);
        d.run("hold 1");
        d.run("tap Загрузить");
        Reader.waitFor(d, "(выполняется загрузка ", 5);
        return d;
    }

    @Test
    public void aCancelledDownloadLeavesNoFiles() throws Exception {
        Device d = slowDownload();
        // At 10 kB/s the first file is still partial but already on the card, so the cancel has
        // something to delete.
        assertTrue(cached("/books/1002/01.lkf").exists());
        assertHas(d.run("hold 1"), "Отменить загрузку");
        d.run("tap Отменить загрузку");
        d.run("wait 2");
        // The whole book directory must be gone, not only its files.
        assertFalse(new File(SdCard.APP_FOLDER, "downloads/books/1002").exists());
        assertHas(d.run("screen"), "1. Ольга Сидорова - Зимняя дорога (Борис Орлов)\n");
    }

    /** A download the server broke off resumes from the bytes on the card with the next book queued, and ends as served. */
    @Test
    public void aBrokenOffDownloadResumesWhereItStopped() throws Exception {
        Device d = slowDownload();
        d.run("wait 1.5");
        server.LibraryServer.stop();
        d.run("wait 1");
        long partial = cached("/books/1002/01.lkf").length();
        // Stopping the server about 1.5 s in leaves a first file that is neither empty nor
        // complete.
        assertTrue("partial " + partial, partial > 0 && partial < 46080);
        server.LibraryServer.start();
        server.LibraryServer.bandwidth(0);

        Reader.toRoot(d);
        Reader.stories(d, "hold", "Иван Петров - Летний сад (Анна Лебедева)");
        d.run("tap Загрузить");
        assertHas(Reader.waitFor(d, "Летний сад (Анна Лебедева) (загружена)", 10), "(загружена)");
        // Polls for up to ten seconds for the second file to reach its full size before the
        // requests are checked.
        for (int i = 0; i < 10 && cached("/books/1002/02.lkf").length() < 36864; i++) d.run("wait 1");
        assertTrue(server.LibraryServer.requests().toString(),
                server.LibraryServer.requests().contains("GET library.example /books/1002/01.lkf bytes=" + partial + "-"));
        // Byte-exact content shows that the appended part lines up with the kept prefix.
        assertHoldsTheServedFile(cached("/books/1002/01.lkf"));
    }

    /** A queued book taken off the queue while another book of the same pass downloads is not fetched. */
    @Test
    public void aBookRemovedFromTheQueueDuringAPassIsNotFetched() throws Exception {
        Device d = slowDownload();
        Reader.toRoot(d);
        Reader.stories(d, "hold", "Иван Петров - Летний сад (Анна Лебедева)");
        d.run("tap Загрузить");
        d.run("hold Иван Петров - Осенний дождь (Борис Орлов)");
        d.run("tap Загрузить");
        // the pass fails with the library down; the next one holds the three books, 1003 first
        server.LibraryServer.stop();
        d.run("wait 4");
        server.LibraryServer.start();
        Reader.waitFor(d, "Осенний дождь (Борис Орлов) (выполняется загрузка", 8);
        // The book to be cancelled is still waiting in the queue, not downloading.
        assertHas(d.run("screen"), "1. Иван Петров - Летний сад (Анна Лебедева) (в очереди");
        assertHas(d.run("hold 1"), "Отменить загрузку");
        d.run("tap Отменить загрузку");
        server.LibraryServer.bandwidth(0);
        Reader.waitFor(d, "Осенний дождь (Борис Орлов) (загружена)", 8);
        d.run("wait 4");
        assertEquals(46080, cached("/books/1002/01.lkf").length());
        // Book 1001's directory never exists, so the removed book was not fetched although its
        // pass was already running.
        assertFalse(new File(SdCard.APP_FOLDER, "downloads/books/1001").exists());
    }

    /** A partial file the server then sends whole (200, no range) holds the file once, not the file after the part. */
    @Test
    public void aPartialFileSentWholeIsStoredOnce() throws Exception {
        server.LibraryServer.start();
        server.LibraryServer.reset();
        server.LibraryServer.ignoreRanges(true);
        byte[] served = java.nio.file.Files.readAllBytes(server.LibraryServer.dataDir().resolve("books/1002/01.lkf"));
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "01.lkf.cache");
        byte[] part = new byte[1000];
        // A 1000-byte prefix is written already scrambled, as an interrupted download would leave
        // it.
        for (int i = 0; i < part.length; i++) part[i] = (byte) (served[i] ^ FileDownloader.padding[i & 15]);
        java.nio.file.Files.write(f.toPath(), part);
        // DownloadState is built by reflection with state QUEUE and 0 for its int argument.
        DownloadState state = ReflectionHelpers.callConstructor(DownloadState.class,
                ReflectionHelpers.ClassParameter.from(DownloadState.State.class, DownloadState.State.QUEUE),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        assertTrue(new FileDownloader("https://library.example/books/1002/01.lkf", f, null, state, null).download());
        // Equality with the served file shows that the 1000-byte prefix was replaced, not kept in
        // front of the file.
        assertHoldsTheServedFile(f);
    }

    /** The app's own tables: a cached file whose size the downloads table leaves blank, a file mapping with an encoded URL. */
    @Test
    public void aBlankSizeIsNotCachedAndAnEncodedUrlIsMapped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadsTable table = new DownloadsTable(app);
        String dir = new File(app.getFilesDir(), "downloads").getPath();
        platformInterface platform = (platformInterface) Proxy.newProxyInstance(platformInterface.class.getClassLoader(),
                new Class<?>[]{platformInterface.class}, (p, m, a) -> m.getName().equals("getDownloadsTable") ? table : dir);
        // Resets BookDownloader's static downloads_dir_cache_tm, so earlier tests in the same
        // process do not affect uri2file.
        ReflectionHelpers.setStaticField(BookDownloader.class, "downloads_dir_cache_tm", 0L);
        String uri = "https://library.example/books/9/01.mp3";
        table.add(new doBookInfo("<dc:title>A - B</dc:title><dc:identifier>9</dc:identifier>",
                "<ns1:resource uri=\"" + uri + "\" mimeType=\"audio/mpeg\" size=\" \" localURI=\"01.mp3\"/>"));
        File cached = BookDownloader.uri2file(uri, platform);
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[100]);
        // The 100-byte file is on disk, yet isFileCached answers 0 for it.
        assertEquals(0, BookDownloader.isFileCached(uri, 0, 512, platform));

        DownloadedFilesTable files = new DownloadedFilesTable(app);
        files.add("https://library.example/books/9/%D0%BB%201.mp3", "/sdcard/л 1.mp3");
        // The percent-encoded URL is stored as the key exactly as given, and the same string looks
        // up the path with the decoded name.
        assertEquals("/sdcard/л 1.mp3", files.get("https://library.example/books/9/%D0%BB%201.mp3"));
    }

    /** The system's download manager: a completion heard by a new process, a book queued twice. */
    @Test
    public void theSystemDownloadQueueTakesABookOnceAndHearsACompletionAfterARestart() throws Exception {
        Reader.start();
        DownloadManager manager = DownloadManager.getInstance(MainActivity.mThis);
        // A completion broadcast arrives before anything is queued, as in a freshly started
        // process, and must be handled without failing.
        manager.onReceive(RuntimeEnvironment.getApplication(), new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        doBookInfo book = new doBookInfo("<dc:title>A - B</dc:title><dc:identifier>9</dc:identifier>",
                "<ns1:resource uri=\"https://library.example/books/9/01.mp3\" mimeType=\"audio/mpeg\" size=\"10\" localURI=\"01.mp3\"/>");
        assertTrue(manager.addToQueue(book));
        // Queuing the same book id a second time is refused.
        assertFalse(manager.addToQueue(book));
        assertTrue(manager.getState("9") != null);
    }

    @Test
    public void thePlayerPutsTheBookOnTheShelfDownloadsItAndTakingItOffDeletesIt() throws Exception {
        Device d = Reader.online();
        Reader.stories(d, "tap", "Иван Петров - Летний сад (Анна Лебедева)");
        d.run("menu Добавить на книжную полку и начать загрузку");
        assertTrue(server.LibraryServer.shelf().contains("1001"));
        // Polls for book.m3u for up to ten seconds before the audio files are checked.
        for (int i = 0; i < 10 && !cached("/books/1001/book.m3u").exists(); i++) d.run("wait 1");
        assertEquals(46080, cached("/books/1001/01.mp3").length());
        assertEquals(36864, cached("/books/1001/02.mp3").length());
        assertHas(d.run("menu"), "Удалить загруженные аудиофайлы книги");
        d.run("back");

        assertHas(d.run("tap return_book"), "Снятие с книжной полки");
        d.run("tap Да");
        // Returning the book takes it off the server's shelf and deletes its downloaded directory.
        assertFalse(server.LibraryServer.shelf().contains("1001"));
        assertFalse(new File(SdCard.APP_FOLDER, "downloads/books/1001").exists());
    }
}
