/*
 * Turns battery-change broadcasts into spoken charge warnings and into measurements of how fast
 * the battery drains. onReceive passes each intent to register, which converts the level to a
 * percentage and announces charger changes and low or very low charge through mainactivity.say on
 * the UI thread. A full or charging status resets all tracking. While discharging, each
 * one-percent drop is timestamped in batteryHistory: the time since the previous checkpoint goes
 * to batteryHistoryTable with playback details, and the span across the whole history updates idle
 * or playing estimates in preferences. mainactivity and batteryHistoryTable must be set before
 * broadcasts arrive; register and reset are synchronized on the receiver.
 */
package com.av3715.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.text.format.Time;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.storage.BatteryLogsTable;
import com.av3715.player.timeUtils;

import java.util.Vector;

public class BatteryChangedReceiver extends BroadcastReceiver {
    /**
     * Readings at or below this percentage give one low-charge warning per discharge, until full
     * or charging clears lowBatteryLevel.
     */
    public static final int LOW_BATTERY_LEVEL = 9;
    /**
     * Each further drop at or below this percentage is announced once, tracked through
     * veryLowBatteryAnnouncedLevel.
     */
    public static final int VERY_LOW_BATTERY_LEVEL = 4;

    public static final Integer[]		seconds2text_tests = {0, 0 + 60*1, 60*2, 60*3, 60*4+10, 60*5+33, 60*7, 60*15, 60*30, 60*60, 60*90, 60*120,
            60*210, 60*300-60,60*300, 60*390, 60*600, 60*1200, 60*1440, 60*1800, 60*2880-1, 60*2880, 60*2880+60*1440, 60*2880+60*4320, 60*2880+60*11520};

    public boolean isCharged;
    /**
     * Timestamped checkpoints, one per one-percent drop in the current unbroken discharge run; it
     * is cleared whenever the run breaks.
     */
    Vector <BatteryLogEntry> batteryHistory=new Vector <BatteryLogEntry>();
    class BatteryLogEntry {
        long tm;
        int	level;
        public BatteryLogEntry(long _tm, int _level) {
            tm=_tm; level=_level;
        }
    }

    /**
     * Last accepted percentage; -1 means no run is in progress, so the next reading only seeds
     * this level and a new session.
     */
    int		current_level = -1;
    public MainActivity mainactivity = null;
    public BatteryLogsTable batteryHistoryTable = null;
    /**
     * Start time in ms of the current run, stored with every batteryHistoryTable row so the rows
     * of one run can be grouped.
     */
    long	session = -1;
    boolean lowBatteryLevel = false;
    /**
     * Starts one above VERY_LOW_BATTERY_LEVEL so the first reading at 4% or lower passes the
     * batteryLevel < check; after that 3% is announced, but a repeated 3% is not.
     */
    int veryLowBatteryAnnouncedLevel = 5;
    public int seconds2text_test_Id = 0;

    /**
     * Clears the run, so the next register call only seeds the level and starts a new session.
     */
    public synchronized void reset() {
        sendBatteryLog("["+ Build.MODEL +"] reset stats");
        batteryHistory.clear();
        current_level = -1;
    }

    public synchronized void uploadLog() {
        this.batteryHistoryTable.uploadLog();
    }

    /**
     * Formats as h:mm:ss,mmm with hours not wrapped; for example 3723456 ms gives 1:02:03,456.
     */
    private String ms2tm(long milliseconds) {
        long second = (milliseconds / 1000) % 60;
        long minute = (milliseconds / (1000 * 60)) % 60;
        long hour = milliseconds / (1000 * 60 * 60);

        return String.format("%d:%02d:%02d,%03d", hour, minute, second,milliseconds%1000);
    }
    private String ms2tm(float milliseconds) {
        return ms2tm((long)milliseconds);
    }



    boolean	isFull = false;
    boolean isCharging = false;
    public int	batteryLevel = 0;
    int		isPlugged = -1;
    /**
     * Spoken forms for 0 to 10 percent, indexed by percentage; higher levels fall back to the
     * number followed by %.
     */
    final String[] CHARGES = {"ноль процентов", "один процент", "два процента", "три процента", "четыре процента", "пять процентов", "шесть процентов", "семь процентов", "восемь процентов", "девять процентов", "десять процентов"};
    synchronized void register(Intent intent) {
        try {
            int	level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A scale of 0 is treated as 100 to avoid division by zero; for example level 45 with
            // scale 50 gives 90.
            int	prcnt = (level*100) / (scale==0 ? 100: scale);
            this.batteryLevel = prcnt;
            boolean ischarger_detached = false;
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // isPlugged starts at -1, so the first broadcast only records the plug state and says
            // nothing.
            if (this.isPlugged != plugged) {
                if (this.isPlugged >= 0  &&  mainactivity.SelfSpeak) {
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                        mainactivity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mainactivity.SelfSpeak)
                                            mainactivity.say("Подключено зарядное устройство","");
                                    }
                                }
                        );
                    } else {
                        // announced together with the charge level below
                        ischarger_detached = true;
                    }
                }
                this.isPlugged = plugged;
                // On the broadcast where a charger appears, processing stops here; later
                // broadcasts with the same plugged value go on to the status check below, which
                // resets tracking while charging.
                if (plugged > 0)
                    // charger is pluged - no changes report - just exit
                    return;
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            this.isFull = (status == BatteryManager.BATTERY_STATUS_FULL);
            this.isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
            // Full or charging re-arms both warnings and drops the run, so measuring starts fresh
            // after unplugging.
            if (this.isFull  ||  this.isCharging) {
                lowBatteryLevel = false; //сбрасываем в full или charging
                veryLowBatteryAnnouncedLevel = 5; //сбрасываем в full или charging
                batteryHistory.clear();
                current_level = -1;
                return;
            }
            // Marking lowBatteryLevel and clearing ischarger_detached here keeps the low-charge
            // and plain unplug messages below from also being spoken for this reading.
            if (batteryLevel <= VERY_LOW_BATTERY_LEVEL  &&  batteryLevel < veryLowBatteryAnnouncedLevel) {
                if (ischarger_detached) {
                    mainactivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (mainactivity.SelfSpeak)
                                        mainactivity.say("Зарядное устройство отключено. Очень низкий заряд аккумулятора - "+(batteryLevel<CHARGES.length ? CHARGES[batteryLevel]: (""+batteryLevel+"%")),"");
                                }
                            }
                    );
                }
                else
                    mainactivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (mainactivity.SelfSpeak)
                                        mainactivity.say("Очень низкий заряд аккумулятора "+(batteryLevel<CHARGES.length ? CHARGES[batteryLevel]: (""+batteryLevel+"%")),"");
                                }
                            }
                    );
                ischarger_detached = false;
                lowBatteryLevel = true;
                veryLowBatteryAnnouncedLevel = batteryLevel;
            }
            // Speaks at most once per discharge because lowBatteryLevel stays true until full or
            // charging.
            if (batteryLevel <= LOW_BATTERY_LEVEL  &&  !lowBatteryLevel) {
                if (ischarger_detached) {
                    mainactivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (mainactivity.SelfSpeak)
                                        mainactivity.say("Зарядное устройство отключено. Низкий заряд аккумулятора "+(batteryLevel<CHARGES.length ? CHARGES[batteryLevel]: (""+batteryLevel+"%")),"");
                                }
                            }
                    );
                }
                else
                    mainactivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (mainactivity.SelfSpeak)
                                        mainactivity.say("Низкий заряд аккумулятора "+(batteryLevel<CHARGES.length ? CHARGES[batteryLevel]: (""+batteryLevel+"%")),"");
                                }
                            }
                    );
                ischarger_detached = false;
                lowBatteryLevel = true;
            }
            // Reached only when an unplug was not already reported along with a warning above, so
            // it speaks just the plain level.
            if (ischarger_detached) {
                mainactivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mainactivity.SelfSpeak)
                                    mainactivity.say("Зарядное устройство отключено. Заряд "+batteryLevel+"%","");
                            }
                        }
                );
            }



            // Repeated broadcasts at the same percentage add nothing to the run.
            if (prcnt == current_level) return;
            // A rise without a charging status makes the timing meaningless, so the run is
            // discarded.
            if (current_level > 0  &&  current_level < prcnt) {
                sendBatteryLog("["+ Build.MODEL +"] previos level is small then current level - skip processing");
                batteryHistory.clear();
                current_level = -1;
                return;
            }
            // A drop of more than one step, for example 50 to 48, breaks the one-percent interval
            // pattern, so the run restarts.
            if (current_level > 0  &&  (current_level - prcnt != 1)) {
                sendBatteryLog("["+ Build.MODEL +"] leap to big ("+(current_level - prcnt)+") - skip processing");
                batteryHistory.clear();
                current_level = -1;
                return;
            }
            int playbackmode = mainactivity.getPlaybackMode();

            String book_id = "";
            boolean isExperimental = false;
            int      tempo = 0;
            boolean isDownloaded = false;
            // The first reading of a run only sets current_level; checkpoints begin with the first
            // one-percent drop after it.
            if (current_level > 0 ) {
                if (batteryHistory.size() > 0) {
                    //Store last battery record
                    if (playbackmode > 0) {
                        isExperimental = mainactivity.playbackIsExperimentalPlayback();
                        tempo = mainactivity.playbackGetTempo();
                        isDownloaded = mainactivity.playbackIsDownloaded();
                        book_id = mainactivity.playbackBooksId();
                    }
                    // Stores the new percentage with the ms elapsed since the previous checkpoint,
                    // cast to int, plus playback details that stay empty while idle.
                    batteryHistoryTable.add(playbackmode, prcnt, (int)(System.currentTimeMillis() -  batteryHistory.get(batteryHistory.size()-1).tm), (isExperimental ? 1 : 0), tempo, (isDownloaded ? 1 : 0), session, book_id);
                }

                batteryHistory.add(new BatteryLogEntry(System.currentTimeMillis(), prcnt));
                sendBatteryLog("["+ Build.MODEL +"] Store checkpoint at "+prcnt+"% (current level "+current_level+"%)");
            }
            // At least two checkpoints are needed to measure a drop over time.
            if (batteryHistory.size() > 1) {
                String	msg = "["+ Build.MODEL +"] "+(playbackmode > 0 ? "playing": "idle")+"\n";
                for (int i = 0;i < batteryHistory.size();i++ ) {
                    Time now = new Time();
                    now.set(batteryHistory.get(i).tm);
                    msg += now.format("%Y.%m.%d %H.%M.%S")+"\t"+batteryHistory.get(i).level+((i > 0) ? (" ("+ms2tm(batteryHistory.get(i).tm - batteryHistory.get(i - 1).tm)+")") : "")+"\n";
                }

                // dl is the total percent drop and runtime the seconds across the history; the
                // estimate scales elapsed ms to 100%, so for example 600000 ms over 2% gives
                // 8:20:00,000.
                int dl 			= batteryHistory.get(0).level - batteryHistory.get(batteryHistory.size()-1).level;
                long runtime 	= (batteryHistory.get(batteryHistory.size()-1).tm - batteryHistory.get(0).tm) / 1000 ;
                msg += "\t"+ms2tm((float)(batteryHistory.get(batteryHistory.size()-1).tm - batteryHistory.get(0).tm) * 100 / (float)dl)+" full charge estimate\n";
                //Register standby/playing battery estimation
                if ( (playbackmode == 0  ||  playbackmode == 1)    &&
                        mainactivity.getPreferences().getInt((playbackmode == 1 ? "batteryEstimatePlayingPercents": "batteryEstimateIdlePercents"),0) <= dl) {
                    // Saves the estimate only when this run's drop is at least the stored one, so
                    // the longest run per mode wins; playback modes other than 0 and 1 are never
                    // saved.
                    SharedPreferences.Editor ed = mainactivity.getPreferences().edit();
                    ed.putInt((playbackmode == 1 ? "batteryEstimatePlayingPercents": "batteryEstimateIdlePercents"),dl);
                    ed.putInt((playbackmode == 1 ? "batteryEstimatePlayingSeconds": "batteryEstimateIdleSeconds"),(int)runtime);
                    ed.commit();
                    msg += "\tRegister new "+(playbackmode == 1 ? "playing": "idle")+" estimation\n";
                }
                sendBatteryLog(msg+"\n");
            }

            // A negative current_level means this reading opens a run, so its start time becomes
            // the session id.
            if (current_level < 0) {
                session = System.currentTimeMillis();
                sendBatteryLog("start session #"+session);
            }
            sendBatteryLog("set current_level ("+current_level+") to ("+prcnt+")");
            current_level = prcnt;
        } catch (Exception e) {
            // Any exception, including one from a null mainactivity, is logged and the broadcast
            // is otherwise ignored.
            Logger.logException("BatteryChangedReceiver","register exception",e.getMessage(),Logger.StackTrace2String(e));
        }
    }




    @Override
    public void onReceive(Context context, Intent intent) {
        register(intent);
    }


    private void	    sendBatteryLog(String txt) {
    }





    /**
     * Builds the text from up to three parts: minutes only below 5 hours, hours from 1 hour to
     * under 2 days, and days from 2 days as whole hours divided by 24. For example 5400 gives 1
     * hour and 30 minutes, and 200000 gives only 2 days. Word forms come from timeUtils.multi, and
     * trim removes the spaces left by empty parts.
     */
    public static String seconds2text(int seconds) {
        if (seconds < 60) return "менее минуты";
        int	minutes = (seconds % (60*60)) / 60;
        int hours 	= seconds / (60*60);
        String minutesText = (minutes > 0  &&  seconds < 60*60*5 ?              (timeUtils.multi(minutes,"минут","минута","минуты",false)): "");
        String hoursText   = (seconds >= 60*60  &&  seconds < 2*24*60*60  ?     (timeUtils.multi(hours,"часов","час","часа",true)): "");
        String daysText    = (seconds >= 2*24*60*60  ?                          (timeUtils.multi(hours / 24,"дней","день","дня",true)): "");

        return (daysText +" "+ hoursText +" "+ minutesText).trim();

    }




}
