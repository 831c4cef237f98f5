package com.av3715.player.interfaces;

import com.av3715.player.structures.doBookInfo;

public interface preferencesInterface {
    int minTempo();

    int maxTempo();

    int prefferedTempo();

    doBookInfo getListenedBook();

    void setListenedBook(doBookInfo listenedBook);

    boolean RewindOnResume();

    int getInt(String seekmode, int i);

    boolean getBoolean(String spaced_version, boolean b);

    void putBoolean(String spaced_version, boolean b);

    String getString(String current_interface, String system);

    String getCurrentInterface();

    void setCurrentInterface(String inter);

    void putInt(String seekmode, int i);

    void putString(String currentTtsEngine, String ttsEngine);

    boolean doNotBlockHome();

    String email();

    String password();

    String defaultAutostop();
}
