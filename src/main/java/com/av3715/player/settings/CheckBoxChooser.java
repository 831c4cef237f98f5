/*
 * A yes/no menu titled with the current label, whose two choice ids append ":on" or ":off" to the
 * requested id. back returns null.
 */
package com.av3715.player.settings;

import com.av3715.player.MainActivity;
import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.Vector;

public class CheckBoxChooser extends menuProvider {
	String label;
	
	public CheckBoxChooser(platformInterface parent) {
		super(parent);
		label = "Выберите режим";
	}
	
	public CheckBoxChooser(MainActivity parent, String label) {
		super(parent);
		this.label = label;
	}
	
	/**
	 * Only later get calls use the new title. A menu that was already returned keeps the old
	 * label.
	 */
	public void setLabel(String newLabel) {
		label = newLabel;
	}
	
	@Override
	public doResponse get(String id) {
		Vector<QUESTION> list = new Vector<>();
		list.add(new QUESTION(">" + id + ":on", "Да"));
		list.add(new QUESTION(">" + id + ":off", "Нет"));
		return new doResponse(">" + id, label, list, false, false);
	}

	@Override
	public doResponse back(String id) {
		return null;
	}
}
