/*
 * Robolectric tests that drive DeviceScanActivity through PhoneLauncher helpers: startActivity
 * opens it, receiveFix feeds a location, hear injects a scan result built by scanRecord, and the
 * tests then read list rows, row colours, menu items, the shadow advertiser's payload, the shared
 * sound pool and saved preferences. Because the activity and these helpers keep static state,
 * end() closes every activity after each test so the next one starts fresh.
 */
package ble.gps.scanner;

import static ble.gps.scanner.PhoneLauncher.DEG_PER_M;
import static ble.gps.scanner.PhoneLauncher.hear;
import static ble.gps.scanner.PhoneLauncher.menu;
import static ble.gps.scanner.PhoneLauncher.receiveFix;
import static ble.gps.scanner.PhoneLauncher.rowText;
import static ble.gps.scanner.PhoneLauncher.scanRecord;
import static ble.gps.scanner.PhoneLauncher.setUpPhone;
import static ble.gps.scanner.PhoneLauncher.startActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ble.gps.scanner.dialogs.WarningCannotBeacon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ScanListTest {
    /**
     * Own position for the fixes; beacons are placed a set number of metres north of it by adding
     * multiples of DEG_PER_M to LAT.
     */
    private static final double LAT = 35.0, LON = 139.0;

    @After
    public void end() {
        PhoneLauncher.endActivities();
    }

    /**
     * Asks the adapter for a new view with no view to reuse, so the row reflects the current data
     * without waiting for a layout pass.
     */
    private static View row(DeviceScanActivity activity, int position) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Assumes the row background is a plain ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private static int colour(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /**
     * Payload of the last advertisement, taken from the manufacturer-specific data under key
     * 0xFFFF.
     */
    private static byte[] advertised() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
    }

    private static boolean visible(DeviceScanActivity activity, int id) {
        return menu(activity).findItem(id).isVisible();
    }

    /**
     * Expected 23-byte payload: 2 + 8 + 8 + 2 + 2 + 1, that is the two prefix bytes 0 and 1,
     * latitude, longitude, the id, the accuracy and a final byte.
     */
    @Test
    public void beaconSendsIdPositionAndAccuracyAndFollowsEachFix() {
        startActivity(true);
        CRC32 crc = new CRC32();
        crc.update(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55});
        // The short cast keeps only the low 16 bits of the CRC32 of those six bytes.
        short id = (short) crc.getValue();
        // Before any fix, latitude, longitude and accuracy are all advertised as zero.
        assertArrayEquals(ByteBuffer.allocate(23).put(new byte[]{0, 1}).putDouble(0).putDouble(0)
                .putShort(id).putShort((short) 0).put((byte) 0xC5).array(), advertised());

        receiveFix(LAT, LON, 7.9f);
        // The 7.9 m accuracy is advertised as 7, so the fraction is cut off rather than rounded.
        assertArrayEquals(ByteBuffer.allocate(23).put(new byte[]{0, 1}).putDouble(LAT).putDouble(LON)
                .putShort(id).putShort((short) 7).put((byte) 0xC5).array(), advertised());
    }

    @Test
    public void phoneThatCannotAdvertiseWarnsOncePerProcess() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        setUpPhone(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        DeviceScanActivity first = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        assertNotNull(first.getFragmentManager().findFragmentByTag(WarningCannotBeacon.TAG));
        // Request count after the first activity, so the final check proves that neither the
        // second start nor the fix sent a new advertisement.
        int requests = shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();

        DeviceScanActivity second = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        receiveFix(LAT, LON, 5f);
        // The second activity in the same process shows no warning.
        assertNull(second.getFragmentManager().findFragmentByTag(WarningCannotBeacon.TAG));
        assertEquals(requests, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void scanListsOneRowPerDeviceAndMenuStopsAndRestartsIt() {
        DeviceScanActivity activity = startActivity(true).get();
        assertTrue(visible(activity, R.id.menu_stop));
        assertFalse(visible(activity, R.id.menu_scan));

        // Two results from one address share a single row that shows the newest RSSI, -65.
        hear("AA:BB:CC:DD:EE:01", -70, scanRecord(0, 0, (short) 0, (short) 0x0102));
        hear("AA:BB:CC:DD:EE:01", -65, scanRecord(0, 0, (short) 0, (short) 0x0102));
        byte[] other = scanRecord(0, 0, (short) 0, (short) 0x0304);
        // Changing byte 6 of the record makes the second device drop out, so the count stays at
        // one.
        other[6] = 0x4C;
        hear("AA:BB:CC:DD:EE:02", -50, other);
        assertEquals(1, activity.getListView().getAdapter().getCount());
        // Id 0x0102 is printed low byte first, as "02 01".
        assertEquals("id:02 01 |-65 dBm|Distance: unknown ", rowText(row(activity, 0)));

        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        // Stopping unregisters every LE scan callback.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(visible(activity, R.id.menu_scan));
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        // Restarting empties the list before any new result arrives.
        assertEquals(0, activity.getListView().getAdapter().getCount());
        assertTrue(visible(activity, R.id.menu_stop));
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(0, 0, (short) 0, (short) 0x0102));
        assertEquals(1, activity.getListView().getAdapter().getCount());
    }

    @Test
    public void rowShowsDistanceBandsAndPlaysAlertUnderTenMetres() {
        DeviceScanActivity activity = startActivity(true).get();
        // Heard before any fix, so the distance cannot be computed and the row is magenta.
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(LAT + 20 * DEG_PER_M, LON, (short) 4, (short) 1));
        assertEquals("Distance: unknown ", rowText(row(activity, 0)).split("\\|")[2]);
        assertEquals(Color.MAGENTA, colour(row(activity, 0)));

        receiveFix(LAT, LON, 5f);
        hear("AA:BB:CC:DD:EE:02", -60, scanRecord(LAT + 5 * DEG_PER_M, LON, (short) 3, (short) 2));
        hear("AA:BB:CC:DD:EE:03", -60, scanRecord(LAT + 40 * DEG_PER_M, LON, (short) 9, (short) 3));
        // A beacon at 0,0 stays magenta even after a fix.
        hear("AA:BB:CC:DD:EE:04", -60, scanRecord(0, 0, (short) 0, (short) 4));
        assertEquals("Distance:20.0m\nAccuracy:4.0", rowText(row(activity, 0)).split("\\|")[2]);
        // Clears sounds recorded while row 0 was built at the line above, so the checks that
        // follow see only sounds from later rows.
        shadowOf(DeviceScanActivity.soundPool).clearPlayed();
        assertEquals(Color.YELLOW, colour(row(activity, 0)));
        assertFalse(shadowOf(DeviceScanActivity.soundPool).wasResourcePlayed(R.raw.alert5));
        assertEquals(Color.RED, colour(row(activity, 1)));
        assertTrue(shadowOf(DeviceScanActivity.soundPool).wasResourcePlayed(R.raw.alert5));
        assertEquals(Color.GREEN, colour(row(activity, 2)));
        assertEquals(Color.MAGENTA, colour(row(activity, 3)));
    }

    @Test
    public void deviceSilentForAWholePeriodTurnsGrey() throws InterruptedException {
        DeviceScanActivity activity = startActivity(true).get();
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(0, 0, (short) 0, (short) 1));
        // Real sleeps let wall-clock time pass before the main looper runs its due tasks; after
        // one second the RSSI is still shown, after 4.5 s in all it is blanked.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("-60 dBm", rowText(row(activity, 0)).split("\\|")[1]);

        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        View row = row(activity, 0);
        assertEquals("--- dBm", rowText(row).split("\\|")[1]);
        assertEquals(Color.GRAY, colour(row));
    }

    @Test
    public void tappingARowNamesTheDevice() {
        DeviceScanActivity activity = startActivity(true).get();
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(0, 0, (short) 0, (short) 0x0A0B));
        ListView list = activity.getListView();

        // Parallel arrays: texts[i] is typed into the dialog and shown[i] is the expected first
        // field; the first two are confirmed and the third is cancelled.
        String[] texts = {"Kenta", "", "ignored"};
        String[] shown = {"name:Kenta", "id:0b 0a ", "id:0b 0a "};
        for (int i = 0; i < texts.length; i++) {
            list.performItemClick(row(activity, 0), 0, 0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(texts[i]);
            // An empty confirmed name reverts the row to its id; the cancelled text changes
            // nothing.
            dialog.getButton(i < 2 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(shown[i], rowText(list.getChildAt(0)).split("\\|")[0]);
        }
        // The stored value stays empty, which shows that cancelling did not save "ignored".
        assertEquals("", DeviceScanActivity.prefer.getString("b0a", null));
    }
}
