/*
 * Drives a running speed calibration through its helper. The test supplies a reference speed from
 * a field it sets, feeds running speed packets, and checks the progress, the refusal of a second
 * start and the final result. The helper writes through a control point on a device that is not
 * connected. A calibration that reaches the sending stage therefore ends SEND_FAILED, while one
 * that ends earlier records its own result. A calibration finishes after CALIBRATION_SAMPLES
 * accepted samples.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Run calibration pairs the sensor's running speed with a reference speed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RunCalibTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Read on every getSpeedData call, so it must be set before the samples that should be paired
     * with it.
     */
    private double referenceMps;

    /**
     * Listeners are not kept, so the reference speed reaches the helper only through getSpeedData.
     */
    private final SpeedProvider reference = new SpeedProvider() {
        @Override
        public void addListener(@NonNull Listener listener) {
        }

        @Override
        public void removeListener(@NonNull Listener listener) {
        }

        @Nullable
        @Override
        public Data getSpeedData() {
            // Each call is stamped with the current time and the field's current speed.
            return new Data(TimeInstant.nowMs(), Speed.fromMetersPerSecond(referenceMps));
        }
    };

    private RunCalib_Helper createHelper() {
        // The helper writes through the given control point characteristic on a device that never
        // connects, so its writes cannot be queued.
        return new RunCalib_Helper(app, new ConnectorFixtures.ControlPointObserver(app, "RUN SENSOR", "00:11:22:33:44:66",
                HardwareConnectorTypes.SensorType.FOOTPOD, ProductType.WAHOO_TICKR_X), BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
    }

    /**
     * Sends the same speed samples times; each packet carries only a speed.
     */
    private static void run(RunCalib_Helper helper, double deviceMps, int samples) {
        for (int i = 0; i < samples; i++) {
            helper.processPacket(new RSCM_Packet().setSpeedMps(deviceMps));
        }
    }

    @Test
    public void speedPairsGiveProgressThenTheFactorIsSent() {
        RunCalib_Helper helper = createHelper();
        referenceMps = 3.3;
        // A start while a calibration is running returns BUSY and leaves the running one in place.
        assertEquals(RunCalibration.Result.SUCCESS, helper.startAutoCalibration(reference));
        assertEquals(RunCalibration.Result.BUSY, helper.startAutoCalibration(reference));

        run(helper, 1.0, 5);                       // slower than a run: not used
        // The 1.0 m/s samples leave progress at 0, so none of them were counted.
        assertEquals(0, helper.getProgress());
        run(helper, 3.0, RunCalib_Helper.CALIBRATION_SAMPLES / 2);
        // Half of CALIBRATION_SAMPLES accepted gives 50, so progress is the accepted samples as a
        // percentage of the total.
        assertEquals(50, helper.getProgress());
        run(helper, 3.0, RunCalib_Helper.CALIBRATION_SAMPLES / 2);
        // The device here is not connected, so the factor cannot be written.
        assertFalse(helper.isCalibrating());
        assertEquals(RunCalibration.Result.SEND_FAILED, helper.getLastCalibrationResult());
        // 1.1 in 1/10000, low byte first.
        assertArrayEquals(new byte[]{(byte) 0xF8, 0x2A}, RunCalib_Helper.encodeFactor(1.1).getData(0));
    }

    @Test
    public void aFactorOutOfRangeOrAStopEndsWithoutSending() {
        RunCalib_Helper helper = createHelper();
        // 10 / 3.0 is about 3.33, which the helper rejects as OUT_OF_RANGE before trying to send.
        referenceMps = 10;
        helper.startAutoCalibration(reference);
        run(helper, 3.0, RunCalib_Helper.CALIBRATION_SAMPLES);
        assertEquals(RunCalibration.Result.OUT_OF_RANGE, helper.getLastCalibrationResult());

        // A finished calibration does not block a new start.
        helper.startAutoCalibration(reference);
        assertTrue(helper.isCalibrating());
        helper.stopAutoCalibration();
        // A stop records STOPPED as the last result.
        assertEquals(RunCalibration.Result.STOPPED, helper.getLastCalibrationResult());
        // A reset goes through the same control point, so it fails to send as well.
        assertEquals(RunCalibration.Result.SEND_FAILED, helper.sendResetCalibration());
    }
}
