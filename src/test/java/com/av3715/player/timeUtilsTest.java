/*
 * Checks timeUtils: its parsing of typed go-to-time input, its time displays, and its Russian
 * number wording, with BatteryChangedReceiver.seconds2text covering hours and minutes. jump fixes
 * the position at 10 minutes and the duration at one hour, both in milliseconds. It maps the
 * dialog keypad's '#' and '*' to ':' and '-' before calling timejump, which gives -1 for input it
 * refuses.
 */
package com.av3715.player;

import static org.junit.Assert.assertEquals;

import com.av3715.player.receivers.BatteryChangedReceiver;

import org.junit.Test;

public class timeUtilsTest {

    static final int CUR = 600000;          // 10:00 into a book of
    static final int DUR = 3600000;         // 1:00:00

    /** The go-to-time dialog's input, as navigation/PositionClick hands it on. */
    static int jump(String typed, boolean relativeDuration, int tempo) {
        return timeUtils.timejump(CUR, DUR, typed.replace('#', ':').replace('*', '-'), relativeDuration, tempo);
    }

    @Test
    public void goToTimeForms() {
        assertEquals(45000, jump("45", false, 0));
        assertEquals(90000, jump("1#30", false, 0));
        // Three fields are h:m:s, so 0:20:30 is 1230 s.
        assertEquals(1230000, jump("0#20#30", false, 0));
        assertEquals(CUR + 60000, jump("+1#00", false, 0));
        // A single minus goes back from the current position: 600000 - 30000.
        assertEquals(CUR - 30000, jump("*30", false, 0));
        // A double minus counts back from the end: 3600000 - 300000 = 3300000.
        assertEquals(DUR - 300000, jump("**5#00", false, 0));
        // typed times count as shown at the tempo: a minute heard at +25% is 75 s of the book
        assertEquals(CUR + 75000, jump("+1#00", true, 25));
        assertEquals(DUR - 75000, jump("**1#00", true, 25));
        // With relative duration off, the tempo is ignored.
        assertEquals(CUR + 60000, jump("+1#00", false, 25));
    }

    @Test
    public void goToTimeInputTheDialogRefuses() {
        // Each is refused: empty input, a sign with no digits, 60 in the seconds, four fields, an
        // empty field, a leading colon, a letter, three minuses, mixed signs, a space.
        for (String typed : new String[]{"", "+", "**", "1#60", "1#2#3#4", "1##2", "#30", "12a", "***1", "+*1", "1#2#3 4"})
            assertEquals(typed, -1, jump(typed, false, 0));
        // longer than the whole book: no overflow into a valid position
        assertEquals(-1, jump("+999999999#00#00", true, 200));
        // readable, but out of the book: PositionClick refuses below 0 and from the duration on
        assertEquals(-1, Integer.signum(jump("*11#00", false, 0)));
        // Exactly the duration comes back unchanged (3600000).
        assertEquals(DUR, jump("1#00#00", false, 0));
    }

    @Test
    public void timeDisplays() {
        assertEquals("1:02:03", timeUtils.pos2str(3723004));
        // The Integer overload; 5999 ms truncates to 5 seconds.
        assertEquals("0:00:05", timeUtils.pos2str(Integer.valueOf(5999)));
        // position / duration on screen at +20% with relative duration on, and off
        assertEquals("0:50:00", timeUtils.pos2strRelative(DUR, true, 20));
        assertEquals("1:00:00", timeUtils.pos2strRelative(DUR, false, 20));
        // the media session gets relative times and seeks back through unrelative
        assertEquals(DUR, timeUtils.unrelative(timeUtils.relative(DUR, true, -30), true, -30), 1);
        // Hours and minutes are spelt out, the seconds stay digits.
        assertEquals("один час две минуты 3 секунды", timeUtils.pos2human(3723004));
        assertEquals("21 минута 11 секунд", timeUtils.pos2human((21 * 60 + 11) * 1000));
        // Less than a second truncates to 0.
        assertEquals("0 секунд", timeUtils.pos2human(999));
    }

    @Test
    public void russianPluralForms() {
        // through BatteryChangedReceiver.seconds2text, which speaks battery estimates
        assertEquals("одна минута", BatteryChangedReceiver.seconds2text(60));
        assertEquals("один час 30 минут", BatteryChangedReceiver.seconds2text(90 * 60));
        assertEquals("два часа 22 минуты", BatteryChangedReceiver.seconds2text(142 * 60));
        assertEquals("3 дня", BatteryChangedReceiver.seconds2text(72 * 3600));
        assertEquals("11 часов", BatteryChangedReceiver.seconds2text(11 * 3600));
        // With false, 2 is spelt out in the form for two to four.
        assertEquals("две книги", timeUtils.multi(2, "книг", "книга", "книги", false));
        // 111 takes the many form although it ends in 1, since 11 to 14 are exceptions; 34 takes
        // the few form.
        assertEquals("111 процентов", timeUtils.multi(111, "процентов", "процент", "процента", true));
        assertEquals("34 процента", timeUtils.multi(34, "процентов", "процент", "процента", true));
        assertEquals("25 книг", timeUtils.multi(25, "книг", "книга", "книги", false));
    }
}
