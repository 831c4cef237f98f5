/*
 * Runs in the background to upload every queued exception report in one POST. A non-null report
 * passed in is first stored in the shared exceptionTable. All stored reports are then read and
 * wrapped in a JSON object with the device model, manufacturer, OS release and app version before
 * sending. On HTTP 200 exactly the uploaded ids are deleted; on any other outcome the reports stay
 * queued and go with a later upload.
 */
package com.av3715.player.storage;

import android.os.AsyncTask;
import android.os.Build;

import com.av3715.player.bookplayer.Logger;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPExceptionLogger extends AsyncTask<ExceptionInfo, Void, Vector<Integer>>
{
    /**
     * Must be assigned before any task runs; all instances share it.
     */
    public static ExceptionTable exceptionTable;

    @Override
    protected Vector<Integer> doInBackground(ExceptionInfo... exs) {
        Logger.d("HTTPPut", "upload exceptions to https://logs.example/support/log_exceptions.php");

        try {
            // Passing null flushes the queue without adding a report; at least one argument must
            // be given, since exs[0] is read.
            ExceptionInfo ex = exs[0];
            if(ex != null){
                exceptionTable.add(ex);
            }

            Vector<ExceptionInfo> exceptions = exceptionTable.getAll();

            if(exceptions.size() == 0)
                return null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://logs.example/support/log_exceptions.php");

            JSONArray exceptionsJson = new JSONArray();
            // The ids come from the rows read above, so reports added while the upload runs are
            // not deleted by remove.
            Vector<Integer> ids = new Vector<Integer>();

            for(int i=0; i<exceptions.size(); i++){
                exceptionsJson.put(exceptions.get(i).asJSON());
                ids.add(exceptions.get(i).id);
            }

            JSONObject j = new JSONObject();

            j.put("model", Build.MODEL);
            j.put("manufacturer", Build.MANUFACTURER);
            j.put("build_version", Build.VERSION.RELEASE);
            j.put("version", Logger.version);
            j.put("exceptions", exceptionsJson);

            httpPost.setEntity(new StringEntity(j.toString(), "UTF-8"));
            Logger.v("HTTPPut", "Connect to " + "https://logs.example/support/log_exceptions.php" + "...");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse != null) {
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Sent rows are deleted here on the worker thread; doInBackground returns null
                    // on every path.
                    exceptionTable.remove(ids);
                    return null;
                } else {
                    Logger.d("HTTPPut", "Incorrect response code: " + httpResponse.getStatusLine().getStatusCode());
                }
            }
            else {
                Logger.e("HTTPGet", "Response is null");
            }
        }
        catch(Exception ex){
            Logger.e("HTTPPut", "Exception");
            ex.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(Vector<Integer> ids) {

        Logger.d("HTTPPut", "onPostExecute("+(ids != null)+")");
        if(ids != null)
            exceptionTable.remove(ids);
    }
}
