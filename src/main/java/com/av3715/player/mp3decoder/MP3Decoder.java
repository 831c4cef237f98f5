/*
 * Decodes a compressed audio track with MediaExtractor and MediaCodec only to measure the run.
 * Decoded samples are copied out and discarded; only byte counts, the input and output formats and
 * the elapsed time are kept. process does the work synchronously and returns an MP3DecoderResult
 * in every case, carrying an error string instead of throwing. When run as a thread, the same work
 * runs at maximum priority and the result goes to the task's listener, if it has one.
 */
package com.av3715.player.mp3decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.av3715.player.bookplayer.Logger;

import java.nio.ByteBuffer;

public class MP3Decoder extends Thread{
    static final String LOG_TAG = "MP3Decoder";

    private MP3DecoderTask task = null;

    private MP3Decoder(){}

    public MP3Decoder(MP3DecoderTask task){

        this.task = task;

    }

    public static MP3DecoderResult process(MP3DecoderTask task) {

        MediaExtractor      extractor = null;
        MediaFormat         format;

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
            Logger.d("MediaEncoderCapabilities", "MP3Decoder start");

            try {
                Logger.d("MediaEncoderCapabilities", "MP3Decoder new MediaExtractor()");
                extractor = new MediaExtractor();
                // A task with no URL is read from its file descriptor range; otherwise the URL is
                // opened.
                if (task.url==null){
                    Logger.d("MediaEncoderCapabilities", "setDataSource fd="+task.fd+", offset: "+task.offset+", length="+task.length);
                    extractor.setDataSource(task.fd, task.offset, task.length);
                } else {
                    Logger.d("MediaEncoderCapabilities", "setDataSource "+task.url);
                    extractor.setDataSource(task.url);
                }
                Logger.d("MediaEncoderCapabilities", "getTrackFormat");
                // Only track 0 is used; its format both chooses the decoder and configures it.
                format = extractor.getTrackFormat(0);
                Logger.d("MediaEncoderCapabilities", "get mime");
                String mime = format.getString(MediaFormat.KEY_MIME);

                Logger.d("MediaEncoderCapabilities", "MP3Decoder mime type: "+mime);

                Logger.d(LOG_TAG, "extractor.selectTrack");
                extractor.selectTrack(0);


                Logger.d(LOG_TAG, "createDecoderByType");
                codec = MediaCodec.createDecoderByType(mime);

                Logger.d(LOG_TAG, "codec.configure");
                // No surface or crypto is given, so output arrives in the byte buffers read below.
                codec.configure(format, null, null, 0);

                Logger.d(LOG_TAG, "codec.start");
                codec.start();
                Logger.d(LOG_TAG, "get buffers");
                codecInputBuffers  = codec.getInputBuffers();
                codecOutputBuffers = codec.getOutputBuffers();

                codecBufferInfo = new MediaCodec.BufferInfo();

                // loops without any input or output data; decoding stops after 100 of them
                int idle = 0;

                eof_extractor = false;
                eof_codec = false;
                long decodeStart = System.currentTimeMillis();
                do {

                    // Once the end-of-stream buffer has been queued, no more input is requested. A
                    // timeout of 0 keeps the input request from blocking.
                    int codecInputBufferIndex = (eof_extractor)? -1: codec.dequeueInputBuffer(0);

                    idle++;

                    if (codecInputBufferIndex >= 0) {
                        long presentationTimeUs = 0;
                        int sampleSize = extractor.readSampleData(codecInputBuffers[codecInputBufferIndex], 0);
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged end-of-stream is still queued, so the codec can drain and raise
                        // its own end flag on output.
                        if (sampleSize < 0) {
                            eof_extractor = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                            extractor.advance();
                            in_bytes+=sampleSize;
                        }
                        // Only a pass that moves real input or output resets the idle count; any
                        // other pass adds one to it.
                        idle = (sampleSize > 0)? 0: idle;
                        codec.queueInputBuffer(codecInputBufferIndex, 0, sampleSize, presentationTimeUs, eof_extractor ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }

                    // Output is waited for up to 10 ms, so 100 idle passes give the codec a second.
                    int codecOutputBufferIndex = codec.dequeueOutputBuffer(codecBufferInfo, 10000);
                    if (codecOutputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = codecOutputBuffers[codecOutputBufferIndex];
                        // The array is sized from info.size, and only its length is kept.
                        byte[] outData = new byte[codecBufferInfo.size];
                        outputBuffer.get(outData);
                        outputBuffer.clear();
                        out_bytes +=outData.length;
                        idle = (outData.length > 0)? 0: idle;
                        codec.releaseOutputBuffer(codecOutputBufferIndex, false);
                        // This end flag, together with eof_extractor, is what ends the loop
                        // normally.
                        if ((codecBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            eof_codec = true;
                        }
                    } else if (codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Once this is signalled, earlier output buffer arrays are no longer
                        // valid, so later indexes must use the refreshed array.
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // This becomes the codec format of the result and stays null if the codec
                        // never reports a change.
                        format_out = codec.getOutputFormat();
                    }
                } while(!(eof_extractor && eof_codec) && (idle < 100));

                try {

                    // Both are released before the counts are checked, so every return below has
                    // already freed them.
                    codec.release();
                    extractor.release();
                } catch (Exception ce){
                    Logger.e(LOG_TAG, "Cleanup exception: "+ce.getMessage());
                }

                // Zero input means nothing was read from the source, and zero output means the
                // codec produced nothing; both are reported as errors.
                if (in_bytes==0){
                    return new MP3DecoderResult(task, "input bytes count == 0");
                }
                if (out_bytes==0){
                    return new MP3DecoderResult(task, "output bytes count == 0");
                }

                // The time runs from before the loop until after release, so it includes cleanup.
                return new MP3DecoderResult(task, format, in_bytes, format_out, out_bytes, System.currentTimeMillis()-decodeStart);

            } catch (Exception e1){
                Log.d(LOG_TAG, Logger.StackTrace2String(e1));
                // Either may still be null if the failure happened before it was created.
                if (codec != null) codec.release();
                if (extractor != null) extractor.release();
                return new MP3DecoderResult(task, "Exception: "+e1.getMessage());
            }

        } catch (Exception e){
            return new MP3DecoderResult(task, "run exception: "+e.getMessage());
        }

    }

    @Override
    public void run() {

        setPriority(MAX_PRIORITY);

        onPostExecute(process(task));

    }

    protected void onPostExecute(MP3DecoderResult result) {

        // A task with a null listener gets no callback, and the result is dropped.
        if (result.task.result_listener!=null){
            result.task.result_listener.onResult(result);
        }
    }


}
