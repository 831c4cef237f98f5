/*
 * Builds a book record by pulling fields out of metadata and resource XML strings with regular
 * expressions. The constructors keep both raw strings. toJson and fromJson carry only those two
 * strings, so fromJson rebuilds every derived field by parsing them again. The title is read as
 * "authors - title (narrators)", and the getters split it along that pattern.
 */
package com.av3715.player.structures;

import com.av3715.player.bookplayer.Logger;

import java.io.Serializable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class doBookInfo implements Serializable, Comparable<doBookInfo>
{
	public String id;
	public String title;
	public String description;
	public String narrator;
	
	public Vector<doResource> resources = new Vector<doResource>();
	public Vector<String> mp3s = new Vector<String>();
	
	public String  metadata_string;
	public String resources_string;
	
	public m3uClass m3u = null;
	
	public int userRate;
	
	/**
	 * Sum of the size attributes of all parsed resources, read through getSize.
	 */
	private long Size;
	
	public boolean is_downloaded;
	
	public doBookInfo(String _metadata, String _resources)
	{
		init(_metadata, _resources, false);
	}
	
	public doBookInfo(String _metadata, String _resources, boolean _is_downloaded)
	{
	    init(_metadata, _resources, _is_downloaded);
	}

	public long getSize() 
	{
		return Size;
	}

	private Vector<String> splitNames(String names)
	{
		Vector<String> result = new Vector<String>();
		// "?" is the getters' marker for a missing part and gives an empty list. Otherwise names
		// are split on commas and trimmed, so "X, Y" gives X and Y.
		if(!names.equals("?"))
		{
			String[] splitResult = names.split(",");
			for(String s : splitResult)
				result.add(s.trim());

		}
		return result;
	}
	public String getTitle()
	{
		// For "X, Y - Tales (Z)" the separator is at index 4, giving "Tales (Z)". Because sep must
		// be above 1, there must be at least two characters before it.
		int sep = this.title.indexOf(" - ");
		if(sep > 1)	
			return this.title.substring(sep + 3);
		else
			return "?";
	}
	
	public Vector<String> getAuthorsNames()
	{
		return splitNames(getAuthorName());
	}
	
	public String getAuthorName()
	{
		int sep = title.indexOf(" - ");
		if(sep > 1)	
			return title.substring(0, sep);
		else
			return "?";
	}

	public String getDictorName()
	{
		// Uses the last opening parenthesis, which must be past index 5, and needs a closing
		// bracket as the final character. For "X, Y - Tales (Z)" it returns "Z".
		int sep = title.lastIndexOf("(");
		if(sep > 5 && title.charAt(title.length() - 1) == ')')	
			return title.substring(sep + 1, title.length() - 1);
		else
			return "?";
	}

	public Vector<String> getDictorsNames()
	{
		return splitNames(getDictorName());
	}

	public String getChapter(int pos)
	{
		// pos is zero-based and counts against all resources, not only mp3s, so pos 0 of 12 gives
		// "1/12".
		return String.format("%d/%d", pos + 1, resources.size());
	}

	private void init(String _metadata, String _resources, boolean _is_downloaded)
	{

		try
		{
			metadata_string = _metadata;
			resources_string = _resources;
			is_downloaded = _is_downloaded;

			// Any element prefix is accepted. Because DOTALL is not set, the title and identifier
			// elements must lie on one line, with the title first.
			Pattern p = Pattern.compile("<[^<>]*title>([^<>]+)</[^<>]*title>.*<[^<>]*identifier>([^<>]+)</[^<>]*identifier>");

			Pattern p_userRate = Pattern.compile("<[^<>]*meta name=\"([^\"]+)\" content=\"([^\"]+)\"/>", Pattern.DOTALL);

			Matcher m = p.matcher(_metadata);
			// If nothing matches, group throws and the outer catch logs it. id and title then stay
			// null, and the resource lists stay empty.
			m.find();
			id = m.group(2);
			title = m.group(1);

			try
			{
				m = p_userRate.matcher(_metadata);
				// The last userRate meta wins. A non-numeric value ends the scan and keeps the
				// value set before it.
				while(m.find())
				{
					if(m.group(1).equals("userRate"))		
						userRate = Integer.parseInt(m.group(2));
				}
			}
			catch(Exception e)
			{

			}


			Size = 0;

			// An entry is picked up only if its attributes appear in exactly this order.
			p = Pattern.compile("<ns1:resource uri=\"([^\"]+)\" mimeType=\"([^\"]+)\" size=\"([^\"]+)\" localURI=\"([^\"]+)\"/>");
			m = p.matcher(_resources);

			resources.clear();
			mp3s.clear();
			while(m.find())
			{
				resources.add(new doResource(m.group(1), m.group(2), m.group(3), m.group(4)));
				// Any uri that contains .mp3 anywhere is listed as an mp3.
				if(m.group(1).contains(".mp3"))
					mp3s.add(m.group(1));

				// A non-numeric size throws, which ends parsing with only the resources found up
				// to that point.
				Size += Long.parseLong(m.group(3));
			}

		}
		catch(Exception e)
		{
		    Logger.e("doBookInfo", "Exception: " + e.getMessage());
		}


	}

	@Override
	public int compareTo(doBookInfo bi) 
	{

		// Compares the full title string, so the author part dominates the order. A book without a
		// title sorts first.
		return this.title == bi.title ? 0 : this.title == null ? -1 : bi.title == null ? 1 : this.title.compareTo(bi.title);
	}
	
	public String toJson()
    {
        String result = null;
        
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("metadata", metadata_string);
            jo.put("resources", resources_string);
            result = jo.toString();
            
        }
        catch(Exception e)
        {
            
        }
        
        return result;
    }
    
    /**
     * Returns null for malformed JSON. The rebuilt book always has is_downloaded false, because
     * the two-argument constructor is used.
     */
    public static doBookInfo fromJson(String string)
    {
        doBookInfo result = null;
        try
        {
            JSONObject jo = new JSONObject(string); 
            String metadata = jo.getString("metadata");
            String resources = jo.getString("resources");
            
            result = new doBookInfo(metadata, resources);
        }
        catch(Exception e)
        {
            
        }
        
        return result;
    }
}
