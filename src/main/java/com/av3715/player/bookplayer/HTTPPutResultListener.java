/*
 * Receives whether HTTPPut's form upload got a 200 response.
 */
package com.av3715.player.bookplayer;

public interface HTTPPutResultListener
{
	public void onHTTPPutResult(boolean result);
}
