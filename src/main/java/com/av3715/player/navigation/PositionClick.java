/*
 * Opens a modal prompt for jumping to a typed time position in the current book. Playback is
 * paused first. The typed text is normalised and passed to timeUtils.timejump along with the
 * player's position, duration, relative duration and tempo. The result is sought to only if it
 * lies inside the track. Cancel repeats the opening pause call only if playback had been running,
 * and Enter on a keyboard acts as the jump button.
 */
package com.av3715.player.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.av3715.player.MainActivity;
import com.av3715.player.timeUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PositionClick {
    public static void click(MainActivity activity, View view){
        // Captured before pausing so that Cancel can tell whether playback was running when the
        // dialog opened.
        boolean autopaused = activity.playController.getPlayer().isPlaying();
        if (activity.playController.getPlayer().isPlaying()){
            activity.pauseClick(view);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Переход по времени");
        builder.setMessage("Ведите позицию в виде СС, ММ#СС или ЧЧ#ММ#СС.\n" +
                "Можно добавить в начале + или * для относительного перехода.\n" +
                "Добавьте ** для перехода от конца книги.");
        final EditText input = new EditText(activity);
        // The phone input class gives a digit keypad with # and * keys, which is why the hint uses
        // # as the separator and * as a prefix.
        input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setContentDescription("Ведите позицию в виде СС, ММ#СС или ЧЧ#ММ#СС.\n" +
                "Можно добавить в начале + или * для относительного перехода.\n" +
                "Добавьте ** для перехода от конца книги.");
        builder.setView(input);

        builder.setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keypad characters are mapped before parsing: # becomes ':' and * becomes '-', so
                // "*1#30" reaches timejump as "-1:30".
                int newPos = timeUtils.timejump(activity.playController.getPlayer().getCurrentPosition(),
                        activity.playController.getPlayer().getDuration(),
                        input.getText().toString().replace('#', ':').replace('*', '-'),
                        activity.relativeDuration(),
                        activity.playController.getPlayer().getTempo());

                // A result below zero, or at or beyond the duration, only shows a toast and no
                // seek happens.
                if (newPos < 0 || newPos >=activity.playController.getPlayer().getDuration()){
                    activity.showToastMessage("Недопустимый ввод");
                } else {
                    activity.pauseClick(view);
                    activity.playController.getPlayer().seek(newPos, true);
                }
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The opening pauseClick is repeated only when the dialog itself did the pausing.
                if (autopaused){
                    activity.pauseClick(view);
                }
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up so the text field never handles
                // it, but the jump fires only on key up, so one press triggers it once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                    return true;
                }
                return false;
            }
        });

        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // focus the field, then open the soft keyboard shortly after the dialog is shown
                input.requestFocus();
                input.requestFocusFromTouch();
                Runnable setFocus = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PositionClick", "setFocus");
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                    }
                };

                // A one-off scheduler delays the keyboard request by 100 ms; shutdown right after
                // scheduling still lets this already delayed task run.
                ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
                exec.schedule(setFocus, 100, TimeUnit.MILLISECONDS);
                exec.shutdown();
            }
        });

        alertDialog.show();
    }
}
