/*
 * Stand-in for the device's media framework under Robolectric: tells ShadowMediaPlayer how long each
 * sound or stream the app opens really is, read from its MP3 frames with the served jlayer decoder.
 * Robolectric's MediaPlayer then plays it in step with the looper clock that Device advances.
 */
package device;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public class Media {
    /** Each sound and stream the app has opened since the start, as it named it. */
    public static final List<String> opened = new CopyOnWriteArrayList<>();

    static void install(final Application app) {
        opened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String s = ReflectionHelpers.getField(source, "dataSource");
                opened.add(s);
                try (InputStream in = open(app, s)) {
                    // Preparation takes a fixed 50 ms whatever the source, where on a device it
                    // lasts as long as opening the source does.
                    return new ShadowMediaPlayer.MediaInfo(duration(in), 50);
                } catch (Exception e) {
                    ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(0, 50);
                    broken.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    return broken;
                }
            }
        });
    }

    static InputStream open(Application app, String source) throws Exception {
        if (source.startsWith("android.resource:")) {
            String id = Uri.parse(source).getLastPathSegment();
            return app.getResources().openRawResource(Integer.parseInt(id));
        }
        // A bare file path has no scheme, so it fails here with the IO error above; a device's
        // MediaPlayer would play it.
        return new URL(source).openStream();
    }

    /** Milliseconds of audio in an MP3 stream, frame by frame. */
    static int duration(InputStream in) throws Exception {
        Bitstream b = new Bitstream(new BufferedInputStream(in));
        float ms = 0;
        Header h;
        while ((h = b.readFrame()) != null) {
            ms += h.ms_per_frame();
            b.closeFrame();
        }
        return Math.round(ms);
    }
}
