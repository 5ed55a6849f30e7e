/*
 * Shows one error message, chosen by string resource id, with a single OK button. It tells the
 * host activity through ErrorDialogListener when the dialog goes away by any means.
 */
package ble.gps.scanner.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ble.gps.scanner.R;

public class ErrorDialog extends DialogFragment {
    public static final String TAG = "ErrorDialog";
    private static final String ARG_MESSAGE_ID = "messageId";

    public interface ErrorDialogListener {
        void onDismiss(ErrorDialog dialog);
    }

    /**
     * The id travels in the fragment arguments, not a field, so onCreateDialog still finds it when
     * the system recreates the fragment.
     */
    public static ErrorDialog newInstance(int messageId) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE_ID))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((ErrorDialogListener) getActivity()).onDismiss(this);
    }
}
