/*
 * Implements a sleep timer over a cyclic list of intervals, where position 0 means off. Navigate
 * steps through the list and notifies the listener with a spoken-style state string. userAction
 * restarts the countdown. Update, polled by the caller, fires onAutoStop once the idle seconds
 * reach the selected interval. doNotify and doFadeOut both use getLeave and give one-shot signals
 * when the remaining time crosses 60 and 20 seconds. previosUserAction starts at 0, so userAction
 * must be called first for the countdown to mean anything.
 */
package com.av3715.player.navigation;

import com.av3715.player.interfaces.autostopOnAutoStopListener;

import java.util.Vector;

public class Autostop
{
    autostopOnAutoStopListener listener;

    public class Interval
    {
        int duration; // sec
        public String name;
        Interval(int duration, String name) { this.duration = duration; this.name = name; }
    }
    /**
     * Index 0 is the off entry with duration 0; all durations are in seconds.
     */
    public Vector<Interval> intervals;
    int current_position = 0; // off
    long previosUserAction = 0;
    /**
     * Remaining seconds seen by the previous doNotify and doFadeOut calls; userAction seeds them
     * with the full duration so each crossing can fire once per countdown.
     */
    long previosNotifyLeave = 0;
    long previosDoFadeOutLeave = 0;

    // constructor
    public Autostop(autostopOnAutoStopListener listener, boolean dark_theme)
    {
        this.listener = listener;
        intervals = new Vector<Interval>();
        intervals.add(new Interval(0, ""));
        intervals.add(new Interval(15*60, "пятнадцать минут"));
        intervals.add(new Interval(30*60, "тридцать минут"));
        intervals.add(new Interval(45*60, "сорок пять минут"));
        intervals.add(new Interval(1*60*60, "один час"));
        intervals.add(new Interval(90*60, "полтора часа"));
        intervals.add(new Interval(2*60*60, "два часа"));
        intervals.add(new Interval(70, "одна минута десять секунд"));
    }

    public void userAction()
    {
        previosUserAction = System.currentTimeMillis();
        previosNotifyLeave = intervals.get(current_position).duration;
        previosDoFadeOutLeave = intervals.get(current_position).duration;
    }

    public void Navigate(int delta)
    {
        current_position += delta;
        // Wraps for single steps: from 0 with delta -1 the position becomes the last index, and
        // one step past the end becomes 0.
        if (current_position < 0) {current_position = intervals.size()-1;}
        else if (current_position == intervals.size()) {current_position = 0;}
        if (listener != null)
            listener.onStateChanged(currentStateStr());
    }

    public void Update()
    {
        if (current_position == 0)
            return;

        long currentTime = System.currentTimeMillis();
        long activityDelayMS = currentTime - previosUserAction;
        long activityDelay = activityDelayMS/1000;
        // Integer seconds. With the 15-minute entry this fires once 900 s have passed.
        // previosUserAction is then reset, so without user activity it fires again after another
        // 900 s.
        if (activityDelay >= intervals.get(current_position).duration)
        {
            previosUserAction = currentTime;
            if (listener != null)
                listener.onAutoStop();
        }
    }

    public void Disable()
    {
        current_position = 0;
    }

    public int getPosition()
    {
        return current_position;
    }

    public void setPosition(int position)
    {
        // Indexes past the end are clamped to the last entry.
        if (position >= intervals.size())
            position = intervals.size()-1;
        current_position = position;
    }

    public String currentStateStr()
    {
        if (current_position == 0)
            return "Автостоп отключен.";
        return "Автостоп через " + intervals.get(current_position).name;
    }

    public long getLeave() // sec
    {
        // With the 70 s entry and 25 s since the last action, the result is 70 - 25 = 45; it goes
        // negative once the interval has passed.
        return intervals.get(current_position).duration - (System.currentTimeMillis() - previosUserAction) / 1000;
    }

    public boolean doNotify() // for notification: leave has just dropped to 60 sec or below
    {
        if (current_position == 0)
            return false;

        long leave = getLeave();
        boolean ret = false;
        // Edge detection: with previous 62 and now 59 it returns true; the next call sees previous
        // 59 and returns false.
        if ((previosNotifyLeave > 60) && (leave <= 60))
            ret = true;
        previosNotifyLeave = leave;
        return ret;
    }

    public boolean doFadeOut() // for fade out: leave has just dropped to 20 sec or below
    {
        if (current_position == 0)
            return false;

        long leave = getLeave();
        boolean ret = false;
        if ((previosDoFadeOutLeave > 20) && (leave <= 20))
            ret = true;
        previosDoFadeOutLeave = leave;
        return ret;
    }
}
