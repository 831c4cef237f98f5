/*
 * Serializable record of one resource entry, holding its uri, MIME type, local URI, and size kept
 * as text.
 */
package com.av3715.player.structures;

import java.io.Serializable;

public class doResource implements Serializable
{
	public String uri;
	public String size;
	public String localURI;
	public String mimeType;
	/**
	 * Package-private, with the argument order uri, mimeType, size, localURI; doBookInfo passes
	 * its regex groups 1 to 4 in this order.
	 */
	doResource(String _uri, String _mimeType, String _size, String _localURI)
	{
		uri = _uri;
		mimeType = _mimeType;
		size = _size;
		localURI = _localURI;
	}
}
