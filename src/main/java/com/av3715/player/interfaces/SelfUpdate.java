/*
 * Downloads an update package in the background, hands it to the system installer, then speaks a
 * result message. doInBackground fetches the first URL argument into a fixed file in the app's
 * files directory, builds an install intent for that file and starts it. onPostExecute runs on the
 * UI thread and passes the returned message to the MainActivity's say. Any exception along the way
 * yields the failure message instead of the success one.
 */
package com.av3715.player.interfaces;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SelfUpdate extends AsyncTask<String, Void, String> {

    private MainActivity mainactivity;
    private Context context;

    public SelfUpdate(MainActivity mainactivity, Context context) {
        this.mainactivity = mainactivity;
        this.context = context;
    }



    @Override
    protected String doInBackground(String... uri) {
        try {
            // Only the first argument is read; calling execute with no arguments throws here, and
            // the catch turns that into the failure message.
            URL url = new URL(uri[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            File myFilesDir = context.getFilesDir();
            File myfile = new File(myFilesDir, "av3715update.apk");
            // An earlier download under the same fixed name is removed before the new one is
            // written.
            if (myfile.exists())
                myfile.delete();

            // From Android N on the installer reads the private file through a content URI; before
            // N it takes only a file URI, so the file is world-readable there.
            boolean contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            FileOutputStream fileOutput = context.openFileOutput("av3715update.apk", contentUri ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);

            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                fileOutput.write(buffer, 0, bufferLength);
            }

            // The output is closed before the intent is built, so the installer sees the whole
            // file.
            fileOutput.close();
            inputStream.close();
            Logger.d("", myfile.getAbsolutePath());

            // hand the downloaded package over to the system installer
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // On N and later the URI comes from the FileProvider whose authority is the package
            // name plus ".update"; getUriForFile throws if no such provider covers the file, and
            // the catch returns the failure message.
            intent.setDataAndType(contentUri ? FileProvider.getUriForFile(context, context.getPackageName() + ".update", myfile) : Uri.fromFile(new File(myFilesDir.getAbsolutePath() + "/av3715update.apk")), "application/vnd.android.package-archive");

            // NEW_TASK lets the start succeed from a non-activity context, and the read grant lets
            // the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);

        } catch (Exception e) {
            Logger.e("UpdateAPP", "Update error! " + e.getMessage());
            return "Ошибка во время загрузки обновления";
        }
        return "Запущена процедура обновления";
    }
    @Override
    protected void onPostExecute(String result) {

        mainactivity.say(result, "", false, false);

    }

}
