/*
 * Adds no behaviour of its own: it only passes platform to menuProvider, whose defaults serve the
 * radio settings ids.
 */
package com.av3715.player.radio;

import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;

/**
 * Settings sub-menu for ids containing "radio". No menu item leads here, so it keeps menuProvider's
 * answers: get and back return to the settings root, and a long press is not handled.
 */
public class RadioProvider extends menuProvider {

    public RadioProvider(platformInterface platform) {
        super(platform);
    }
}
