package com.av3715.player.interfaces;

/**
 * Interface for getting book listening tempo.
 */

public interface ListeningTempoInterface {

    /**
     * Get listening tempo for book.
     */
    public int get(String id);

    /**
     * Set listening tempo for book.
     */
    public void set(String bookId, int tempo);

    /**
     * Unset listening tempo for book.
     */
    public void unset(String bookId);
}
