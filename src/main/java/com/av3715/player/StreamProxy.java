/*
 * Runs a loopback HTTP server on its own thread that answers the media player's requests for book
 * audio, one connection at a time. readRequest parses the request line and any Range header,
 * aligns the start offset down to a 512-byte boundary and turns a .mp3 path back into .lkf.
 * processRequest then takes the bytes from the matching local file or downloads them with the
 * session cookie, sends a rewritten header, and streams the body in 512-byte blocks through a
 * userInputFix object. The fields realStart, requestedStart, skipBytes and contentLength carry one
 * request's state from parsing to streaming, so requests must be handled one after another. init
 * must run before start, and stop ends the loop.
 */
package com.av3715.player;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.storage.BookDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;

// Local proxy that serves book audio files to the media player
public class StreamProxy implements Runnable {
    // Debugging
    private static final String LOG_TAG = StreamProxy.class.getName();

    // This is the ServerSocket port where the proxy will listen for connections
    // If this is 0 (as it is now) the system will pick a port for you, which is
    // probably
    // what you want in most cases. If you need to specify a particular port to
    // listen
    // on, make sure that the port makes sense for your particular network
    // configuration.
    private int port = 0;
    /**
     * Start offset as the client asked for it, kept as text so it can be put back into the
     * Content-Range header sent to the client.
     */
    private String requestedStart;
    /**
     * Requested start rounded down to a multiple of 512, where reading actually begins; stays "0"
     * when there is no usable range.
     */
    private String realStart;
    /**
     * Leading bytes of the first output block to drop so the client gets data from requestedStart;
     * set to 0 after the first write.
     */
    private int skipBytes;
    /**
     * Total size taken from the "/total" part of Content-Range, or else realStart plus
     * Content-Length; streaming compares the stream position with it to find the last block.
     */
    private int contentLength;

    // The ServerSocket
    private ServerSocket socket;

    // Thread for the proxy (the proxy runs in its own thread asynchronous from
    // the media player)
    private Thread thread;

    // Session id sent to the server as a cookie
    private String sessionID = "";

    // Boolean indicating whether or not the server is running
    private volatile boolean isRunning = true;
    /**
     * Set by processRequest for each request; true when serving from a local file, which makes the
     * streaming loop XOR each read byte with padding.
     */
    boolean LOCAL = false;
    /**
     * XOR key for local files; the streaming loop reads only indexes 0 to 15 of it, through the
     * file offset masked with 0x0f.
     */
    public static byte[] padding = "d f/g1#\u0419[Q,.>/1d".getBytes();

    /**
     * Holds the bound port only after init has replaced the initial 0 with it.
     */
    public int getPort() {
        return port;
    }

    public void setSessionID(String id) {
        // Null is stored as an empty string, so the cookie never carries the text "null".
        sessionID = id == null ? "" : id;
    }

    public void init() {
        try {
            // Create a new server socket
            socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
            // The 5-second accept timeout makes accept throw SocketTimeoutException now and then,
            // so run can recheck isRunning even with no clients.
            socket.setSoTimeout(5000);
            // With port 0 the system picks a free port; reading it back here gives the port that
            // player.setPlaylist puts into its proxy URLs.
            port = socket.getLocalPort();
            Logger.d(LOG_TAG, "port " + port + " obtained");
        } catch (UnknownHostException e) {
            // On failure socket stays null, so a later start throws IllegalStateException.
            Logger.logException(LOG_TAG, "Error initializing server", e);
        } catch (IOException e) {
            Logger.logException(LOG_TAG, "Error initializing server", e);
        }
    }

    // This proxy is "asynchronous"; starting it spawns a new thread and
    // then
    // returns immediately to the calling thread (usually the main thread).
    public void start() {
        if (socket == null)
            throw new IllegalStateException("Cannot start proxy; it has not been initialized.");

        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        // Cleared first so the run loop and any streaming loop stop, and so the IOException caused
        // by closing the socket is not logged as an error.
        isRunning = false;
        if (thread == null) {
            throw new IllegalStateException("Cannot stop proxy; it has not been started.");
        }
        thread.interrupt();
        try {
            // Closing the socket ends a waiting accept() at once.
            socket.close();
            // Waits at most 5 seconds; a stream in progress ends once its read loop sees isRunning
            // false.
            thread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The actual method run by the proxy thread
    public void run() {
        Logger.d(LOG_TAG, "running");
        // Each accepted client is served to the end on this thread before the next accept.
        while (isRunning) {

            try {
                // Create a Socket by accepting a connection from the server
                // socket
                Socket client = socket.accept();
                if (client == null) {
                    continue;
                }

                Logger.d(LOG_TAG, "client connected");

                // Create an HttpRequest from the Socket's InputStream
                HttpRequest request = readRequest(client);

                processRequest(request, client);

                Logger.d(LOG_TAG, "processRequest done");
            } catch (SocketTimeoutException e) {
                // Do nothing
            } catch (IOException e) {
                // After stop closes the socket, accept throws here while isRunning is already
                // false, so nothing is logged.
                if (isRunning)
                    Logger.logException(LOG_TAG, "Error connecting to client", e);
            }
        }
        Logger.d(LOG_TAG, "Proxy interrupted. Shutting down.");
    }

    private HttpRequest readRequest(Socket client) {
        HttpRequest request = null;
        String requestLine;
        String rangeValue;
        try {
            // Reads header lines up to the blank line that ends them; if the stream ends first,
            // readLine returns null, length() throws, and the request is dropped as null.
            InputStream in = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            requestLine = reader.readLine();
            Logger.d("streamProxy", "request: " + requestLine);
            // Per-request state is reset before the headers are parsed, so values from the
            // previous request never leak into this one.
            skipBytes = 0;
            String headerLine = reader.readLine();
            requestedStart = "0";
            realStart = "0";
            rangeValue = "";
            while (headerLine.length() > 0) {
                Logger.d("streamProxy", "request header: " + headerLine);
                if (headerLine.toUpperCase().contains("RANGE:")) {
                    rangeValue = headerLine.substring(headerLine.indexOf(':') + 1).trim();
                    // Only the "bytes=start-" form is realigned; a range with nothing before '-'
                    // keeps realStart at "0" and is forwarded unchanged.
                    if (rangeValue.indexOf("bytes=") == 0) {
                        requestedStart = rangeValue.substring(rangeValue.indexOf('=') + 1);
                        if (requestedStart.indexOf('-') > 0) {
                            requestedStart = requestedStart.substring(0, requestedStart.indexOf('-'));
                            int startPos = Integer.parseInt(requestedStart);
                            // Example: "bytes=1000-" gives startPos 1000, 1000 % 512 = 488,
                            // realStart 512, skipBytes 488 and a forwarded range "bytes=512-". For
                            // 1024 the remainder is 0 and the original range is kept. When
                            // realigned, any end offset is dropped and the range becomes
                            // open-ended.
                            realStart = String.format("%1$d", startPos - (startPos % 512));
                            // Align the requested range to a 512-byte block boundary
                            if (startPos % 512 > 0) {
                                skipBytes = startPos % 512;
                                rangeValue = String.format("bytes=%1$d-", startPos - (startPos % 512));
                                Logger.d("StreamProxy", String.format("Align range to %1$d", startPos - (startPos % 512)));
                            }
                        }
                    }
                }
                headerLine = reader.readLine();
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, "Error parsing request", e);
            return null;
        }

        if (requestLine == null) {
            Logger.i(LOG_TAG, "Proxy client closed connection without a request.");
            return null;
        }

        // Only the method and path tokens are used; the protocol version after them is ignored.
        StringTokenizer st = new StringTokenizer(requestLine);
        String method = st.nextToken();
        String uri = st.nextToken();
        Logger.d(LOG_TAG, uri);
        // Drops the leading '/', leaving the resource URI that player.setPlaylist placed after the
        // proxy's host and port.
        String realUri = uri.substring(1);
        String extension = "";
        if (realUri.lastIndexOf(".") > 0)
            extension = realUri.substring(realUri.lastIndexOf(".") + 1).toLowerCase();
        // Undoes the .lkf to .mp3 renaming done in player.setPlaylist, so the file lookup and the
        // download use the real name.
        if (extension.equals("mp3"))
            realUri = realUri.substring(0, realUri.length() - 3) + "lkf";
        Logger.d("StreamProxy", "realUri: " + realUri);
        // Of the client's headers, only the possibly realigned Range is carried over.
        request = new BasicHttpRequest(method, realUri);
        if (rangeValue.length() > 0) {
            Logger.d(LOG_TAG, "Add range header: " + rangeValue);
            request.addHeader("Range", rangeValue);
        }

        return request;
    }

    private HttpResponse download(String url, String rangeValue) {
        // A new client is made for each download; on protocol or I/O errors null is returned and
        // processRequest returns without answering.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        if (rangeValue.length() > 0)
            get.addHeader("Range", rangeValue);
        get.addHeader("Cookie", "android=true;rate=0;dosessionid=" + sessionID);
        HttpResponse response = null;
        try {
            Logger.d(LOG_TAG, "starting download");
            response = httpClient.execute(get);
            Logger.d(LOG_TAG, "downloaded");
        } catch (ClientProtocolException e) {
            Logger.logException(LOG_TAG, "Error downloading", e);
        } catch (IOException e) {
            Logger.logException(LOG_TAG, "Error downloading", e);
        }
        return response;
    }

    /**
     * HTTP date format in GMT; Locale.US keeps day and month names in English whatever the device
     * locale.
     */
    String getServerTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Gets a response from the local file or the server, writes a rewritten header to the client,
     * then streams the body; once the header write is reached, the client socket is closed in the
     * finally block.
     */
    private void processRequest(HttpRequest request, Socket client) throws IllegalStateException, IOException {
        if (request == null) {
            return;
        }

        Logger.d(LOG_TAG, "processing");

        String url = request.getRequestLine().getUri();
        Header rangeEntry = request.getFirstHeader("Range");
        HttpResponse realResponse = null;
        // Use the local file if it exists, otherwise download from the server
        Logger.e(LOG_TAG, "check local file " + url);
        InputStream contentIn = null;
        // The local copy is the file BookDownloader.uri2file maps this URI to; if it is missing
        // the data is downloaded instead.
        File localFile = BookDownloader.uri2file(url, null);
        if (!localFile.exists()) {
            LOCAL = false;
            Logger.d(LOG_TAG, "downloading...");
            realResponse = download(url, (rangeEntry != null ? rangeEntry.getValue() : ""));
            if (realResponse == null)
                return;
            contentIn = realResponse.getEntity().getContent();
        } else {
            LOCAL = true;
            Logger.d(LOG_TAG, "Using local file. Skip " + realStart + " bytes");
            // Status 206 when reading starts past byte 0, otherwise 200.
            if (Integer.parseInt(realStart) > 0)
                realResponse = new org.apache.http.message.BasicHttpResponse(new org.apache.http.message.BasicStatusLine(
                    org.apache.http.HttpVersion.HTTP_1_1, 206, null));
            else
                realResponse = new org.apache.http.message.BasicHttpResponse(new org.apache.http.message.BasicStatusLine(
                        org.apache.http.HttpVersion.HTTP_1_1, 200, null));
            realResponse.addHeader("Date", getServerTime());
            realResponse.addHeader("Server", "Apache/2.2.26 (Unix) mod_ssl/2.2.26 OpenSSL/1.0.1g DAV/2 mod_scgi/1.14 PHP/5.5.9");
            realResponse.addHeader("X-Powered-By", "PHP/5.5.9");
            realResponse.addHeader("Cache-Control", "public");
            realResponse.addHeader("Accept-Ranges", "bytes");
            // Example: a 10000-byte file with realStart 512 gives Content-Length 9488 and
            // Content-Range "bytes 512-9999/10000".
            realResponse.addHeader("Content-Length", "" + (localFile.length() - Integer.parseInt(realStart)));
            realResponse.addHeader("Content-Range", "bytes " + realStart + "-" + (localFile.length() - 1) + "/" + localFile.length());
            realResponse.addHeader("Keep-Alive", "timeout=5, max=100");
            realResponse.addHeader("Connection", "Keep-Alive");
            realResponse.addHeader("Content-Type", "audio/x-lkf");
            contentIn = new FileInputStream(localFile);
            // Positions the stream at realStart so each byte read lines up with the offset that
            // streamPos tracks.
            contentIn.skip(Integer.parseInt(realStart));
        }

        // Build the response header for the media player
        org.apache.http.StatusLine streamStatusLine = realResponse.getStatusLine();
        HttpResponse streamResponse = new org.apache.http.message.BasicHttpResponse(streamStatusLine);
        streamResponse.setHeaders(realResponse.getAllHeaders());
        Logger.d(LOG_TAG, "reading headers");
        StringBuilder httpString = new StringBuilder();
        httpString.append(streamResponse.getStatusLine().toString());
        httpString.append("\n");

        // All headers are transfered to the media player, with the content type
        // and the realigned range fixed up
        int streamPos = Integer.parseInt(realStart);

        // The header loop also derives contentLength, which decides when the trailing partial
        // block is flushed.
        Header[] headers = streamResponse.getAllHeaders();
        for (Header header : headers) {
                String headerName = header.getName();
                String headerValue = header.getValue();
            Logger.d("Header", headerName + ": " + headerValue);
            // The player always sees audio/mpeg, matching the .mp3 name it asked for.
            if (headerName.equals("Content-Type"))
                headerValue = "audio/mpeg";
            // The total is the start plus the length, for a response without Content-Range too.
            if (headerName.equals("Content-Length"))
                contentLength = streamPos + Integer.parseInt(headerValue);
            // Continuing the example: Content-Range becomes "bytes 1000-9999/10000" and
            // Content-Length 9488 - 488 = 9000, while contentLength, taken before the length fix,
            // stays 512 + 9488 = 10000.
            if (skipBytes > 0) {
                if (headerName.equals("Content-Range")) {
                    headerValue = headerValue.replace("bytes " + realStart + "-", "bytes " + requestedStart + "-");
                    Logger.w(LOG_TAG, "fix content range " + realStart + "->" + requestedStart);
                    }
                if (headerName.equals("Content-Length")) {
                    String prevValue = headerValue;
                    headerValue = String.format("%1$d", Integer.parseInt(headerValue) - skipBytes);
                    Logger.w(LOG_TAG, "fix content length " + prevValue + "->" + headerValue);
                }
                }

            // The total after '/' overrides the Content-Length estimate.
            if (headerName.equals("Content-Range") && headerValue.indexOf('/') > 0)
                contentLength = Integer.parseInt(headerValue.substring(headerValue.indexOf('/') + 1));
            httpString.append(headerName + ": " + headerValue + "\n");
        }
        httpString.append("\n");
        Logger.d(LOG_TAG, "fixed header");
        Logger.d(LOG_TAG, httpString.toString());

        Logger.d(LOG_TAG, "headers done");

        try {
            // Header lines end with "\n" only and are encoded with the platform default charset.
            byte[] buffer = httpString.toString().getBytes();
            int readBytes = -1;
            // Send initial header to the client
            Logger.d(LOG_TAG, "send response header to client");
            client.getOutputStream().write(buffer, 0, buffer.length);

            // Start streaming content.
            Logger.d(LOG_TAG, "start streaming");
            int bufferSize = 512;
            // Each buffer holds exactly one 512-byte block; inBufArray gathers partial reads until
            // a whole block is present.
            byte[] inBufArray = new byte[bufferSize * 1];
            byte[] outBufArray = new byte[bufferSize * 1];
            byte[] uinArray = new byte[bufferSize * 1];
            byte[] uoutArray = new byte[bufferSize * 1];
            int inBufPos = 0;
            userInputFix uin = new userInputFix(uinArray, uoutArray);
            // Ends at end of input, or when stop clears isRunning.
            while (isRunning && (readBytes = contentIn.read(inBufArray, inBufPos, inBufArray.length - inBufPos)) != -1) {
                if (LOCAL) {
                    if (readBytes > 0)
                        for (int i = 0; i < readBytes; i++)
                            inBufArray[inBufPos + i] = (byte) ((inBufArray[inBufPos + i] ^ padding[(i + streamPos) & 0x0f]) & 0xff);
                }
                inBufPos += readBytes;
                int inBufParsed = 0;
                int outBufPos = 0;
                // Process every complete 512-byte block
                while (inBufParsed + uinArray.length <= inBufPos) {
                    System.arraycopy(inBufArray, inBufParsed, uinArray, 0, uinArray.length);
                    inBufParsed += uinArray.length;
                    uin.detach();
                    System.arraycopy(uoutArray, 0, outBufArray, outBufPos, uoutArray.length);
                    outBufPos += uoutArray.length;
                }
                if (inBufPos > inBufParsed)
                    System.arraycopy(inBufArray, inBufParsed, inBufArray, 0, inBufPos);
                inBufPos = inBufPos - inBufParsed;
                // Nothing is written until a whole block is ready. In the example, the first block
                // gets 512 - 488 = 24 bytes written, covering offsets 1000 to 1023.
                if (outBufPos > skipBytes) {
                    if (skipBytes > 0)
                        Logger.w(LOG_TAG, String.format("Skip %1$d bytes", skipBytes));
                    client.getOutputStream().write(outBufArray, skipBytes, outBufPos - skipBytes);
                    skipBytes = 0;
                }
                // Advanced by the raw bytes read, so it tracks the file offset of the next byte
                // from contentIn.
                streamPos += readBytes;
                // Send the incomplete trailing block as is
                if (streamPos == contentLength && inBufPos > 0) {
                    // These bytes skip uin, though bytes from a local file are already XORed.
                    // Example: 9488 bytes from offset 512 is 18 blocks plus 272 bytes, so 272
                    // bytes are flushed when streamPos reaches 10000.
                    Logger.w(LOG_TAG, String.format("Flush %1$d bytes at end of stream", inBufPos));
                    client.getOutputStream().write(inBufArray, 0, inBufPos);
                }
            }

        } catch (Exception e) {
            Logger.e("processRequest", "Exception!!!");
            e.printStackTrace();
        } finally {
            Logger.d("processRequest", "client.close");
            // The connection is closed after each response even though the header advertises
            // Keep-Alive.
            client.close();
        }

    }

}
