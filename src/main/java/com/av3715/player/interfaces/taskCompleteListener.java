/*
 * Delivers finished request responses to the core as doResponse objects, plus a log-off event.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.doResponse;

/**
 * Interface to send get back events into core.
 */
public interface taskCompleteListener {
    public void onTaskComplete(doResponse response);
    public void onLogOff();
}
