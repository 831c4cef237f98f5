/*
 * Playback callbacks; MP3Frames calls onPrepared, onEOF and onError from its reader thread,
 * passing null.
 */
package com.av3715.player.bookplayer;

public interface MediaEventsListener{
	public void onPrepared(BookPlayer bp);
	public void onEOF(BookPlayer bp);
	public void onError(BookPlayer bp);
	public void onProgress(BookPlayer bp,int position,int duration,int bufferedBytes);
	public void onCacheFilled(BookPlayer bp);
};
