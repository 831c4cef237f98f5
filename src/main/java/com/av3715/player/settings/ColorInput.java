/*
 * A colour picker menu titled with label. get returns nine entries, and each id is the requested
 * id plus ":" and a colour value, either a name or a "#" code. Nothing here stores a choice, and
 * back returns null.
 */
package com.av3715.player.settings;

import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.Vector;

public class ColorInput extends menuProvider {
	String label;
	
	public ColorInput(platformInterface parent) {
		super(parent);
		label = "Выберети цвет";
	}
	
	public ColorInput(platformInterface parent, String label) {
		super(parent);
		this.label = label;
	}

	@Override
	public doResponse get(String id) {
		// The order of these adds is the order in which the choices are listed.
		Vector<QUESTION> list = new Vector<>();
		list.add(new QUESTION(">" + id + ":red", "Красный"));
		list.add(new QUESTION(">" + id + ":#FFA500", "Оранжевый"));
		list.add(new QUESTION(">" + id + ":yellow", "Жёлтый"));
		list.add(new QUESTION(">" + id + ":green", "Зелёный"));
		list.add(new QUESTION(">" + id + ":blue", "Синий"));
		list.add(new QUESTION(">" + id + ":#8D38C9", "Фиолетовый"));
		list.add(new QUESTION(">" + id + ":white", "Белый"));
		list.add(new QUESTION(">" + id + ":gray", "Серый"));
		list.add(new QUESTION(">" + id + ":black", "Чёрный"));
		return new doResponse(">" + id, label, list, false, false);
	}

	@Override
	public doResponse back(String id) {
		return null;
	}
}
