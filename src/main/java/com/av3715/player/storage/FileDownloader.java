/*
 * Downloads one remote file over HTTPS into a local file, resuming from the local file's current
 * length, and unscrambles each byte on the way by XOR with a repeating key indexed by the byte's
 * absolute position modulo 16. download first calls Connect, which sends a Range request and sets
 * contentPosition and contentLength. It then loops reading blocks until the expected size is
 * reached or the shared DownloadState is marked canceled. Bytes fetched are counted in that state,
 * and the listener is called at most about once a second, plus once at the end.
 */
package com.av3715.player.storage;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.DownloadsProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloader {

    public static byte[] padding = "d f/g1#\u0419[Q,.>/1d".getBytes();

    /**
     * contentPosition is the absolute file offset of the next byte to write; contentLength is the
     * absolute size the file should reach.
     */
    long contentPosition, contentLength;
    File file;
    String sessionID = "";
    String remote_url = "";
    BufferedInputStream in = null;
    Logger log = new Logger("FileDownloader");
    DownloadState state;
    DownloadsProgressListener progressListener = null;

    public FileDownloader(String r_url, File _f, String _sessionID, DownloadState _state, DownloadsProgressListener _progressListener){
        remote_url          = r_url;
        file                = _f;
        // Starting from the existing file length lets an interrupted download resume; a file that
        // does not exist yet gives 0.
        contentPosition     = _f.length();
        sessionID           = _sessionID;
        state               = _state;
        progressListener    = _progressListener;
    }

    private boolean Connect(){
        try{
            URL url = new URL(remote_url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(9000);
            conn.setReadTimeout(9000);
            // Asks for everything from contentPosition on, e.g. a 5000-byte partial file sends
            // "bytes=5000-".
            conn.setRequestProperty("Range", "bytes="+(contentPosition)+"-");
            conn.connect();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
                // A 200 ignores the range and sends the whole file, which then replaces the bytes held.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    contentPosition = 0;
                // With a 206 the content length is the remaining byte count, so adding the offset
                // gives the full size, e.g. 5000 + 15000 = 20000.
                contentLength = contentPosition+conn.getContentLength();
                in = new BufferedInputStream(conn.getInputStream());
                return true;
            }
            else{
                // Any other status reports failure without opening the local file.
                return false;
            }
        }
        catch(Exception ex){
            if(ex instanceof InterruptedException){
                log.log("Connection interrupted");
                contentPosition = contentLength;
            }
            log.loge("connection exception: "+ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    public boolean download(){
        if(!Connect())
            return false;

        byte[] data = new byte[8192];
        int bytesRead = 0;
        FileOutputStream os = null;
        // progress_bytes restarts at zero, so it counts only bytes fetched in this call, not those
        // already on disk.
        state.state = DownloadState.State.PROGRESS;
        state.progress_bytes = 0;

        long startTime = System.currentTimeMillis();
        long lastProgressTime = System.currentTimeMillis();

        // The loop also ends after the current block once state.download_canceled is set, and a
        // canceled download still goes on to return true.
        do{
            try{
                // Appends when resuming; at position 0, including after a 200 reset, the file is
                // truncated and rewritten.
                if(os == null)
                    os = new FileOutputStream(file, contentPosition > 0);

                // Reads at most one buffer and never past contentLength, so the loop stops exactly
                // at the expected size.
                long bytes2read = contentLength-contentPosition;
                if(bytes2read > data.length)
                    bytes2read = data.length;

                bytesRead = in.read(data, 0, (int)bytes2read);
                // A stream that ends early goes to the catch below, so download returns false; the
                // bytes already written stay on disk and the next call resumes after them.
                if(bytesRead < 0) throw new java.io.EOFException("stream ended at " + contentPosition + " of " + contentLength);

                if(bytesRead > 0) {

                    // remove the XOR padding keyed by the absolute file position
                    for(int i=0;i<bytesRead; i++){
                        // The key index uses the absolute file offset, not the buffer index, so a
                        // resumed download stays in step: offset 5000 with i = 3 is 5003, and 5003
                        // & 0xf = 11 picks entry 11.
                        data[i] = (byte)((data[i] ^ padding[(int)((contentPosition+i)&0xf)]) &0xff);
                    }

                    state.progress_bytes += bytesRead;

                    // The data is written before contentPosition advances, so the offsets used for
                    // the XOR above are the offsets of these bytes.
                    os.write(data, 0, bytesRead);
                    contentPosition += bytesRead;
                }

                long now = System.currentTimeMillis();
                // Throttles listener callbacks to at least one second apart.
                if(now-lastProgressTime >= 1000){
                    if(progressListener != null)
                        progressListener.onDownloadProgress();
                    lastProgressTime = now;
                }

            }
            catch(Exception ex){
                // Any read or write failure closes both streams and returns false. os is still
                // null if opening the file failed; that close then throws and is only printed.
                log.loge("Download loop exception: "+ex.getMessage());
                ex.printStackTrace();
                try {
                    os.close();
                }
                catch(Exception closeError){
                    closeError.printStackTrace();
                }
                try{
                    in.close();
                }
                catch(Exception closeError){
                    closeError.printStackTrace();
                }
                return false;
            }
        }
        while(contentPosition < contentLength && !state.download_canceled);

        long elapsed = System.currentTimeMillis()-startTime;
        // Keeps the bytes-per-second division from dividing by zero when the download took under a
        // millisecond.
        if(elapsed==0)
            elapsed=1;

        log.log("Done (downloaded "+contentPosition+"/"+contentLength+" bytes, "+BookDownloader.bytes2string(state.progress_bytes*1000/elapsed)+"/s)");

        try {
            os.close();
        }
        catch(Exception closeError){
            closeError.printStackTrace();
        }
        try{
            in.close();
        }
        catch(Exception closeError){
            closeError.printStackTrace();
        }

        // This last callback reports the finished state regardless of the one-second throttle.
        if(progressListener != null)
            progressListener.onDownloadProgress();

        return true;
    }
}
