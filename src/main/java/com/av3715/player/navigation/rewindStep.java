/*
 * Pairs a rewind distance in milliseconds with its spoken label.
 */
package com.av3715.player.navigation;

public class rewindStep {
    public int pos;
    public String label;

    public rewindStep(int p, String l) {pos = p; label = l; };
}
