package com.av3715.player.bookplayer;

/**
 * MP3Frames calls onPrepared, onEOF and onError with a null player.
 */
public interface MediaEventsListener{
	public void onPrepared(BookPlayer bp);
	public void onEOF(BookPlayer bp);
	public void onError(BookPlayer bp);
	public void onProgress(BookPlayer bp,int contentLength,int contentPosition,int bufferd);
	public void onCacheFilled(BookPlayer bc);
};
