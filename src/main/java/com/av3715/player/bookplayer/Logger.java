/*
 * Sends every log line to android.util.Log and, once loggerTable is set, into that table. The
 * static d, e, w, v and i methods write each line at once. A Logger made for one tag holds its
 * lines with their timestamps and writes them in batches through the same store path. A per-thread
 * flag stops the table from being entered again by its own logging. Exceptions also go to
 * HTTPExceptionLogger when its table exists. The static fields are volatile, so logging threads
 * see a table as soon as it is assigned.
 */
package com.av3715.player.bookplayer;

import android.util.Log;

import com.av3715.player.storage.ExceptionInfo;
import com.av3715.player.storage.HTTPExceptionLogger;
import com.av3715.player.storage.LoggerTable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Logging facade. Every line goes to android.util.Log and, once loggerTable is set, into that
 * table, the queue HTTPLogger uploads as the developer journal. Exceptions are also queued for
 * HTTPExceptionLogger. Any thread may log, also before MainActivity has set the tables.
 */
public class Logger
{
    public static volatile LoggerTable loggerTable = null;
    /**
     * Put into every ExceptionInfo that logException queues; it stays "?" until something assigns
     * it.
     */
    public static volatile String email = "?";
    public static volatile String version = "";
    // A running journal (menu 999) keeps its lines until HTTPLogger has sent them.
    public static volatile boolean logStarted = false;

    // Set while this thread is inside loggerTable, whose database helper logs as it opens; those
    // lines go to android.util.Log only, so the table is never entered again from itself.
    private static final ThreadLocal<Boolean> inTable = new ThreadLocal<Boolean>();

    public static void d(String tag, String msg) { Log.d(tag, msg); store(tag, "D", msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); store(tag, "E", msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); store(tag, "W", msg); }
    public static void v(String tag, String msg) { Log.v(tag, msg); store(tag, "V", msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); store(tag, "I", msg); }

    private static void store(String tag, String level, String msg) {
        // Reads the volatile field once, so the null test and the add use the same table even if
        // another thread replaces it in between.
        LoggerTable table = loggerTable;
        if (table == null || inTable.get() != null)
            return;
        inTable.set(Boolean.TRUE);
        try {
            table.add(tag, level, msg);
        } catch (Exception ex) {
            Log.e("Logger", "log table: " + ex);
        } finally {
            inTable.remove();
        }
    }

    /**
     * Drops lines older than an hour, unless a journal is running.
     */
    public static void cleanupOld() {
        LoggerTable table = loggerTable;
        if (table == null || logStarted || inTable.get() != null)
            return;
        inTable.set(Boolean.TRUE);
        try {
            // LoggerTable.cleanupOld is not synchronized itself; this keeps add's close off its
            // connection.
            synchronized (table) {
                table.cleanupOld();
            }
        } catch (Exception ex) {
            Log.e("Logger", "log table cleanup: " + ex);
        } finally {
            inTable.remove();
        }
    }

    public static String StackTrace2String(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void logException(String module, String message, Throwable t) {
        logException(module, message, String.valueOf(t), StackTrace2String(t));
    }

    /**
     * Logs the error and hands it to HTTPExceptionLogger, which stores it in its table and uploads
     * the backlog in the background.
     */
    public static void logException(String module, String message, String exceptionMessage, String stackTrace) {
        // Logged first, so the error reaches android.util.Log and the log table even when
        // exception uploads are not set up.
        e(module, message + ": " + exceptionMessage);
        if (HTTPExceptionLogger.exceptionTable == null)
            return;
        try {
            new HTTPExceptionLogger().execute(new ExceptionInfo(null, null, email, module, message, exceptionMessage, stackTrace));
        } catch (Exception ex) {
            Log.e("Logger", "exception upload: " + ex);
        }
    }

    // ---------- a logger bound to one tag ----------

    // Lines waiting for the table; written together so a decoding thread does not open the
    // database for every line.
    private static final int MAX_ENTRIES = 64;

    private final String tag;
    private final Vector<LoggerEntry> entries = new Vector<LoggerEntry>();

    public Logger(String tag) {
        this.tag = tag;
    }

    public void log(String msg)  { Log.d(tag, msg); add("D", msg); }
    public void logw(String msg) { Log.w(tag, msg); add("W", msg); }
    public void loge(String msg) { Log.e(tag, msg); add("E", msg); }

    public void exception(String where, Exception e) {
        // Flushes first, so the buffered lines that led up to the error reach the table before the
        // exception's own line.
        flush();
        logException(tag, where, e);
    }

    // The level letter leads the entry's message.
    private synchronized void add(String level, String msg) {
        // Level and text are kept as one string so flush can split them again: logw("x") becomes
        // "Wx", whose first character is the level. The 64th waiting line calls flush while this
        // lock is held, which Java's reentrant monitors allow.
        entries.add(new LoggerEntry(System.currentTimeMillis(), level + msg));
        if (entries.size() >= MAX_ENTRIES)
            flush();
    }

    /**
     * Writes the waiting lines to the table, each with the time it was logged.
     */
    public synchronized void flush() {
        // Kept local rather than shared because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
        for (LoggerEntry entry : entries)
            store(tag, entry.message.substring(0, 1), f.format(new Date(entry.time)) + " " + entry.message.substring(1));
        // Cleared even when store skipped every line (no table yet, or this thread is inside the
        // table), so those lines stay only in android.util.Log.
        entries.clear();
    }
}
