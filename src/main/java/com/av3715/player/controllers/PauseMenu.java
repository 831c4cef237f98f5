/*
 * Drives the spoken pause menu of the player. activate picks the item list and must run before
 * navigate or select. navigate and select first check the autostop, tempo, bookmark and rating
 * flags, in different orders, and otherwise act on the plain menu position. select either commits
 * the active sub-mode or, from the plain menu, opens one. back cancels using the values saved on
 * entry. getPosition and setPosition expose whichever value is currently being adjusted.
 */
package com.av3715.player.controllers;

import com.av3715.player.interfaces.UserBookmarksInterface;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.structures.doResponse;
import com.av3715.player.timeUtils;

import java.util.Vector;

public class PauseMenu implements taskCompleteListener {
	
	/**
	 * Index 0 is empty so that a rating from 1 to 5 indexes its label directly.
	 */
	public static String [] ratesItems = new String[] {"", "Ужасно", "Плохо", "Средне", "Хорошо", "Отлично"};

	
	playerController player = null;
	String [] fullMenuItems = new String[] {"Информация о книге", "Установка автостопа", "Регулировка скорости", "Закладки",  "Установить оценку для книги", "Все книги диктора", "Все книги автора" };
	String [] shortMenuItems = new String[] {"Информация о книге", "Установка автостопа", "Регулировка скорости", "Закладки", "Установить оценку для книги", "Все книги автора" };
	String [] offlineMenuItems = new String[] {"Информация о книге", "Установка автостопа", "Регулировка скорости", "Закладки" };


	/**
	 * Points at one of the shared arrays, so the labels that activate and select write into it
	 * persist in that array.
	 */
	String [] menuItems = null;
	boolean tempoControl = false;  
	boolean autostopControl = false;
	boolean rateControl = false;
	boolean active = false;
	boolean bookmarksControl = false;
	UserBookmarksInterface userBookmarks = null;
	Vector<Integer> bookmarks = new Vector<Integer>();
	int position = 0;
	int previosAutostop = 0;
	int previosTempo = 0;
	int previosUserRate = 0;
	/**
	 * Slot 0 is the add-bookmark entry; a slot k above 0 stands for bookmarks[k-1].
	 */
	int bookmarks_position = 0;
	/**
	 * Default used when the book has no rating yet.
	 */
	int currentRate = 3;

	PauseMenu(playerController _player) { 
		player = _player;
		userBookmarks = _player.getUserBookmarks();
	}
	
	void activate() {
		active = true; position = 0;
		player.platform.say("Пауза", "");
		// Offline mode, and books whose narrator name is "?", get the short list, which has no
		// narrator entry.
		if (player.platform.offlineMode()==true) {
			menuItems = shortMenuItems;
		} else {
			if (player.book.getDictorName().equals("?")) menuItems = shortMenuItems; else menuItems = fullMenuItems;
		}
		// Index 4 is the rating entry in both lists; the last entries get the narrator or author
		// name appended.
		menuItems[4] = (player.book.userRate>0) ? ("Изменить оценку для книги") : ("Установить оценку для книги");
		if (menuItems == fullMenuItems) menuItems[menuItems.length-2] = "Все книги диктора " + player.book.getDictorName();
		menuItems[menuItems.length-1] = "Все книги автора " + player.book.getAuthorName();
		
	}
	
	void navigate(int n) {
		if (autostopControl==true) {
			player.autostop.Navigate(n);
		} else if (tempoControl==true) {
			// Each step moves the tempo by 10, e.g. tempo 20 with n = -1 gives 10, clamped to the
			// preference bounds; a failing setTempo is ignored.
			int tempo = player.getPlayer().getTempo() + n*10;
			if (tempo < player.platform.preferences().minTempo()) tempo = player.platform.preferences().minTempo();
			if (tempo > player.platform.preferences().maxTempo()) tempo = player.platform.preferences().maxTempo();
			try { player.getPlayer().setTempo(tempo); } catch (Exception e) {}
			player.getPlayer().playpause();
			player.platform.say(tempoStr(tempo), "playpause");
		} else if (bookmarksControl==true) {
			bookmarks_position = bookmarks_position + n;
			// Bookmark slots wrap over size+1 positions: with 2 bookmarks, moving back from 0
			// gives 2, and moving forward from 2 gives 0.
			if (bookmarks_position < 0) bookmarks_position = bookmarks.size(); 
			if (bookmarks_position > bookmarks.size()) bookmarks_position = 0; 			
			if (bookmarks_position > 0) {
				player.platform.say("Закладка "+ timeUtils.pos2human(bookmarks.get(bookmarks_position-1)), "");			
			} else player.platform.say("Добавить закладку","");
		} else if (rateControl==true) {
			currentRate = currentRate + n;
			// The rating is clamped rather than wrapped, so it stays within the labelled range 1
			// to 5.
			if (currentRate<1) currentRate = 1; 
			if (currentRate>5) currentRate = 5;
			player.platform.say(ratesItems[currentRate], "");
		} else {
			position = position + n;
			if (position<0) position = menuItems.length-1; 
			if (position>=menuItems.length) position = 0; 
			player.platform.say(menuItems[position],"");
		}

	}	
	
	void select() {
		if (tempoControl==true) {
			player.getPlayer().playpause();
			player.platform.say("Сохранено", "");
			// Tempo 0 means normal speed, so the stored per-book tempo is removed instead of being
			// saved as 0.
			if (player.getPlayer().getTempo()!=0) {
				player.listeningTempo.set(player.book.id,player.getPlayer().getTempo());
			} else {
				player.listeningTempo.unset(player.book.id);
			} 
			tempoControl = false;
			return;
		} 
		if (autostopControl==true) {
			player.platform.say("Сохранено", "");
			autostopControl = false;
			return;
		} 
		if (bookmarksControl==true) {
			bookmarksControl = false;
			// Picking a bookmark closes the menu and plays from it; slot 0 stores the current
			// position as a new bookmark.
			if (bookmarks_position > 0) {
				active = false;
				player.getPlayer().playposition(bookmarks.get(bookmarks_position-1));
			} else {
				userBookmarks.set(player.book.id, player.getPlayer().getCurrentPosition());
				player.platform.say("Сохранено", "");
			}
			return;
		}
		if (rateControl==true) {
			rateControl = false;
			menuItems[4] = "Изменить оценку для книги";
			player.book.userRate = currentRate;
			player.playerView.rateBook(player.book.id, currentRate, "");
			return;
		}

		// Cases follow the item order of the active list; case 6 exists only in the full list.
		switch (position) {
		case 0: 
			player.sayInfo();
			return;
		case 1:
			previosAutostop = player.autostop.getPosition();
			player.platform.say("Установка автостопа. " + player.autostop.currentStateStr(), "");
			autostopControl = true;
			return;
		case 2:
			if (player.getPlayer().setTempoSupported()==false) {
				player.platform.say("Установка скорости доступна только для экспериментального модуля воспроизведения. Включить данный модуль можно в меню настроек", "");
				return;
			}
			previosTempo = player.getPlayer().getTempo();
			player.platform.say("Установка скорости воспроизведения. " + PauseMenu.tempoStr(previosTempo), "playpause");
			tempoControl = true;
			return;
		case 3:
			bookmarksControl = true;
			bookmarks_position = 0;
			bookmarks = userBookmarks.get(player.book.id); 
			player.platform.say("Добавить закладку","");			
			return;
		case 4:
			rateControl = true;
			previosUserRate = player.book.userRate;
			currentRate = (player.book.userRate>0) ? (player.book.userRate) : (3);
			player.platform.say(((player.book.userRate>0) ? ("") : ("Выберите оценку для книги. ")) + ratesItems[currentRate], "");
			return;
		case 5:
			active = false;
			// The list length tells which list is active: in the full list item 5 is the narrator
			// entry, in the short one it is the author entry.
			if (menuItems.length == fullMenuItems.length) {
				player.playerView.booksByDictor(player.book.getDictorName());
			} else {
				player.playerView.booksByAuthor(player.book.getAuthorName());
			}
			return;
		case 6:
			active = false;
			player.playerView.booksByAuthor(player.book.getAuthorName());
			return;
		} 
	}
	
	
	boolean back() {
		// With no sub-mode active, back closes the menu and returns false to the caller.
		if ((tempoControl==false) && (autostopControl==false) && (bookmarksControl==false)  && (rateControl==false)) { 
			active=false; return false;
		}

		if (autostopControl==true) {
			// Restores the autostop value saved when the sub-mode was entered.
			player.autostop.setPosition(previosAutostop); 
			autostopControl = false;
		}
		if (tempoControl==true) {
			player.getPlayer().pause();
			try { player.getPlayer().setTempo(previosTempo); } catch (Exception e) {}
			tempoControl = false;
		}
		if (bookmarksControl==true) {
			bookmarksControl = false;
		}
		if (rateControl==true) {
			// The rating is sent only from select, so cancelling needs just the in-memory value
			// restored.
			player.book.userRate = previosUserRate;
			rateControl = false;
		}
		
		player.platform.say("Отмена", "pause");
		return true;
	}

	@Override
	public void onLogOff() {
	}

	@Override
	public void onTaskComplete(doResponse response) {
		
	}
	
	boolean isActive() {
		return active;
	}
	
	public static String tempoStr(int val) {
		// For example, tempoStr(-20) gives the "minus 20 percent" phrase and tempoStr(0) gives the
		// normal-speed phrase.
		if (val==0) return "Нормальная скорость."; else return (val>0 ? ("Плюс "): ("Минус ")) + Math.abs(val) + " процентов";
	}

	int getPosition() {
		// Rating mode has no branch here, so it reports the plain menu position.
		if (autostopControl==true) return player.autostop.getPosition();
		if (tempoControl==true) return player.getPlayer().getTempo();
		if (bookmarksControl==true) return bookmarks_position;
		return position;
	}
	void setPosition(int _pos) {
		if (autostopControl==true) { player.autostop.setPosition(_pos); return; }
		if (tempoControl==true) { try { player.getPlayer().setTempo(_pos); } catch (Exception e) {}; return; }
		// In bookmark mode the value is stored as given, without the wrapping that navigate
		// applies.
		if (bookmarksControl==true) { bookmarks_position = _pos; return; }
		position = _pos;
	}


}
