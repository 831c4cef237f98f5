/*
 * Declares everything the player core asks of its host platform: speech output and TTS engine
 * choice, audio focus, colors and root layout flags, network and offline state, preferences, the
 * downloads table and downloader, the current book and playback start, error text, and device and
 * version details. Core code reaches host services through this one interface, so an
 * implementation has to supply every method, including the voice-search hooks and keyboard
 * listener registration.
 */
package com.av3715.player.interfaces;

import com.av3715.player.libraryClass;
import com.av3715.player.storage.BookState;
import com.av3715.player.storage.Downloader;
import com.av3715.player.structures.doBookInfo;

/**
 * General platform interface
 */

public interface platformInterface {
    public libraryClass getLibrary();
    public void preVoiceSearch();
    public void postVoiceSearch();
    public String getIMEI();
    public void selectTts(String currentTtsEngine);
    public void changeTts(String engine);
    /**
     * There are two say forms: this one takes the text and a text to append, and the other adds
     * two boolean flags.
     */
    public void say(String text, String appendToMsg);
    public void say(String text, String afterSayText, boolean useTts, boolean flushQuery);
    public void setTtsOnInitSay(String text);
    public boolean ttsIsSpeaking();
    public String getDefaultTTSEngine();
    public String getSettingsTTS();
    public void setSettingsTTS(String tts);
    public void requestAudioFocus();
    public void releaseAudioFocus();
    public void ttsStop();
    public void ttsShutdown();
    public int getSeekMode();
    public void connectionProcessNotify();
    public boolean isVoiceSearchAccessible();
    public String getLastError();
    public void setLastError(String msg);
    public void updateAutostopButton(int position);
    public void playBook(final doBookInfo listenedBook);
    public doBookInfo getCurrentBook();
    public void setCurrentBook(doBookInfo listenedBook);
    public void rootEnter();
    /**
     * getRootWindow, getWifiManager and getTTSEngines return Object, which keeps platform types
     * out of the contract; callers cast the result to the concrete type.
     */
    public Object getRootWindow();
    public void viewVoiceSearch();
    public boolean onCellular();
    public void setBackgroundColor(String color);
    public String getBackgroundColor();
    public void setTextColor(String color);
    public void forceOnline(boolean status);
    public void registerKeyboardListener(keyboardListenerInterface listener);
    public void unregisterKeyboardListener(keyboardListenerInterface listener);
    public String getTextColor();
    public boolean screenIsOff();
    public preferencesInterface preferences();
    public boolean settingsInRoot();
    public boolean userBookshelfsInRoot();
    public boolean systemInfoInRoot();
    public boolean doNotUseCellular();
    public boolean isOfflineModeDefault();
    public boolean doNotBlockHome();
    public boolean isSelfSpeak();
    public int parseColor(String color);
    public String getDownloadsDir();
    public DownloadsInterface getDownloadsTable();
    public boolean downloadAllowed(String url, boolean b);
    public String getBatteryStatus();
    public Object getWifiManager();
    public Downloader getDownloader();
    public boolean relativeDuration();
    public boolean offlineMode();
    public Object getTTSEngines();
    public void top2bottom();
    /**
     * Storage code pushes a book's new BookState to the platform through this method.
     */
    public void bookStateChanged(String id, BookState bookState);
    public String getVersion();
    public String getVersionEx();
    public String getRelease();
    public String getModel();
    public String getManufacturer();
    public void checkForNewVersion();
    public boolean useExperementalPlayback();
}
