/*
 * Describes a store of book records (doBookInfo) keyed by string id: records are added, fetched
 * singly or all together, marked or unmarked as downloaded, and removed; file queries take the
 * platform.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;

import java.util.Map;
import java.util.Set;

public interface DownloadsInterface {
    Set<String> getAllFiles(platformInterface platform);
    doResource getFileInfo(String url, platformInterface platform);
    Set<String> getAllIds();
    doBookInfo get(String id);
    Map<String, doBookInfo> getAll();
    void add(doBookInfo info);
    void markAsDownloaded(doBookInfo info);
    void unmarkAsDownloaded(doBookInfo info);
    void remove(String id);
}
