/*
 * Decodes an MPEG audio stream into raw PCM on its own thread. prepare() makes an MP3Frames reader
 * fetch from the url at the given position, with this object as its listener. When that reader
 * calls onPrepared, its sample rate and channel count become the MediaFormat and the thread is
 * started. run() feeds frames to an Android MediaCodec decoder and appends the output to a 1 MiB
 * DataTank, waiting while it is full, and tells its own listener onPrepared once about a second of
 * audio is buffered or input has ended. When decoding ends or fails, the codec is released, onEOF
 * is passed on and the reader is stopped.
 */
package com.av3715.player.bookplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * ниже по потоку из фреймов, которые на входе. Исполнение
 * в отдельном потоке в режиме получения сэмплов
 */

public class MediaSource extends Thread implements MediaEventsListener
{
    /**
     * Read by the run loop and cleared from other threads by stopDecode, which is why it is
     * volatile; also cleared when the decoder reports end of stream.
     */
    volatile boolean working = false;
    private MP3Frames frames;
    private boolean forceStereo = false;
    DataTank decodedBuffer = null;
    MediaFormat mediaFormat = null;
    MediaCodec codec = null;

    /**
     * Set just before run() forwards onEOF, so that the onEOF callback from the reader does not
     * forward a second one.
     */
    boolean EOFSended = false;
    MediaEventsListener mediaEventsListener;

    SoundTouch st = null;

    String url;
    long position;
    String sessionID = null;
    String rate = null;

    boolean prepared = false;

    Logger logger = null;
    String ID = "";
    String TAG = "";

    /**
     * Only used to log a repeated stopDecode call.
     */
    boolean decodeStopped = false;

    /**
     * Counts decoders across all instances: incremented in run() after a codec is created,
     * decremented when run() finishes.
     */
    static int COUNT = 0;

    static synchronized void incCounter() { COUNT++; }
    static synchronized int getCounter() { return COUNT; }
    static synchronized void decCounter() { COUNT--; }

    /**
     * Only stores settings and allocates the output buffer; nothing is fetched until prepare() is
     * called.
     */
    MediaSource(String url_, long position_, MediaEventsListener listener, String id)
    {
        super();
        url = url_;
        position = position_;
        mediaEventsListener = listener;
        decodedBuffer = new DataTank(1024*1024);

        ID = id;
        TAG = "MediaSource ["+ID+"]";
        logger = new Logger(TAG);
    }

    /**
     * setSoundTouch must come before this call to reach the reader, while setSessionIDandRate also
     * forwards to a reader that already exists.
     */
    public void prepare()
    {
        logger.log("prepare");
        frames = new MP3Frames();
        frames.setSoundTouch(st);
        frames.setID(ID);
        frames.setSessionIDandRate(sessionID, rate);
        frames.start(url, position, this);
    }

    public int getCompressedBufferSize()
    {
        // Copied to a local so a concurrent run() setting the field to null cannot break the
        // check; io(null, 0) is used here and in run() as a read of the filled size.
        MP3Frames frames = this.frames;
        if(frames == null)
            return 0;
        return frames.data.io(null, 0);
    }

    public void setSoundTouch(SoundTouch st_)
    {
        st = st_;
    }

    @Override
    public void run()
    {
        ByteBuffer[] inputBuffers;
        ByteBuffer[] outputBuffers;
        MediaCodec.BufferInfo bufferInfo;
        long decodedSize = 0;
        long framesCount = 0;
        long samplesDecoded = 0;
        boolean formatDetected = false;

        try {
            logger.log("Create media source for " + mediaFormat);
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);

            incCounter();

            codec.configure(mediaFormat, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            working = true;
            // Starts at 8 KiB and doubles when the decoder returns a larger output buffer.
            byte[] chunkBytes = new byte[8192];
            bufferInfo = new MediaCodec.BufferInfo();
            while (working && !isInterrupted()) {
                // остаётся true, если за проход не получен ни входной, ни выходной буфер
                boolean eof_false_loop = true;

                // Waits up to 1600 microseconds so that one stalled side does not block the other.
                int inputBufferIndex = codec.dequeueInputBuffer(1600);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                    // A zero size is only end of stream when the reader also reports EOF;
                    // otherwise an empty buffer is queued and the loop goes on.
                    int sampleSize = frames.getFrame(inputBuffer);

                    int flag = 0;
                    framesCount++;

                    // An empty buffer with MediaCodec.BUFFER_FLAG_END_OF_STREAM is queued once the
                    // source has no more frames.
                    if (sampleSize == 0 && frames.EOF) {
                        flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }

                    // Resets the buffer position to 0 after getFrame wrote into it.
                    inputBuffer.rewind();

                    if(flag == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        logger.log("send EOF flag to decoder");

                    codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0, flag);
                    eof_false_loop = false;
                }

                int res = codec.dequeueOutputBuffer(bufferInfo, 1600);
                // A negative result means no output this pass (timeout, buffers changed or format
                // changed). The loop retries, with the output buffers fetched again if they changed.
                if(res < 0) {
                    if(res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        logger.logw("INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = codec.getOutputBuffers();
                    } else if(res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        logger.logw("INFO_OUTPUT_FORMAT_CHANGED to (" +
								mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) + " " +
								(mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? "mono" : "stereo") +
                                "/" +
                                mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) +
                                ")");
					}
                    if(eof_false_loop) logger.logw("false loop");
                    continue;
                }

                ByteBuffer outBuffer = outputBuffers[res];
                // Copies exactly size bytes starting at the decoder's offset; clear() then leaves
                // the buffer ready to be reused.
                outBuffer.position(bufferInfo.offset);
                if(bufferInfo.size > chunkBytes.length) {
                    chunkBytes = new byte[chunkBytes.length * 2];// если придут очень большие фреймы
				}
                outBuffer.get(chunkBytes, 0, bufferInfo.size);
                outBuffer.clear();

                if(bufferInfo.size > 0 ) {

                    // Counts 16-bit samples over all channels, e.g. 4608 bytes of stereo output
                    // are 2304 samples.
                    samplesDecoded += bufferInfo.size / 2;

                    // When the chunk does not fit, waits in one-second steps while the buffer is
                    // at least half full; an interrupt during the sleep ends decoding.
                    if (working && decodedBuffer.freeSpace() < bufferInfo.size) {
                        while (working && decodedBuffer.halfFilled()) {
                            try {
                                Thread.sleep(1000);
                            }
                            catch (Exception e) {
                                logger.logw("wait for free space in decoded buffer exception");
                                e.printStackTrace();
                                interrupt();
                                working = false;
                            }
                        }
                    }

                    if(working) {
						decodedBuffer.io(chunkBytes, bufferInfo.size);

                        // The threshold is one second of 16-bit audio, e.g. 44100 * 2 * 2 = 176400
                        // bytes for stereo, so listeners get onPrepared only after that much is
                        // buffered or the input is exhausted.
                        if(!formatDetected && (frames.EOF || decodedBuffer.io(null, 0) > frames.getFormat().sample_rate*2*frames.getFormat().channels_count)) { // вычисляем формат выходных данных из декодера
                            formatDetected = true;

                            // Average decoded samples per input frame divided by the samples one
                            // frame should give; e.g. a mono stream with 1152 samples per frame
                            // decoded to 2304 gives 2.0, above 1.34, so the output is taken as
                            // stereo.
                            double correctness = ((double)samplesDecoded / framesCount) / (frames.audioFormat.channels_count * frames.audioFormat.samples_per_frame);
                            logger.logw("Samples per frame decoded: " + (samplesDecoded / framesCount)  + " (samples: " + samplesDecoded + ", " +
                                    "frames: " + framesCount + ", correctnesses: " + String.format("%1$.02f", correctness) + ")");
                            if(correctness > 1.34) {
                                forceStereo = true;

                                logger.logw("Seems output format is stereo: force stereomode for AudioTrack");
                            }

                            if(mediaFormat == null) {
                                mediaFormat = frames.getFormat().toMediaFormat();
                                logger.logw("Generate media format from frames provider (" + mediaFormat + ")");
                            }

                            // Sent only once, since formatDetected stays true.
                            if(mediaEventsListener != null) mediaEventsListener.onPrepared(null);
                        }

                        decodedSize += bufferInfo.size;
                    }
                }

                // Returns the buffer to the codec after its bytes were copied, so the decoder can
                // fill it again.
                codec.releaseOutputBuffer(res, false);

                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    logger.log("Receive EOF from decoder");
                    working = false;
                }
            }

            logger.log("Decoded " + decodedSize + " bytes");
        } catch (Exception e) {
            logger.loge("mainloop exception: " + e.getMessage());
            e.printStackTrace();
        }

        // Runs after a normal end and after an exception alike, so the listener always gets onEOF
        // when it is set.
        try {
            if(codec != null)
            {
                codec.stop();
                codec.release();
            }

            logger.log("run out");
            if (mediaEventsListener != null) {
                EOFSended = true;
                mediaEventsListener.onEOF(null);
            }

        } catch (Exception e) {
            logger.loge("coder release interrupt");
            e.printStackTrace();
        }

        decCounter();

        codec = null;
        // Stops the reader so it does not keep fetching after decoding is over.
        if(frames != null) {
            frames.working = false;
            frames.interrupt();
            frames = null;
        }

        logger.flush();
    }

    public MediaFormat getFormat() { return mediaFormat; }

    /**
     * True both before run() creates the codec and after it has finished.
     */
    public boolean EOF() { return codec == null; }

    /**
     * Called by the reader passed in prepare(); it starts this thread, so a second call would make
     * Thread.start throw IllegalThreadStateException.
     */
    @Override
    public void onPrepared(BookPlayer mp) {
        logger.log("onPrepared (stream format: " + frames.getFormat().sample_rate + " " +
                (frames.getFormat().channels_count == 1 ? "mono" : "stereo") + ")");
        mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, frames.getFormat().sample_rate, frames.getFormat().channels_count);

        prepared = true;
        start();
    }

    @Override
    public void onEOF(BookPlayer mp) {
        // Once prepared, the reader's end only means all compressed data has arrived, and run()
        // sends the real onEOF later.
        logger.log("onEOF");
        // еще нет длины декодированных данных, поэтому просто заполню это ожидание
        if(prepared && mediaEventsListener != null)
            mediaEventsListener.onCacheFilled(null);
        else // если ещё не готово начать проиграть, тогда послать, иначе, в run я это обнаружу
            if(!EOFSended && codec == null)
                if(mediaEventsListener != null)
                    mediaEventsListener.onEOF(null);
    }

    @Override
    public void onProgress(BookPlayer mp, int position, int duration, int bufferedBytes) {
    }

    @Override
    public void onCacheFilled(BookPlayer mp) {
    }

    @Override
    public void onError(BookPlayer mp)
    {
        // Forwarded with a null player, as the other callbacks are.
        logger.log("onError");
        if(mediaEventsListener != null) mediaEventsListener.onError(null);
    }

    public long contentLength() { return frames.contentLength; }

    /**
     * Stored for prepare() and forwarded at once if the reader already exists.
     */
    public void setSessionIDandRate(String sessionID, String rate) {
        this.sessionID = sessionID;
        this.rate = rate;
        if (frames != null) frames.setSessionIDandRate(sessionID, rate);
    }

    /**
     * Clearing working makes run() leave its loop or its wait at the next check; the reader is
     * told to stop fetching too.
     */
    public void stopDecode()
    {
        logger.log("stopDecode");
        if(decodeStopped)
            Logger.e(TAG, "decoding already stopped!");
        decodeStopped = true;
        working = false;
        if(frames != null) frames.stopFetch();
    }

    /**
     * Without a reader, before prepare or after run() ends, reports false.
     */
    public boolean isDownloaded() { if(frames != null) return frames.isDownloaded(); else return false; }
}
