/*
 * Stand-in for the time a TTS engine takes to speak. Robolectric's ShadowTextToSpeech reports an
 * utterance done the moment it is queued; a device's voice takes as long as the text takes to say.
 * Here each character takes SPEAK_MS of the device's clock: the engine is speaking meanwhile, the
 * utterance's onStart and onDone come at its start and end, and a new utterance that flushes the
 * queue, or stop(), cuts the one speaking short without onDone, as an engine does.
 */
package device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class Voice extends ShadowTextToSpeech {
    static final long SPEAK_MS = 50;
    static volatile long speakingUntil = 0;   // of any engine: the device is quiet after it

    private final Handler main = new Handler(Looper.getMainLooper());
    private long until = 0;

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        int r = super.speak(text, queueMode, params, null); // the text as heard, no callbacks yet
        if (r != TextToSpeech.SUCCESS) return r;
        long now = SystemClock.uptimeMillis();
        if (queueMode != TextToSpeech.QUEUE_ADD) cut();
        long start = Math.max(now, until);
        // The speech rate set on the engine has no effect here: each character always takes
        // SPEAK_MS.
        until = start + SPEAK_MS * text.length();
        speakingUntil = Math.max(speakingUntil, until);
        UtteranceProgressListener l = getUtteranceProgressListener();
        if (utteranceId != null && l != null) {
            main.postAtTime(() -> l.onStart(utteranceId), this, start);
            main.postAtTime(() -> l.onDone(utteranceId), this, until);
        }
        return r;
    }

    @Implementation
    protected boolean isSpeaking() {
        return SystemClock.uptimeMillis() < until;
    }

    @Implementation
    @Override
    protected int stop() {
        cut();
        return super.stop();
    }

    @Implementation
    @Override
    protected void shutdown() {
        cut();
        super.shutdown();
    }

    private void cut() {
        // A cut utterance gets no onStop either, which a device's UtteranceProgressListener
        // receives when its utterance is stopped or flushed.
        main.removeCallbacksAndMessages(this);
        until = 0;
    }

    /** Whether some engine is still speaking. */
    static boolean speaking() {
        return SystemClock.uptimeMillis() < speakingUntil;
    }
}
