/*
 * Routes by markers in the id. Plain ids get the font/background menu, and ids with ".fontcolor"
 * or ".bgcolor" get the ColorInput list. Ids with a colon store the chosen value.
 */
package com.av3715.player.settings;

import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.Vector;

public class ColorSelector extends menuProvider {
	ColorInput colorChooser;
	
	public ColorSelector(platformInterface parent) {
		super(parent);
		colorChooser = new ColorInput(parent);
	}

	@Override
	public doResponse get(String id) {
		// Index 0 counts as absent. "x.fontcolor:red" stores "red" under prefFontColor, and any
		// other colon id, such as "x.bgcolor:white", uses prefBGColor.
		if (id.indexOf(":") > 0) {
			String param = id.indexOf(".fontcolor") > 0 ? "prefFontColor":"prefBGColor";
			platform.preferences().putString(param, id.substring(id.indexOf(":") + 1));
			return null;
		} else if ((id.indexOf(".fontcolor") > 0) || (id.indexOf(".bgcolor") > 0)) {
			return colorChooser.get(id);
		} else {
			Vector<QUESTION> list = new Vector<>();
			list.add(new QUESTION(">" + id + ".fontcolor", "Цвет шрифта"));
			list.add(new QUESTION(">" + id + ".bgcolor", "Цвет фона"));
			return new doResponse(">" + id, "Настройки цветов", list, false, false);
		}
	}

	@Override
	public doResponse back(String id) {
		// Passes the current colour back to its setter, and any exception is printed and skipped.
		if ((id.indexOf("fontcolor") > 0) || (id.indexOf("bgcolor") > 0))
			try {
				if (id.indexOf("fontcolor") > 0)
					platform.setTextColor(platform.getTextColor());
				else platform.setBackgroundColor(platform.getBackgroundColor());
			} catch (Exception e) {e.printStackTrace();}
		
		// Cutting at the marker returns to the parent menu, so "x.bgcolor" goes back to get("x").
		if (id.indexOf(".fontcolor") > 0) {
			return get(id.substring(0, id.indexOf(".fontcolor")));
		} else if (id.indexOf(".bgcolor") > 0) {
			return get(id.substring(0, id.indexOf(".bgcolor")));
		}
		return null;
	}
}
