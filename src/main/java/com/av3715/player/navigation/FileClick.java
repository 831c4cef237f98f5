/*
 * Asks for a fragment number in a dialog and jumps playback to it. If playback was running it is
 * paused first. "Перейти" plays the chosen fragment, mapping the 1-based entry to a 0-based index,
 * and "Отмена" calls pauseClick again to undo the pause. Pressing Enter acts as the positive
 * button, and the soft keyboard is requested shortly after the dialog appears.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.av3715.player.MainActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileClick {

    static public void click(final MainActivity ma, final View v) {
        boolean autopaused = false;
        // Any exception from the playing check is swallowed and leaves autopaused false, so
        // cancelling will not call pauseClick.
        try {
            if (ma.playController.getPlayer().isPlaying()) {
                ma.pauseClick(v);
                autopaused = true;
            }
        } catch (Exception exc) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ma);
        builder.setTitle("Переход по фрагментам");
        builder.setMessage("Ведите номер фрагмента (1-"+ ma.playController.getPlayer().filesCount() + ")");
        LinearLayout frame = new LinearLayout(ma);
        final EditText input = new EditText(ma);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setContentDescription("Номер фрагмента (1-" + ma.playController.getPlayer().filesCount() + ")");
        frame.addView(input);
        builder.setView(frame);
        builder.setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Blank or non-numeric input becomes 0, which is out of range. With 5 files, "3"
                // plays index 2, while "0", "7" or "-1" show the toast.
                int fileIdx = 0;
                try {
                    fileIdx = Integer.parseInt(input.getText().toString());
                } catch (Exception exc) {
                    fileIdx = 0;
                }
                if ((1 <= fileIdx) && (fileIdx <= ma.playController.getPlayer().filesCount())) {
                    ma.playController.playFile(fileIdx - 1);
                } else
                    ma.showToastMessage("Недопустимый номер фрагмента");
            }
        });
        // Copied into a final local so the anonymous listener can read it.
        final boolean resumeOnCancel = autopaused;
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (resumeOnCancel) {
                    ma.pauseClick(v);
                }
                dialog.cancel();
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, but the positive button fires
                // only on key up, so one press clicks once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Button button = ad.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (event.getAction() == KeyEvent.ACTION_UP) button.callOnClick();
                    return true;
                }
                return false;
            }
        });
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                input.requestFocus();
                input.requestFocusFromTouch();
                Runnable task = new Runnable() {
                    public void run() {
                        Log.d("PositionClick", "setFocus");
                        InputMethodManager imm = (InputMethodManager) (ma.getSystemService(Context.INPUT_METHOD_SERVICE));
                        imm.showSoftInput(input, 0);
                    }
                };
                // shutdown does not cancel an already scheduled delayed task under the default
                // executor policy, so the keyboard request still runs 100 ms later, after the
                // dialog has shown.
                ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
                worker.schedule(task, 100, TimeUnit.MILLISECONDS);
                worker.shutdown();
            }
        });
        ad.show();
    }
}
