/*
 * Menu navigation contract: get and back take a menu id and report the outcome as a boolean.
 */
package com.av3715.player.interfaces;

import com.av3715.player.settings.SettingsProvider;

public interface menuProviderInterface {
    public boolean get(String id);
    public boolean back(String id);
    public void menuProviderInterface(SettingsProvider sp);
}
