/*
 * Tests bookmarks from both sides: the player's add and open buttons, then the personal cabinet's
 * bookmark list with its go-to and delete actions. Positions are read from the screen in seconds.
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** Bookmarks: added in the player and jumped to there; listed, gone to and deleted from the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    @Test
    public void aBookmarkAddedInThePlayerIsJumpedToListedGoneToAndDeleted() throws Exception {
        Device d = Reader.online();
        Reader.stories(d, "tap", "Иван Петров - Летний сад (Анна Лебедева)");
        d.run("wait 2");
        int mark = Reader.seconds(d.run("screen"), "player_position");
        assertHas(d.run("tap player_add_bookmark"), "toast: Закладка добавлена");
        // Four more seconds of playback move the position away, so landing back near mark shows
        // that the jump happened.
        d.run("wait 4");
        String list = d.run("tap player_open_bookmark");
        assertHas(list, "dialog: Выберите закладку");
        d.run("tap 1");
        int jumped = Reader.seconds(d.run("screen"), "player_position");
        // Up to two seconds past mark is accepted, since playback goes on between the jump and
        // reading the screen.
        assertTrue("jumped to " + jumped + ", bookmark at " + mark, jumped >= mark && jumped <= mark + 2);

        Reader.toRoot(d);
        d.run("tap Личный кабинет");
        assertHas(d.run("tap Закладки"), "");
        String books = d.run("screen");
        assertHas(books, "Книги с закладками");
        assertHas(books, "1. Иван Петров - Летний сад (Анна Лебедева)");
        d.run("tap 1");
        String marks = d.run("screen");
        assertHas(marks, "Закладки в книге Иван Петров - Летний сад (Анна Лебедева)");
        d.run("tap 1");
        // Opening a bookmark offers its actions; delete is the second one.
        assertHas(d.run("screen"), "2. Удалить закладку");
        d.run("tap Перейти к закладке");
        String player = d.run("screen");
        assertHas(player, "player_title: Иван Петров - Летний сад");
        int started = Reader.seconds(player, "player_position");
        assertTrue("started at " + started + ", bookmark at " + mark + "\n" + player, started >= mark && started <= mark + 2);

        Reader.toRoot(d);
        d.run("tap Личный кабинет");
        d.run("tap Закладки");
        d.run("tap 1");
        d.run("tap 1");
        d.run("tap Удалить закладку");
        String after = d.run("screen");
        assertHas(after, "Закладки в книге");
        // With its only bookmark gone, the book's bookmark screen must have no numbered row left.
        assertFalse(after, after.contains("1. "));
        Reader.toRoot(d);
        d.run("tap Личный кабинет");
        // Once no book has bookmarks, the list does not open and a toast says so.
        assertHas(d.run("tap Закладки"), "toast: Нет закладок");
    }
}
