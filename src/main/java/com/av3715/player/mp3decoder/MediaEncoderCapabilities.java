/*
 * Checks whether the device decoder handles a bundled reference track as expected and how fast it
 * runs, and can upload the collected results. The constructor decodes the raw resource three
 * times, synchronously. Each result passes through onResult, which stores it and updates the
 * maximum performance and the capability flags. sendResults serialises every stored result and
 * sends it with HTTPPut, using atomic flags so that only one upload runs at a time and a success
 * is recorded.
 */
package com.av3715.player.mp3decoder;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.av3715.player.R;
import com.av3715.player.bookplayer.HTTPPut;
import com.av3715.player.bookplayer.HTTPPutResultListener;
import com.av3715.player.bookplayer.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class MediaEncoderCapabilities implements HTTPPutResultListener {

    public boolean available = false;
    public boolean forceStereo = false;
    public boolean force44100 = false;
    public double mediaEncoderPerformance = 0;

    Vector<MP3DecoderResult> mediaEncoderResults = new Vector<>();
    public AtomicBoolean resultsSended = new AtomicBoolean(false);
    AtomicBoolean sendInProgress = new AtomicBoolean(false);

    public MediaEncoderCapabilities(Resources resources){

        for (int i=0; i<3; i++){
            detectMediaEncoderCapabilities(resources);
        }
        Logger.d("MediaEncoderCapabilities", "MP3Decoder maximum performance: "+String.format("%1$.1f", mediaEncoderPerformance));
    }

    public void detectMediaEncoderCapabilities(Resources resources){
        try {
            InputStream is = resources.openRawResource(R.raw.refshort22);
            // The size is only logged; the decoder reads the resource through its file descriptor
            // range instead.
            int referenceSize = is.available();
            is.close();

            Logger.d("MediaEncoderCapabilities", "referenceSize: " + referenceSize);

            AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.refshort22);
            // No listener is set, because the result is passed to onResult here directly.
            onResult(MP3Decoder.process(MP3DecoderTask.createFDTask(afd.getFileDescriptor(), (int)afd.getStartOffset(), (int)afd.getLength(), null)));
            afd.close();

        } catch (Exception e){
            onResult(new MP3DecoderResult(null, "MP3Decoder exception: " + e.getMessage()));
        }
    }

    public void onResult(MP3DecoderResult result) {

        Logger.d("MediaEncoderCapabilities", "MP3Decoder.onResult (" + (result.error == null? "OK": result.error)+")");

        // Failed runs are stored too, so they also appear in the uploaded list.
        mediaEncoderResults.add(result);

        if (result.error != null)
            return;

        double performance = 0;
        // Example: 60000 input bytes decoded in 500 ms give 60000 / 6 / 500 = 20.
        if (result.decodeTime > 0) performance = result.in_bytes / 6. / result.decodeTime;

        // Only the best value across all runs is kept.
        if (performance > mediaEncoderPerformance)
            mediaEncoderPerformance = performance;

        {
            // Example: 6000 input bytes give an expected 44100; 88200 output bytes then give a
            // ratio of 2.0, which sets available and forceStereo.
            double expected = result.in_bytes * 44.1 / 6.;
            double ratio = result.out_bytes / expected;
            // Flags are only ever set and never cleared, so a single matching run out of the three
            // is enough.
            if (0.9 < ratio && ratio < 1.1) {
                available = true;
            }
            if (1.9 < ratio && ratio < 2.1) {
                available = true;
                forceStereo = true;
            }
            if (3.9 < ratio && ratio < 4.1) {
                available = true;
                forceStereo = true;
                force44100 = true;
            }
            Logger.d("MediaEncoderCapabilities", "MP3Decoder output ratio: " + String.format("%1$.1f", ratio));
            Logger.d("MediaEncoderCapabilities", "MP3Decoder performance: " + String.format("%1$.1f", performance));
        }
    }

    public void sendResults(String id){

        // A second call while an upload is pending returns at once; onHTTPPutResult clears the
        // flag.
        if (!sendInProgress.compareAndSet(false, true)){
            Logger.d("MediaEncoderCapabilities", "send in progress");
            return;
        }

        Logger.d("MediaEncoderCapabilities", "Send results");

        Map<String, String> params = new HashMap<>();

        params.put("id", id);

        JSONArray ja = new JSONArray();

        for (int i=0; i<mediaEncoderResults.size(); i++){
            ja.put(mediaEncoderResults.get(i).asJSON());
        }

        params.put("results", ja.toString());

        try {

            HTTPPut httpput = new HTTPPut(this, "https://media-stats.example/storeMediaCapabilities.php");
            httpput.execute(params);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onHTTPPutResult(boolean success) {
        Logger.d("MediaEncoderCapabilities", "Send results done (" + success + ")");
        // Only a successful upload sets resultsSended; a failed one just frees sendInProgress.
        if (success)
            resultsSended.set(true);
        sendInProgress.set(false);
    }
}
