/*
 * Checks that the root menu offers the last played book as a resume row, and that tapping it
 * reopens the player at the saved position.
 */
package com.av3715.player;

import static com.av3715.player.Reader.assertHas;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** Continue listening: the root's current-book row resumes the last book where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class ContinueTest {

    @Test
    public void theCurrentBookRowResumesWhereListeningStopped() throws Exception {
        Device d = Reader.online();
        Reader.play(d, "Долгая");
        d.run("wait 12");
        int left = Reader.seconds(d.run("screen"), "player_position");
        String root = Reader.toRoot(d);
        assertHas(root, "1. Пётр Смирнов - Долгая зима (Елена Зайцева) (продолжить прослушивание)");
        assertHas(d.run("tap 1"), "toast: Возобновление прослушивания");
        String player = d.run("screen");
        assertHas(player, "player_title: Пётр Смирнов - Долгая зима");
        int resumed = Reader.seconds(player, "player_position");
        // The window accepts one second before the left position and up to four after, covering
        // the save point and the playback done before the screen is read.
        assertTrue(player, resumed >= left - 1 && resumed <= left + 4);
        d.run("back");
    }
}
