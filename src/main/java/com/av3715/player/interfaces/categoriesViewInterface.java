/*
 * Describes the category list screen the core updates: update redraws it from a doResponse with a
 * selected index, alongside text, colors, prompts and the connection error display.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.doResponse;

public interface categoriesViewInterface {
    void update(final doResponse toUpdate, final int selected);
    void setText(String text);
    void searchPrompt(String text);
    void setSubtitle(String text);
    void setBackgroundColor(int color);
    void setTextColor(int color);
    void setLastSelectedItem(int lastSelectedItem);
    boolean longPressDetected();
    void connectionError();
}
