package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import device.Device;
import device.SdCard;

/** Downloading a book for offline listening, cancelling it, deleting it, and losing it with the shelf. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static File cached(String path) {
        return new File(SdCard.APP_FOLDER, "downloads" + path + ".cache");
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
        server.LibraryServer.bandwidth(20000);
        assertHas(d.run("hold 1"), "Загрузить");
        d.run("tap Загрузить");
        String progress = Reader.waitFor(d, "(выполняется загрузка ", 5);
        assertTrue(progress, progress.matches("(?s).*1\\. Ольга Сидорова - Зимняя дорога \\(Борис Орлов\\) \\(выполняется загрузка \\d+%\\).*"));
        String done = Reader.waitFor(d, "(загружена)", 10);
        assertHas(done, "1. Ольга Сидорова - Зимняя дорога (Борис Орлов) (загружена)");
        assertEquals(46080, cached("/books/1002/01.lkf").length());
        assertEquals(36864, cached("/books/1002/02.lkf").length());
        assertHas(done + d.run("wait 4"), "toast: Запись книг завершена");

        assertHas(d.run("hold 1"), "Удалить загруженные аудиофайлы книги");
        d.run("tap Удалить загруженные аудиофайлы книги");
        d.run("tap Да");
        assertFalse(cached("/books/1002/01.lkf").exists() || cached("/books/1002/02.lkf").exists());
        String after = d.run("screen");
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
        assertTrue(cached("/books/1002/01.lkf").exists());
        assertHas(d.run("hold 1"), "Отменить загрузку");
        d.run("tap Отменить загрузку");
        d.run("wait 2");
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
        assertTrue("partial " + partial, partial > 0 && partial < 46080);
        server.LibraryServer.start();
        server.LibraryServer.bandwidth(0);

        Reader.toRoot(d);
        Reader.stories(d, "hold", "Иван Петров - Летний сад (Анна Лебедева)");
        d.run("tap Загрузить");
        assertHas(Reader.waitFor(d, "Летний сад (Анна Лебедева) (загружена)", 10), "(загружена)");
        for (int i = 0; i < 10 && cached("/books/1002/02.lkf").length() < 36864; i++) d.run("wait 1");
        assertTrue(server.LibraryServer.requests().toString(),
                server.LibraryServer.requests().contains("GET library.example /books/1002/01.lkf bytes=" + partial + "-"));
        byte[] served = java.nio.file.Files.readAllBytes(server.LibraryServer.dataDir().resolve("books/1002/01.lkf"));
        byte[] card = java.nio.file.Files.readAllBytes(cached("/books/1002/01.lkf").toPath());
        assertEquals(served.length, card.length);
        for (int i = 0; i < served.length; i++)
            assertEquals("byte " + i, served[i], card[i] ^ com.av3715.player.storage.FileDownloader.padding[i & 15]);
    }

    @Test
    public void thePlayerPutsTheBookOnTheShelfDownloadsItAndTakingItOffDeletesIt() throws Exception {
        Device d = Reader.online();
        Reader.stories(d, "tap", "Иван Петров - Летний сад (Анна Лебедева)");
        d.run("menu Добавить на книжную полку и начать загрузку");
        assertTrue(server.LibraryServer.shelf().contains("1001"));
        for (int i = 0; i < 10 && !cached("/books/1001/book.m3u").exists(); i++) d.run("wait 1");
        assertEquals(46080, cached("/books/1001/01.mp3").length());
        assertEquals(36864, cached("/books/1001/02.mp3").length());
        assertHas(d.run("menu"), "Удалить загруженные аудиофайлы книги");
        d.run("back");

        assertHas(d.run("tap return_book"), "Снятие с книжной полки");
        d.run("tap Да");
        assertFalse(server.LibraryServer.shelf().contains("1001"));
        assertFalse(new File(SdCard.APP_FOLDER, "downloads/books/1001").exists());
    }
}
