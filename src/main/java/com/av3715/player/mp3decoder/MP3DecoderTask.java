/*
 * Describes one decoding source and can only be built through its two factories: a file descriptor
 * range or a URL, each with an optional result listener. MP3Decoder reads the fields directly and
 * takes the descriptor path whenever url is null.
 */
package com.av3715.player.mp3decoder;

import java.io.FileDescriptor;

public class MP3DecoderTask {
    private MP3DecoderTask(){}
    FileDescriptor fd = null;
    int offset;
    int length;
    String url = null;

    MP3DecoderResultListener result_listener = null;

    public static MP3DecoderTask createFDTask(FileDescriptor fd, int offset, int length, MP3DecoderResultListener listener){

        MP3DecoderTask task = new MP3DecoderTask();
        task.fd = fd;
        task.offset = offset;
        task.length = length;
        task.result_listener = listener;
        return task;

    }

    public static MP3DecoderTask createHTTPTask(String url, MP3DecoderResultListener listener){

        MP3DecoderTask task = new MP3DecoderTask();

        task.url = url;
        task.result_listener = listener;

        return task;

    }
}
