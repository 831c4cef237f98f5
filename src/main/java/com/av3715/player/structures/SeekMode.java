/*
 * Int constants for seek modes: BOOK is 0 and FILE is 1.
 */
package com.av3715.player.structures;

public class SeekMode
{
    public final static int BOOK = 0;
    public final static int FILE = 1;
}
