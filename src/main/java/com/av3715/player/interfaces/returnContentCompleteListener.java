/*
 * Callback reporting whether returning a book's content succeeded, with its id.
 */
package com.av3715.player.interfaces;

public interface returnContentCompleteListener {
    public void onReturnContentComplete(Boolean success, String bookId);
}
