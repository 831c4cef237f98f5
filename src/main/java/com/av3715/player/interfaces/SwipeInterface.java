/*
 * Gesture callbacks for four swipe directions, long variants carrying a repeat count, and a triple
 * touch.
 */
package com.av3715.player.interfaces;

public interface SwipeInterface {
    void left2right();
    void right2left();
    void top2bottom();
    void bottom2top();
    void left2right_long(int repeatCount);
    void right2left_long(int repeatCount);
    void top2bottom_long(int repeatCount);
    void bottom2top_long(int repeatCount);
    void threeTouchInRow();
}
