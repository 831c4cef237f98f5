/*
 * Typed access to stored settings: generic get and put by key with default values, plus named
 * accessors for tempo limits, the listened book, the current interface, account credentials and
 * the default autostop.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.doBookInfo;

public interface preferencesInterface {
    int minTempo();

    int maxTempo();

    int prefferedTempo();

    doBookInfo getListenedBook();

    void setListenedBook(doBookInfo listenedBook);

    boolean RewindOnResume();

    int getInt(String key, int defValue);

    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);

    String getString(String key, String defValue);

    String getCurrentInterface();

    void setCurrentInterface(String inter);

    void putInt(String key, int value);

    void putString(String key, String value);

    boolean doNotBlockHome();

    String email();

    String password();

    String defaultAutostop();
}
