/*
 * A credential editor menu. A get call with an id lacking ".email" and ".pass" stores that id as
 * rootId and shows a root menu with one entry per field. Field ids go to that field's TextInput
 * until they gain a "^", which shows a save/edit/cancel menu. A trailing "!" saves the text to
 * preferences and sends both credentials to the library.
 */
package com.av3715.player.settings;

import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.Vector;

public class AuthSelector extends menuProvider {
	/**
	 * Set by get from the last non-field id. The root menu and every field id are built from it.
	 */
	private String rootId;
	private TextInput email, pass;
	
	public AuthSelector(platformInterface parent) {
		super(parent);
		email = new TextInput(parent, "Введите имя пользователя", TextInput.Mode.ALPHANUMERICSYMBOLS);
		pass = new TextInput(parent, "Введите пароль", TextInput.Mode.NUMERIC);
	}

	/**
	 * ".email" is tested first, so an id holding both markers maps to email. Null means the id is
	 * not a field id.
	 */
	private TextInput getInput(String id) {
		if (id.contains(".email")) return email;
		else if (id.contains(".pass")) return pass;
		return null;
	}
	
	private doResponse getRoot() {
		String prefEmail, prefPass;
		Vector<QUESTION> list = new Vector<>();
		list.add(new QUESTION(">" + rootId + ".email", "Изменить имя пользователя (" + ((prefEmail = platform.preferences().email()).length() > 0 ? prefEmail:"имя пользователя не задано") + ")"));
		list.add(new QUESTION(">" + rootId + ".pass", "Изменить пароль (" + ((prefPass = platform.preferences().password()).length() > 0 ? prefPass:"пароль не задан") + ")"));
		return new doResponse(">" + rootId, "Настройка учётных данных", list, false, false);
	}
	
	@Override
	public doResponse get(String id) {
		TextInput input = getInput(id);
		if (input != null) {
			// This is tested before "^" because the save entry's id is the confirm id plus "!", so
			// it still holds "^". For "auth.email|bob^!" the stored value is "bob".
			if (id.contains("!")) {
				platform.preferences().putString((input == email ? "prefEmail":"prefPassword"), id.substring(id.indexOf("|") + 1, id.indexOf('^')));
				platform.getLibrary().updateCredentials(platform.preferences().email(), platform.preferences().password());
				return getRoot();
			} else if (id.contains("^")) {
				Vector<QUESTION> list = new Vector<QUESTION>();
				list.add(new QUESTION(">" + id + "!", "Сохранить " + (input == email ? "имя пользователя":"пароль")));
				// Drops the last character, which is the "^" when the id ends with it, to reopen
				// text entry.
				list.add(new QUESTION(">" + id.substring(0, id.length() - 1), "Редактировать " + (input != email ? "пароль":"имя пользователя")));
				list.add(new QUESTION(">" + "auth", "Отмена"));
				return new doResponse(">" + id, "Редактирование " + (input == email ? "имени пользователя":"пароля") + ". Введено " + input.getLabel(id) + ". Выберите действие", list, false, false);
			}
			return input.get(id);
		}
		rootId = id;
		return getRoot();
	}

	@Override
	public doResponse back(String id) {
		TextInput input = getInput(id);
		if (input != null) {
			doResponse resp = input.back(id);
			// A null reply from the input falls back to the root menu.
			if (resp == null) return getRoot();
			return resp;
		}
		return null;
	}
}
