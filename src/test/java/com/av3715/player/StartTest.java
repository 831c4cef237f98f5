/*
 * Drives the whole app through Device, started from a map of preferences, and checks what it shows
 * and announces. The scenarios are a start with no account, an offline start, a start whose
 * encoder capabilities are cleared, the exit and log-off paths, and the options menu. Device.run
 * takes a text command (tap, back, menu, wait, screen) and returns the output it produced, which
 * assertHas searches. startOffline is shared setup for two tests. activityThreads counts the live
 * threads running MainActivity's nested classes, so the exit test can see its background thread
 * end.
 */
package com.av3715.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.av3715.player.Reader.assertHas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import com.av3715.player.receivers.BatteryChangedReceiver;
import com.av3715.player.receivers.screenReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import device.Device;

/** The app as the launcher starts it, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAnAccountTheSettingsScreenOpensAndBackReturns() {
        // With no stored preferences the connection fails, and flush returns the output gathered
        // during start, which must hold the credentials toast.
        Device d = Device.start(Collections.emptyMap());
        assertHas(d.flush(), "toast: Не удалось подключиться к библиотеке - проверьте учётные данные");
        assertHas(d.run("screen"), "Автостоп по умолчанию: Отключен");
        // settingsActivity fills the default autostop's choices from the autostop intervals
        String choices = d.run("tap Автостоп по умолчанию");
        assertHas(choices, "item: Отключен");
        assertHas(choices, "item: пятнадцать минут");
        // Two backs: the first dismisses the choice list the tap opened, the second leaves the
        // settings screen for the main one.
        d.run("back");
        d.run("back");
        String main = d.run("screen");
        assertHas(main, "Ошибка подключения (неверные учётные данные)");
        assertHas(main, "1. Подключиться к библиотеке");
    }

    /** With an account, offline; the version check's offer, if it came, is declined. */
    static Device startOffline() {
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("prefOfflineMode", true);
        prefs.put("prefEmail", "reader@library.example");
        prefs.put("prefPassword", "1234");
        Device d = Device.start(prefs);
        // Declines the version offer if one appeared; the result is discarded, so a start with no
        // dialog passes too.
        d.run("tap Нет");
        return d;
    }

    @Test
    public void offlineStartShowsTheOfflineMenuWhoseEntriesAnswerWithoutServer() {
        Device d = startOffline();
        String menu = d.run("screen");
        assertHas(menu, "Offline-режим");
        assertHas(menu, "Системная информация");
        assertHas(menu, "Подключиться к библиотеке");
        // The offline menu must not list the bookshelf; passing menu as the message puts the whole
        // screen into a failure report.
        assertFalse(menu, menu.contains("Книжная полка"));
        // Only checks that some toast appears; its text is not pinned.
        assertHas(d.run("tap Системная информация"), "toast: ");
    }

    /** When the encoder probe failed at startup (no capabilities), the library's first list still opens. */
    @Test
    public void withoutEncoderCapabilitiesTheFirstListOpensAgain() throws Exception {
        Device d = Reader.start();
        // Clearing the field after start gives the state of a failed encoder probe without
        // rerunning startup; opening the catalogue and backing out must then neither crash nor
        // leave the first list.
        d.main().mediaEncoderCapabilities = null;
        d.run("tap Каталог");
        String back = d.run("back");
        assertFalse(back, back.contains("crash"));
        assertHas(d.run("screen"), "Приёмная");
    }

    /** Threads running the app's own MainActivity code. */
    static int activityThreads() {
        int n = 0;
        for (StackTraceElement[] s : Thread.getAllStackTraces().values())
            for (StackTraceElement f : s)
                if (f.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    n++;
                    break;
                }
        return n;
    }

    /** The exit ends the activity's ticker; after the library's log off the receivers and the voice go too. */
    @Test
    public void theExitEndsTheTickerAndTheLogOffReleasesReceiversAndVoice() throws Exception {
        Device d = Reader.start();
        // Right after start exactly one such thread runs.
        assertEquals(1, activityThreads());
        assertHas(d.run("menu Выход"), "app: finished");
        // Gives that thread time to see the exit and return before counting again.
        d.run("wait 1.5");
        assertEquals(0, activityThreads());

        d = Reader.start();
        MainActivity main = d.main();
        // Called straight on the activity; the finish must show within the following one-second
        // wait.
        main.onLogOff();
        assertHas(d.run("wait 1"), "app: finished");
        // Every receiver still registered with the application is checked: none may be a screen or
        // battery receiver.
        for (ShadowApplication.Wrapper w : shadowOf(d.app).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver.toString(), w.broadcastReceiver instanceof screenReceiver || w.broadcastReceiver instanceof BatteryChangedReceiver);
        // The activity's text-to-speech engine must have been shut down as well.
        assertTrue(shadowOf(main.tts).isShutdown());
    }

    @Test
    public void theOptionsMenuOpensTheSettingsScreen() {
        Device d = startOffline();
        assertHas(d.run("menu"), "Настройки");
        d.run("menu Настройки");
        String settings = d.run("screen");
        // The settings screen shows the values startOffline seeded, so it reads the same
        // preferences the start used.
        assertHas(settings, "Электронная почта: reader@library.example");
        assertHas(settings, "Автономный режим: on");
    }
}
