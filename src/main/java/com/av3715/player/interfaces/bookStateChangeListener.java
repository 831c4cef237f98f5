/*
 * Callback reporting a book id together with its new BookState.
 */
package com.av3715.player.interfaces;

import com.av3715.player.storage.BookState;

public interface bookStateChangeListener {
    void onBookStateChange(String bookId, BookState state);
}
