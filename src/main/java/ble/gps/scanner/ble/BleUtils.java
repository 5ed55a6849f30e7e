/*
 * Static helpers that ask the system, through a Context, whether Bluetooth and LE are supported
 * and for the Bluetooth adapter.
 */
package ble.gps.scanner.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtils {
    /**
     * 0: Bluetooth LE is there, 1: no Bluetooth at all, 2: Bluetooth without LE.
     */
    public static int getBleStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Bluetooth is checked first, so a device lacking both features reports 1, not 2.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return 1;
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return 2;
        return 0;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null instead of throwing when the Bluetooth system service is unavailable, so
        // callers must check the result.
        if (bluetoothManager == null) return null;
        return bluetoothManager.getAdapter();
    }
}
