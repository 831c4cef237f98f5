/*
 * Holds the outcome of one decoding run: either the measured formats, byte counts and time, or an
 * error text with the numbers left at zero.
 */
package com.av3715.player.mp3decoder;

import android.media.MediaFormat;

import org.json.JSONObject;

public class MP3DecoderResult {

    private MP3DecoderResult(){}

    public MP3DecoderTask task = null;
    public String error = null;
    public MediaFormat extractorFormat = null;
    public int in_bytes = 0;
    public MediaFormat codecFormat = null;
    public int out_bytes = 0;

    public long decodeTime = 0;

    public MP3DecoderResult(MP3DecoderTask task, MediaFormat extractorFormat, int in_bytes, MediaFormat codecFormat, int out_bytes, long decodeTime){
        this.task = task;
        this.extractorFormat = extractorFormat;
        this.in_bytes = in_bytes;
        this.codecFormat = codecFormat;
        this.out_bytes = out_bytes;
        this.decodeTime = decodeTime;
    }

    public MP3DecoderResult(MP3DecoderTask task, String error){
        this.task = task;
        this.error = error;
    }

    /**
     * Error results have null formats, so toString throws here and the catch returns null instead
     * of an object.
     */
    public JSONObject asJSON(){
        try {
            JSONObject jo = new JSONObject();
            jo.put("extfrm", extractorFormat.toString());
            jo.put("inb", in_bytes);
            jo.put("cdcfrm", codecFormat.toString());
            jo.put("outb", out_bytes);
            jo.put("tm", decodeTime);
            return jo;
        } catch (Exception e){
            return null;
        }
    }
}
