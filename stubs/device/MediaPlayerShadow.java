/*
 * Stand-in for the device's media player, where Robolectric's ShadowMediaPlayer parts from it: when a
 * seek completes while playing, the shadow schedules the clip's end from the new position but keeps
 * the end it had scheduled from the old one, so a player that seeks back (or starts before a seek
 * has completed) reports completion too early. A device's player ends its clip once, at the end.
 */
package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {
    @Override
    public void invokeSeekCompleteListener() {
        if (isReallyPlaying()) doStop(); // drops the events scheduled from the old position
        super.invokeSeekCompleteListener();
    }
}
