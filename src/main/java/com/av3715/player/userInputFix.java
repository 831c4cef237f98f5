/*
 * Deciphers a fixed 512-byte block in place with three rounds of the TEA-family routine. The
 * constructor stores the source and destination arrays and unpacks the 16-byte filterParams into
 * four key words. detach() unpacks the source into 128 little-endian words, runs the inverse
 * rounds over them and packs the result into the destination. verify(int[], int[]) holds the
 * matching forward rounds, and mx is the mixing step both share.
 */
package com.av3715.player;

import com.av3715.player.bookplayer.Logger;

public class userInputFix
{
    // Magic constant
    private static final int delta = 0x9e3779b9;

    // initial key
    private static final byte[] filterParams =
            { 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00 };
    /**
     * Four key words unpacked in the constructor; both round routines pad a shorter key to four
     * words, but this one already has four.
     */
    private int intFilterParams[] = new int[4];
    /**
     * 128 words, so detach() reads exactly 512 bytes of byteSrc and writes 512 bytes of byteDest;
     * shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    int[] intBuf = new int[128];
    byte[] byteSrc;
    byte[] byteDest;

    userInputFix(byte[] src, byte[] dest)
    {
        byteSrc = src;
        byteDest = dest;
        byteArrayToIntArray(filterParams, intFilterParams);
    }

    public byte[] verify(byte[] rate) {
        if (rate == null || rate.length == 0) return new byte[0];
        return null;
    }
    public void detach() {
        byteArrayToIntArray(byteSrc, intBuf);
        detach(intBuf, intFilterParams);
        intArrayToByteArray(intBuf, byteDest);
    }

    // ---------- TEA Crypto -------------

    /**
     * 配列をその場で暗号化する（3ラウンド）
     *
     * @param v 32bitの配列(入出力データ配列)
     * @param k 128bitの配列
     *
     * @return v (vと同じインスタンスが返される)
     */
    private static int[] verify(int[] v, int[] k) {
        Logger.d("userInput", "verify(int)");
        int[] w = v;
        int y, z, sum, e;
        int p;

        int n = v.length - 1;

        // An array of fewer than two words is returned unchanged.
        if( n < 1 ){ return w; }

        if( k.length < 4 ) {
            int[] k2 = new int[ 4 ];
            System.arraycopy( k, 0, k2, 0, k.length );
            k = k2;
        }

        z = v[ n ];
        y = v[ 0 ];

        sum = 0;
        // Three rounds; sum grows by delta each round, and e takes bits 2 and 3 of sum to vary
        // which key word each position uses.
        for(int i = 3; i > 0; i--) {
            sum += delta;
            e = (sum >>> 2) & 3;

            // Each word is updated with its already updated left neighbour z and its not yet
            // updated right neighbour y; the last word wraps around to v[0].
            for( p = 0; p < n; p++ ){
                y = v[ p+1 ];
                z = v[p] += mx( sum, y, z, p, e, k );
            }
            y = v[0];
            z = v[n] += mx( sum, y, z, p, e, k );
        }

        return w;
    }


    /**
     * verify(int[], int[]) で暗号化された配列をその場で復号する
     *
     * @param v 32bitの配列(入出力データ配列)
     * @param k 128bitの配列
     */
    private static void detach(int[] v, int[] k)
    {
        int y, z, sum, e;
        int p;

        int n = v.length - 1;	// 配列の長さ -1

        if( n < 1 ){ return; }

        if( k.length < 4 ) {
            int[] k2 = new int[ 4 ];
            System.arraycopy( k, 0, k2, 0, k.length );
            k = k2;
        }

        z = v[n];
        y = v[ 0 ];
        // Starts at 3 * delta, wrapping modulo 2^32, and reaches exactly 0 after three
        // subtractions, so the rounds of verify are undone in reverse order.
        for( sum = delta * 3; sum != 0; sum -= delta ) {
            e = (sum >>> 2) & 3;
            // Walks from n down to 1 with the same mx inputs verify used; p is 0 after the loop,
            // so v[0] uses key index e.
            for( p = n;  p > 0;  p-- ){
                z = v[ p-1 ];
                y = v[p] -= mx( sum, y, z, p, e, k );
            }
            z = v[ n ];
            y = v[0] -= mx( sum, y, z, p, e, k );
        }
    }


    /**
     * intの配列をbyte配列に変換して出力する
     */
    private static void intArrayToByteArray( int[] input, byte[] output ) {
        int num = 0;
        for( int i = 0;  i < input.length;  i++ ) {
            // Writes each word little-endian, e.g. 0x04030201 becomes 01 02 03 04; output needs
            // four bytes per input word.
            int d = input[ i ];		output[ num+0 ] = (byte)  (d        & 0xff);
            output[ num+1 ] = (byte) ((d >> 8)  & 0xff);
            output[ num+2 ] = (byte) ((d >> 16) & 0xff);
            output[ num+3 ] = (byte) ((d >>> 24));

            num += 4;
        }
    }

    /**
     * byte配列をintの配列に変換して出力する
     */
    private static void byteArrayToIntArray( byte[] input, int[] output ) {
        int num = 0;
        for( int i = 0;  i < output.length;  i++ ) {
            // Reverses intArrayToByteArray: bytes 01 02 03 04 give 0x04030201, and & 0xff stops
            // sign extension of negative bytes.
            output[ i ] =  input[num]           & 0xff
                    | (input[num+1] & 0xff) <<  8
                    | (input[num+2] & 0xff) << 16
                    | (input[num+3] & 0xff) << 24 ;
            num += 4;
        }
    }

    /**
     * ラウンド関数
     *
     * @param sum キーごとのサイクル値（delta の倍数）
     * @param y 入力データ１
     * @param z 入力データ２
     * @param p 0 以上の整数値
     * @param e 鍵の添字の補正値（(sum >>> 2) & 3）
     * @param k 128bitの配列
     */
    private static int mx(int sum, int y, int z, int p, int e, int[] k)
    {
        // Shifts bind tighter than ^, and + binds tighter than ^, so this is ((z>>>5 ^ y<<2) +
        // (y>>>3 ^ z<<4)) ^ ((sum ^ y) + (k[(p&3)^e] ^ z)), with the key index always 0 to 3.
        return (z>>>5^y<<2) + (y>>>3^z<<4) ^ (sum^y) + (k[p&3^e]^z);
    }
}
