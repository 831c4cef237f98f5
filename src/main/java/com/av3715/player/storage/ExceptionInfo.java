/*
 * Holds one stored exception report and turns it into a JSON object for upload. The constructor
 * replaces each null text field with an empty string, so asJSON never puts a null value.
 */
package com.av3715.player.storage;

import org.json.JSONObject;

public class ExceptionInfo{

    Integer id;
    String dt;
    String email;
    String module, message, name, stacktrace;

    public ExceptionInfo(Integer id, String dt, String email, String module, String message, String name, String stacktrace) {
        this.id         = id;
        this.dt         = dt != null ? dt : "";
        this.email      = email != null ? email : "";
        this.module     = module != null ? module : "";
        this.message    = message != null ? message : "";
        this.name       = name != null ? name : "";
        this.stacktrace = stacktrace != null ? stacktrace : "";
    }

    /**
     * The id is not put in the JSON; the uploader collects ids separately to delete the sent rows.
     * Returns null if building the object throws.
     */
    public JSONObject asJSON(){
        try{
            JSONObject j = new JSONObject();
            j.put("dt", dt);
            j.put("email", email);
            j.put("module", module);
            j.put("message", message);
            j.put("name", name);
            j.put("stacktrace", stacktrace);
            return j;
        }
        catch(Exception ex){
            return null;
        }
    }
}
