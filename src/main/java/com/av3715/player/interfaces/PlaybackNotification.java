/*
 * Single hook that refreshes the playback notification with a description text.
 */
package com.av3715.player.interfaces;

public interface PlaybackNotification {
    public void updateNotification(String description);
}
