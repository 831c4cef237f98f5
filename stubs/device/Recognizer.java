/*
 * Stand-in for the device's speech recogniser (its voice-input app and recognition service). What
 * the user says is the text of a `hear <text>` command; `hear` alone is speech it cannot make out.
 * The app's own SpeechRecognizer gets onReadyForSpeech as soon as it listens, then onEndOfSpeech and
 * the results; the recogniser's screen (RecognizerIntent started for a result) answers with the text
 * as its activity result.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;

class Recognizer {
    static Intent asked;          // the last request the app's recogniser got
    static boolean listening;
    static Intent screen;         // the recogniser's screen, open for the app's result

    static void install(Device d) {
        ResolveInfo voice = new ResolveInfo();
        voice.activityInfo = new ActivityInfo();
        voice.activityInfo.packageName = "device.voice";
        voice.activityInfo.name = "device.voice.Recognize";
        shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), voice);
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        asked = sr == null ? null : shadowOf(sr).getLastRecognizerIntent();
        listening = false;
        screen = null;
    }

    /** The recogniser starts listening when asked; its screen opens when the app starts it. */
    static void system(Device d) {
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent last = sr == null ? null : shadowOf(sr).getLastRecognizerIntent();
        if (last != null && last != asked) {
            asked = last;
            listening = true;
            // The recogniser then listens until a hear command, with no time limit, whereas a
            // device's recogniser ends with an error when no speech comes.
            shadowOf(sr).triggerOnReadyForSpeech(new Bundle());
        }
        ShadowActivity.IntentForResult r = shadowOf(d.top()).peekNextStartedActivityForResult();
        if (r != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(r.intent.getAction())) screen = r.intent;
    }

    static void hear(Device d, String text) {
        ArrayList<String> heard = new ArrayList<>(Collections.singletonList(text));
        if (screen != null) {
            Intent request = screen;
            screen = null;
            shadowOf(d.main()).receiveResult(request, text.isEmpty() ? RecognizerIntent.RESULT_NO_MATCH : Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
            return;
        }
        if (!listening) throw new IllegalArgumentException("no recogniser is listening");
        listening = false;
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        sr.triggerOnEndOfSpeech();
        if (text.isEmpty()) {
            sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        sr.triggerOnResults(results);
    }
}
