/*
 * Callbacks for screen on or off switches and for Wi-Fi state changes with a BSSID.
 */
package com.av3715.player.interfaces;

/**
 * Define callbacks for Screen state events
 */
public interface screenReceiverInterface {
    public void onScreenSwitch(boolean screenOn);
    public void wifiStateChanged(boolean currentState, String bssid);
}
