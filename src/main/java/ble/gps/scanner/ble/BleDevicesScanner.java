/*
 * Wraps the adapter's legacy LE scan in a loop that reposts itself. start() runs run() at once,
 * run() restarts the scan and posts itself on the main-thread Handler after scanPeriod, and stop()
 * cancels that post before stopping the scan. The scanner registers itself with the adapter as the
 * scan callback and passes each result to the wrapped callback by posting it to the main thread.
 */
package ble.gps.scanner.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the LE scan running from start() until stop(), restarting it every scan period so that
 * phones that keep advertising keep being reported. Results reach the callback on the main thread.
 */
public class BleDevicesScanner implements Runnable, BluetoothAdapter.LeScanCallback {
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds given to postDelayed; it stays 0 when setScanPeriod is never called, so each
     * restart is then posted with no delay.
     */
    private long scanPeriod;
    private boolean isScanning = false;

    public BleDevicesScanner(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        bluetoothAdapter = adapter;
        leScanCallback = callback;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void start() {
        if (isScanning) return;
        isScanning = true;
        run();
    }

    public void stop() {
        if (!isScanning) return;
        isScanning = false;
        // Removing the pending run first keeps a queued restart from starting the scan again after
        // it has been stopped.
        mainThreadHandler.removeCallbacks(this);
        bluetoothAdapter.stopLeScan(this);
    }

    // 一定周期ごとにスキャンを再開する
    @Override
    public void run() {
        bluetoothAdapter.stopLeScan(this);
        bluetoothAdapter.startLeScan(this);
        mainThreadHandler.postDelayed(this, scanPeriod);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // isScanning is read again on the main thread, so results queued before stop() are
                // dropped instead of reaching the callback.
                if (isScanning) leScanCallback.onLeScan(device, rssi, scanRecord);
            }
        });
    }
}
