/*
 * Turns raw touch events on a view into swipe gestures, long-hold drags and a rapid-tap pattern,
 * and forwards each to a SwipeInterface callback. onTouch records the down position and time on
 * ACTION_DOWN. ACTION_MOVE reports a long drag once the finger has been down over a second and has
 * travelled far enough. ACTION_UP reports an ordinary swipe or, when no vertical swipe qualifies,
 * performs a click. The longPressDetected flag links MOVE and UP, so a drag already reported as
 * long is not reported again on release.
 */
package com.av3715.player.navigation;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.SwipeInterface;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ActivitySwipeDetector implements View.OnTouchListener {

    public ActivitySwipeDetector(SwipeInterface activity, int screenWidth) {
        // Integer arithmetic, multiplication first: a 1080 px wide screen gives 1080*25/100 = 270
        // px. The same threshold is used for both the horizontal and the vertical axis.
        this.MIN_DISTANCE = screenWidth * 25 / 100;
        this.activity = activity;
        // The no-argument Handler binds to the looper of the thread running the constructor; its
        // handleMessage only defers to the default behaviour.
        mHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
              super.handleMessage(msg);
          }
        };
    }

    /**
     * Reached from ACTION_UP when the finger ended more than MIN_DISTANCE to the left of where it
     * went down; logs and forwards to right2left.
     */
    public void onRightToLeftSwipe(View v) {
        Logger.i(logTag, "RightToLeftSwipe!");
        activity.right2left();
    }

    public void onLeftToRightSwipe(View v) {
        Logger.i(logTag, "LeftToRightSwipe!");
        activity.left2right();
    }

    public void onTopToBottomSwipe(View v) {
        Logger.i(logTag, "onTopToBottomSwipe!");
        activity.top2bottom();
    }

    public void onBottomToTopSwipe(View v) {
        Logger.i(logTag, "onBottomToTopSwipe!");
        activity.bottom2top();
    }

    /**
     * Runs on the executor thread and hands an empty message to mHandler, which handles it on the
     * handler's own thread.
     */
    private class UpdateCounterTask implements Runnable {
        public void run() {
            mHandler.sendEmptyMessage(123);
        }
    }

    /**
     * The null check keeps at most one scheduler alive; a second start while one runs only logs an
     * error.
     */
    private void startUpdating() {
        if (mUpdater != null) {
            Logger.e(getClass().getSimpleName(), "Another executor is still active");
            return;
        }
        // each 200 ms
        mUpdater = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 200 ms after start, then one every 200 ms until stopUpdating.
        mUpdater.scheduleAtFixedRate(new UpdateCounterTask(), 200, 200, TimeUnit.MILLISECONDS);
    }

    private void stopUpdating() {
        // Expects a running scheduler, since mUpdater is dereferenced without a check; clearing it
        // afterwards lets startUpdating create a new one.
        mUpdater.shutdownNow();
        mUpdater = null;
    }

    static final String logTag = "ActivitySwipeDetector";
    private int MIN_DISTANCE;
    private float downX, downY;
    private float currentX, currentY;
    private float upX, upY;
    private long downTM;
    private long tm;
    /**
     * Counts ACTION_DOWN events that each came less than 250 ms after the previous downTM; reset
     * to 0 by any slower one.
     */
    int touchInRow = 0;
    /**
     * Updated on every event except ACTION_UP, with the older value shifted into
     * previosPreviosActivityTM.
     */
    long previosActivityTM = 0;
    long previosPreviosActivityTM = 0;

    private SwipeInterface activity;
    private Handler mHandler;
    private ScheduledExecutorService mUpdater;
    /**
     * Set when MOVE reports a long drag; it blocks further long reports in the same gesture and
     * makes UP swallow the release.
     */
    public boolean longPressDetected;
    /**
     * Reset on each ACTION_DOWN and passed to a long-drag callback before being incremented.
     */
    int repeatCount;

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            previosPreviosActivityTM = previosActivityTM;
            previosActivityTM = System.currentTimeMillis();
        }
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // downTM may also have been moved forward by ACTION_MOVE (see below), so the 250
                // ms gap is measured from whichever came last.
                long prevDownTm = downTM;
                downTM = System.currentTimeMillis();
                if (downTM - prevDownTm < 250) {
                    ++touchInRow;
                    // Fires only when the count reaches exactly 2, i.e. on the third quick down.
                    // Downs at 0, 200 and 400 ms give counts 1 and 2. A fourth quick tap gives 3
                    // and does not fire again.
                    if (touchInRow == 2) {
                        Logger.d(logTag, "threeTouchInRow");
                        activity.threeTouchInRow();
                    }
                } else {
                    touchInRow = 0;
                }
                downX = event.getX();
                downY = event.getY();
                currentX = downX;
                currentY = downY;
                // Per-gesture state is cleared here so a new touch starts without a pending long
                // drag.
                longPressDetected = false;
                repeatCount = 0;
                return true; // allow other events like Click to be processed
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                currentY = event.getY();
                tm = System.currentTimeMillis();
                // Deltas are measured from the down point, so a negative deltaX means the finger
                // moved right, and a negative deltaY means it moved down the screen.
                if (tm - downTM > 1000) {
                    float deltaX = downX - currentX;
                    float deltaY = downY - currentY;
                    // horizontal swipe detection
                    if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY)) {
                        // Only the first qualifying move of a gesture is reported.
                        if (! longPressDetected) {
                            longPressDetected = true;
                            // left or right
                            if (deltaX < 0) {
                                activity.left2right_long(repeatCount++);
                                return true;
                            }
                            if (deltaX > 0) {
                                activity.right2left_long(repeatCount++);
                                return true;
                            }
                        }
                    }
                    // vertical swipe detection
                    if (Math.abs(deltaY) > MIN_DISTANCE && Math.abs(deltaY) > Math.abs(deltaX)) {
                        if (! longPressDetected) {
                            longPressDetected = true;
                            // top or down
                            if (deltaY < 0) {
                                // Screen y grows downward, so deltaY < 0 means the finger went
                                // from top to bottom.
                                activity.top2bottom_long(repeatCount++);
                                return true;
                            }
                            if (deltaY > 0) {
                                activity.bottom2top_long(repeatCount++);
                                return true;
                            }
                        }
                    }
                    Logger.d("swipeDetector",String.format("longPress %1$fx%2$f", currentX, currentY));
                    // Restarts the one-second wait whenever a long move did not produce a
                    // callback. Down at 0 ms and a short move at 1100 ms set downTM to 1100, so
                    // the next check needs a move after 2100 ms.
                    downTM = tm;
                }
                return true; // allow other events like Click to be processed
            case MotionEvent.ACTION_UP:
                // A release after a reported long drag is consumed, and no ordinary swipe follows.
                if (longPressDetected) {
                    longPressDetected = false;
                    return true;
                }
                upX = event.getX();
                upY = event.getY();

                // Example with MIN_DISTANCE 270: down at x=800 and up at x=400 give deltaX = 400.
                // That is above 270 and, if larger than |deltaY|, counts as right to left.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY)) {
                    // left or right
                    if (deltaX < 0) {
                        this.onLeftToRightSwipe(v);
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe(v);
                        return true;
                    }
                } else {
                    Logger.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }
                // vertical swipe detection
                if (Math.abs(deltaY) > MIN_DISTANCE && Math.abs(deltaY) > Math.abs(deltaX)) {
                    // top or down
                    if (deltaY < 0) {
                        this.onTopToBottomSwipe(v);
                        return true;
                    }
                    if (deltaY > 0) {
                        this.onBottomToTopSwipe(v);
                        return true;
                    }
                } else {
                    // Reached by any release whose vertical movement does not qualify, including
                    // too-short horizontal ones, so a tap ends here and becomes a click.
                    Logger.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    v.performClick();
                }
                return false;
        }
        // Any other action, such as ACTION_CANCEL, is not consumed.
        return false;
    }
}
