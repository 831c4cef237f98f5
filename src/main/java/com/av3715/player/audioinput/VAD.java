/*
 * Wraps the native library "vad", loaded once when the class is first used, with an init() call
 * per instance and a process() call on short sample arrays whose reply the recorder reads as 1 for
 * voice and 0 for silence.
 */
package com.av3715.player.audioinput;

public final class VAD {

    static {
        System.loadLibrary("vad");
    }

    public VAD() {
        init();
    }

    public final native void init();

    public final native int process (short [] waveIn, int length);
}
