/*
 * Asks the user to turn GPS on and tells the host activity, which must implement
 * EnableGpsDialogListener: Turn on calls onEnableGps, while the Cancel button and the Back key
 * both call onCancel. Unlike the Bluetooth dialog, dismissal is not forwarded, so the host hears
 * one event per user choice.
 */
package ble.gps.scanner.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ble.gps.scanner.R;

public class EnableGpsDialog extends DialogFragment {
    public static final String TAG = "EnableGpsDialog";

    public interface EnableGpsDialogListener {
        void onEnableGps(EnableGpsDialog dialog);
        void onCancel(EnableGpsDialog dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_enable_gps)
                .setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onEnableGps(EnableGpsDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCancel(EnableGpsDialog.this);
                    }
                })
                .create();
    }

    // Back キー
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back reaches the host through this override and the Cancel button through its click
        // listener, so both end in the same onCancel call.
        getListener().onCancel(this);
    }

    private EnableGpsDialogListener getListener() {
        return (EnableGpsDialogListener) getActivity();
    }
}
