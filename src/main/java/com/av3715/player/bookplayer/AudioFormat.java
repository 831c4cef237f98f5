/*
 * Holds a sample rate, channel count and samples-per-frame value set through a package-private
 * constructor, and builds an MPEG audio MediaFormat from the rate and channel count only.
 */
package com.av3715.player.bookplayer;

import android.media.MediaFormat;

public class AudioFormat {

    int sample_rate;
    int channels_count;
    int samples_per_frame;

    AudioFormat(
            int sample_rate,
            int channels_count,
            int samples_per_frame
    ) {

        this.sample_rate = sample_rate;
        this.channels_count = channels_count;
        this.samples_per_frame = samples_per_frame;
    }

    public MediaFormat toMediaFormat() {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, this.sample_rate, this.channels_count);
    }
}
