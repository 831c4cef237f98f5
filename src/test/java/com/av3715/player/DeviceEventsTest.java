/*
 * Sends simulated phone events through the Device commands and checks what the app announces,
 * using SelfSpeakTest's start, run and assertHas helpers. Each test starts a fresh app. The volume
 * and mode-switch tests start or restart it again to see what survives a new launch.
 */
package com.av3715.player;

import static com.av3715.player.SelfSpeakTest.assertHas;
import static com.av3715.player.SelfSpeakTest.run;
import static com.av3715.player.SelfSpeakTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** What the phone does around the app: volume keys, battery and charger, screen, restarts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    @Test
    public void volumeKeysAnnounceTheVolumeWhichTheNextStartRestores() {
        Device d = start();
        AudioManager audio = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertHas(d.run("key VOLUME_UP"), "say: Громкость " + (before + 1));
        // The second press announces only the new number, without the word.
        assertHas(d.run("key VOLUME_UP"), "say: " + (before + 2));
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the volume is changed while the app is away; its next start puts its own back
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        start();
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void chargerAndLowBatteryAnnouncedAndSystemInformationEstimates() {
        Device d = start();
        assertHas(d.run("battery 50 plugged"), "say: Подключено зарядное устройство");
        assertHas(d.run("battery 50 unplugged"), "say: Зарядное устройство отключено. Заряд 50%");
        // The unplug and the steps down to 47 come before the system information screen, whose
        // battery line is then checked.
        run(d, "battery 49", "battery 48", "wait 2", "battery 47");
        run(d, "swipe left", "swipe left");
        String info = d.run("swipe down");
        assertHas(info, "Заряд аккумулятора: 47 процентов хватит на ");
        assertHas(info, " в режиме ожидания. ");
        // low once a discharge, very low once at each level
        assertHas(d.run("battery 9"), "say: Низкий заряд аккумулятора девять процентов");
        assertEquals("", d.run("battery 8"));
        assertHas(d.run("battery 4"), "say: Очень низкий заряд аккумулятора четыре процента");
        assertEquals("", d.run("battery 4"));
        assertHas(d.run("battery 3"), "say: Очень низкий заряд аккумулятора три процента");
    }

    @Test
    public void screenOffAndOnAnnounced() {
        Device d = start();
        assertHas(d.run("power off"), "say: Экран выключен.");
        String on = d.run("power on");
        assertHas(on, "say: Экран включен.");
        // Turning the screen on also announces where the user is: the reception screen, on the
        // first of its five items.
        assertHas(on, "say: Приёмная.\nПоиск\nПункт 1 из 5.");
    }

    @Test
    public void selfSpeakAndThemeSwitchesRestartTheApp() {
        Device d = start();
        run(d, "swipe down", "hear настройки программы", "tap Режим самоозвучивания");
        // Switching the mode makes the app exit with status 0 on back; afterwards the list view
        // shows and the text view is hidden.
        assertHas(d.run("back"), "app: exit 0");
        assertEquals(View.VISIBLE, d.main().lv.getVisibility());
        assertEquals(View.GONE, d.main().tv.getVisibility());
        // Up to three startup dialogs of the relaunched app are answered "Нет" so the menu can be
        // reached.
        for (int i = 0; i < 3 && d.run("screen").contains("dialog:"); i++) d.run("tap Нет");
        run(d, "menu Настройки", "tap Тема", "tap Тёмная");
        assertHas(d.run("back"), "app: exit 0");
        // After the theme restart the activity must run with DarkTheme.
        assertEquals(Integer.valueOf(R.style.DarkTheme), shadowOf(d.main()).callGetThemeResId());
        assertHas(d.run("screen"), "1. Поиск");
    }
}
