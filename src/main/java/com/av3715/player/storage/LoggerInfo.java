/*
 * Holds one log row for upload. Null fields become empty strings, and asJSON emits dt, module,
 * level and message but not the id, returning null if building the object throws.
 */
package com.av3715.player.storage;

import org.json.JSONObject;

public class LoggerInfo {
    Integer id;
    String dt;
    String module, message, level;

    /**
     * The arguments take level before module; LoggerTable.getAll orders its columns to match.
     */
    public LoggerInfo(Integer id, String dt, String level, String module, String message) {
        this.id         = id;
        this.dt         = dt != null ? dt : "";
        this.level      = level != null ? level : "";
        this.module     = module != null ? module : "";
        this.message    = message != null ? message : "";
    }

    public JSONObject asJSON(){
        try{
            JSONObject j = new JSONObject();
            j.put("dt", dt);
            j.put("module", module);
            j.put("level", level);
            j.put("message", message);
            return j;
        }
        catch(Exception ex){
            return null;
        }
    }
}
