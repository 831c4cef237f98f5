/*
 * Receives key down and key up events, returning whether each was handled.
 */
package com.av3715.player.interfaces;

import android.view.KeyEvent;

public interface keyboardListenerInterface {
    boolean onKeyDown(int keyCode, KeyEvent event);
    boolean onKeyUp(int keyCode, KeyEvent event);
}
