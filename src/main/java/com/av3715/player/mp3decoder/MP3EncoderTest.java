/*
 * Runs a batch of decoding trials in the background and logs their results as a JSON array.
 * doInBackground builds one name for each combination of bitrate, rate mode and channel code and
 * hands it to process. process decodes the first track with MediaCodec, counts bytes and wraps the
 * outcome in a TestEntry. Because process catches its own exceptions, a failing trial still leaves
 * an entry and the batch continues.
 */
package com.av3715.player.mp3decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MP3EncoderTest extends AsyncTask<Void, Void, Void> {

    static final String LOG_TAG = "MP3EncoderTest";

    @Override
    protected Void doInBackground(Void... voids) {

        try {

            // 9 × 2 × 2 gives 36 names; for example, "cbr", "08" and "m" join as cbr08m.
            String[]        bitrate = {"08", "11", "12", "16", "22", "24", "36", "44", "48"};
            String[]        vbr = {"cbr", "vbr"};
            String[]        chn = {"m", "s"};
            Vector<TestEntry> results = new Vector<>();
            JSONObject          meta = new JSONObject();

            for (String aBitrate : bitrate) {
                for (String aVbr : vbr) {
                    for (String aChn : chn) {
                        String fname = aVbr + aBitrate + aChn;
                        results.add(process(fname));
                    }
                }
            }

            Map<String, String> params = new HashMap<>();
            params.put("user", MainActivity.mThis.getPreferences().getString("prefEmail", "?"));
            params.put("model", Build.MODEL);
            JSONArray ja = new JSONArray();
            for (int i=0; i<results.size(); i++){
                JSONObject jo = new JSONObject();
                jo.put("file", results.get(i).fname);
                jo.put("encf", results.get(i).encformat);
                jo.put("cdcf", results.get(i).outformat);
                jo.put("inb", results.get(i).in_bytes);
                jo.put("outb", results.get(i).out_bytes);
                jo.put("res", results.get(i).res);
                jo.put("tm", results.get(i).decodeTime);

                ja.put(jo);
            }
            params.put("results", ja.toString());

            // All results are logged at error level as one JSON string.
            Logger.e(LOG_TAG, ja.toString());


        } catch (Exception e) {
            Logger.e(LOG_TAG, "doInBackgroun exception: "+e.getMessage());
            e.printStackTrace();
        }

        return null;

    }

    TestEntry process(String fname){

        MediaExtractor      extractor;
        MediaFormat         format;
        String              result;

        MediaCodec codec = null;
        MediaFormat format_out = null;

        ByteBuffer[] codecInputBuffers  = null;
        ByteBuffer[] codecOutputBuffers = null;

        MediaCodec.BufferInfo codecBufferInfo = null;

        int in_bytes = 0;
        int out_bytes = 0;

        boolean eof_extractor = false;
        boolean eof_codec = false;

        try {
            extractor = new MediaExtractor();
            // Track 0's format chooses the decoder type and configures it.
            format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);

            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(mime);

            codec.configure(format, null, null, 0);
            codec.start();
            codecInputBuffers  = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
            codecBufferInfo = new MediaCodec.BufferInfo();
            // Timing starts after setup, so codec creation is not counted.
            long start = System.currentTimeMillis();

            int idle = 0;
            do {
                // Both waits here are 100 microseconds, so 100 idle passes end much sooner than
                // with MP3Decoder's 10 ms output wait.
                int codecInputBufferIndex = codec.dequeueInputBuffer(100);
                idle++;
                if (codecInputBufferIndex >= 0) {
                    long presentationTimeUs = 0;
                    int sampleSize = extractor.readSampleData(codecInputBuffers[codecInputBufferIndex], 0);
                    in_bytes+=sampleSize;
                    if (sampleSize < 0) {
                        eof_extractor = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    // A pass resets idle only when it moved data.
                    idle = (sampleSize > 0)? 0: idle;
                    codec.queueInputBuffer(codecInputBufferIndex, 0, sampleSize, presentationTimeUs, eof_extractor ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // Unlike MP3Decoder, the extractor advances after the buffer is queued, and it
                    // no longer advances once the end has been reached.
                    if (! eof_extractor) {
                        extractor.advance();
                    }
                }
                int codecOutputBufferIndex = codec.dequeueOutputBuffer(codecBufferInfo, 100);
                if (codecOutputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = codecOutputBuffers[codecOutputBufferIndex];
                    byte[] outData = new byte[codecBufferInfo.size];
                    outputBuffer.get(outData);
                    outputBuffer.clear();
                    out_bytes +=outData.length;
                    idle = (outData.length > 0)? 0: idle;
                    codec.releaseOutputBuffer(codecOutputBufferIndex, false);
                    if ((codecBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        eof_codec = true;
                    }
                } else if (codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The array is refreshed because earlier output buffers are no longer valid
                    // after this signal.
                    codecOutputBuffers = codec.getOutputBuffers();
                } else if (codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format_out = codec.getOutputFormat();
                }
            } while(!(eof_extractor && eof_codec) && (idle < 100));
            // The result is OK only when both the extractor and the codec reached end-of-stream;
            // otherwise the idle limit stopped the loop.
            result = (eof_extractor && eof_codec)? "OK": "Break by unused loops";
            // String.valueOf turns a format that never changed into the text null instead of
            // throwing.
            return new TestEntry(fname, format.toString(), String.valueOf(format_out), in_bytes, out_bytes, result, (int)(System.currentTimeMillis() - start));
        } catch (Exception e){
            // A failed trial keeps its name, with empty formats and zero counts and time.
            return new TestEntry(fname, "", "", 0, 0, "Exception: "+e.getMessage(), 0);
        }

    }

    /**
     * One trial's row: its name, the input and codec formats as text, byte counts, outcome text
     * and time in milliseconds. doInBackground maps each field to a short JSON key.
     */
    class TestEntry {
        String fname;
        String encformat;
        String outformat;
        int in_bytes;
        int out_bytes;
        String res;
        int decodeTime;

        TestEntry(String fname, String encformat, String outformat, int in, int out, String res, int decodeTime){
            this.fname = fname;
            this.encformat = encformat;
            this.outformat = outformat;
            this.in_bytes = in;
            this.out_bytes = out;
            this.res = res;
            this.decodeTime = decodeTime;
        }

    }

}
