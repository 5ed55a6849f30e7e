/*
 * Declares a BroadcastReceiver subclass whose onReceive body is empty, so a delivered intent
 * changes no state.
 */
package ble.gps.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothStateReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
