/*
 * Holds one row of the battery_logs table and turns it into a JSON object for upload, using the
 * table's column names as keys.
 */
package com.av3715.player.storage;

import org.json.JSONObject;

public class BatteryLogRow {
    Integer id;
    String dt;
    Integer playback_mode;
    Integer level;
    Integer ms;
    Integer sended;
    Integer experimental_playback;
    Integer tempo;
    Integer is_downloaded;
    /**
     * session is a primitive long while the other numeric fields are boxed Integer. Because the
     * constructor takes ints for them, id is the only field that can hold null.
     */
    long session;
    String books_id;

    public BatteryLogRow(Integer id, String dt, int playback_mode, int level, int ms, int sended, int experimental_playback, int tempo, int is_downloaded, long session, String books_id)
    {
        this.id = id;
        this.dt = dt;
        this.playback_mode = playback_mode;
        this.level = level;
        this.ms = ms;
        this.sended = sended;
        this.experimental_playback = experimental_playback;
        this.tempo = tempo;
        this.is_downloaded = is_downloaded;
        this.session = session;
        this.books_id = books_id;
    }

    /**
     * Puts each field under its column name. Any exception from JSONObject.put makes the whole
     * result null, and getJSONArray passes that null straight to JSONArray.put.
     */
    public JSONObject asJSON()
    {
        try {
            JSONObject r = new JSONObject();
            r.put("id", id);
            r.put("dt", dt);
            r.put("playback_mode", playback_mode);
            r.put("level", level);
            r.put("ms", ms);
            r.put("sended", sended);
            r.put("experimental_playback", experimental_playback);
            r.put("tempo", tempo);
            r.put("is_downloaded", is_downloaded);
            r.put("session", session);
            r.put("books_id", books_id);
            return r;
        }
        catch (Exception e) {
            return null;
        }
    }
}
