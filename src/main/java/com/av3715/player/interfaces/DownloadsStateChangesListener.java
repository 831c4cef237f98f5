/*
 * Callback receiving a book id and its new download state string.
 */
package com.av3715.player.interfaces;

public interface DownloadsStateChangesListener {
    void downloadStateChanged(String bookid, String state);
}
