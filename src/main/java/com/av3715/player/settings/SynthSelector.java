/*
 * Offers a menu of installed text-to-speech engines: get("synth") lists each engine under its
 * label, with a path of ">synth:" plus its name. A get on any path containing "synth:" stores the
 * part after the colon under the "tts" preference. back switches to the default engine when the
 * platform's settings engine differs from it.
 */
package com.av3715.player.settings;

import android.speech.tts.TextToSpeech;

import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.List;
import java.util.Vector;

public class SynthSelector extends menuProvider
{

	public SynthSelector(platformInterface pi) {
		super(pi);
	}

	private doResponse getSynthList() 
	{
		List<TextToSpeech.EngineInfo> engines = (List<TextToSpeech.EngineInfo>) platform.getTTSEngines();
		Vector<QUESTION> out=new Vector<QUESTION>();
		for(TextToSpeech.EngineInfo ei : engines)
		{
			out.add(new QUESTION(">synth:"+ei.name,ei.label));
		}
		return new doResponse(">synth","Выберите синтезатор",out,false,false);
	}

	@Override
	public doResponse get(String path) 
	{
		if(path.equals("synth"))
		{
			return getSynthList();
		}
		
		if(path.contains("synth:"))
		{
			// Takes everything after the first colon: ">synth:abc" stores "abc".
			platform.preferences().putString("tts", path.substring(path.indexOf(":")+1));
		}
		return null;
	}

	@Override
	public doResponse back(String path)
	{
		//Восстанавливаем синтезатор
		if(platform.getSettingsTTS() != platform.getDefaultTTSEngine()) platform.changeTts(platform.getDefaultTTSEngine());
		return null;
	}


}
