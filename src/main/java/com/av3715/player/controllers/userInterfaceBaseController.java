/*
 * Defines what every screen controller must provide on top of swipe handling: current book id,
 * list position, finished-speech events, item clicks, back and speed keys.
 */
package com.av3715.player.controllers;

import com.av3715.player.interfaces.SwipeInterface;

public interface userInterfaceBaseController extends SwipeInterface {
    public String currentBookId ();
    public void onUtteranceComplete(String utteranceId);
    public void onItemClick(int position,long id);
    public int getPosition ();
    public void setPosition (int position);
    public void backPress();
    public void increaseSpeedPress();
    public void decreaseSpeedPress();
}
