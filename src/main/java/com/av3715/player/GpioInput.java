/*
 * Runs an endless background loop that polls six hardware buttons through a native call and turns
 * their changes into MainActivity actions, posted to its UI thread. Each poll returns a bitmask
 * that is compared with the previous one. Bits 0..5 hold each button's plain state, and bits 8..13
 * hold its long-press state. A long press fires its action once when its bit is set, and the short
 * action that would follow on release is then suppressed.
 */
package com.av3715.player;

public class GpioInput extends Thread {
    public GpioInput(MainActivity listener) {
        this.listener = listener;
    }


    @Override
    public void run() {
        int pressed = 0;
        // Per-button flag set when a long press has fired, so the next release is swallowed
        // instead of also firing the short action.
        int longPressed[] = {0, 0, 0, 0, 0, 0};
        while (true) {
            int inp = gpioPoll(pressed);

            for (int i = 0; i < 6; i++) {
                // Low bits: short press state, released edge triggers the action
                int mask = 1 << i;
                // Fires only on a falling edge, where the bit was 1 in the previous poll and is 0
                // now. Example: pressed=0b000001 and inp=0 release button 0, which calls
                // bottom2top unless longPressed[0] is set.
                if ((inp & mask) != (pressed & mask) && ((inp & mask) == 0))
                {
                    if (longPressed[i] == 0) {
                        // Copies the loop index into a local that the anonymous Runnable can
                        // capture, since i keeps changing.
                        int key_id = i;
                        listener.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (key_id) {
                                    case 0:
                                        listener.bottom2top();
                                        break;
                                    case 1:
                                        listener.top2bottom();
                                        break;
                                    case 2:
                                        listener.right2left();
                                        break;
                                    case 3:
                                        listener.left2right();
                                        break;
                                    case 4:
                                        listener.changeVolume(1);
                                        break;
                                    case 5:
                                        listener.changeVolume(-1);
                                }
                            }
                        });
                    } else {
                        // A release after a long press only clears the flag.
                        longPressed[i] = 0;
                    }
                }
                // Bits 8..13: long press state, set edge triggers the long action
                if ((inp & (1 << (i+8))) != (pressed & (1 << (i+8))) && ((inp & (1 << (i+8))) != 0))
                {
                    longPressed[i] = 1;
                    int key_id = i;
                    listener.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (key_id) {
                                case 0:
                                    listener.bottom2top_long(0);
                                    break;
                                case 1:
                                    listener.top2bottom_long(0);
                                    break;
                                case 2:
                                    listener.right2left_long(0);
                                    break;
                                case 3:
                                    listener.left2right_long(0);
                                    break;
                                case 4:
                                    break;
                                case 5:
                                    break;
                            }
                        }
                    });

                }
            }
            // This poll's mask becomes the baseline for the next edge check and is passed back to
            // gpioPoll.
            pressed = inp;
        }
    }

    public final native int gpioPoll(int in);

    static {
        System.loadLibrary("gpioinput");
    }

    MainActivity listener = null;
}
