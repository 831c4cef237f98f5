package com.av3715.player.bookplayer;

/**
 * One log record: a time value and its message, both stored as given.
 */
public class LoggerEntry
{
	long tm;
	String message;
	
	LoggerEntry(long tm, String message)
	{
		this.tm = tm;
		this.message = message;
	}
}
