/*
 * Builds a menu for entering text one character at a time. The path holds a prefix before "|" and
 * the typed characters after it. Each option's path is FirstSymbol plus the current path plus one
 * character, so choosing it extends the text. Once text exists, a first option ending in "^"
 * finishes input, and back drops the last character and rebuilds the menu.
 */
package com.av3715.player.settings;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.Vector;

public class TextInput extends menuProvider 
{
    public enum Mode
	{
		NUMERIC,
		ALPHANUMERIC,
		ALPHANUMERICSYMBOLS,
		RUSNUMERIC
	};

    public String label=null;
	Mode mode=null;
	String FirstSymbol=">";
	
	TextInput(platformInterface pi)
	{
		super(pi);
		mode=Mode.ALPHANUMERIC;
	}
	
	TextInput(platformInterface pi,String l)
	{
		super(pi);
		label=l;
		mode=Mode.ALPHANUMERIC;
	}

	public TextInput(platformInterface pi,String l,Mode m)
	{
		super(pi);
		label=l;
		mode=m;
	}

	public TextInput(platformInterface pi,String l,Mode m,String f)
	{
		super(pi);
		label=l;
		mode=m;
		FirstSymbol=f;
	}

	void init(String l,Mode m)
	{
		label=l;
		mode=m;
	}
	
	public String getLabel(String path)
	{
		// Takes the text after the first "|" and cuts it at "^": "x|a.b^" yields "a.b", spoken as
		// "a точка b".
		String out=path.substring(path.indexOf('|')+1);
		if(out.indexOf('^')>0) out=out.substring(0,out.indexOf('^'));
		return out.replace("@", " собака ").replace("-", " тире ")
				  .replace("_", " подчеркивание ").replace(".", " точка ")
				  .replace("~", " пробел ");
	}
	
	@Override
	public doResponse get(String path) {
		
		Logger.d("TextInput", "get("+path+")");
		
		Vector<QUESTION> out=new Vector<QUESTION>();
		
		String p=path;
		if(!p.contains("|")) p+="|";
		
		// RUSNUMERIC adds the 32 lowercase Cyrillic letters from а to я, then a space, which is
		// encoded as "~" in the path.
		if(mode==Mode.RUSNUMERIC)
			for(char i=0x0430;i<=0x044F;i++)
			out.add(new QUESTION(FirstSymbol+p+String.valueOf(i),String.valueOf(i)));
		
	    if(mode==Mode.RUSNUMERIC) out.add(new QUESTION(FirstSymbol+p+"~","Пробел"));
		
		for(char i='1';i<='9';i++)
			out.add(new QUESTION(FirstSymbol+p+String.valueOf(i),String.valueOf(i)));
				
		out.add(new QUESTION(FirstSymbol+p+"0","0"));
				
		if(mode==Mode.ALPHANUMERIC || mode==Mode.ALPHANUMERICSYMBOLS)
			for(char i='a';i<='z';i++)
				out.add(new QUESTION(FirstSymbol+p+String.valueOf(i),String.valueOf(i)));
		
		if(mode==Mode.ALPHANUMERICSYMBOLS)
		{
			out.add(new QUESTION(FirstSymbol+p+"@","Собака"));
			out.add(new QUESTION(FirstSymbol+p+"-","Тире"));
			out.add(new QUESTION(FirstSymbol+p+"_","Подчеркивание"));
			out.add(new QUESTION(FirstSymbol+p+".","Точка"));
		}
		
		String listLabel;
		if(path.contains("|")) listLabel="Введено "+getLabel(path)+". Далее";
		else listLabel=this.label;
		
		if(path.contains("|")) 
			out.insertElementAt(new QUESTION(FirstSymbol+path+"^","Завершить ввод"), 0);
		
		return new doResponse(
				FirstSymbol+path,
				listLabel,
				out,
				false,false,true
				);
	}

	@Override
	public doResponse back(String path) {
		if(!path.contains("|")) return null;
		// Drops one character, or two when one would leave a trailing "|": "x|ab" becomes "x|a",
		// and "x|a" becomes "x", which get shows with the original label.
		return get(path.substring(0,path.length()+((path.charAt(path.length()-2)!='|') ? -1 : -2)));
	}


}
