/*
 * Robolectric tests that drive DeviceScanActivity on the phone PhoneLauncher sets up. They cover
 * GPS fixes reaching the labels, missing Bluetooth or LE, the answer to the location permission
 * request, GPS or Bluetooth switched off, and the about dialog. Helpers read a label, find a
 * dialog fragment's AlertDialog by tag and click its buttons, idling the main looper so posted
 * work runs before the assertions. The @After method destroys every activity PhoneLauncher
 * started, so timers from one test cannot fire in the next.
 */
package ble.gps.scanner;

import static ble.gps.scanner.PhoneLauncher.receiveFix;
import static ble.gps.scanner.PhoneLauncher.setUpPhone;
import static ble.gps.scanner.PhoneLauncher.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import ble.gps.scanner.dialogs.AboutDialog;
import ble.gps.scanner.dialogs.EnableBluetoothDialog;
import ble.gps.scanner.dialogs.EnableGpsDialog;
import ble.gps.scanner.dialogs.ErrorDialog;
import ble.gps.scanner.dialogs.WarningCannotBeacon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    @After
    public void end() {
        PhoneLauncher.endActivities();
    }

    private static String text(DeviceScanActivity activity, int id) {
        // Labels hold a caption and the value on two lines, so assertions compare the whole text,
        // for example "Latitude\n35.5000000".
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(DeviceScanActivity activity, String tag) {
        // Throws NullPointerException if no fragment with that tag was added, which makes a
        // missing dialog fail the test.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click listeners may post work such as finishing the activity or starting the scan;
        // idling runs it before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static ActivityController<DeviceScanActivity> start() {
        // Unlike PhoneLauncher.startActivity, this controller is not tracked, so endActivities
        // does not destroy it; callers run setUpPhone themselves first.
        return Robolectric.buildActivity(DeviceScanActivity.class).setup();
    }

    @Test
    public void gpsFixShowsInTheThreeLabelsUntilTheActivityEnds() {
        ActivityController<DeviceScanActivity> controller = startActivity(true);
        DeviceScanActivity activity = controller.get();
        receiveFix(35.6812345, 139.7671234, 12.6f);

        // Latitude and longitude show seven decimals, while accuracy 12.6 is rounded to 13 and
        // printed after a space.
        assertEquals("Latitude\n35.6812345", text(activity, R.id.latitude));
        assertEquals("Longitude\n139.7671234", text(activity, R.id.longitude));
        assertEquals("Accuracy\n 13", text(activity, R.id.accuracy));

        // After destroy the activity must have unregistered from the LocationManager, leaving no
        // update listener behind.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void phoneWithoutBluetoothOrLeShowsAnErrorAndClosingItEnds() {
        String[] features = {PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH_LE};
        int[] messages = {R.string.dialog_error_no_bluetooth, R.string.dialog_error_no_ble};
        // Each pass takes one feature away: pass 0 removes Bluetooth itself and expects the
        // no-Bluetooth message, and pass 1 keeps Bluetooth but removes LE and expects the no-LE
        // message.
        for (int i = 0; i < features.length; i++) {
            // setUpPhone turns every feature back on, so the feature removed in the previous pass
            // does not carry into this one.
            setUpPhone(true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(features[i], false);
            DeviceScanActivity activity = start().get();
            AlertDialog dialog = dialog(activity, ErrorDialog.TAG);
            assertEquals(activity.getString(messages[i]), shadowOf(dialog).getMessage().toString());
            // OK dismisses the dialog, and the activity finishes in response to the
            // ErrorDialogListener dismissal call.
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void locationPermissionIsAskedForAndItsAnswerStartsGpsOrEnds() {
        // Three answers: granted, denied, and an empty result array such as an interrupted request
        // gives; only the first keeps the activity running.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            setUpPhone(true);
            // Denying first makes the activity ask at start, so getLastRequestedPermission has a
            // request to read.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            DeviceScanActivity activity = start().get();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

            // A phone refuses location requests made without the permission; Robolectric does not.
            RuntimeEnvironment.getApplication().getSystemService(LocationManager.class).removeUpdates(activity);
            if (answer.length > 0 && answer[0] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // The request code is read back from the shadow so the answer matches whatever code
            // the activity used.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, answer);
            // Finishing is expected for the denied and empty answers and not for the granted one.
            assertEquals(answer.length == 0 || answer[0] != PackageManager.PERMISSION_GRANTED, activity.isFinishing());
            if (!activity.isFinishing()) {
                // Updates were removed above, so this fix reaches the labels only if the activity
                // requested updates again after the grant.
                receiveFix(35.5, 139.5, 3f);
                assertEquals("Latitude\n35.5000000", text(activity, R.id.latitude));
            }
        }
    }

    @Test
    public void gpsOffAsksOnceToTurnItOnOrEnds() {
        // Runs once per button, each time on a fresh phone with the GPS provider disabled.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            setUpPhone(true);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            ActivityController<DeviceScanActivity> controller = start();
            // Pausing and resuming runs the resume checks again; the single fragment asserted next
            // shows that the GPS dialog is not added twice.
            controller.pause().resume();
            DeviceScanActivity activity = controller.get();
            assertEquals(1, activity.getFragmentManager().getFragments().size());

            click(dialog(activity, EnableGpsDialog.TAG), button);
            if (button == AlertDialog.BUTTON_POSITIVE) {
                // Turn on opens the location source settings screen and keeps the activity alive,
                // while Cancel finishes it.
                assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
                assertFalse(activity.isFinishing());
            } else {
                assertTrue(activity.isFinishing());
            }
        }
    }

    @Test
    public void bluetoothOffAsksOnceThenScansAndChecksTheBeaconAgain() {
        // The test reads the activity's LE scans and advertiser through this default adapter's
        // shadow.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        setUpPhone(false);
        ActivityController<DeviceScanActivity> controller = start();
        controller.pause().resume();
        DeviceScanActivity activity = controller.get();
        // One fragment after the pause and resume means the Bluetooth dialog was shown only once.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        click(dialog(activity, EnableBluetoothDialog.TAG), AlertDialog.BUTTON_POSITIVE);
        assertTrue(adapter.isEnabled());
        // Accepting the dialog turns the adapter on and starts an LE scan at once.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The beacon is checked again 3 s later, without holding the main thread meanwhile.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Only the main looper's virtual clock moves here, so the count changing from 0 to 1 shows
        // the check is a delayed post, not a blocking wait.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // Turned off while advertising, and unable to advertise 3 s after it is turned on again.
        controller.pause();
        shadowOf(adapter).setEnabled(false);
        // Without multiple-advertisement support, the delayed beacon check after the next accept
        // cannot advertise.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        controller.resume();
        click(dialog(activity, EnableBluetoothDialog.TAG), AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A fix still updates the labels, so failing to advertise leaves GPS tracking running.
        receiveFix(35.5, 139.5, 3f);
        assertEquals("Latitude\n35.5000000", text(activity, R.id.latitude));

        // Third case: a new activity on a phone with Bluetooth off and no advertising support.
        setUpPhone(false);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        activity = start().get();
        click(dialog(activity, EnableBluetoothDialog.TAG), AlertDialog.BUTTON_NEGATIVE);
        // Cancel finishes the activity, yet 3 s later the warning fragment is still added.
        assertTrue(activity.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(WarningCannotBeacon.TAG));
    }

    @Test
    public void aboutShowsTheAppNameAndOkClosesIt() {
        DeviceScanActivity activity = startActivity(true).get();
        shadowOf(activity).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the most recent dialog Robolectric saw, so this confirms that
        // the about item opened an AboutDialog that is now showing.
        assertTrue(about instanceof AboutDialog && about.isShowing());
        ArrayList<View> named = new ArrayList<>();
        // The app name must appear somewhere in the dialog's view tree; TextView matches the
        // searched text as a case-insensitive substring.
        about.getWindow().getDecorView().findViewsWithText(named, activity.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(named.isEmpty());
        about.findViewById(R.id.buttonOK).performClick();
        // The OK click dismisses the dialog directly, so it stops showing without idling the
        // looper.
        assertFalse(about.isShowing());
    }
}
