/*
 * Serializable pair of a question id and its label; both are public and set by the constructor.
 */
package com.av3715.player.structures;

import java.io.Serializable;

public class QUESTION implements  Serializable
{
	public String id;
	public String label;
	
	public QUESTION(String id, String label) 
	{
		this.id = id;
		this.label = label;
	}
}
