/*
 * Walks the spoken settings, which a triple swipe opens in self-speak mode, using the
 * SelfSpeakTest helpers. Each test checks what is spoken and also where the choice lands: the
 * app's default SharedPreferences, the configured networks in WifiManager, the main activity's
 * text colour or the library server's call log. One test uses the settings controller directly
 * instead of gestures, setting it as the current interface and moving its position by hand.
 * Another learns new keys and then uses them in place of swipes, so its later steps depend on the
 * keys being saved.
 */
package com.av3715.player;

import static com.av3715.player.SelfSpeakTest.assertHas;
import static com.av3715.player.SelfSpeakTest.run;
import static com.av3715.player.SelfSpeakTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.av3715.player.controllers.settingsController;
import com.av3715.player.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** The spoken settings (triple tap): each item as a self-speak user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SpokenSettingsTest {

    static SharedPreferences prefs(Device d) {
        // Settings items write to the app's default SharedPreferences, so assertions read the
        // stored value from there.
        return PreferenceManager.getDefaultSharedPreferences(d.app);
    }

    @Test
    public void wifiWithTypedPasswordThenSynthesiserAndTextColour() {
        Device d = start();
        // Two visible networks, the one suffixed :open being spoken as "(открытая сеть)"; only
        // Home asks for a password.
        d.run("wifi Home Cafe:open");
        assertHas(d.run("swipe triple"), "say: Настройки.\nПодключиться к беспроводной сети\nПункт 1 из 14.");
        assertHas(d.run("swipe down"), "Выберите доступную сеть..\nHome\nПункт 1 из 3.");
        assertHas(d.run("swipe right"), "say: Cafe (открытая сеть)\nПункт 2 из 3.");
        d.run("swipe left");
        // The spoken keyboard starts at "1", so the next swipe down enters that digit and then
        // offers to finish.
        assertHas(d.run("swipe down"), "Подключение к сети Home. Введите пароль.\n1\n");
        assertHas(d.run("swipe down"), "Введено 1. Далее.\nЗавершить ввод");
        assertHas(d.run("swipe down"), "Подключение к сети Home используя пароль 1. Выберите действие.\nПодключиться к сети");
        assertHas(d.run("swipe down"), "Подключение к Home.");
        assertHas(d.run("swipe down"), "say: Приёмная");
        WifiConfiguration home = null;
        for (WifiConfiguration c : ((WifiManager) d.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
            if (c.SSID.equals("\"Home\"")) home = c;
        // The typed password is stored as a quoted pre-shared key.
        assertEquals("\"1\"", home.preSharedKey);

        d.run("swipe triple");
        // The two outputs are joined so both the list announcement and the first engine's sample
        // can be checked at once.
        String engines = d.run("swipe right") + d.run("swipe down");
        assertHas(engines, "Выберите синтезатор.\nPico TTS.\nПункт 1 из 2.");
        assertHas(engines, "say: Пример работы синтезатора Pico TTS");
        assertHas(d.run("swipe right"), "say: Пример работы синтезатора RHVoice");
        d.run("swipe down");
        // The chosen engine is stored under "tts" as its package name.
        assertEquals("com.github.olga_yakovleva.rhvoice.android", prefs(d).getString("tts", ""));

        assertHas(d.run("swipe right"), "say: Цвета");
        assertHas(run(d, "swipe down", "swipe down"), "Выберети цвет.\nКрасный");
        d.run("swipe right");
        d.run("swipe down");
        assertEquals("#FFA500", prefs(d).getString("prefFontColor", ""));
        // The stored "#FFA500" is applied to the main text view as the opaque colour 0xFFFFA500.
        assertEquals(0xFFFFA500, d.main().tv.getCurrentTextColor());
    }

    @Test
    public void keyBindingsThenPlaybackSettingsByTheNewKeys() {
        Device d = start();
        run(d, "swipe triple", "swipe right", "swipe right", "swipe right", "swipe down", "swipe down");
        assertHas(d.run("swipe down"), "Нажмите кнопку ВВЕРХ");
        // W is learned as up; pressing it again for down is refused and the same prompt is kept.
        assertHas(d.run("key W"), "Нажмите кнопку ВНИЗ");
        assertHas(d.run("key W"), "say: Эта кнопка уже используется. Пожалуйста, выберите другую.");
        assertHas(d.run("key S"), "Нажмите кнопку ВЛЕВО");
        assertHas(d.run("key A"), "Нажмите кнопку ВПРАВО");
        // After the fourth key the layout is saved, and from then on W, S, A and D act as up,
        // down, left and right.
        assertHas(d.run("key D"), "say: Настройка сохранена");
        assertHas(d.run("key W"), "Настройка управления кнопками. Выберите группу.");
        assertHas(d.run("key W"), "say: Настройки.\nУправление кнопками");
        assertHas(d.run("key D"), "say: Параметры прослушивания аудиокниг");

        assertHas(d.run("key S"), "Возобновление прослушивания с запасом. (Выключено)");
        // S enters the item and S again toggles it, which stores prefRewindOnResume as true.
        run(d, "key S", "key S");
        assertTrue(prefs(d).getBoolean("prefRewindOnResume", false));
        d.run("key S");
        assertHas(d.run("key D"), "say: Автостоп по умолчанию (отключен)");
        d.run("key S");
        assertHas(d.run("key D"), "say: пятнадцать минут");
        d.run("key S");
        // Choosing "пятнадцать минут" stores the string "1", not a count of minutes.
        assertEquals("1", prefs(d).getString("prefDefaultAutostop", ""));
        d.run("key S");
        assertHas(d.run("key D"), "модуль воспроизведения. (Включено)");
        run(d, "key S", "key D", "key S");
        // Toggling the playback module item stores prefUseBookPlayer as false, and the item then
        // reads "(Выключено)".
        assertFalse(prefs(d).getBoolean("prefUseBookPlayer", true));
        assertHas(d.run("key S"), "модуль воспроизведения. (Выключено)");
    }

    /** A key group's "Не использовать" returns to the group list at that group. */
    @Test
    public void keyGroupSwitchedOffReturnsToItsPlaceInTheGroupList() {
        Device d = start();
        run(d, "swipe triple", "swipe right", "swipe right", "swipe right", "swipe down", "swipe right");
        assertHas(d.run("swipe right"), "say: Управление скоростью воспроизведения (отключено)");
        d.run("swipe down");
        assertHas(d.run("swipe right"), "say: Не использовать");
        // After "Не использовать" the group list reopens at the group that was switched off, item
        // 3 of 6, not at its first item.
        assertHas(d.run("swipe down"), "Выберите группу..\nУправление скоростью воспроизведения (отключено)\nПункт 3 из 6.");
    }

    /** The settings controller's items act once their label is spoken. */
    @Test
    public void settingsControllerItemsOpenTheSystemSettingsAndTheWifiList() {
        Device d = start();
        d.run("wifi Home");
        settingsController menu = d.main().setController;
        // The controller becomes the current interface so that what it says appears in the next
        // device output.
        d.main().currentInterface = menu;
        menu.openDefault();
        menu.setPosition(2);
        menu.top2bottom();
        // An empty command only returns what the app has said since the last one; position 2 sent
        // the system settings intent.
        assertHas(d.run(""), "system: android.settings.SETTINGS");
        menu.setPosition(3);
        menu.top2bottom();
        assertHas(d.run(""), "Выберите доступную сеть..\nHome");
    }

    @Test
    public void noPreferredTempoStoredReadsAsNormalTempo() {
        // A fresh activity with no tempo stored gives 0, which reads as normal tempo.
        assertEquals(0, new Preferences(Robolectric.buildActivity(MainActivity.class).get()).prefferedTempo());
    }

    @Test
    public void accountByTheSpokenKeyboardLogsOnAnew() {
        Device d = start();
        run(d, "swipe triple", "swipe left", "swipe left", "swipe left", "swipe left", "swipe left", "swipe left");
        assertHas(d.run("swipe left"), "say: Изменить учётные данные для входа в библиотеку");
        assertHas(d.run("swipe down"), "Изменить имя пользователя (reader@library.example)");
        assertHas(d.run("swipe down"), "Введите имя пользователя.\n1\n");
        d.run("swipe down");
        // The username typed on the spoken keyboard is "1", confirmed before leaving the editor.
        assertHas(d.run("swipe down"), "Редактирование имени пользователя. Введено 1. Выберите действие");
        assertHas(d.run("swipe down"), "Изменить имя пользователя (1)");
        d.run("swipe up");
        // Leaving the account menu logs on with the new username, which the server turns down.
        assertHas(d.run("swipe up"), "say: Не удалось подключиться к библиотеке - проверьте учётные данные");
        // The call log must hold a logOn call for username "1"; the log's full text is the failure
        // message.
        assertTrue(server.LibraryServer.calls().toString(), server.LibraryServer.calls().contains("logOn 1 false"));
    }

    @Test
    public void programSettingsTripleTapChoiceAndExit() {
        Device d = start();
        run(d, "swipe triple", "swipe left", "swipe left");
        assertHas(d.run("swipe left"), "say: Выполнить обновление программы до версии 0.6.3");
        assertHas(d.run("swipe left"), "say: Настройки программы. Внимание! Данный пункт не озвучивается.");
        // A long swipe down opens a screen that is not spoken, so its output holds a "screen: "
        // dump as well as the item's name.
        String screen = d.run("swipe down long");
        assertHas(screen, "screen: ");
        assertHas(screen, "say: Настройки программы");
        d.run("back");
        d.run("swipe left");
        assertHas(d.run("swipe left"), "Отключит открытие настроек по тройному нажатию (Нет)");
        d.run("swipe down");
        assertHas(d.run("swipe down"), "Отключит открытие настроек по тройному нажатию (Да)");
        // Once the triple tap has been switched off, the gesture produces no output at all.
        assertEquals("", d.run("swipe triple"));
        run(d, "swipe right", "swipe right", "swipe right", "swipe right");
        assertHas(d.run("swipe right"), "say: Выход из программы");
        // The exit item finishes the app rather than going back a level.
        assertHas(d.run("swipe down"), "app: finished");
    }
}
