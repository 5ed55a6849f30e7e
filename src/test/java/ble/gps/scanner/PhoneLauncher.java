/*
 * Sets up the simulated phone and feeds it input for the tests. setUpPhone resets the device
 * features, the permission, the GPS provider, the default adapter and the static fields of the
 * activity and renderer. startActivity builds and tracks an activity, and endActivities destroys
 * the tracked ones. receiveFix and hear deliver a GPS location and an LE advertisement built by
 * scanRecord, then idle the main looper so the activity's posted handlers have run before callers
 * assert.
 */
package ble.gps.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ble.gps.scanner.OpenGl.MyGLRenderer;
import ble.gps.scanner.ble.BinaryUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The start, not a test: Robolectric plays the phone (GPS, a Bluetooth LE adapter, the location
 * permission), starts the real DeviceScanActivity, gives it one GPS fix and one advertisement
 * from a nearby phone running this app, and prints what the screen then shows.
 * Run it with: mvn -B -q test -Dtest=PhoneLauncher
 * Its static methods are the phone's part that the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    /**
     * Adapter address given to the simulated phone in setUpPhone.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /** Degrees of latitude per metre on the app's sphere of radius 6378.137 km. */
    static final double DEG_PER_M = Math.toDegrees(0.001 / 6378.137);
    /**
     * Shared by the tests through the static field; endActivities empties it after each test.
     */
    private static final List<ActivityController<DeviceScanActivity>> started = new ArrayList<>();

    @Test
    public void start() {
        DeviceScanActivity activity = startActivity(true).get();
        receiveFix(35.681200, 139.767100, 8f);
        // The advertised latitude is 0.0002° north of the fix, about 0.0002 / DEG_PER_M ≈ 22 m.
        hear("AA:BB:CC:DD:EE:01", -61, scanRecord(35.681400, 139.767100, (short) 5, (short) 0x1234));

        System.out.println("Title: " + activity.getTitle());
        for (int id : new int[]{R.id.latitude, R.id.longitude, R.id.accuracy}) {
            System.out.println(((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' '));
        }
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // The null check prints no rows when the list has no adapter yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("Row " + i + ": " + rowText(row).replace('\n', ' '));
        }
        Menu menu = menu(activity);
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items are printed, so the output shows which menu state the activity is
            // in.
            if (menu.getItem(i).isVisible()) items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(items);
    }

    /**
     * A phone with GPS and Bluetooth LE, its adapter on and with an address, the location
     * permission granted when asked for, and a fresh process for the app's statics.
     */
    static ActivityController<DeviceScanActivity> startActivity(boolean bluetoothOn) {
        setUpPhone(bluetoothOn);
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // when this returns.
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Destroys what startActivity started, so that the device timers of one test do not reach
     * the map of the next.
     */
    static void endActivities() {
        for (ActivityController<DeviceScanActivity> controller : started) {
            // Activities a test already destroyed itself are skipped, so each is destroyed only
            // once.
            if (!controller.get().isDestroyed()) controller.destroy();
        }
        started.clear();
    }

    static void setUpPhone(boolean bluetoothOn) {
        Application application = RuntimeEnvironment.getApplication();
        // Every feature is turned on again because a test may have switched one off on the shared
        // package manager.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shadow default adapter persists between activities, so its address, enabled state
        // and multi-advertisement support are reset each time.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        // These statics outlive an activity and are cleared before each new one; the private ones
        // are reached by reflection.
        DeviceScanActivity.positionGPS = null;
        DeviceScanActivity.mapMode = false;
        ReflectionHelpers.setStaticField(DeviceScanActivity.class, "showedWarningCannotBeacon", false);
        // mapScale goes back to 50, the scale MapTest expects for its first frame.
        ReflectionHelpers.setStaticField(MyGLRenderer.class, "mapScale", 50);
    }

    static void receiveFix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix carries the current time.
        location.setTime(System.currentTimeMillis());
        // simulateLocation delivers to the listeners registered for GPS; idling then runs anything
        // the activity posted in response.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The scan record that a phone receives from another phone running this app: the flags
     * structure, the app's manufacturer data (made by createIBeaconAdvertiseData, with the sender's
     * own id), and zeros up to 62 bytes.
     */
    static byte[] scanRecord(double latitude, double longitude, short accuracy, short senderId) {
        // The UUID's high and low longs carry latitude and longitude as made by
        // BinaryUtility.longFromDouble; the manufacturer data is read back under key 0xFFFF.
        byte[] data = DeviceScanActivity.createIBeaconAdvertiseData(
                new UUID(BinaryUtility.longFromDouble(latitude), BinaryUtility.longFromDouble(longitude)),
                accuracy, (byte) 0xc5).getManufacturerSpecificData().get(0xFFFF);
        // Overwrites the two bytes at offset 18 of that data with the sender id, in ByteBuffer's
        // default big-endian order.
        ByteBuffer.wrap(data).putShort(18, senderId);
        // allocate fills with zeros, so every byte after the 7-byte header and the data stays zero
        // up to 62; put throws BufferOverflowException if header and data exceed 62 bytes.
        return ByteBuffer.allocate(62).put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF})
                .put(data).array();
    }

    /**
     * Hands the record to every LE scan running on the adapter, as the radio would.
     */
    static void hear(String address, int rssi, byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each registered callback receives the same device object from getRemoteDevice and the
        // same byte array.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, scanRecord);
        }
        // BleDevicesScanner posts results to the main thread, so idling is needed before they
        // reach the activity.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The options menu as the activity fills it when the action bar asks.
     */
    static Menu menu(DeviceScanActivity activity) {
        // A fresh RoboMenu per call shows the activity's current state instead of a cached menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static String rowText(View row) {
        // Joins the name, RSSI and data texts with '|' so a row prints on one line.
        return ((TextView) row.findViewById(R.id.device_name)).getText() + "|"
                + ((TextView) row.findViewById(R.id.device_rssi)).getText() + "|"
                + ((TextView) row.findViewById(R.id.device_data)).getText();
    }
}
