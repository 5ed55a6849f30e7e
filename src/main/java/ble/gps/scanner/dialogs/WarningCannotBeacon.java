/*
 * Shows the cannot-send-beacon message with an OK button that only dismisses it; no host callback
 * is involved, so the activity is not told when it closes.
 */
package ble.gps.scanner.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import ble.gps.scanner.R;

public class WarningCannotBeacon extends DialogFragment {
    public static final String TAG = "WarningCannotBeacon";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_message_can_not_send_beacon)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
