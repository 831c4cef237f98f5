/*
 * Stand-in for the system's media-session service: a headset button pressed while the app's window
 * is not in front, or a remote control (lock screen, car, watch), reaches the app's active media
 * session rather than its window. The session is the one the app's player service registered; the
 * command arrives through the framework session's own dispatch, as the service delivers it.
 * "session" alone reads what such a remote shows: the state the session publishes.
 */
package device;

import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.av3715.player.controllers.playerService;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

class Session {
    static final String[] STATES = {"none", "stopped", "paused", "playing", "fast forwarding", "rewinding",
            "buffering", "error"};

    static void command(Device d, String arg) {
        playerService.LocalBinder binder = ReflectionHelpers.getField(d.main(), "playerServiceBinder");
        MediaSessionCompat compat = binder == null ? null : binder.getService().mediaSession;
        if (compat == null || !compat.isActive()) throw new IllegalArgumentException("no active media session");
        if (arg.isEmpty()) {
            PlaybackStateCompat s = compat.getController().getPlaybackState();
            d.say("session: " + (s == null ? "no state" : STATES[Math.min(s.getState(), STATES.length - 1)]
                    + " at " + s.getPosition() + " ms, speed " + s.getPlaybackSpeed()));
            return;
        }
        MediaSession session = (MediaSession) compat.getMediaSession();
        // The caller is named as System UI but carries the app's own pid and uid, where a dispatch
        // on a device would carry System UI's.
        ClassParameter<RemoteUserInfo> from = ClassParameter.from(RemoteUserInfo.class,
                new RemoteUserInfo("com.android.systemui", Process.myPid(), Process.myUid()));
        switch (arg) {
            case "play": ReflectionHelpers.callInstanceMethod(session, "dispatchPlay", from); return;
            case "pause": ReflectionHelpers.callInstanceMethod(session, "dispatchPause", from); return;
            case "next": ReflectionHelpers.callInstanceMethod(session, "dispatchNext", from); return;
            case "previous": ReflectionHelpers.callInstanceMethod(session, "dispatchPrevious", from); return;
            default:
                int code = KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg);
                if (code == KeyEvent.KEYCODE_UNKNOWN)
                    throw new IllegalArgumentException("session play|pause|next|previous|<media key>");
                // Both key events have zero down and event times, unlike a real press, so code
                // that times presses sees none.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton", from, ClassParameter.from(Intent.class,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code))));
        }
    }
}
