/*
 * Shared steps for the playback tests, each driving a Device through text commands. start starts
 * the library server, resets it and builds the preference map from the account entries followed by
 * name/value pairs, then starts the app and declines any update offer. online puts the text-search
 * setting first so that the caller's own pairs still win. play, stories and toRoot are fixed
 * command sequences, seconds reads a time field from a screen dump, and waitFor and until pace the
 * device by simulated seconds and by the real clock.
 */
package com.av3715.player;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.Device;

/** The reader's steps that the playback jobs share: the app started with the account against the library. */
class Reader {

    static void assertHas(String out, String what) {
        assertTrue("expected \"" + what + "\" in:\n" + out, out.contains(what));
    }

    /** The library is up as it starts; the app starts with the account and these settings, the update offers declined. */
    static Device start(Object... settings) throws Exception {
        server.LibraryServer.start();
        server.LibraryServer.reset();
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("prefEmail", "reader@library.example");
        prefs.put("prefPassword", "1234");
        // Settings are read as name/value pairs, so start("prefOfflineMode", true) adds one entry;
        // each pair is put after the account entries and can overwrite them, and an odd count
        // throws on the last name.
        for (int i = 0; i < settings.length; i += 2) prefs.put((String) settings[i], settings[i + 1]);
        Device d = Device.start(prefs);
        while (d.run("screen").contains("dialog: Доступна новая версия")) d.run("tap Нет");
        return d;
    }

    /** As start, with search by typed text (which the given settings may still change). */
    static Device online(Object... settings) throws Exception {
        // Two extra slots hold the text-search pair ahead of the caller's pairs, so online("a", 1)
        // becomes {"prefTextSearchPreffered", true, "a", 1}, and a later "prefTextSearchPreffered"
        // pair overrides it because start puts pairs in order.
        Object[] all = new Object[settings.length + 2];
        all[0] = "prefTextSearchPreffered";
        all[1] = true;
        System.arraycopy(settings, 0, all, 2, settings.length);
        return start(all);
    }

    /** Finds a book by typed search and opens it in the player. */
    static void play(Device d, String searchFor) {
        d.run("tap Поиск");
        d.run("type " + searchFor);
        d.run("tap Ok");
        // Opens the first search result, so the search text must rank the wanted book first.
        d.run("tap 1");
    }

    /** Taps (or holds) a book in the catalogue's Рассказы list. */
    static void stories(Device d, String action, String book) {
        d.run("tap Каталог");
        d.run("tap Рассказы");
        // The action is prefixed as given, so "tap" or "hold" must be a command the Device
        // accepts.
        d.run(action + " " + book);
    }

    /** Steps back until the library's first list (Приёмная) shows. */
    static String toRoot(Device d) {
        String s = d.run("screen");
        // Gives up after six steps back and returns the last screen either way, so the caller must
        // check that the root was reached.
        for (int i = 0; i < 6 && !s.contains("Приёмная"); i++) {
            d.run("back");
            s = d.run("screen");
        }
        return s;
    }

    /** Seconds a player field shows, e.g. player_position: 0:01:05 gives 65, and -0:00:03 gives -3. */
    static int seconds(String screen, String field) {
        // The field name goes into the pattern unescaped; the groups are sign, hours (any number
        // of digits), two-digit minutes and two-digit seconds, and only the first match counts.
        Matcher m = Pattern.compile(field + ": (-?)(\\d+):(\\d\\d):(\\d\\d)").matcher(screen);
        assertTrue("no time in " + field + " in:\n" + screen, m.find());
        // For 1:02:03 this gives 1*3600 + 2*60 + 3 = 3723.
        int s = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
        return m.group(1).isEmpty() ? s : -s;
    }

    /** Lets time pass until the screen shows the text, at most the given seconds; returns the screen. */
    static String waitFor(Device d, String text, int atMost) {
        String s = d.run("screen");
        // Each round adds one simulated second, so atMost 0 returns the first screen unchecked,
        // and a screen still lacking the text is returned for the caller to assert on.
        for (int i = 0; i < atMost && !s.contains(text); i++) {
            d.run("wait 1");
            s = d.run("screen");
        }
        return s;
    }

    /** Lets real time pass until the given milliseconds since start, returning what the app said meanwhile. */
    static String until(Device d, long start, long ms) {
        // left is how many milliseconds remain until start + ms; 1500 becomes "wait 1.5", and a
        // target already passed waits nothing and returns "".
        long left = start + ms - System.currentTimeMillis();
        return left > 0 ? d.run("wait " + left / 1000.0) : "";
    }
}
