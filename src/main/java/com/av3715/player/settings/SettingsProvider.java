/*
 * Builds the settings menu that the activity shows and routes each settings command to the
 * matching handler. Plain ids and those with a "name:on" style prefix are handled directly; the
 * rest are sent to a sub-selector chosen by a substring of the id. Handled requests report their
 * resulting menu through the listener and return true. Also builds the spoken system-information
 * text from battery, network, version and download state, and handles long-press actions that open
 * the app or system settings screens.
 */
package com.av3715.player.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.radio.RadioProvider;
import com.av3715.player.receivers.BatteryChangedReceiver;
import com.av3715.player.settingsActivity;
import com.av3715.player.storage.Downloader;
import com.av3715.player.storage.VolumeManager;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;
import com.av3715.player.structures.doResponse;
import com.av3715.player.timeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class SettingsProvider {

    /**
     * Only initialised here; nothing else in this class reads or writes it.
     */
    HashMap<String, Integer> networkmodes = new HashMap<>();

    /**
     * Sub-menu handlers built once in the constructor and shared across calls; getSelector returns
     * one of these, or one of the four checkbox choosers, for a given id.
     */
    WiFiSelector   wifiSelector;
    KeysSelector   keysSelector;
    SynthSelector  synthSelector;
    AuthSelector   authSelector;
    ColorSelector  colorSelector;
    RadioProvider  radioProvider;
    PlaybackSettings  playbackProvider;

    taskCompleteListener parent;
    public MainActivity mainactivity;

    /**
     * Each chooser is built with its own label and is reached through getSelector by its key
     * substring.
     */
    CheckBoxChooser disable3TapSettingSelector;
    CheckBoxChooser voiceSearchAudioInput;
    CheckBoxChooser voiceSearchSoundsSelector;
    CheckBoxChooser offlineModeSelector;

    /**
     * The listener is stored in parent; the activity is stored in mainactivity.
     */
    public SettingsProvider(taskCompleteListener listener, MainActivity activity) {

        this.parent = listener;
        this.mainactivity = activity;

        wifiSelector = new WiFiSelector(activity);
        keysSelector = new KeysSelector(activity);
        synthSelector =  new SynthSelector(activity);
        authSelector = new AuthSelector(activity);
        colorSelector = new ColorSelector(activity);
        radioProvider = new RadioProvider(activity);
        playbackProvider = new PlaybackSettings(activity);

        disable3TapSettingSelector = new CheckBoxChooser(activity, "Отключит открытие настроек по тройному нажатию");
        voiceSearchAudioInput = new CheckBoxChooser(activity, "Выполнять распознование речи для голосового поиска на сервере библиотеки");
        voiceSearchSoundsSelector = new CheckBoxChooser(activity, "Дополнительный звуковой сигнал в начале и конце голосового поиска");
        offlineModeSelector = new CheckBoxChooser(activity, "Работа в режиме Offline.\nПри входе в приложение не будет выполняться автоматическое подключение к библиотеке");

    }

    /**
     * Rebuilt on every call, so the Yes/No state shown in each label always matches the current
     * stored preference. The update item is added only when a newer version string is known and
     * differs from getVersion(true). The changelog text is appended directly after the version, so
     * it must be non-null whenever availableVersion is set; a newline follows only if the
     * changelog is not empty.
     */
    public doResponse getRoot() {

        Vector<QUESTION> options = new Vector<QUESTION>();
        options.add(new QUESTION(">wifi", "Подключиться к беспроводной сети"));
        options.add(new QUESTION(">synth", "Выбор синтезатора речи"));
        options.add(new QUESTION(">colors", "Цвета"));
        options.add(new QUESTION(">keys", "Управление кнопками"));
        options.add(new QUESTION(">playback", "Параметры прослушивания аудиокниг"));
        options.add(new QUESTION(">prefVoiceSearchAudioInput", "Выполнять распознование речи для голосового поиска на сервере библиотеки (" + (mainactivity.getPreferences().getBoolean("prefVoiceSearchAudioInput", false) ? "Да" : "Нет") + ").\nИспользуйте данную опцию если у вас не работает Google Voice Search."));
        options.add(new QUESTION(">voice_search_sounds", "Дополнительный звуковой сигнал в начале и конце голосового поиска (" + (mainactivity.getPreferences().getBoolean("prefVoiceSearchSounds", false) ? "Да" : "Нет") + ").\nИспользуйте данную опцию, если Android не издаёт сигнал при голосовом поиске."));
        options.add(new QUESTION(">auth", "Изменить учётные данные для входа в библиотеку" ));
        options.add(new QUESTION(">disable3TapSettings", "Отключит открытие настроек по тройному нажатию (" + (mainactivity.getPreferences().getBoolean("disable3TapSettings", false) ? "Да" : "Нет") + ")"  ));
        options.add(new QUESTION(">offline",  "Автономный режим (" + (mainactivity.isOfflineModeDefault() ? "Да" : "Нет") + ")" + "\nДанный режим удобен для прослушивания записанных книг при нестабильном или отсутствующем подключении к Интернет"));
        options.add(new QUESTION(">program_settings",  "Настройки программы. Внимание! Данный пункт не озвучивается."));

        if (mainactivity.availableVersion != null && !mainactivity.availableVersion.equals(mainactivity.getVersion(true))) {
            options.add(new QUESTION(">program_update",  "Выполнить обновление программы до версии " + mainactivity.availableVersion + mainactivity.availableVersionChangelog + (mainactivity.availableVersionChangelog.length() > 0 ? "\n" : "") +  "Внимание! Данный пункт не озвучивается." ));
        }

        options.add(new QUESTION(">system_settings", "Системные настройки. Внимание! Данный пункт не озвучивается."));
        options.add(new QUESTION(">exit",   "Выход из программы"));

        return new doResponse(">settings", "Настройки", options, false, false);
    }

    /**
     * The first substring match wins, so the order of these checks decides which handler gets an
     * id. For example, any id containing "offline" falls through to the last chooser. Ids matching
     * no key give null, which makes the callers return false.
     */
    private menuProvider getSelector(String id) {

        if (id.contains("wifi")) return wifiSelector;
        if (id.contains("synth")) return synthSelector;
        if (id.contains("keys")) return keysSelector;
        if (id.contains("colors")) return colorSelector;
        if (id.contains("auth")) return authSelector;
        if (id.contains("radio")) return radioProvider;
        if (id.contains("playback")) return playbackProvider;
        if (id.contains("prefVoiceSearchAudioInput")) return voiceSearchAudioInput;
        if (id.contains("disable3TapSettings")) return disable3TapSettingSelector;
        if (id.contains("voice_search_sounds")) return voiceSearchSoundsSelector;
        if (id.contains("offline")) return offlineModeSelector;

        return null;

    }

    /**
     * commit() writes synchronously, so the value is stored before getRoot() reads it back for the
     * refreshed labels.
     */
    private void setBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = mainactivity.getPreferences().edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * A true result means this provider handled the id; false tells the caller the id is unknown
     * here. The toggle branches come first and need their prefix at index 0. The value is whatever
     * follows the first colon, and only the exact text "on" stores true. For example "offline:on"
     * stores true, while "offline:off" or "offline:" stores false. Each toggle then re-sends the
     * root menu so its label shows the new value.
     */
    public boolean get(String id) {

        Logger.d("SettingsProvider", "get(" + id + ")");

        if (id.indexOf("disable3TapSettings:") == 0) {
            SharedPreferences.Editor editor = mainactivity.getPreferences().edit();
            editor.putBoolean("disable3TapSettings", id.substring(id.indexOf(":")+1).equals("on"));
            editor.commit();
            parent.onTaskComplete(getRoot());
            return true;
        }

        if (id.indexOf("prefVoiceSearchAudioInput:") == 0) {
            SharedPreferences.Editor editor = mainactivity.getPreferences().edit();
            editor.putBoolean("prefVoiceSearchAudioInput", id.substring(id.indexOf(":")+1).equals("on"));
            editor.commit();
            parent.onTaskComplete(getRoot());
            return true;
        }

        // Beyond storing the flag, the offline toggle also calls forceOnline(false) on the
        // activity before the menu is refreshed.
        if (id.indexOf("offline:") == 0) {
            setBoolean("prefOfflineMode", id.substring(id.indexOf(":")+1).equals("on"));
            mainactivity.forceOnline(false);
            parent.onTaskComplete(getRoot());
            return true;
        }

        if (id.indexOf("voice_search_sounds:") == 0) {
            setBoolean("prefVoiceSearchSounds", id.substring(id.indexOf(":")+1).equals("on"));
            parent.onTaskComplete(getRoot());
            return true;
        }

        if (id.equals("root")) {
            parent.onTaskComplete(getRoot());
            return true;
        }

        // The exit, update and item-announcement branches do not notify the listener, so the
        // current menu stays on screen.
        if (id.equals("exit")) {
            mainactivity.say("Выход из программы", "exit");
            return true;
        }

        if (id.equals("program_update")) {
            mainactivity.selfUpdate();
            return true;
        }

        // These two items act only through longPress; a normal selection just speaks a hint to use
        // a hold gesture.
        if (id.equals("program_settings")) {
            mainactivity.say("Данный пункт не озвучивается. Для его выбора используейте жест с удержанием.", "");
            return true;
        }

        if (id.equals("system_settings")) {
            mainactivity.say("Данный пункт не озвучивается. Для его выбора используейте жест с удержанием.", "");
            return true;
        }

        // Any other id goes to its sub-selector. A null response from the selector falls back to
        // the root menu, so the listener always receives a menu.
        menuProvider provider = getSelector(id);
        if (provider != null) {

            Logger.d("menuProvider", "processselector");

            doResponse resp = provider.get(id);
            parent.onTaskComplete(resp == null ? getRoot() : resp);
            return true;
        }

        return false;

    }

    /**
     * Asks the matched selector for its previous level. If that level is the root menu, it returns
     * false without notifying the listener, leaving the caller to handle leaving the selector.
     * Null also shows the root menu, but returns true.
     */
    public boolean back(String id) {

        Logger.d("SettingsProvider", "back(" + id + ")");

        menuProvider provider = getSelector(id);
        if (provider != null) {
            doResponse resp = provider.back(id);
            if (resp != null && resp.id == "root") {
                return false;
            }
            parent.onTaskComplete(resp == null ? getRoot() : resp);
            return true;
        }
        return false;
    }

    public String getBatteryStatus() {

        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = mainactivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        double battery_level = (float)level / (float)scale * 100;
        // If either extra is missing, the level falls back to 50 percent instead of being computed
        // from the -1 values.
        if (level == -1 || scale == -1) {
            battery_level = 50;
        }


        // When SelfSpeak is set, the percentage goes through timeUtils.multi with three word
        // forms; otherwise it is written as digits with a percent sign, e.g. "80%".
        String battery_status = mainactivity.SelfSpeak ? timeUtils.multi((int) battery_level,
                "процентов",
                "процент",
                "процента",
                true) : String.format("%1$d", (int) battery_level) + "%";


        int batteryEstimatePlayingPercents = mainactivity.getPreferences().getInt("batteryEstimatePlayingPercents", 0);
        String batteryEstimatePlaying = "";

        // Whole seconds per percent, scaled by the current charge level
        if (batteryEstimatePlayingPercents > 0) {
            // Worked example: 36000 stored seconds over 50 stored percents gives 720 seconds per
            // percent. At 80 percent charge that is 57600 seconds, which seconds2text then
            // renders. The seconds-by-percents division is done in int before scaling.
            batteryEstimatePlaying  = BatteryChangedReceiver.seconds2text((int) (mainactivity.getPreferences().getInt("batteryEstimatePlayingSeconds", 0) / mainactivity.getPreferences().getInt("batteryEstimatePlayingPercents", 0) * battery_level)) + " в режиме воспроизведения";
        }

        String batteryEstimateIdle = "";
        int batteryEstimateIdlePercents = mainactivity.getPreferences().getInt("batteryEstimateIdlePercents", 0);
        // The idle estimate is built the same way from its own pair of stored counters, and is
        // skipped while the percent counter is 0.
        if (batteryEstimateIdlePercents > 0) {
            batteryEstimateIdle = BatteryChangedReceiver.seconds2text((int) (mainactivity.getPreferences().getInt("batteryEstimateIdleSeconds", 0) / mainactivity.getPreferences().getInt("batteryEstimateIdlePercents", 0) * battery_level)) + " в режиме ожидания";
        }

        // The two estimates are joined with "или" only when both are present, so either one can
        // appear alone.
        if (batteryEstimatePlaying.length() > 0 || batteryEstimateIdle.length() > 0) {
            battery_status += " хватит на " + batteryEstimatePlaying + (batteryEstimatePlaying.length() > 0 && batteryEstimateIdle.length() > 0 ? " или " : "") + batteryEstimateIdle;
        }

        int plugState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only the AC and USB plug states count as charging; any other value, including the -1
        // default, leaves the text unchanged.
        boolean isCharging = plugState == BatteryManager.BATTERY_PLUGGED_AC || plugState == BatteryManager.BATTERY_PLUGGED_USB;

        if (isCharging) {
            battery_status += " (выполняется зарядка)";
        }

        // The trailing ". " lets sysinfo append the next sentence directly.
        return battery_status + ". ";
    }

    public String sysinfo() {

        // The time is spoken only in SelfSpeak mode; in both modes the battery sentence from
        // getBatteryStatus follows.
        String sysinfo = (mainactivity.SelfSpeak ? "Системная информация.  Время " + timeUtils.current_time_str() + ". " : "Системная информация. ") + "Заряд аккумулятора: " + getBatteryStatus();

            ConnectivityManager connManager = (ConnectivityManager)mainactivity.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(connManager == null) {
                return sysinfo + "Сеть не подключена. ";
            }
            else {
                // Wi-Fi is checked first. Mobile data is reported only when Wi-Fi is absent,
                // unavailable or not in the CONNECTED state.
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if(wifi == null || !wifi.isAvailable() || wifi.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {

                    if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        sysinfo += "Подключен к мобильной сети. ";

                    } else
                        sysinfo += "Сеть не подключена. ";
                }
                else {
                        // On the Wi-Fi branch, the WifiManager is checked for the enabled flag and
                        // then for WIFI_STATE_ENABLED before the network name is read.
                        WifiManager wmanager = (WifiManager)mainactivity.getSystemService(Context.WIFI_SERVICE);
                        if(wmanager == null) {
                            sysinfo += "Ошибка во время получения статуса беспроводной сети. ";
                        }
                        else {

                            if(wmanager.isWifiEnabled()) {
                                    if(wmanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {

                                        // Получаем название беспроводной сети

                                        WifiInfo info = wmanager.getConnectionInfo();
                                        if(info == null || info.getSSID() == null) sysinfo += "Подключен к беспроводной сети. ";
                                        else {

                                            // SSIDs come back wrapped in double quotes, so the
                                            // quotes are removed before the name is spoken.
                                            sysinfo += "Подключен к беспроводной сети " +  info.getSSID().replace("\"", "") + ". ";
                                        }

                                    }
                                    else {
                                        sysinfo += "Беспроводная сеть не подлючена. ";
                                    }
                            }
                            else {
                                sysinfo += "WiFi отключен. ";
                            }

                        }
                }



            }

        sysinfo += "Версия приложения " +  mainactivity.getTextVersion() + ". ";

        // The storage summary is added only when at least one book has been downloaded; otherwise
        // the text ends after the version.
        Vector<doBookInfo> downloadedBooks =  Downloader.getInstance(mainactivity).getDownloadedBooks();

        if(downloadedBooks.size() > 0) {

            long usedSpace = 0;
            for(doBookInfo b: downloadedBooks) {
                for(doResource r: b.resources) {
                    // Each resource size is a string parsed with Integer.parseInt, which throws
                    // NumberFormatException on text that is not an integer. The sum is kept in a
                    // long.
                    usedSpace += Integer.parseInt(r.size);
                }
            }

            long freeSpace = new File(VolumeManager.getDownloadsDir(mainactivity)).getFreeSpace();
            // 32 MiB is subtracted from the free space on the downloads volume before it is
            // reported.
            freeSpace -= 32 * 1024 * 1024;

            // Both figures are divided by the same factor before being passed to pos2human, so
            // used and free space are expressed on one scale.
            usedSpace = usedSpace / 6;
            freeSpace = freeSpace / 6;

            sysinfo += "Записано " + timeUtils.multi(downloadedBooks.size(), "книг", "книга", "книги", false) + ", общей длительностью " + timeUtils.pos2human(usedSpace) + ". Можно записать еще " + timeUtils.pos2human(freeSpace) + ". ";

            doBookInfo currentBook = Downloader.getInstance(mainactivity).getCurrentDownloadedBook();

            // The current download and the queue count are reported only inside the
            // downloaded-books branch, and only when present or above zero.
            if(currentBook != null) {
                sysinfo += "Выполняется запись книги " + currentBook.title + ". ";
            }

            int queueSize= Downloader.getInstance(mainactivity).getQueueSize();

            if(queueSize > 0) {
                sysinfo += "В очереди на запись " + timeUtils.multi(queueSize, "книг", "книга", "книги", false) + ". ";
            }
        }

        return sysinfo;

    }

    /**
     * Handles the two items that a normal selection only announces, then defers to the matching
     * selector. Returns false when no handler claims the id.
     */
    public boolean longPress(String id) {

        if (id.equals("program_settings")) {
            // The launch time is stored in the activity field before the settings screen starts.
            mainactivity.preventFocusRestoreTM = System.currentTimeMillis();
            // The request code RESULT_SETTINGS is passed back to the activity's onActivityResult.
            mainactivity.startActivityForResult(new Intent(mainactivity, settingsActivity.class), MainActivity.RESULT_SETTINGS);
            mainactivity.say("Настройки программы", "");
            return true;
        }

        if (id.equals("system_settings")) {
            mainactivity.preventFocusRestoreTM = System.currentTimeMillis();
            // Opens the device settings screen with a plain startActivity, so no result comes
            // back.
            mainactivity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            mainactivity.say("Системные настройки", "");
            return true;
        }
        menuProvider provider = getSelector(id);
        if (provider != null) {

            return provider.longPress(id);
        }

        return false;
    }

    /**
     * Both helpers delegate straight to the shared Wi-Fi selector, using the network's BSSID as
     * the key.
     */
    public void wificonnect(String bssid) {

        wifiSelector.connect(bssid);

    }
    public String getWifiNetworkStatus(String bssid) {
        return wifiSelector.getNetworkStatus(bssid);
    }

}
