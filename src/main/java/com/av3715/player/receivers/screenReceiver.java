/*
 * Relays screen on/off and Wi-Fi network-state broadcasts to the screenReceiverInterface given at
 * construction. Screen events also update the static wasScreenOn flag, which is readable without
 * an instance. For network changes the NetworkInfo extra decides the outcome: CONNECTED reports
 * true with the current SSID, DISCONNECTED reports false only while Wi-Fi is still enabled, and
 * other states are ignored. Exceptions such as a null action are logged and dropped.
 */
package com.av3715.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.screenReceiverInterface;

public class screenReceiver extends BroadcastReceiver {
    screenReceiverInterface sci;
    /**
     * Starts true, so the screen counts as on until the first screen-off broadcast.
     */
    public static boolean wasScreenOn = true;

    public screenReceiver (screenReceiverInterface sci) {
        this.sci = sci;
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("screenReceiverInterface","onReceive");
        try {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wasScreenOn = false;
                Logger.d("screenReciever","Screen OFF");
                sci.onScreenSwitch(false);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                wasScreenOn = true;
                Logger.d("screenReciever","Screen ON");
                sci.onScreenSwitch(true);
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Logger.d("screenReciever","NETWORK_STATE_CHANGED_ACTION");
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr == null) {
                    Logger.d("screenReciever","WiFiManager is null - skip speaking");
                    return;
                }

                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo == null) {
                    Logger.d("screenReciever","networkInfo is null - skip speaking");
                    return;
                }

                NetworkInfo.State netstate = netInfo.getState();
                // Quote characters are stripped from the SSID before it is passed on.
                if (netstate == NetworkInfo.State.CONNECTED)
                    sci.wifiStateChanged(true, wifiMgr.getConnectionInfo().getSSID().replace("\"",""));
                // When Wi-Fi itself is switched off, isWifiEnabled is false and no disconnect is
                // reported.
                if (netstate == NetworkInfo.State.DISCONNECTED  &&  wifiMgr.isWifiEnabled())
                    sci.wifiStateChanged(false, "");
            }
        } catch (Exception ex) {
            Logger.d("screenReceiverInterface","Exception: " + ex.getMessage());
        }
    }

}
