/*
 * Stand-in for the phone's own state around the app: the battery and charger (`battery`), the
 * screen (`power`), the Wi-Fi networks in range (`wifi`), the TTS engines installed, and a speaker
 * that tells which of the app's own sounds (res/raw) starts to play (`sound: <name>`).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

class Phone {
    /** package and name of each TTS engine installed */
    static final String[][] ENGINES = {{"com.svox.pico", "Pico TTS"}, {"com.github.olga_yakovleva.rhvoice.android", "RHVoice"}};
    static Device current;
    static final Map<MediaPlayer, Long> starts = new WeakHashMap<>();

    static void install(Device d) {
        current = d;
        for (String[] e : ENGINES) {
            ResolveInfo engine = new ResolveInfo();
            engine.serviceInfo = new ServiceInfo();
            engine.serviceInfo.packageName = e[0];
            engine.serviceInfo.name = e[0] + ".TtsService";
            engine.serviceInfo.nonLocalizedLabel = e[1];
            shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        }
        Optional<ShadowMediaPlayer.MediaInfoProvider> given = ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "mediaInfoProvider");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = given.get().get(source);
            String s = ReflectionHelpers.getField(source, "dataSource");
            if (s.startsWith("android.resource:")) {
                String name = d.app.getResources().getResourceEntryName(Integer.parseInt(Uri.parse(s).getLastPathSegment()));
                info.scheduleEventAtOffset(1, (player, shadow) -> {
                    // once a start, though Robolectric may run a start's event twice
                    Long started = ReflectionHelpers.getField(shadow, "startTime");
                    if (!started.equals(starts.put(player, started))) current.say("sound: " + name);
                });
            }
            return info;
        });
    }

    /** battery <percent> [plugged|unplugged]: the charge level, and the charger put in or taken out */
    static void battery(Device d, String arg) {
        String[] w = arg.split("\\s+");
        Intent now = d.app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // On a device the battery broadcast is always sticky. Here it may not have been sent yet,
        // and then now is null and the charger counts as unplugged.
        boolean plugged = now != null && now.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (w.length > 1 && !w[1].matches("plugged|unplugged"))
            throw new IllegalArgumentException("battery <percent> [plugged|unplugged]");
        d.battery(Integer.parseInt(w[0]), w.length > 1 ? w[1].equals("plugged") : plugged);
    }

    /** power off|on: the power key turns the screen off or on */
    static void power(Device d, String arg) {
        if (!arg.matches("on|off")) throw new IllegalArgumentException("power off|on");
        boolean on = arg.equals("on");
        shadowOf(d.app.getSystemService(PowerManager.class)).setIsInteractive(on);
        d.app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** wifi <ssid>[:open]...: the networks in range, secured with WPA2 unless open */
    static void wifi(Device d, String arg) {
        List<ScanResult> inRange = new ArrayList<>();
        for (String n : arg.trim().split("\\s+")) {
            if (n.isEmpty()) continue;
            ScanResult r = new ScanResult();
            boolean open = n.endsWith(":open");
            r.SSID = open ? n.substring(0, n.length() - 5) : n;
            r.BSSID = String.format("02:00:00:00:00:%02x", inRange.size());
            r.capabilities = open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            // Every network gets the same signal level and the 2.4 GHz channel-1 frequency, and a
            // made-up BSSID from its place in the list, unlike a real scan.
            r.level = -50;
            r.frequency = 2412;
            inRange.add(r);
        }
        shadowOf(d.app.getSystemService(WifiManager.class)).setScanResults(inRange);
    }
}
