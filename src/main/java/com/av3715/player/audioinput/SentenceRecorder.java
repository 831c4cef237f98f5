/*
 * Records one spoken phrase from the microphone at 16 kHz mono and hands the trimmed samples to a
 * SentenceRecordedListener. start() plays the begin sound and registers this object to hear when
 * it finishes. onCompletion then allocates a seven-second buffer and starts a thread. Its run()
 * reads audio, feeds 10 ms chunks to a VAD, and stops after enough silence, a full buffer, an
 * interrupt or a read error. run() then cuts out the voiced part with margins, plays the end or
 * error sound, and passes the clip, or an empty array, to the listener.
 */
package com.av3715.player.audioinput;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.SentenceRecordedListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SentenceRecorder implements Runnable, MediaPlayer.OnCompletionListener {

    public static final int SAMPLE_RATE = 16000;
    /**
     * 160 samples, which is 10 ms at 16000 Hz.
     */
    public static final int VAD_CHUNK_SIZE = (int) (SAMPLE_RATE / (double) 1000 * 10);
    public static final int MAX_SENTENCE_LENGTH = 7; // seconds
    public static final int BUFFER_CHUNK_COUNT = 8;
    private Thread thread;
    private SentenceRecordedListener listener;
    /**
     * Holds the whole recording: 112000 samples (7 s), allocated fresh for each recording;
     * recorded counts the samples filled so far.
     */
    short[] sentence;
    boolean start;
    long startTM;
    VAD vad;
    int recorded = 0;
    MediaPlayer sound_begin;
    MediaPlayer sound_end;
    MediaPlayer sentence_error;

    public SentenceRecorder(MediaPlayer sound_begin, MediaPlayer sound_end, MediaPlayer sentence_error) {
        this.sound_begin = sound_begin;
        this.sound_end = sound_end;
        this.sentence_error = sentence_error;
    }

    /**
     * Returns 8 chunks (1280) unless the platform minimum is larger. In that case the minimum is
     * rounded up to a multiple of 160, e.g. 1300 becomes (1299 / 160 + 1) * 160 = 1440. A smaller
     * or negative minimum keeps 1280.
     */
    public static final int getPrefferedBufferSize() {
        int size = VAD_CHUNK_SIZE * BUFFER_CHUNK_COUNT;
        int min_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min_size > size) {
            size = ((min_size - 1) / VAD_CHUNK_SIZE + 1) * VAD_CHUNK_SIZE;
        }
        return size;
    }

    public void start(SentenceRecordedListener listener) {
        // сохранить обработчик события (callback) вне потока
        this.listener = listener;
        // окончание проигрывания "start..." вызовет событие onCompletion
        sound_begin.setOnCompletionListener(this);
        // сигнал пользователю о начале приема сообщения
        sound_begin.start();
        // запись фразы в отдельном потоке
        // see onCompletion()
    }

    private void start_recording() {
        vad = new VAD();
        // выделить буфер для записи достаточно длительного сэмпла
        sentence = new short[SAMPLE_RATE * SentenceRecorder.MAX_SENTENCE_LENGTH];
        recorded = 0;
        // создать поток
        thread = new Thread(this);
        // запустить поток
        thread.start();
    }

    /**
     * Once the thread runs, the interrupt flag ends the read loop at its next check and makes
     * run() deliver an empty array with the error sound.
     */
    public void interrupt() {
        // до окончания сигнала "start..." записи ещё нет: она и не начнётся
        if (thread != null) thread.interrupt(); else sound_begin.setOnCompletionListener(null);
    }


    @Override
    public void run() {
        int buff_size = SentenceRecorder.getPrefferedBufferSize();

        // создаем представление "железки" (датчика - микрофон)
        AudioRecord recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buff_size
        );
        // зафиксировать системное время
        startTM = System.currentTimeMillis();
        // включить "железку" (датчик - микрофон)
        recorder.startRecording();
        Logger.d("SentenceRecorded", "buffer size: " + buff_size);
        vad = new VAD();
        short[] vad_chunk = new short[VAD_CHUNK_SIZE];
        int chunk_start = 0, chunk_end, voice_start_pos = 0, voice_length = 0, no_voice_length;
        short cur_val, max_val = 0;
        while (!thread.isInterrupted()) {
            // Reads at most buff_size samples at offset recorded; the buffer-full check below
            // keeps recorded + buff_size within sentence before every read.
            int read = recorder.read(sentence, recorded, buff_size);
            if (read < 0) break; // ошибка микрофона завершает запись
            recorded += read;
            // обработать все целые фрагменты, полученные на данный момент
            while ((chunk_end = chunk_start + VAD_CHUNK_SIZE) <= recorded) {
                // go to next chunk
                for (int idx = 0; idx < VAD_CHUNK_SIZE; idx++) {
                    // Samples are divided by 16 before they reach the VAD. A partial chunk at the
                    // end of recorded waits for the next read, because chunk_start only moves by
                    // whole chunks.
                    vad_chunk[idx] = (short) (sentence[chunk_start + idx] / 16);
                }
                int vad_result;
                if (chunk_start < SAMPLE_RATE / 2) { // первые 0,5 секунды считаются тишиной
                    vad_result = 0;
                } else {
                    vad_result = vad.process(vad_chunk, VAD_CHUNK_SIZE);
                }
                // The rest of the loop only handles 0 as silence and 1 as voice; any other reply
                // aborts the recording thread.
                if (vad_result != 1 && vad_result != 0) throw new RuntimeException("incorrect reply from VAD");
                if (vad_result == 1) {
                    // voice_start_pos is fixed at the first voiced chunk, while voice_length
                    // stretches to the end of the latest voiced chunk, so silent gaps in between
                    // stay inside the phrase. For example, voice from 8000 to 24000 gives
                    // voice_length 16000.
                    if (voice_length == 0) {
                        Logger.d("SentenceRecorded", "voice detected at " + (chunk_start / (SAMPLE_RATE / 1000)) + "ms");
                        voice_start_pos = chunk_start;
                    }
                    voice_length = chunk_end - voice_start_pos;
                }
                // amplitude
                for (int i = 0; i < VAD_CHUNK_SIZE; i += 2) {
                    cur_val = vad_chunk[i];
                    if (Math.abs(cur_val) > Math.abs(max_val)){
                        max_val = cur_val;
                    }
                }
                chunk_start = chunk_end;
            }
            // истекло ли время записи?
            no_voice_length = chunk_start - (voice_length + voice_start_pos);
            // Silence is counted from the end of the last voice, or from sample 0 if there was
            // none. Recording stops after 2 s (32000 samples) following speech, or after 3 s
            // (48000) when no voice was heard.
            if (no_voice_length >= (SAMPLE_RATE * (voice_length > 0 ? 2 : 3))) {
                Logger.d("SentenceRecorded", "no voice for " + (no_voice_length / (SAMPLE_RATE / 1000)) + "ms - break (processed = " + chunk_start + ")");
                break;
            }
            // выйти из блока чтения по заполнению буфера
            if (recorded + buff_size > sentence.length) {
                // Stops when another full read of buff_size samples could not fit in sentence.
                Logger.d("SentenceRecorded", "sentence buffer full - break");
                break;
            }
        }

        // завершить запись
        recorder.stop();
        recorder.release();

        int clip_start_pos = 0;
        int clip_length = 0;
        if (voice_length > 0) {
            // добавить запас: 0,5 секунды до начала фразы и 1 секунду к длине
            clip_start_pos = voice_start_pos - SAMPLE_RATE / 2;
            // The start moves back 8000 samples and the length grows by 16000, so the clip runs
            // from 0.5 s before the voice to 0.5 s after its end.
            clip_length = voice_length + SAMPLE_RATE;
            // The first 8000 samples never count as voice, so voice_start_pos is at least 8000 and
            // this clamp only guards.
            if (clip_start_pos < 0) {
                clip_length = clip_length + clip_start_pos;
                clip_start_pos = 0;
            }
            // E.g. voice at 100000 lasting 11000 gives start 92000 and length 27000, cut to 20000
            // to end at 112000. Samples past recorded are zeros from the freshly allocated array.
            if (clip_start_pos + clip_length > sentence.length) {
                clip_length = sentence.length - clip_start_pos;
            }
        }
        Logger.d("SentenceRecorded", "voiceStartPos = " + (clip_start_pos / (SAMPLE_RATE / 1000)) + "ms");
        Logger.d("SentenceRecorded", "voiceLength = " + (clip_length / (SAMPLE_RATE / 1000)) + "ms");

        short[] voiceBuffer;
        // An interrupted or voiceless recording gives an empty array, not null.
        voiceBuffer = new short[thread.isInterrupted() || clip_length <= 0? 0: clip_length];
        if (voiceBuffer.length > 0) {
            System.arraycopy(sentence, clip_start_pos, voiceBuffer, 0, clip_length);
        }

        (voiceBuffer.length > 0? sound_end: sentence_error).start();
        // Runs on the recording thread, not on the thread that called start().
        listener.onSentenceRecorded(voiceBuffer);
    }



    /**
     * Joins a as the low byte and b as the high byte, e.g. 0x34 and 0x12 give 0x1234.
     */
    private short byteToShort(byte a, byte b)
    {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(a);
        bb.put(b);

        return bb.getShort(0);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        start_recording();
    }
}
