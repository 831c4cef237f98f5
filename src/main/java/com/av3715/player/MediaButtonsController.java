/*
 * Interprets media and headset button presses and routes them to MainActivity's navigation, player
 * and speech methods. In SelfSpeak mode, a second next or previous press within 300 ms restores
 * the position saved at the first press and runs a vertical move instead. With the multi-click
 * preference on, play/pause presses are counted and acted on 500 ms after the last one; counts 5
 * and 6 start stepwise seeking, where each further press within 5 s moves one more minute.
 */
package com.av3715.player;

import android.os.Handler;
import android.view.KeyEvent;

import com.av3715.player.bookplayer.Logger;

public class MediaButtonsController {

    MainActivity mainactivity = null;
    public long previosMediaMainButtonPressTM = 0;
    public int mediaMainButtonPressCount = 0;
    private int previosMediaKeyCode = 0;
    private int previosMediaKeyPosition = 0;
    private long previosMediaKeyTM = 0;
    private Handler mediaButtonsHandler = new Handler();
    private int autoSeekMode = 0;
    private int autoSeekStepsCount = 0;
    private long autoSeekPulseTM = 0;
    private int autoSeekStartPosition = 0;

    public MediaButtonsController(MainActivity mainactivity) {
        this.mainactivity = mainactivity;
    }

    public void onMediaButtonPress(KeyEvent event) {
        Logger.w("MediaButtonsController", "MediaButtonPress (" + event.getKeyCode() + ")");
        // Outside SelfSpeak mode, presses on the catalog screen are ignored.
        if (!mainactivity.SelfSpeak && (mainactivity.currentInterface == mainactivity.catController))
            return;
        // Any press cancels the pending end-of-seek announcement; the 5 s window is still judged
        // by autoSeekPulseTM below.
        mediaButtonsHandler.removeCallbacks(autoSeekTimeout);

        // Handles a second identical next/previous press within 300 ms. The first press already
        // ran nextPreviosClick, so the saved position is restored before the vertical move.
        // Zeroing previosMediaKeyTM keeps a third press from matching again.
        if (mainactivity.SelfSpeak && (previosMediaKeyPosition >= 0) && ((event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) && (event.getKeyCode() == previosMediaKeyCode) && (System.currentTimeMillis() - previosMediaKeyTM < 300)) {
            Logger.w("MediaButtonsController", "emulate click");
            previosMediaKeyTM = 0;
            mainactivity.currentInterface.setPosition(previosMediaKeyPosition);
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)
                mainactivity.top2bottom();
            else
                mainactivity.bottom2top();
            return;
        } else {
            // Every other press, including play/pause, becomes the new reference for that check.
            previosMediaKeyPosition = mainactivity.currentInterface.getPosition();
            previosMediaKeyCode = event.getKeyCode();
            previosMediaKeyTM = System.currentTimeMillis();
        }

        if ((event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            nextPreviosClick(event.getKeyCode());
        } else if (isMediaMainButton(event.getKeyCode()) && !mainactivity.inCall) {
            // While a seek session is live, each main press adds one step. After autoSeekTimeout
            // zeroes autoSeekPulseTM, the difference is far above 5000 and counting resumes.
            if (autoSeekMode > 0 && Math.abs(System.currentTimeMillis() - autoSeekPulseTM) < 5000) {
                autoSeek();
            } else {
                if(mainactivity.getPreferences().getBoolean("prefMultiClickMediaControl", false)) {
                    mediaButtonsHandler.removeCallbacks(mediaButtonDelayedAction);
                    if (isMediaMainButton(event.getKeyCode())) {
                        // Presses under 500 ms apart extend the count, and reposting the delayed
                        // action makes it fire 500 ms after the last press. Example: three presses
                        // 200 ms apart give count 3, a step to the previous fragment.
                        if (System.currentTimeMillis() - previosMediaMainButtonPressTM < 500) {
                            mediaMainButtonPressCount++;
                        } else {
                            mediaMainButtonPressCount = 1;
                        }
                        previosMediaMainButtonPressTM = System.currentTimeMillis();
                        mediaButtonsHandler.postDelayed(mediaButtonDelayedAction, 500);
                    }
                } else {
                    mainButtonClick();
                }
            }
        } else {
            Logger.w("MediaButtonsController", "MediaButtonPress media button not handle!");
        }
    }

    Runnable mediaButtonDelayedAction = new Runnable() {
        @Override
        public void run() {
            Logger.w("MediaButtonsController", "MediaButtonDelayedAction. Click count: " + mediaMainButtonPressCount);
            // Counts above 6 match no case and are just reset below.
            switch (mediaMainButtonPressCount) {
                case 1:
                    mainButtonClick();
                    break;
                case 2:
                    // A double press rewinds 10000 ms (10 s) and keeps the current play state.
                    if (mainactivity.currentInterface == mainactivity.playController)
                        mainactivity.playController.setPosition(mainactivity.playController.getPosition() - 10000, mainactivity.playController.isPlaying());
                    break;
                case 3:
                    //Backward
                    mainactivity.say("Предыдущий фрагмент", "");
                    nextPreviosClick(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    break;
                case 4:
                    //Forward
                    mainactivity.say("Следующий фрагмент", "");
                    nextPreviosClick(KeyEvent.KEYCODE_MEDIA_NEXT);
                    break;
                case 5:
                    //Backward autoseek
                    startAutoSeek(1);
                    break;
                case 6:
                    //Forward autoseek
                    startAutoSeek(2);
                    break;
            }
            previosMediaMainButtonPressTM = 0;
            mediaMainButtonPressCount = 0;
        }
    };

    /**
     * Single-press action: on the catalog it calls top2bottom; in SelfSpeak mode it calls
     * bottom2top when paused and top2bottom otherwise; otherwise it toggles pause.
     */
    private void mainButtonClick() {
        if (mainactivity.currentInterface == mainactivity.catController) {
            mainactivity.top2bottom();
        } else {
            if (mainactivity.SelfSpeak) {
                if (mainactivity.playController.isPaused())
                    mainactivity.bottom2top();
                else
                    mainactivity.top2bottom();
            } else {
                mainactivity.pauseClick(null);
            }
        }
    }

    /**
     * Without SelfSpeak, next/previous act only on the player screen and go straight to the play
     * controller; with it, they use the activity's horizontal moves.
     */
    private void nextPreviosClick(int keyCode) {
        if (!mainactivity.SelfSpeak) {
            if (mainactivity.currentInterface == mainactivity.playController) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                    mainactivity.playController.left2right();
                else
                    mainactivity.playController.right2left();
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                mainactivity.left2right();
            else
                mainactivity.right2left();
        }
    }

    /**
     * Mode 1 seeks backward and any other value forward. Each step is measured from the position
     * saved here, not from the last step.
     */
    private void startAutoSeek(int mode) {
        if (mainactivity.currentInterface != mainactivity.playController) return;
        autoSeekMode = mode;
        autoSeekPulseTM = System.currentTimeMillis();
        autoSeekStepsCount = 1;
        autoSeekStartPosition = mainactivity.playController.getPosition();
        autoSeek();
    }

    private void autoSeek() {
        if (mainactivity.currentInterface != mainactivity.playController) return;
        mainactivity.say(
                (autoSeekStepsCount == 1 ? ("Шаговая перемотка " + (autoSeekMode == 1 ? "назад " : "вперёд ")) : "") +
                        timeUtils.multi(autoSeekStepsCount, "минут", "минута", "минуты", false), "");
        if (mainactivity.isPlaying()) {
            // Step n sets the start position plus or minus n minutes. Example: start 600000 ms,
            // mode 2, third step gives 600000 + 3 × 60000 = 780000.
            mainactivity.playController.setPosition(autoSeekStartPosition + (60 * 1000 * autoSeekStepsCount) * (autoSeekMode == 1 ? -1 : 1), mainactivity.playController.isPlaying());
        } else {
            // When not playing, the cumulative offset goes into ResumeOffset instead of moving the
            // position.
            mainactivity.playController.ResumeOffset = (60 * 1000 * autoSeekStepsCount) * (autoSeekMode == 1 ? -1 : 1);
        }
        autoSeekStepsCount++;
        autoSeekPulseTM = System.currentTimeMillis();
        mediaButtonsHandler.postDelayed(autoSeekTimeout, 5000);
    }

    /**
     * Ends the seek session after 5 s without a press by zeroing autoSeekPulseTM, then announces
     * completion.
     */
    Runnable autoSeekTimeout = new Runnable() {
        @Override
        public void run() {
            autoSeekPulseTM = 0;
            mainactivity.say("Шаговая перемотка завершена", "");
        }
    };

    /**
     * Play, pause, play/pause and headset hook all count as the main button.
     */
    boolean isMediaMainButton(int keyCode) {
        return (
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK);
    }

}
