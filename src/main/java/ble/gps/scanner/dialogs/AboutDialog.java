/*
 * Plain dialog titled with the about string, showing the dialog_about layout and closed by its OK
 * button.
 */
package ble.gps.scanner.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ble.gps.scanner.R;

public class AboutDialog extends Dialog {
    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_about);
        setContentView(R.layout.dialog_about);
        // The button lookup only works after setContentView has inflated the layout; before that
        // findViewById finds nothing.
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
