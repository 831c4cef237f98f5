/*
 * Callback with no arguments, fired when download progress changes.
 */
package com.av3715.player.interfaces;

public interface DownloadsProgressListener {
    void onDownloadProgress();
}
