/*
 * Checks the reports the app sends, using the self-speak helpers from SelfSpeakTest. The library
 * server records each request body by path, and the first test counts those bodies once after
 * start and once after a book's tempo has been set. The second test leaves the device out and
 * drives LoggerTable directly on the test application's database.
 */
package com.av3715.player;

import static com.av3715.player.SelfSpeakTest.assertHas;
import static com.av3715.player.SelfSpeakTest.run;
import static com.av3715.player.SelfSpeakTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import android.database.sqlite.SQLiteDatabase;

import com.av3715.player.storage.LoggerInfo;
import com.av3715.player.storage.LoggerTable;

import org.robolectric.RuntimeEnvironment;

import device.Device;

/** The reports the app sends about the device: decoder capabilities and listening tempo. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void decoderCapabilitiesAtRootAndATempoKeptFifteenSeconds() {
        Device d = start();
        // The capability report is expected exactly once, straight after start, before any
        // gesture.
        List<String> capabilities = server.LibraryServer.received("/storeMediaCapabilities.php");
        assertEquals(1, capabilities.size());
        // The request body is the failure message, so a failing run shows what was actually sent.
        assertTrue(capabilities.get(0), capabilities.get(0).contains("results=") && capabilities.get(0).contains("22050"));

        // a streamed book on the BookPlayer: its tempo is set in the pause menu and kept
        run(d, "swipe right", "swipe down", "swipe down", "swipe right", "swipe down", "wait 1", "swipe down",
                "swipe right", "swipe right", "swipe down", "swipe right");
        assertHas(d.run("swipe down"), "say: Сохранено");
        // Waits fifteen seconds with the tempo set, then leaves the player and waits two more
        // before the server's record is read.
        run(d, "wait 15", "swipe up", "wait 2");
        List<String> tempo = server.LibraryServer.received("/updateListeningTempo.php");
        assertEquals(1, tempo.size());
        // The body must hold the tempo value and the book's file path, whose slash is URL-encoded
        // as %2F.
        assertTrue(tempo.get(0), tempo.get(0).contains("tempo=10") && tempo.get(0).contains("1003%2F01.lkf"));
    }

    /** The journal's old lines: those written more than an hour ago go, today's too; the newer stay. */
    @Test
    public void cleanupDropsTheJournalLinesOlderThanAnHour() throws Exception {
        LoggerTable table = new LoggerTable(RuntimeEnvironment.getApplication());
        table.add("test", "D", "now");
        SQLiteDatabase db = table.getWritableDatabase();
        // Plain SQL sets dt to 61 minutes before now, just past the one-hour bound, in the same
        // date format with fractional seconds that STRFTIME gives.
        db.execSQL("INSERT INTO logger (dt, module, level, message) VALUES (STRFTIME('%Y-%m-%d %H:%M:%f', 'now', '-61 minutes'), 'test', 'D', 'old')");
        table.cleanupOld();
        List<LoggerInfo> left = table.getAll();
        assertEquals(1, left.size());
        // Only the row written through add, stamped at the present time, survives cleanupOld.
        assertEquals("now", left.get(0).asJSON().getString("message"));
    }
}
