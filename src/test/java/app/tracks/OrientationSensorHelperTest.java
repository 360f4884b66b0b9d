/*
 * Drives OrientationSensorHelper with synthetic accelerometer and magnetometer readings through
 * Robolectric's sensor manager shadow and collects each azimuth it reports. One pattern of
 * readings is replayed under three display rotations: the device lies flat with the field along
 * +x. Each replay checks how the screen's rotation turns the reported heading. The helper is then
 * stopped and must report nothing more.
 */
package app.tracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorHelperTest {
    /**
     * Assigned by the test before any call to send, which posts readings through this manager's
     * shadow.
     */
    private SensorManager manager;

    /**
     * Posts the same reading the given number of times to every registered listener, with
     * timestamps 0 up to times-1.
     */
    private void send(Sensor sensor, int times, float... values) {
        for (int i = 0; i < times; i++) {
            shadowOf(manager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(i).build());
        }
    }

    @Test
    public void everySeventhEventGivesTheAzimuth() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(manager).addSensor(acc);
        shadowOf(manager).addSensor(mag);
        List<Float> azimuths = new ArrayList<>();
        OrientationSensorHelper helper = new OrientationSensorHelper(activity);
        helper.setListener(azimuths::add);
        helper.startListening();

        // Lying flat; magnetic north along the device's x axis, so its top points west.
        send(acc, 7, 0f, 0f, 9.81f);
        send(mag, 6, 20f, 0f, -40f);
        // Seven accelerometer readings and six magnetic ones give nothing; the seventh magnetic
        // reading gives the first azimuth, and each later batch of seven magnetic readings gives
        // exactly one more.
        assertTrue(azimuths.isEmpty());
        send(mag, 1, 20f, 0f, -40f);
        assertEquals(1, azimuths.size());
        // Azimuths are in degrees: the field's horizontal part lies along +x, so the device's y
        // axis points 90 degrees west of north, giving -90.
        assertEquals(-90f, azimuths.get(0), 0.5f);

        // Turned to landscape, the screen's top is the device's x axis: north.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(mag, 7, 20f, 0f, -40f);
        assertEquals(0f, azimuths.get(1), 0.5f);
        // Turned the other way, the screen's top is the device's -x axis: south. Lying flat, it
        // has no roll.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        send(mag, 7, 20f, 0f, -40f);
        // Math.abs is used because a heading due south may come out as either 180 or -180.
        assertEquals(180f, Math.abs(azimuths.get(2)), 0.5f);
        float[] r = new float[16], o = new float[3];
        // Rebuilds the flat-device rotation matrix directly so that the roll can be read;
        // computeOrientation runs while the display is still at ROTATION_270.
        SensorManager.getRotationMatrix(r, null, new float[] {0f, 0f, 9.81f}, new float[] {20f, 0f, -40f});
        helper.computeOrientation(r, o);
        assertEquals(0f, o[2], 0.01f);

        helper.stopListening();
        send(mag, 7, 20f, 0f, -40f);
        // Still three: after stopListening the seven further readings reach no listener.
        assertEquals(3, azimuths.size());
    }
}
