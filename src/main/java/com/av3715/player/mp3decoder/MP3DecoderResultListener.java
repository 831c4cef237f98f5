/*
 * Callback that receives each decoding run's result, success or error.
 */
package com.av3715.player.mp3decoder;

public interface MP3DecoderResultListener {
    void onResult(MP3DecoderResult result);
}
