/*
 * Shows a rating dialog for the current book: a spinner of ratings preselected from user_rate,
 * plus a comment field. Save turns the selected spinner item back into a one-based rating and
 * passes it to MainActivity.rateBook with the play controller's current book id. Both buttons then
 * dismiss the dialog.
 */
package com.av3715.player;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class userRateDialog extends DialogFragment implements View.OnClickListener {

    final String LOG_TAG = "userRateDialog";
    private View dialogView = null;
    MainActivity mainactivity;
    int user_rate;

    // the system re-creates a shown dialog by this one; onCreateView then takes its activity
    public userRateDialog()
    {
        this(0, null);
    }

    public userRateDialog(int user_rate, MainActivity mainactivity)
    {
        this.user_rate = user_rate;
        this.mainactivity = mainactivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Falls back to the host activity when the no-argument constructor was used; the cast
        // assumes that host is a MainActivity.
        if (mainactivity == null) mainactivity = (MainActivity) getActivity();
        getDialog().setTitle("Оцените книгу");
        dialogView = inflater.inflate( R.layout.rate_dialog, null );

        dialogView.findViewById(R.id.button_save).setOnClickListener(this);
        dialogView.findViewById(R.id.button_cancel).setOnClickListener(this);

        Spinner spinner = (Spinner) dialogView.findViewById(R.id.rate_dialog_rate);

        if (user_rate > 0) {
            // Spinner positions are zero-based, so rating n selects position n - 1; a rating of
            // zero or less selects position 2, which stands for rating 3.
            spinner.setSelection(user_rate - 1);
        } else {
            spinner.setSelection(2);//default
        }

        return dialogView;
    }

    @Override
    public void onClick(View view) {
        // Only the two views registered in onCreateView send clicks here, and both are cast to
        // Button.
        Button btn = (Button) view;
        int btn_id = btn.getId();

        if( btn_id == R.id.button_save ) {

            Spinner spinner = ( Spinner ) dialogView.findViewById( R.id.rate_dialog_rate );

            long spinner_pos = spinner.getSelectedItemId();

            String comment = ((EditText) dialogView.findViewById(R.id.rate_dialog_comment)).getEditableText().toString();

            // Adds one to the selected item id, mirroring the minus one used when preselecting, so
            // position 2 is saved as rating 3.
            mainactivity.rateBook(mainactivity.playController.currentBookId(), (int)(spinner_pos + 1), comment);
        }

        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
    }

}
