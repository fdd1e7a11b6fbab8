/*
 * Builds characteristic values by hand and feeds them to a fresh helper's processPacket in each
 * test, then reads what the helper reports. The checks cover heart rate in both widths with
 * out-of-range readings ignored, instantaneous power, and cadence from both CSC and legacy power
 * packets. They also cover RFLKT button bits and the thread that gym-power listeners run on. Every
 * helper except the RFLKT one shares the one OBSERVER. The last test shows that an empty value
 * yields no packet at all.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrevio.connector.ConnectorFixtures.bytes;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Characteristic bytes, decoded as the BTLE device decodes them, reach the capability data of the
 * helpers it registers for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtleDecodingTest {

    /**
     * Static, so every test reuses this one observer; it carries the GENERIC_HEARTRATE product
     * type whichever helper receives it.
     */
    private static final CharacteristicHelper.Observer OBSERVER = new ConnectorFixtures.HelperObserver(ProductType.GENERIC_HEARTRATE);

    @Test
    public void heartrateInEightAndSixteenBitFormsAndImplausibleValuesDropped() {
        HRM_Helper helper = new HRM_Helper(OBSERVER);
        // A helper that has seen no packet has no heart-rate data yet.
        assertNull(helper.getHeartrateData());

        // Flags 0x00 mean an 8-bit value: the next byte, 72, is the bpm.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT, bytes(0x00, 72)));
        assertEquals(72, helper.getHeartrateData().getHeartrateBpm());

        // Flag bit 0 says the value is 16 bits, low byte first.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT, bytes(0x01, 0xB4, 0x00)));
        // 0xB4, 0x00 read low byte first is 0x00B4 = 180.
        assertEquals(180, helper.getHeartrateData().getHeartrateBpm());

        // 0 and 230 or more are not heart rates: the last reading stays.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT, bytes(0x00, 0)));
        // 0x2C, 0x01 is 0x012C = 300, at or above 230, so this reading is dropped, as is the 0
        // before it.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT, bytes(0x01, 0x2C, 0x01)));
        assertEquals(180, helper.getHeartrateData().getHeartrateBpm());
    }

    @Test
    public void cyclingPowerMeasurement() {
        CPMM_Helper helper = new CPMM_Helper(OBSERVER);
        // No flags, instantaneous power 250 W.
        helper.processPacket(Packet.create_CPMM_Packet(bytes(0x00, 0x00, 0xFA, 0x00), false));
        assertNotNull(helper.getBikePowerData());
        // 0xFA, 0x00 low byte first is 250 W.
        assertEquals(250, helper.getBikePowerData().getInstantaneousPower().asWatts(), 0.01);
    }

    @Test
    public void gymPowerListenersAreCalledOnTheCallbackHandler() throws InterruptedException {
        final GenericPowerHelper helper = new GenericPowerHelper(OBSERVER);
        final List<Thread> calledOn = new ArrayList<>();
        // The listener records the thread it runs on.
        helper.addListener(data -> calledOn.add(Thread.currentThread()));
        // Flags (three bytes): elapsed time (bit 6), energy (bit 17), power (bit 20); 10 s, 5 kcal, 150 W.
        Thread gatt = new Thread(() -> helper.processPacket(Packet.create(BTLECharacteristic.Type.GYMCONN_FE_MEASUREMENT,
                bytes(0x43, 0x00, 0x12, 10, 0, 5, 0, 150, 0))));
        // processPacket runs on a separate thread, standing in for a GATT callback. The join
        // ensures the packet has been handled before the main looper is drained.
        gatt.start();
        gatt.join();
        // Drains the main looper so work the helper posted there runs now.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one listener call, and it ran on the main looper's thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), calledOn);
    }

    @Test
    public void legacyPowerMeasurementCrankRevolutionsGiveCadence() {
        CPMM_Helper helper = new CPMM_Helper(OBSERVER);
        // Legacy form, crank flag (bit 3): 250 W, 10 revolutions at 1 s, then 11 at 2 s (ticks of 1/1024 s).
        helper.processPacket(Packet.create_CPMM_Packet(bytes(0x08, 0x00, 0xFA, 0x00, 10, 0, 0x00, 0x04), true));
        helper.processPacket(Packet.create_CPMM_Packet(bytes(0x08, 0x00, 0xFA, 0x00, 11, 0, 0x00, 0x08), true));
        // Worked through: one crank revolution between tick 0x0400 (1024, 1 s) and tick 0x0800
        // (2048, 2 s) is 1 rev/s, which is 60 rpm, within 0.5.
        assertEquals(60, helper.getCrankRevsData().getCrankSpeed().asRpm(), 0.5);
    }

    @Test
    public void crankRevolutionsGiveCadence() {
        CSCM_Helper helper = new CSCM_Helper(OBSERVER);
        // Crank data only: 10 revolutions at 1 s, then 11 at 2 s (ticks of 1/1024 s).
        helper.processPacket(Packet.create(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, bytes(0x02, 10, 0, 0x00, 0x04)));
        helper.processPacket(Packet.create(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, bytes(0x02, 11, 0, 0x00, 0x08)));
        // Same numbers as the legacy power case: one revolution in 1024 ticks gives 60 rpm.
        assertEquals(60, helper.getCrankRevsData().getCrankSpeed().asRpm(), 0.5);
    }

    @Test
    public void aHeldDisplayButtonReadsPressed() {
        Application app = RuntimeEnvironment.getApplication();
        // The RFLKT helper gets a control-point observer (display sensor, RFLKT product) and both
        // its control-point characteristic types.
        RFLKT_Helper helper = new RFLKT_Helper(new ConnectorFixtures.ControlPointObserver(app, "RFLKT", "00:11:22:33:44:66",
                HardwareConnectorTypes.SensorType.DISPLAY, ProductType.WAHOO_RFLKT),
                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, app);
        // Display state: timestamp, page 0, button bits, where the RFLKT clears the bit of a held button.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, bytes(0x01, 0, 0, 0, 0xFE, 0xFF)));
        // 0xFE clears only the lowest bit of the first button byte, and the test expects that bit
        // to be NORTH_EAST's; NORTH_WEST's bit is still set, so it reads released.
        assertTrue(helper.isButtonPressed(DisplayButtonPosition.NORTH_EAST));
        assertFalse(helper.isButtonPressed(DisplayButtonPosition.NORTH_WEST));
    }

    @Test
    public void emptyCharacteristicValueGivesNoPacket() {
        // An empty value is answered with null, not with a packet.
        assertNull(Packet.create(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT, new byte[0]));
    }
}
