/*
 * Receives the result of an HTTPPutJSONObject send: the posted object on success, null on failure.
 */
package com.av3715.player.storage;

import org.json.JSONObject;

public interface HTTPPutJSONObjectResultListener {
    public void onHTTPPutJSONObjectResult(JSONObject j);
}
