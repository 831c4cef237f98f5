/*
 * Stores offsets per book id and lists the books that have bookmarks.
 */
package com.av3715.player.interfaces;

import java.util.Vector;

public interface UserBookmarksInterface {
    void set(String bookid, int offset);
    Vector<Integer> get(String bookid);
    Vector<String> getBookmarkedBooks();

}
