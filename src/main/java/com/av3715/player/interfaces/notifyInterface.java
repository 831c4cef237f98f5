package com.av3715.player.interfaces;

/**
 * Interface for object notificator
 */

public interface notifyInterface {
}
