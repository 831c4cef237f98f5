/*
 * A fixed-capacity ring buffer of bytes. The single synchronized io method writes, reads or
 * reports the fill level depending on the sign of size. headPos marks the oldest byte and dataSize
 * the count, so writes start at (headPos + dataSize) modulo capacity. freeSpace and halfFilled
 * query through io, so they share its lock.
 */
package com.av3715.player.bookplayer;

public class DataTank
{
    int capacity()
    {
        return maxBufferSize;
    }

    private int headPos;
    private int dataSize;
    private int maxBufferSize;
    byte[] buf;

    public int freeSpace()
    {
        return maxBufferSize - io(null, 0);
    }

    public DataTank(int maxBufferSize)
    {
        this.maxBufferSize = maxBufferSize;
        this.headPos = 0;
        this.dataSize = 0;
        this.buf = new byte[maxBufferSize];
    }

    /**
     * A positive size writes size bytes from data, a negative size reads up to -size bytes into
     * data, and 0 returns the bytes stored. The return value is the byte count.
     */
    public synchronized int io(byte[] data, int size)
    {
        if (size == 0)
            return dataSize;
        if (size < 0)
        {
            // Reads are clamped to what is stored; for example, a request for 100 with 40 stored
            // returns 40.
            int N = -size;
            if (N > dataSize)
                N = dataSize;
            if (dataSize == 0)
                return 0;
            // For example, with capacity 10, head 8 and N 4, two bytes are copied from index 8 and
            // two from index 0.
            if (headPos + N > maxBufferSize)
            {
                int P = maxBufferSize - headPos;
                System.arraycopy(buf, headPos, data, 0, P);
                System.arraycopy(buf, 0, data, P, N - P);
            }
            else
            {
                System.arraycopy(buf, headPos, data, 0, N);
            }
            // The head advances past the bytes read, wrapping at capacity.
            headPos += N;
            if (headPos >= maxBufferSize)
                headPos -= maxBufferSize;
            dataSize -= N;
            return N;
        }
        else
        {
            if (size > maxBufferSize)
            {
                Logger.e("DataTank", String.format("Packet size (%1$d bytes) larger than maxBufferSize(%2$d bytes)", size, maxBufferSize));
                System.exit(1);
                return 0;
            }
            if (dataSize + size > maxBufferSize)
            {
                int over = size - (maxBufferSize - dataSize);
                Logger.e("DataTank", "buffer overfloat (drop " + String.valueOf(over) + " bytes)");
                System.exit(1);
                System.arraycopy(buf, over, buf, 0, dataSize - over);
                dataSize -= over;
            }
            // For example, with capacity 10, head 6, 3 bytes stored and 4 to write, one byte lands
            // at index 9 and three at index 0. A start already past the end wraps through the
            // modulo in the else branch.
            if (headPos + dataSize + size > maxBufferSize && headPos + dataSize < maxBufferSize)
            { // зашли за пределы кольца
                int first = maxBufferSize - (headPos + dataSize);
                System.arraycopy(data, 0, buf, headPos + dataSize, first);
                System.arraycopy(data, first, buf, 0, size - first);
            }
            else
            {
                System.arraycopy(data, 0, buf, (headPos + dataSize) % maxBufferSize, size);
            }

            dataSize += size;
        }
        return size;
    }

    public boolean halfFilled()
    {
        return io(null, 0) >= maxBufferSize / 2;
    }
}
