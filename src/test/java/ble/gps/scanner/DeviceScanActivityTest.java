package ble.gps.scanner;

import static ble.gps.scanner.PhoneLauncher.receiveFix;
import static ble.gps.scanner.PhoneLauncher.startActivity;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    private static String text(DeviceScanActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsFixShowsInTheThreeLabels() {
        DeviceScanActivity activity = startActivity(true).get();
        receiveFix(35.6812345, 139.7671234, 12.6f);

        assertEquals("Latitude\n35.6812345", text(activity, R.id.latitude));
        assertEquals("Longitude\n139.7671234", text(activity, R.id.longitude));
        assertEquals("Accuracy\n 13", text(activity, R.id.accuracy));
    }
}
