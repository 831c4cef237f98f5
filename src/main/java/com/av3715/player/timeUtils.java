/*
 * Converts between millisecond positions and the text used on screen, in speech and in go-to-time
 * input, scaling by tempo when relativeDuration asks for listening time. timejump reads the user's
 * input in shown time and checks it against the relative duration. It then converts back to book
 * time with unrelative, so its result is a book position.
 */
package com.av3715.player;

import java.util.Calendar;

/**
 * Positions and durations (ms of the book's own time) for the screen and for speech. tempo is the
 * percent offset from normal speed (0 is normal, 20 is 1.2x); with relativeDuration on, times are
 * shown as they pass at that tempo.
 */
public class timeUtils {

    /**
     * n with the Russian noun form it takes, given as (5, 1, 2): multi(3, "минут", "минута",
     * "минуты", false) gives "3 минуты". 1 and 2 are spelled in the noun's gender (masculine
     * true: "один час", "два часа"; false: "одна минута", "две минуты") for speech.
     */
    public static String multi(int n, String many, String one, String few, boolean masculine) {
        int m = Math.abs(n) % 100;
        // Only the last two digits matter: 11 to 14 always take the many form, otherwise the last
        // digit decides, e.g. 21 gives "минута", 22 "минуты", 112 "минут".
        String form = m / 10 == 1 ? many : m % 10 == 1 ? one : m % 10 >= 2 && m % 10 <= 4 ? few : many;
        // Only exactly 1 and 2 are spelled out, so 21 stays in digits.
        String number = n == 1 ? (masculine ? "один" : "одна") : n == 2 ? (masculine ? "два" : "две") : String.valueOf(n);
        return number + " " + form;
    }

    /**
     * Clock form H:MM:SS, e.g. 3723004 gives "1:02:03".
     */
    public static String pos2str(long ms) {
        // Negative spans keep their sign: -1500 gives "-0:00:01". Hours are not wrapped, so 100
        // hours give "100:00:00".
        if (ms < 0) return "-" + pos2str(-ms);
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /**
     * Spoken form, e.g. 3723004 gives "один час две минуты 3 секунды"; parts that are 0 are left
     * out, and anything under a second is "0 секунд".
     */
    public static String pos2human(long ms) {
        long s = Math.max(ms, 0) / 1000;
        int h = (int) (s / 3600), m = (int) (s / 60 % 60), sec = (int) (s % 60);
        String res = (h > 0 ? multi(h, "часов", "час", "часа", true) + " " : "") +
                (m > 0 ? multi(m, "минут", "минута", "минуты", false) + " " : "") +
                (sec > 0 || s == 0 ? multi(sec, "секунд", "секунда", "секунды", false) : "");
        // trim removes the space left after the last non-zero part, e.g. 3600000 gives "один час".
        return res.trim();
    }

    /**
     * Book time to the time it takes to listen at tempo: at +25% 100000 ms become 80000.
     */
    public static int relative(int ms, boolean relativeDuration, int tempo) {
        // Multiplied as a long so large positions do not overflow int before the division.
        return relativeDuration ? (int) ((long) ms * 100 / (100 + tempo)) : ms;
    }

    /**
     * The inverse of relative.
     */
    public static int unrelative(int ms, boolean relativeDuration, int tempo) {
        // Example at +25%: 80000 shown ms become 100000 book ms.
        return relativeDuration ? (int) ((long) ms * (100 + tempo) / 100) : ms;
    }

    public static String pos2strRelative(int ms, boolean relativeDuration, int tempo) {
        return pos2str(relative(ms, relativeDuration, tempo));
    }

    /**
     * Wall-clock time, e.g. "9:05".
     */
    public static String current_time_str() {
        Calendar c = Calendar.getInstance();
        return String.format("%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Go-to-time input to a position: "SS", "MM:SS" or "HH:MM:SS" (the first field may be any
     * number, the others 0..59) is a position; with a leading "+" or "-" a move from current, with
     * "--" a time before the end. The time counts as shown (relative) time. Input it cannot read,
     * or a time longer than the whole book, gives -1; other results may lie outside 0..duration,
     * which the caller refuses.
     */
    public static int timejump(int current, int duration, String spec, boolean relativeDuration, int tempo) {
        String s = spec.trim();
        int sign = 0;
        // "--" must be tested before "-"; otherwise "--5:00" would leave "-5:00", which fails the
        // digit check.
        if (s.startsWith("--")) { sign = 2; s = s.substring(2); }
        else if (s.startsWith("-")) { sign = -1; s = s.substring(1); }
        else if (s.startsWith("+")) { sign = 1; s = s.substring(1); }

        // Limit -1 keeps trailing empty fields, so "1:" or an empty spec fails the digit check
        // below and gives -1.
        String[] fields = s.split(":", -1);
        if (fields.length > 3) return -1;
        long t = 0;
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].matches(i == 0 ? "[0-9]{1,9}" : "[0-5]?[0-9]")) return -1;
            t = t * 60 + Long.parseLong(fields[i]);
        }
        // This check keeps t * 1000 within an int, so the cast below cannot overflow. Example at
        // +25% on a 100000 ms book: "1:20" is 80000, equal to the relative 80000, so it passes and
        // becomes 100000 book ms.
        if (t * 1000 > relative(duration, relativeDuration, tempo)) return -1;
        long jump = unrelative((int) (t * 1000), relativeDuration, tempo);

        // Example with relativeDuration off, current 600000 and duration 3600000: "+1:30" gives
        // 690000, "-1:30" 510000 and "--5:00" 3300000.
        long res = sign == 0 ? jump : sign == 2 ? duration - jump : current + sign * jump;
        return (int) Math.min(res, Integer.MAX_VALUE);
    }
}
