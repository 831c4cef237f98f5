/*
 * Shows the fragment count as a five-column grid of numbered cells backed by FilesGridAdapter. The
 * constructor records and pauses playback before the dialog is shown, and onDismiss calls
 * pauseClick again only when it had been playing. Tapping a cell only logs its position. onClick
 * closes the fragment through dismiss.
 */
package com.av3715.player.navigation;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.av3715.player.MainActivity;
import com.av3715.player.R;

/**
 * Grid-based fragment picker. Building it pauses playback and records whether it was playing;
 * closing it resumes what it paused.
 */
public class FileSelectDialog extends DialogFragment implements View.OnClickListener {

    MainActivity mainactivity;
    int files_count;
    private View dialogView = null;
    private final boolean autopaused;

    public FileSelectDialog(int files_count, MainActivity mainactivity) {
        super();
        this.files_count = files_count;
        this.mainactivity = mainactivity;
        // Read before the pause below, so it reflects whether playback was running when the dialog
        // was built.
        this.autopaused = mainactivity.playController.getPlayer().isPlaying();
        if (this.mainactivity.playController.getPlayer().isPlaying()) {
            this.mainactivity.pauseClick(null);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setTitle("Выберите фрагмент");
        dialogView = inflater.inflate(R.layout.file_select_dialog, null);
        GridView gridView = dialogView.findViewById(R.id.file_select_files);
        gridView.setAdapter(new FilesGridAdapter(mainactivity, files_count));
        gridView.setNumColumns(5);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is 0-based, while the cell shows position + 1.
                Log.d("FileSelectDialog", "position: " + position + ", id: " + id);
            }
        });
        return dialogView;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A DialogFragment also receives onDismiss after a cancel, such as back or an outside
        // touch, so the resume runs for every way of closing.
        if (autopaused) mainactivity.pauseClick(null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
