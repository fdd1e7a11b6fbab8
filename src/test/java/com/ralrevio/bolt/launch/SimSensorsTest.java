/*
 * One test turns on simulated sensors by broadcast, runs discovery, and pairs every sensor whose
 * preferred network is SIM. After stopping discovery, it checks that eight distinct product types
 * were found, that all are connected, and that four of them report positive values. value reads a
 * sensor's instant value for a data type and fails when there is none.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralrevio.bolt.service.sensor.BDiscoveryWakeLocks;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdworkout.StdValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * The simulated sensors, as the debug menu's "Sim Devices" turns them on (the app's ENABLE_SIM broadcast): the
 * sensor discovery page finds them and each one is paired as its pair button does; each is a sensor of its own and
 * gives its values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimSensorsTest {

    private static double value(StdSensor sensor, CruxDataType type) {
        StdValue value = sensor.getValue(CruxDefn.instant(type));
        assertNotNull(sensor + " " + type, value);
        // Only the value's first element is read.
        return value.getValue(0);
    }

    @Test
    public void simDevicesPairAsSeparateSensorsWithTheirValues() {
        LaunchApp.start();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.ralrevio.support.stdsensors.StdDiscoveryManager.ENABLE_SIM"));
        StdDiscoveryManager.get().startDiscovery(BDiscoveryWakeLocks.BOLT);
        // The looper runs once after discovery starts, so posted work from the broadcast and from
        // discovery runs before the sensors are listed.
        LaunchApp.runLooper();
        // Keyed by product type, so two sims of the same type count once, and the size check below
        // would catch that.
        Map<ProductType, StdSensor> sims = new EnumMap<>(ProductType.class);
        for (StdSensor sensor : StdSensorManager.get().getSensors()) {
            if (sensor.getPreferredNetworkType() == NetworkType.SIM) {
                sims.put(sensor.getProductType(), sensor);
                // Each sim is paired while discovery is still running, before it is stopped below.
                StdSensorProfileManager.get().pair(sensor, 65535, null);
            }
        }
        StdDiscoveryManager.get().stopDiscovery(BDiscoveryWakeLocks.BOLT);
        // Several looper runs let the paired sensors connect and produce values before the checks.
        for (int i = 0; i < 5; i++) LaunchApp.runLooper();

        // Exactly eight simulated product types are expected; any change to the simulated set
        // changes this count.
        assertEquals(8, sims.size());
        for (StdSensor sensor : sims.values()) {
            assertTrue(sensor.toString(), sensor.isConnected());
        }
        assertTrue(value(sims.get(ProductType.GENERIC_HEARTRATE), CruxDataType.HEARTRATE) > 0);
        assertTrue(value(sims.get(ProductType.GENERIC_BIKE_POWER), CruxDataType.POWER_BIKE) > 0);
        assertTrue(value(sims.get(ProductType.WAHOO_RPM_SPEED), CruxDataType.SPEED_BIKE) > 0);
        assertTrue(value(sims.get(ProductType.WAHOO_RPM), CruxDataType.CADENCE_BIKE) > 0);
    }
}
