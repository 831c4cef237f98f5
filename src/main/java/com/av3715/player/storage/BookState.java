/*
 * Pairs a book's issued flag with its download state. toString prints both and shows "null" when
 * no download state is set.
 */
package com.av3715.player.storage;

public class BookState {
    public DownloadState downloadState;
    public boolean isIssued;

    public BookState(boolean _isIssued, DownloadState _downloadState)
    {
        isIssued=_isIssued;
        downloadState=_downloadState;
    }

    public String toString()
    {
        return "{"+isIssued+", "+((downloadState!=null)?downloadState.toString():"null")+"}";
    }
}
