/*
 * Receives HTTPGet's response body, or null when the request failed.
 */
package com.av3715.player.bookplayer;

public interface HTTPGetResultListener
{
	public void onHTTPGetResult(String result);
}
