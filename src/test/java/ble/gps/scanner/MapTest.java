/*
 * Robolectric tests for the map mode. Each test switches DeviceScanActivity to the map after one
 * fix, lets nearby phones advertise their positions, and draws one frame through a proxy GL10 that
 * records colours, first vertices and bound textures instead of rendering. The assertions check
 * where and in what colour each device point lands, which devices are kept, how the scale menu
 * items change the map, and how compass readings turn it. PhoneLauncher supplies the fix, the
 * advertisements and the menu, and @After destroys the activities it started.
 */
package ble.gps.scanner;

import static ble.gps.scanner.PhoneLauncher.DEG_PER_M;
import static ble.gps.scanner.PhoneLauncher.hear;
import static ble.gps.scanner.PhoneLauncher.menu;
import static ble.gps.scanner.PhoneLauncher.receiveFix;
import static ble.gps.scanner.PhoneLauncher.scanRecord;
import static ble.gps.scanner.PhoneLauncher.startActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import ble.gps.scanner.OpenGl.MyGLRenderer;
import ble.gps.scanner.OpenGl.MyGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The phone's own position in every map test; devices are placed relative to it in metres
     * through DEG_PER_M.
     */
    private static final double LAT = 35.0, LON = 139.0;

    @After
    public void end() {
        PhoneLauncher.endActivities();
    }

    /** What one frame drew: each shape's colour and first vertex, and the textures bound. */
    private static class Frame {
        /**
         * One entry per glColor4f call, in call order; the subList indices below assume each shape
         * sets one colour and one vertex pointer.
         */
        final List<float[]> colours = new ArrayList<>();
        /**
         * The first x and y of each buffer handed to glVertexPointer, one per shape drawn.
         */
        final List<float[]> firstVertices = new ArrayList<>();
        /**
         * Texture ids bound while the frame is drawn; the ids come from the proxy's counter.
         */
        final List<Integer> textures = new ArrayList<>();

        /** The device points: drawn after the rings, the scale bar, its label and the crosshair, before N, S, E, W. */
        List<float[]> pointVertices() {
            // With no devices this is empty, since the frame then holds only the 12 leading and 4
            // trailing shapes.
            return firstVertices.subList(12, firstVertices.size() - 4);
        }

        List<float[]> pointColours() {
            return colours.subList(12, colours.size() - 4);
        }
    }

    /** Creates the surface and draws one frame with a GL10 that records the calls. */
    private static Frame draw(MyGLRenderer renderer) {
        // Each call gets a fresh Frame and a fresh texture counter, so ids restart at 1.
        final Frame frame = new Frame();
        final int[] nextTexture = {0};
        // A dynamic proxy stands in for GL10: every call comes through this handler, the four
        // cases below record what the assertions need, and all other calls are ignored.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                // glGenTextures(n, textures, offset): the next id is written at the given offset,
                // so textures get ids 1, 2, 3 and so on in creation order.
                case "glGenTextures": ((int[]) args[1])[(int) args[2]] = ++nextTexture[0]; break;
                case "glBindTexture": frame.textures.add((Integer) args[1]); break;
                case "glColor4f": frame.colours.add(new float[]{(float) args[0], (float) args[1], (float) args[2], (float) args[3]}); break;
                case "glVertexPointer":
                    FloatBuffer vertices = (FloatBuffer) args[3];
                    // Absolute get(0) and get(1) read the first vertex without moving the buffer's
                    // position.
                    frame.firstVertices.add(new float[]{vertices.get(0), vertices.get(1)});
                    break;
                default: break;
            }
            return null;
        });
        renderer.onSurfaceCreated(gl, null);
        // Binds made while creating the surface are cleared, so textures holds only the binds of
        // the drawn frame.
        frame.textures.clear();
        renderer.onDrawFrame(gl);
        return frame;
    }

    private static MyGLRenderer renderer(DeviceScanActivity activity) {
        // The GL surface view is the first child of the map container, and the renderer is reached
        // through its mRenderer field.
        return ((MyGLSurfaceView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0)).mRenderer;
    }

    private static DeviceScanActivity startMap(ActivityController<DeviceScanActivity> controller) {
        // The fix at (LAT, LON) is the centre from which device offsets are measured.
        receiveFix(LAT, LON, 5f);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_map);
        // The map is shown by a fragment transaction; running it now makes the map view exist
        // before renderer() looks for it.
        controller.get().getFragmentManager().executePendingTransactions();
        return controller.get();
    }

    @Test
    public void deviceTwentyMetresNorthIsAYellowPointStraightAboveTheCentre() {
        ActivityController<DeviceScanActivity> controller = startActivity(true);
        assertFalse(menu(controller.get()).findItem(R.id.menu_map).isVisible());
        DeviceScanActivity activity = startMap(controller);
        assertTrue(menu(activity).findItem(R.id.menu_list).isVisible());
        assertTrue(menu(activity).findItem(R.id.menu_scale_200).isVisible());

        // 20 m north gives y = 0.4, so at the default scale one metre is 0.02 map units; x stays 0
        // because the longitude equals the phone's own.
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(LAT + 20 * DEG_PER_M, LON, (short) 4, (short) 1));
        Frame frame = draw(renderer(activity));
        assertEquals(1, frame.pointVertices().size());
        // The colour must match exactly (tolerance 0).
        assertArrayEquals(new float[]{0.75f, 0.75f, 0.0f, 0.6f}, frame.pointColours().get(0), 0f);
        assertArrayEquals(new float[]{0f, 0.4f}, frame.pointVertices().get(0), 1e-4f);

        // Switching to the list removes the GL view, leaving the map container with no children.
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.map_view)).getChildCount());
    }

    @Test
    public void onlyDevicesWithinAHundredMetresAreDrawnFarthestFirstUntilScan() {
        DeviceScanActivity activity = startMap(startActivity(true));
        // From the centre: device 1 is 5 m north, device 2 is 40 m east, and device 3 is 120 m
        // south. Device 2's longitude offset is divided by cos(latitude) so that it spans 40 m
        // east-west.
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(LAT + 5 * DEG_PER_M, LON, (short) 4, (short) 1));
        hear("AA:BB:CC:DD:EE:02", -60, scanRecord(LAT, LON + 40 * DEG_PER_M / Math.cos(Math.toRadians(LAT)), (short) 4, (short) 2));
        hear("AA:BB:CC:DD:EE:03", -60, scanRecord(LAT - 120 * DEG_PER_M, LON, (short) 4, (short) 3));
        // The first device moves out of range: its point stays where it was last heard in range.
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(LAT + 101 * DEG_PER_M, LON, (short) 4, (short) 1));

        Frame frame = draw(renderer(activity));
        assertEquals(2, frame.pointVertices().size());
        // Only two points remain because device 3 at 120 m is beyond 100 m. The 40 m device comes
        // first at x = 40 × 0.02 = 0.8, then device 1 at its old 5 m spot, y = 0.1, since its 101
        // m report was ignored.
        assertArrayEquals(new float[]{0.8f, 0f}, frame.pointVertices().get(0), 1e-3f);
        assertArrayEquals(new float[]{0.4f, 1.0f, 0.4f, 0.3f}, frame.pointColours().get(0), 0f);
        assertArrayEquals(new float[]{0f, 0.1f}, frame.pointVertices().get(1), 1e-3f);
        assertArrayEquals(new float[]{1.0f, 0.2f, 0.6f, 0.75f}, frame.pointColours().get(1), 0f);

        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        // Stop followed by Scan starts over, leaving the frame with no device points.
        assertEquals(0, draw(renderer(activity)).pointVertices().size());
    }

    @Test
    public void scaleItemsSwitchBetweenFiftyAndOneHundred() {
        DeviceScanActivity activity = startMap(startActivity(true));
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(LAT + 20 * DEG_PER_M, LON, (short) 4, (short) 1));
        Frame frame = draw(renderer(activity));
        // At the default scale the first bound texture is 5; the next three, 7, 7 and 8, are the
        // same at every scale.
        assertEquals(Arrays.asList(5, 7, 7, 8), frame.textures.subList(0, 4));

        shadowOf(activity).clickMenuItem(R.id.menu_scale_200);
        assertTrue(menu(activity).findItem(R.id.menu_scale_100).isVisible());
        assertFalse(menu(activity).findItem(R.id.menu_scale_200).isVisible());
        frame = draw(renderer(activity));
        assertEquals(Arrays.asList(6, 7, 7, 8), frame.textures.subList(0, 4));
        // After the 200 item, shapes 1 and 2 start at y 0.3 and 0.1; returning with the 100 item
        // puts shape 1 back at 0.6.
        assertEquals(0.3f, frame.firstVertices.get(1)[1], 1e-6f);
        assertEquals(0.1f, frame.firstVertices.get(2)[1], 1e-6f);
        // Changing the scale clears the points, so a device appears again only after it is heard.
        assertEquals(0, frame.pointVertices().size());
        hear("AA:BB:CC:DD:EE:01", -60, scanRecord(LAT + 20 * DEG_PER_M, LON, (short) 4, (short) 1));
        // The same 20 m now lands at 0.2, half the default, so one metre is 0.01 units at this
        // scale.
        assertArrayEquals(new float[]{0f, 0.2f}, draw(renderer(activity)).pointVertices().get(0), 1e-4f);

        shadowOf(activity).clickMenuItem(R.id.menu_scale_100);
        frame = draw(renderer(activity));
        // The 100 item brings back texture 5 and the default geometry.
        assertEquals(Arrays.asList(5, 7, 7, 8), frame.textures.subList(0, 4));
        assertEquals(0.6f, frame.firstVertices.get(1)[1], 1e-6f);
    }

    @Test
    public void compassTurnsTheMapByTheAverageOfTheLastTenReadings() {
        // Both sensors are added before the activity starts, so they exist when the map registers
        // its listener.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<DeviceScanActivity> controller = startActivity(true);
        DeviceScanActivity activity = startMap(controller);
        // A single listener serves both sensor types.
        assertEquals(1, shadowSensors.getListeners().size());

        // Gravity straight along z means the phone lies flat, which the azimuth example below
        // relies on.
        send(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        // Lying flat, the field (-x, y) gives azimuth atan2(x, y): 0° for (0, 30), 90° for (-30, 0).
        for (int i = 0; i < 10; i++) send(sensors, Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
        // Ten identical 0° readings fill the window of ten.
        assertEquals(0f, renderer(activity).getAngle(), 0.01f);
        for (int i = 0; i < 5; i++) send(sensors, Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
        // Five 90° readings replace the five oldest 0° ones: (5 × 0 + 5 × 90) / 10 = 45.
        assertEquals(45f, renderer(activity).getAngle(), 0.01f);
        // Facing south, readings either side of 180° average to south, not to north.
        for (int i = 0; i < 10; i++) send(sensors, Sensor.TYPE_MAGNETIC_FIELD, i % 2 == 0 ? 1f : -1f, -30f, -40f);
        // The modulo folds the angle into 0 to 360, so south passes whether the renderer reports
        // it as 180 or -180.
        assertEquals(180f, (renderer(activity).getAngle() % 360 + 360) % 360, 0.01f);

        controller.pause();
        // Pausing must unregister the compass listener.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    private static void send(SensorManager sensors, int type, float... values) {
        // Every event carries timestamp 1 and the values in x, y, z order.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1L).build());
    }
}
