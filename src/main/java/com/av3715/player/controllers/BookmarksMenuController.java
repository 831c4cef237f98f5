/*
 * Builds the bookmark menu for one book and passes each screen to the parent listener as a
 * doResponse with a list of choices. The chosen bookmark position and action are encoded in the
 * request string itself. open must run first, because get reads booksId for storage lookups and
 * booksLabel for the title. back uses the same request strings to return from a single-bookmark
 * screen to the list.
 */
package com.av3715.player.controllers;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.storage.UserBookmarks;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;
import com.av3715.player.timeUtils;

import java.util.Vector;

public class BookmarksMenuController {

	
	MainActivity mainactivity; 	taskCompleteListener parent;
	public String booksId;
	public String booksLabel;

	
	public BookmarksMenuController(taskCompleteListener _parent, MainActivity _mainactivity)  {
		this.mainactivity = _mainactivity;	this.parent = _parent;
	}
	
	public boolean get(String request) {
		Logger.d("BookmarksMenuController", "get("+request+")");
		// "menu.pos>" jumps to the bookmark, "menu.pos<" deletes it, "menu.pos" offers both actions
		if (request.indexOf(".")>0) {	
			if (request.substring(request.length()-1).equals(">")) {
				// Jumping stores the target position on the play controller, then asks the library
				// for the book's info with the catalogue controller as listener.
				mainactivity.playController.bookmarksRestorePosition = Integer.valueOf(request.substring(request.indexOf(".")+1, request.length()-1));
				mainactivity.library.getBookInfo(mainactivity.catController, booksId);
				return true;
			} else if (request.substring(request.length()-1).equals("<")) {
				Integer bookmark = Integer.valueOf(request.substring(request.indexOf(".")+1, request.length()-1));
				new UserBookmarks(mainactivity).unset(booksId, bookmark);
				// After deleting, the suffix is cut off, so "bookmarks.90<" becomes "bookmarks"
				// and control falls through to redisplay the remaining list.
				request = request.substring(0, request.indexOf('.'));
			} else {
				Vector<QUESTION> list = new Vector<QUESTION>();
				list.add(new QUESTION("#"+request+">", "Перейти к закладке"));
				list.add(new QUESTION("#"+request+"<", "Удалить закладку"));
				parent.onTaskComplete(new doResponse("#"+request,
						"Закладка "+timeUtils.pos2human(Integer.valueOf(request.substring(request.indexOf(".")+1)))+". Выберите действие", list, false, false));
				return true;
			}
		} 
		Vector<QUESTION> list = new Vector<QUESTION>();
		for (Integer bookmark : new UserBookmarks(mainactivity).get(booksId)) {
			// Each choice id carries the stored position, e.g. "#bookmarks.90", which comes back
			// later as a dotted request.
			list.add(new QUESTION("#"+request+"."+bookmark, timeUtils.pos2human(bookmark)) );
		}
		parent.onTaskComplete(new doResponse("#"+request, "Закладки в книге " + booksLabel, list, false, false));
		return true;
	}
	
	/**
	 * A dotted request returns to the list; a plain one returns false so the caller can leave this
	 * menu.
	 */
	public boolean back(String request) {
		if (request.contains(".")) {
			return get("bookmarks");
		} else {
			return false;
		}
	}

	public void open(String _booksID, String _booksLabel) {
		booksId = _booksID;
		booksLabel = _booksLabel;
		get("bookmarks");
	}

}
