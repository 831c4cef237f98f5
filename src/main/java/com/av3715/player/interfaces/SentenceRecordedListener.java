/*
 * Callback delivering one recorded sentence as an array of 16-bit samples.
 */
package com.av3715.player.interfaces;

public interface SentenceRecordedListener {
    void onSentenceRecorded(short[] samples);
}
