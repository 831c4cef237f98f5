/*
 * Plain counters that pair an item count with a byte size, for total, queued, downloads and
 * downloaded; all start at zero.
 */
package com.av3715.player.structures;

public class DownloadsStat
{
    public int totalCount = 0;
    public long totalSize = 0;
    
    public int queuedCount = 0;
    public long queuedSize = 0;
    
    public int downloadsCount = 0;
    public long downloadsSize = 0;
    
    public int downloadedCount = 0;
    public long downloadedSize = 0;
}
