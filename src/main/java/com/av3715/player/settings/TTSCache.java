/*
 * Plays a bundled MP3 asset in place of spoken text when one is mapped to that text. The
 * constructor lists the asset folder and keeps only files named in names, keyed by their mapped
 * text minus ".mp3". On a hit, play stops and resets the one shared MediaPlayer, then loads and
 * starts the asset.
 */
package com.av3715.player.settings;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.av3715.player.bookplayer.Logger;

import java.util.HashMap;

public class TTSCache {

	private HashMap<String,String> cache = new HashMap<String,String>();
	HashMap<String,String> names=new HashMap<String,String>();
	MediaPlayer mp=null;
	AssetManager assets;

	public TTSCache(AssetManager am)
	{
		assets=am;
		mp=new MediaPlayer();
		   	String[] fileNames;
			try 
			{
				fileNames = assets.list("");
				for (String name : fileNames)
				{
					if(names.containsKey(name))
					cache.put(names.get(name).replace(".mp3", ""), name);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		
	}
	
	public boolean play(String text)
	{
		// Line breaks become ^ and ~, so "a\nb" looks up "a~b".
		text = text.replace("\r", "^").replace("\n", "~");
		if(cache.containsKey(text))
		{
			Logger.d("TTSCache", text);
			try
			{
				if(mp!=null)
				{
				 if (mp.isPlaying())
				 {
					 mp.stop();
				 }
				 mp.reset();
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			try 
		    {
				AssetFileDescriptor afd = assets.openFd(cache.get(text));
		        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		        afd.close();
		        mp.prepare();
		        mp.start();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
			
			// Returns true on any hit, even when loading or starting threw, since those errors are
			// only printed.
			return true;
		}
		return false;
	}
}
