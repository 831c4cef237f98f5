/*
 * Parses M3U playlist text into a map from each file line to the positive length on the #EXTINF
 * line just before it, so getFileLen can look lengths up by file name.
 */
package com.av3715.player.structures;

import com.av3715.player.bookplayer.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class m3uClass implements Serializable  {

	Map<String,Integer> files = new HashMap<String, Integer>();

	public m3uClass(String filedata)
	{
		try
		{
		String[] lines=filedata.split("\n");
		Integer len=0;
		// set by an #EXTINF line with a positive length, consumed by the next line
		boolean hasLen=false;
		
		for(int i=0;i<lines.length;i++)
		{
			Logger.v("m3u",String.format("Parse line %1$s",lines[i].trim()));
			
			if (lines[i].indexOf("#EXTINF:")==0 && lines[i].indexOf(",")>0)
			{
				String[] parts=lines[i].substring(8).split(",");
				len=0;
				
				// For "#EXTINF:123,Title", parts[0] is "123" and len is 123; a non-numeric length
				// such as "abc" leaves len at 0, so the next line is not registered.
				try{len=Integer.parseInt(parts[0]);}catch(Exception e){}
				
				hasLen=(len>0);
			}else
			{
				if (hasLen && lines[i].trim().length()>0)
				{
					Logger.v("m3u",String.format("Register len (%1$d) for file %2$s",len,lines[i].trim()));
					files.put(lines[i].trim(), len);
				}
				hasLen=false;
			}
		}
		}catch(Exception e)
		{
			Logger.e("m3u","File load error: "+e.getMessage());
		}
		
	}
	
	public int getFileLen(String filename)
	{
		// Keys are trimmed lines, so the name must match exactly.
		if (files.containsKey(filename)==false) return 0;
		
		return files.get(filename).intValue();
	}
}
