/*
 * Pairs a scanned Bluetooth device with a proximity UUID.
 */
package ble.gps.scanner.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class ForestryDevice {

    UUID proximityUuid;
    public BluetoothDevice bluetoothDevice;
}
