package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/**
 * The internal thermometer: on a device whose temperature sensor is the ambient one, a started workout reads it and
 * the workout page shows each temperature the sensor reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermometerRunTest {

    @Test
    public void workoutPageShowsTheAmbientTemperature() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor thermometer = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        sensors.addSensor(thermometer);
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        LaunchApp.pass(2);
        LaunchApp.press("center_button.down"); // START
        LaunchApp.pass(2);
        LaunchApp.press("down_button.down"); // more fields, down to the temperature
        LaunchApp.press("down_button.down");
        float[] celsius = {21.0f, 30.0f};
        String[] fahrenheit = {"70", "86"};
        for (int t = 0; t < celsius.length; t++) {
            for (int i = 0; i < 6; i++) { // the processor publishes every 5th poll
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(thermometer)
                        .setTimestamp(System.nanoTime()).setValues(new float[]{celsius[t]}).build());
                LaunchApp.pass(1);
            }
            List<String> texts = PageTexts.of(activity);
            int field = texts.indexOf("Temp F");
            assertTrue(texts.toString(), field >= 0 && fahrenheit[t].equals(texts.get(field + 1)));
        }
    }
}
