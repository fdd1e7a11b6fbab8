/*
 * Tests an ANT+ power meter device through the plugin access API. A plugin package is installed on
 * Robolectric's package manager so that access is granted, and the grant arrives on the main
 * looper. The test then passes the grant to the device's private receiver by reflection, and plays
 * the meter by calling the calculated power receiver that the device set on the pcc. Power lands
 * in the device's CPMM_Helper, where readings above 2000 W are dropped. Other tests cover refused
 * access, crank torque accumulation and the factory's choice of device class.
 */
package com.ralrevio.connector.conn.devices.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * An ANT+ power meter reached through the ANT stand-in: access is granted by the stand-in's
 * plugin, and the test plays the meter by handing values to the receivers the device subscribed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ANTDevicePowerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static final BaseDevice.Observer OBSERVER = ConnectorFixtures.DEVICE_OBSERVER;

    /**
     * Reads a private field by reflection. cls must be the class that declares the field, because
     * getDeclaredField does not search superclasses; a renamed field throws NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Registers a package under the plugin's package name so access requests find their
     * dependency; without it they return DEPENDENCY_NOT_INSTALLED, as the refusal test shows.
     */
    private void installPlugins() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dsi.ant.plugins.antplus";
        info.versionName = "3.6.0";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void calculatedPowerFromThePluginReachesBikePower() throws Exception {
        installPlugins();
        // Device number 4321, the same number used in the access request below.
        ANTDevicePower device = new ANTDevicePower(app, new ANTConnectionParams(ANTSensorType.ANTPLUS_BIKE_POWER, 4321, 0), OBSERVER);
        device.init();

        // The plugin grants access on the main thread.
        final List<AntPlusBikePowerPcc> granted = new ArrayList<>();
        AntPlusBikePowerPcc.requestAccess(app, 4321, 0, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
            @Override
            public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                assertEquals(RequestAccessResult.SUCCESS, resultCode);
                granted.add(result);
            }
        }, null);
        // Runs the queued main-thread work, so the access callback has filled granted before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AntPlusBikePowerPcc pcc = granted.get(0);

        // The grant goes to the device's own receiver, which subscribes to the pcc.
        ((AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>) field(device, ANTDevicePower.class, "mPluginAccessResultReceiver"))
                .onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        AntPlusBikePowerPcc.ICalculatedPowerReceiver power =
                (AntPlusBikePowerPcc.ICalculatedPowerReceiver) field(pcc, AntPlusBikePowerPcc.class, "mCalculatedPowerReceiver");
        // A non-null receiver shows that the device subscribed to calculated power when it got the
        // grant.
        assertNotNull(power);

        // Event time 1000, no flags, a crank torque source and 250 W.
        power.onNewCalculatedPower(1000, EnumSet.noneOf(EventFlag.class), AntPlusBikePowerPcc.DataSource.CRANK_TORQUE_DATA, new BigDecimal("250"));
        // The calculated power is decoded into the device's own CPMM_Helper, which the test reads
        // back.
        CPMM_Helper helper = device.getCharacteristicHelper(CPMM_Helper.class);
        assertEquals(250, helper.getBikePowerData().getInstantaneousPower().asWatts(), 0.01);

        // Above 2000 W is not a reading: the last power stays.
        power.onNewCalculatedPower(2000, EnumSet.noneOf(EventFlag.class), AntPlusBikePowerPcc.DataSource.CRANK_TORQUE_DATA, new BigDecimal("2500"));
        assertEquals(250, helper.getBikePowerData().getInstantaneousPower().asWatts(), 0.01);
        // Disconnects the device so it does not outlive the test.
        device.disconnect();
    }

    @Test
    public void withoutThePluginsAccessIsRefused() {
        // This test installs no plugin package.
        final List<RequestAccessResult> results = new ArrayList<>();
        AntPlusBikePowerPcc.requestAccess(app, 1, 0, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
            @Override
            public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                assertNull(result);
                results.add(resultCode);
            }
        }, null);
        // Lets the refusal callback run before results is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RequestAccessResult.DEPENDENCY_NOT_INSTALLED, results.get(0));
    }

    @Test
    public void ctfTorqueAccumulatesPerCrankEventInEitherOrder() {
        final List<Double> accum = new ArrayList<>();
        // Captures each accumulated torque, and asserts that every report is for the crank.
        ANTDevicePowerTorqueAccumulator accumulator = new ANTDevicePowerTorqueAccumulator() {
            @Override
            void onAccumTorqueNm(double torqueNm, @NonNull BikeTorque.TorqueSource torqueSource) {
                assertEquals(BikeTorque.TorqueSource.CRANK, torqueSource);
                accum.add(torqueNm);
            }
        };
        accumulator.addRawCtfData(0, 10);      // first event count only sets the base
        accumulator.addTorqueNm(0, 30);
        assertTrue(accum.isEmpty());

        // Count 10 to 12 is two events with torque 20 each, so the first report is 40. The torque
        // 30 sent before any event base is not counted.
        accumulator.addRawCtfData(1000, 12);   // two new events, torque arrives after
        accumulator.addTorqueNm(1000, 20);
        // The torque 25 is held until count 13 arrives, adding one event: 40 + 25 = 65, a running
        // total.
        accumulator.addTorqueNm(2000, 25);     // torque arrives before its event
        accumulator.addRawCtfData(2000, 13);
        accumulator.addRawCtfData(3000, 13);   // a repeated count adds nothing
        // Count 13 again is no new event, so 99 is never reported.
        accumulator.addTorqueNm(3000, 99);
        // Two reports in all, each the running total after a new crank event.
        assertEquals(2, accum.size());
        assertEquals(40, accum.get(0), 1e-9);
        assertEquals(65, accum.get(1), 1e-9);
    }

    @Test
    public void factoryPicksTheDeviceClassOfEachSensorType() {
        // Each sensor type yields a device of its own class: power, muscle oxygen, Crux and speed.
        assertTrue(ANTDeviceFactory.create(app, new ANTConnectionParams(ANTSensorType.ANTPLUS_BIKE_POWER, 1, 0), OBSERVER) instanceof ANTDevicePower);
        assertTrue(ANTDeviceFactory.create(app, new ANTConnectionParams(ANTSensorType.ANTPLUS_MUSCLE_OXYGEN, 2, 0), OBSERVER) instanceof ANTDeviceMoxy);
        assertTrue(ANTDeviceFactory.create(app, new ANTConnectionParams(ANTSensorType.ANT_PIONEER_PM_L, 3, 0), OBSERVER) instanceof ANTDeviceCrux);
        assertTrue(ANTDeviceFactory.create(app, new ANTConnectionParams(ANTSensorType.ANTPLUS_BIKE_SPEED, 4, 0), OBSERVER) instanceof ANTDeviceSpeed);
    }
}
