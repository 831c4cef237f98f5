/*
 * Stand-in for the device's native voice activity detector (libvad.so), which cannot be
 * loaded on the JVM host. audioinput/VAD loads it as it is written: System.loadLibrary("vad").
 *
 * A frame (SentenceRecorder hands on 10 ms: 160 samples at 16 kHz, each divided by 16) is
 * voice when its RMS level reaches VOICE_LEVEL; the few frames after voice still count as
 * voice (a short hangover), so a word's quiet tail stays with it. Silence and background
 * noise stay below the level and answer 0.
 */
#include <jni.h>

/* RMS of the divided samples: 32 * 16 = 512 of 32767, about -36 dBFS */
#define VOICE_LEVEL 32
/* frames (10 ms each) still voice after the last loud one */
#define HANGOVER_FRAMES 8

static int hangover;

JNIEXPORT void JNICALL Java_com_av3715_player_audioinput_VAD_init(JNIEnv *env, jobject self)
{
    hangover = 0;
}

JNIEXPORT jint JNICALL Java_com_av3715_player_audioinput_VAD_process(JNIEnv *env, jobject self, jshortArray waveIn, jint length)
{
    jshort *wave;
    long long energy = 0;
    jint i;

    if (length <= 0) {
        return 0;
    }
    wave = (*env)->GetShortArrayElements(env, waveIn, NULL);
    for (i = 0; i < length; i++) {
        energy += (long long) wave[i] * wave[i];
    }
    (*env)->ReleaseShortArrayElements(env, waveIn, wave, JNI_ABORT);

    if (energy >= (long long) VOICE_LEVEL * VOICE_LEVEL * length) {
        hangover = HANGOVER_FRAMES;
        return 1;
    }
    if (hangover > 0) {
        hangover--;
        return 1;
    }
    return 0;
}
