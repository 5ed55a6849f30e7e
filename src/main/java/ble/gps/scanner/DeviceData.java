/*
 * Groups a device id, its coordinates and the matching BluetoothDevice in package-visible fields.
 */
package ble.gps.scanner;

import android.bluetooth.BluetoothDevice;

public class DeviceData {
    Short deviceId;
    Double longitude;
    Double latitude;
    BluetoothDevice device;
}
