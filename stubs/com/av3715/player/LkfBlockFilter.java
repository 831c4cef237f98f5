// Stand-in glue for the native stream filter that SoundTouch stands in for (see the class comment).
package com.av3715.player;

/**
 * Stand-in glue for stubs/com/av3715/player/bookplayer/SoundTouch: the native library it stands in
 * for undoes the .lkf scrambling itself; here that is the project's own userInputFix, whose
 * constructor is package-private, applied as StreamProxy applies it.
 */
public class LkfBlockFilter
{
    private final byte[] src = new byte[512];
    private final byte[] dest = new byte[512];
    private final userInputFix fix = new userInputFix(src, dest);

    /**
     * Undoes each whole 512-byte block of buf[0..len) in place; a partial tail stays as it is.
     */
    public synchronized void detach(byte[] buf, int len)
    {
        for (int pos = 0; pos + src.length <= len; pos += src.length) {
            System.arraycopy(buf, pos, src, 0, src.length);
            fix.detach();
            System.arraycopy(dest, 0, buf, pos, dest.length);
        }
    }
}
