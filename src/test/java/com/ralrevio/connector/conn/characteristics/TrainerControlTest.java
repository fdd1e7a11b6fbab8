/*
 * Checks the bytes that each trainer request class builds with its static encodeRequest: ERG, sim,
 * resistance, grade and wind speed. Each request is an op code followed by fields written low byte
 * first. It then checks that a trainer response processed by the helper sets the mode and ERG
 * power. It also checks the helper's send methods on a device that cannot queue writes.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.ralrevio.connector.ConnectorFixtures.bytes;

import android.app.Application;

import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeErgPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeSimPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * Trainer control as the trainer helper encodes it for the trainer control point, and the trainer's
 * answers read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrainerControlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private CPMCPW_Helper createHelper() {
        // The observer's device is never connected, so every send from this helper fails.
        return new CPMCPW_Helper(new ConnectorFixtures.ControlPointObserver(app, "TRAINER", "00:11:22:33:44:55",
                HardwareConnectorTypes.SensorType.BIKE_POWER, ProductType.WAHOO_KICKR), app);
    }

    @Test
    public void ergSimAndResistanceAreEncodedAsTheTrainerReadsThem() {
        // Op code 0x42, then the watts on 16 bits low byte first: 200 is the bytes 200, 0.
        assertArrayEquals(bytes(0x42, 200, 0), CPMCPWR_SetModeErgPacket.encodeRequest(200));

        // 80 kg in 1/100 kg, rolling resistance 0.004 in 1/10000, wind resistance 0.5 in 1/1000.
        assertArrayEquals(bytes(0x43, 0x40, 0x1F, 40, 0, 0xF4, 0x01), CPMCPWR_SetModeSimPacket.encodeRequest(80f, 0.004f, 0.5f));

        // Resistance 0.25 is sent inverted on 14 bits: 12287.
        assertArrayEquals(bytes(0x40, 0xFF, 0x2F), CPMCPWR_SetModeResPacket.encodeRequest(0.25f));

        // Level grade is the middle of the 16-bit range.
        assertArrayEquals(bytes(0x46, 0xFF, 0x7F), CPMCPWR_SetGradePacket.encodeRequest(0f));
    }

    @Test
    public void aWindSpeedAtTheUpperLimitIsSentAsTheLargestValue() {
        // Op code 0x47 followed by 0xFFFF.
        assertArrayEquals(bytes(0x47, 0xFF, 0xFF), CPMCPWR_SetWindSpeedPacket.encodeRequest(40f));
    }

    @Test
    public void theTrainersAnswerConfirmsTheMode() {
        CPMCPW_Helper helper = createHelper();
        // Integer.MIN_VALUE means no ERG power is known yet.
        assertEquals(Integer.MIN_VALUE, helper.getErgModePower());

        // Response op code, the op code answered, SUCCESS, one status byte, then the watts echoed.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
                bytes(0x01, 0x42, 0x01, 0x00, 200, 0)));
        // The mode and power come only from the processed response, since nothing was sent.
        assertEquals(Kickr.BikeTrainerMode.ERG, helper.getBikeTrainerMode());
        assertEquals(200, helper.getErgModePower());
    }

    @Test
    public void aWriteTheDeviceCannotQueueIsReportedAndBadValuesRefused() {
        CPMCPW_Helper helper = createHelper();
        // Both sends return false because the device's queue takes no command.
        assertFalse(helper.sendSetErgMode(150));
        assertFalse(helper.sendSetSimMode(80f, 0.004f, 0.5f));
        try {
            // 1.5 is outside 0 to 1 and must throw IllegalArgumentException. The catch returns to
            // pass the test; falling through to the AssertionError fails it.
            helper.sendSetResistanceMode(1.5f);
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("a resistance above 1 must be refused");
    }
}
