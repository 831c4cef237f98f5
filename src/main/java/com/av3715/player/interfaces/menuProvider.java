/*
 * Base menu provider that holds the platform; its get and back return null and longPress returns
 * false, so callers must treat null as no menu.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.doResponse;

/**
 * menutree helper class
 *
 */

public class menuProvider {

    public platformInterface platform;

    public menuProvider(platformInterface platform) {
        this.platform = platform;
    }
    public doResponse get(String id) {
        return null;
    }
    public doResponse back(String id) {
        return null;
    }

    public boolean longPress(String id) { return false; }

}
