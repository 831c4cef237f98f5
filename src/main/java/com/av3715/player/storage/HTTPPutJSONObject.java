/*
 * Posts one JSON object to the URL given at construction on a background thread and hands the
 * outcome to an optional listener on the UI thread. put starts the task. doInBackground returns
 * the same object on HTTP 200 and null on any other status, a null response or an exception.
 * onPostExecute passes that value on, so the listener sees null exactly when the send failed.
 * Being an AsyncTask, each instance can be executed only once.
 */
package com.av3715.player.storage;

import android.os.AsyncTask;

import com.av3715.player.bookplayer.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HTTPPutJSONObject extends AsyncTask<JSONObject, Void, JSONObject>
{

    String host;
    HTTPPutJSONObjectResultListener resultlistener = null;

    HTTPPutJSONObject(String url, HTTPPutJSONObjectResultListener listener){
        host = url;
        resultlistener = listener;
    }

    /**
     * A second call on the same instance makes AsyncTask throw IllegalStateException; create a new
     * instance per send.
     */
    void put(JSONObject j){
        execute(j);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... v) {
        Logger.d("HTTPPut", "upload exceptions to "+host);

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(host);

            httpPost.setEntity(new StringEntity(v[0].toString()));
            Logger.v("HTTPPut", "Connect to " + host + "...");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse != null) {
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // The posted object itself is returned as the success signal.
                    return v[0];
                } else {
                    Logger.d("HTTPPut", "Incorrect response code: " + httpResponse.getStatusLine().getStatusCode());
                }
            }
            else {
                Logger.e("HTTPGet", "Response is null");
            }
        }
        catch(Exception ex){
            Logger.e("HTTPPutJSONObject", "Exception");
            ex.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(JSONObject j) {
        Logger.d("HTTPPutJSONObject", "onPostExecute("+(j != null)+")");
        if(resultlistener != null){
            resultlistener.onHTTPPutJSONObjectResult(j);
        }
    }
}
