/*
 * Pairs a message with a long timestamp as a plain value holder.
 */
package com.av3715.player.bookplayer;

public class LoggerEntry
{
	long time;
	String message;
	
	LoggerEntry(long time, String message)
	{
		this.time = time;
		this.message = message;
	}
}
