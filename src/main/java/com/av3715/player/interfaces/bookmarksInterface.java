/*
 * Keeps a single saved int position per book id, with get, set and unset.
 */
package com.av3715.player.interfaces;

public interface bookmarksInterface {
    int get(String id);
    void set(String id, int pos);
    void unset(String id);
}
