/*
 * Connection events, plus received values given as UUID, text, hex and bytes.
 */
package ble.gps.scanner.ble;

public interface BleServiceListener {
    void onConnected();
    void onDataAvailable(String sUuid, String sValue, String sHex, byte[] byteValue);
    void onDisconnected();
    void onServiceDiscovered();
}
