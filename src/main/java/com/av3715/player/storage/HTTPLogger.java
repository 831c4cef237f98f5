/*
 * Uploads the whole local log table in one POST in the background and reports the result through
 * the MainActivity passed as the first task argument. It reads every row of Logger.loggerTable and
 * wraps them with a random three-digit tag, the user's email, device data and the app version,
 * then posts them as UTF-8 JSON. On HTTP 200 the sent rows are deleted, a success alert shows the
 * tag and Logger.logStarted is cleared. On any other status, a null response or an exception, an
 * error alert is shown and the rows are kept. An empty table returns without a request or an
 * alert.
 */
package com.av3715.player.storage;

import android.os.AsyncTask;
import android.os.Build;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;

import java.util.Random;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPLogger extends AsyncTask<MainActivity, Void, Vector<Integer>> {

    @Override
    protected Vector<Integer> doInBackground(MainActivity... ma) {
        Logger.d("HTTPPut", "upload exceptions to https://logs.example/support/post.php");

        try {
            Vector<LoggerInfo> logs = Logger.loggerTable.getAll();

            if(logs.size() == 0)
                return null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://logs.example/support/post.php");

            JSONArray logsJson = new JSONArray();
            Vector<Integer> ids = new Vector<Integer>();

            for(int i=0; i<logs.size(); i++){
                logsJson.put(logs.get(i).asJSON());
                // The ids come from the rows read above, so log lines added during the upload
                // survive remove.
                ids.add(logs.get(i).id);
            }

            Random r = new Random();

            // nextInt(900) gives 0 to 899, so the tag is 100 to 999 and always three digits, e.g.
            // 0 gives 100 and 899 gives 999.
            int tag = r.nextInt(900)+100;

            JSONObject j = new JSONObject();

            // The tag is sent as a string, and the same value appears in the success alert.
            j.put("id", ""+tag);
            j.put("email", Logger.email);
            j.put("model", Build.MODEL);
            j.put("manufacturer", Build.MANUFACTURER);
            j.put("build_version", Build.VERSION.RELEASE);
            j.put("version", Logger.version);
            j.put("logs", logsJson);

            String param = j.toString();

            httpPost.setEntity(new StringEntity(param, "UTF-8"));
            Logger.v("HTTPPut", "Connect to " + "https://logs.example/support/post.php" + "...");

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse != null) {
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Logger.loggerTable.remove(ids);
                    ma[0].alert("Журнал успешно отправлен", "Метка "+tag);
                    // Cleared only after a successful send; on failure the flag keeps its value.
                    Logger.logStarted = false;
                    return null;
                } else {
                    ma[0].alert("Ошибка во время отправки журнала", null);
                    Logger.d("HTTPPut", "Incorrect response code: " + httpResponse.getStatusLine().getStatusCode());
                }
            }
            else {
                Logger.e("HTTPGet", "Response is null");
                ma[0].alert("Ошибка во время отправки журнала", null);
            }
        }
        catch(Exception ex){
            ma[0].alert("Ошибка во время отправки журнала", null);
            Logger.e("HTTPPut", "Exception");
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * doInBackground returns null on every path, so this only logs false.
     */
    protected void onPostExecute(Vector<Integer> ids) {
        Logger.d("HTTPPut", "onPostExecute("+(ids != null)+")");
    }
}
