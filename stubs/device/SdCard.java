/*
 * Stand-in for the device's SD card, /storage/extSdCard, which VolumeManager always probes: on this
 * machine it is a host folder that outlives each run. An app's own folder there belongs to its
 * install, so a fresh install (no app data yet) finds it empty, as it would on a device.
 */
package device;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

public class SdCard {
    public static final File APP_FOLDER = new File("/storage/extSdCard/Android/data/com.av3715.player");

    /** Empties the app's folder on the card when the app has no data yet (its first start). */
    static void freshInstall(Application app) {
        if (app.getDatabasePath("downloads.db").exists() || !APP_FOLDER.exists()) return;
        try (Stream<java.nio.file.Path> all = Files.walk(APP_FOLDER.toPath())) {
            all.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
