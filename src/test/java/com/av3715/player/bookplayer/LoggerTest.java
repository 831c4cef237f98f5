/*
 * Checks the Logger's two outputs: lines stored in the LoggerTable journal, and exceptions queued
 * in HTTPExceptionLogger's ExceptionTable for upload. Both tables and logStarted are static, so
 * each test installs fresh tables and reset clears them afterwards, so that one test's database
 * and flag don't leak into the next. journal reads the stored lines back as "level module message"
 * strings. Order matters: calls made before a table is set must not store anything, and an
 * instance Logger's lines only appear after flush.
 */
package com.av3715.player.bookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.av3715.player.storage.ExceptionInfo;
import com.av3715.player.storage.ExceptionTable;
import com.av3715.player.storage.HTTPExceptionLogger;
import com.av3715.player.storage.LoggerInfo;
import com.av3715.player.storage.LoggerTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        Logger.loggerTable = null;
        HTTPExceptionLogger.exceptionTable = null;
        Logger.logStarted = false;
    }

    /** The journal's lines but those LoggerTable.getAll logs about itself. */
    static List<String> journal() throws Exception {
        List<String> lines = new ArrayList<>();
        for (LoggerInfo i : Logger.loggerTable.getAll()) {
            JSONObject j = i.asJSON();
            if (!j.getString("module").equals(LoggerTable.class.getName()))
                lines.add(j.getString("level") + " " + j.getString("module") + " " + j.getString("message"));
        }
        return lines;
    }

    @Test
    public void linesFillTheJournalThatHTTPLoggerSends() throws Exception {
        // before MainActivity has set the table (static loggers run that early)
        Logger.d("Early", "not stored");
        // Neither call may throw although no table is set; the later journal check shows that the
        // first one left no row.
        Logger.logException("Early", "no queue yet", new RuntimeException());

        // the first line opens the database, whose onCreate logs again
        Logger.loggerTable = new LoggerTable(context);
        Logger.d("MainActivity", "startup");
        Logger.w("playerService", "ms.onPlay");
        // An instance logger holds its lines until flush, so log and loge add nothing to the
        // journal yet.
        Logger instance = new Logger("MediaSource [1]");
        instance.log("prepare");
        instance.loge("mainloop exception");
        // Only the two static calls are stored so far, in call order.
        assertEquals(List.of("D MainActivity startup", "W playerService ms.onPlay"), journal());

        instance.flush();
        List<String> lines = journal();
        assertEquals(4, lines.size());
        // Buffered lines get the time of day to the millisecond before the message, under the name
        // given to the constructor.
        assertTrue(lines.get(2), lines.get(2).matches("D MediaSource \\[1] \\d\\d:\\d\\d:\\d\\d\\.\\d{3} prepare"));
        // loge's line is stored at level E.
        assertTrue(lines.get(3), lines.get(3).matches("E MediaSource \\[1] .* mainloop exception"));
    }

    @Test
    public void runningJournalIsNotTrimmed() throws Exception {
        Logger.loggerTable = new LoggerTable(context);
        // A row written straight into the table with a far-past dt, so that cleanupOld counts it
        // as old.
        Logger.loggerTable.getWritableDatabase().execSQL("INSERT INTO logger (dt, module, level, message) VALUES ('2000-01-01 00:00:00', 'Old', 'D', 'line')");
        // While logStarted is true, cleanupOld must leave every row.
        Logger.logStarted = true;
        Logger.cleanupOld();
        assertTrue(journal().contains("D Old line"));
        Logger.logStarted = false;
        // With the flag cleared, the same call deletes the old row.
        Logger.cleanupOld();
        assertTrue(!journal().contains("D Old line"));
    }

    @Test
    public void exceptionsAreQueuedForUpload() throws Exception {
        // The upload may fail (no server) or succeed (the stand-in server): the queue under test
        // keeps its rows either way.
        HTTPExceptionLogger.exceptionTable = new ExceptionTable(context) {
            @Override
            public synchronized void remove(Vector<Integer> ids) {
            }
        };
        // The e-mail is copied into each queued row, as the check on "email" shows.
        Logger.email = "reader@example.org";
        // Three-argument form: the row's name is the exception's toString and its stacktrace the
        // trace taken here.
        Logger.logException("playerService", "ms.onPlay", new IllegalStateException("no book"));
        Exception e = new java.io.IOException("register");
        // Four-argument form takes the name and trace as strings: the message "register", and
        // StackTrace2String's text, which begins with the exception's toString.
        Logger.logException("BatteryChangedReceiver", "register exception", e.getMessage(), Logger.StackTrace2String(e));

        // HTTPExceptionLogger runs on AsyncTask's serial executor
        CountDownLatch done = new CountDownLatch(1);
        // A task queued on the same serial executor runs only after the logger's tasks, so the
        // countdown means both exceptions were handled.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        List<ExceptionInfo> queued = HTTPExceptionLogger.exceptionTable.getAll();
        // Rows come back in the order they were logged.
        assertEquals(2, queued.size());
        JSONObject first = queued.get(0).asJSON(), second = queued.get(1).asJSON();
        assertEquals("reader@example.org", first.getString("email"));
        assertEquals("playerService", first.getString("module"));
        assertEquals("ms.onPlay", first.getString("message"));
        assertEquals("java.lang.IllegalStateException: no book", first.getString("name"));
        assertTrue(first.getString("stacktrace").contains("at com.av3715.player.bookplayer.LoggerTest.exceptionsAreQueuedForUpload"));
        assertEquals("register", second.getString("name"));
        assertTrue(second.getString("stacktrace").startsWith("java.io.IOException: register"));
    }
}
