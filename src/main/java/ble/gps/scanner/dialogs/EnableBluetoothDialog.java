/*
 * Asks the user to turn Bluetooth on and reports the choice to the hosting activity, which must
 * implement EnableBluetoothDialogListener. Turn on maps to onEnableBluetooth, and the Cancel
 * button and the Back key both map to onCancel. Every close, whatever its cause, is also reported
 * through onDismiss after the button or cancel call.
 */
package ble.gps.scanner.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ble.gps.scanner.R;

public class EnableBluetoothDialog extends DialogFragment {
    public static final String TAG = "EnableBluetoothDialog";

    public interface EnableBluetoothDialogListener {
        void onEnableBluetooth(EnableBluetoothDialog dialog);
        void onCancel(EnableBluetoothDialog dialog);
        void onDismiss(EnableBluetoothDialog dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_enable_bluetooth)
                .setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onEnableBluetooth(EnableBluetoothDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCancel(EnableBluetoothDialog.this);
                    }
                })
                .create();
    }

    // Back キー
    @Override
    public void onCancel(DialogInterface dialog) {
        // Calling super first lets DialogFragment finish its own cancel handling before the
        // activity reacts.
        super.onCancel(dialog);
        getListener().onCancel(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getListener().onDismiss(this);
    }

    private EnableBluetoothDialogListener getListener() {
        // No listener is stored: the host activity is cast on every call, so a host that does not
        // implement the interface fails with ClassCastException when the first event arrives.
        return (EnableBluetoothDialogListener) getActivity();
    }
}
