/*
 * Checks how firmware revisions are read and compared. Revision strings are wrapped as
 * DEVICE_FIRMWARE_REV packets and fed to a FirmwareVersionHelper, and then the helper's normalised
 * version and the packet's slot are checked. FirmwareVersion.fromJson must return the server list
 * oldest first and match entries by dotted name or by simple number. WBFirmwarePackage.fromFile
 * must return null for a file that is not there.
 */
package com.ralrevio.connector.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.FirmwareVersionHelper;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareVersionTest {

    /**
     * Every helper built here shares one observer fixture set to the product type shown.
     */
    private static final CharacteristicHelper.Observer OBSERVER = new ConnectorFixtures.HelperObserver(ProductType.WAHOO_KICKR);

    /**
     * Goes through Packet.create with the UTF-8 bytes of the text, the same path a characteristic
     * read takes. The casts in the tests rely on that call returning the revision packet class for
     * this type.
     */
    private static Packet revision(String text) {
        return Packet.create(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void revisionReadFromTheDeviceNamesTheVersionAndTheSlot() {
        FirmwareVersionHelper helper = new FirmwareVersionHelper(RuntimeEnvironment.getApplication(), OBSERVER);
        FirmwareRevisionPacket packet = (FirmwareRevisionPacket) revision("002.15.a ");
        helper.processPacket(packet);
        // Trace: "002.15.a " loses the leading zeros, the slot letter and the trailing space,
        // which gives "2.15", and the letter a names the A side.
        assertEquals("2.15", helper.getFirmwareVersion());
        assertEquals(FirmwareLocation.A_SIDE, packet.getCurrentFirmwareLocation());
        // An upgrade is written to the other slot.
        assertEquals(FirmwareLocation.B_SIDE, packet.getCurrentFirmwareLocation().opposite());

        // Without a slot letter the name is kept exactly as given and the location is UNKNOWN,
        // whose opposite is again UNKNOWN.
        FirmwareRevisionPacket noSlot = (FirmwareRevisionPacket) revision("0.7");
        assertEquals("0.7", noSlot.getFirmwareRevisionName());
        assertEquals(FirmwareLocation.UNKNOWN, noSlot.getCurrentFirmwareLocation());
        assertEquals(FirmwareLocation.UNKNOWN, noSlot.getCurrentFirmwareLocation().opposite());
    }

    @Test
    public void aHardwareRevisionThatIsNotAWholeNumberIsPassedOver() {
        FirmwareVersionHelper helper = new FirmwareVersionHelper(RuntimeEnvironment.getApplication(), OBSERVER);
        helper.processPacket(revision("002.15.a "));
        // A hardware revision of "1.0" is not a whole number, so the helper passes over it and the
        // firmware version read earlier stays unchanged.
        helper.processPacket(Packet.create(BTLECharacteristic.Type.DEVICE_HARDWARE_REV, "1.0".getBytes(StandardCharsets.UTF_8)));
        assertEquals("2.15", helper.getFirmwareVersion());
    }

    @Test
    public void serverListIsSortedAndMatchedByNameOrCode() {
        // The input lists the newer entry first, and the result must still come back with 1.9.3
        // first. The trailing comma inside the first object is accepted by the parser.
        List<FirmwareVersion> versions = FirmwareVersion.fromJson("["
                + "{\"firmware_name\":\"TRAINER\",\"firmware_directory\":\"k\",\"firmware_vendor\":\"v\",\"firmware_version\":\"2.1.0\","
                + "\"firmware_comment\":\"c\",\"firmware_version_simple\":210,\"firmware_current_version\":true,},"
                + "{\"firmware_name\":\"TRAINER\",\"firmware_directory\":\"k\",\"firmware_vendor\":\"v\",\"firmware_version\":\"1.9.3\","
                + "\"firmware_comment\":\"c\"}]");
        assertEquals(2, versions.size());
        assertEquals("1.9.3", versions.get(0).getVersion());
        assertTrue(versions.get(1).isCurrentVersion());
        assertTrue(versions.get(1).matches("2.1.0"));
        // "210" matches through firmware_version_simple. The older entry has no simple number, so
        // "193" does not match it even though its digits do.
        assertTrue(versions.get(1).matches("210"));
        assertFalse(versions.get(0).matches("193"));
        // Text that is not JSON gives null rather than an empty list.
        assertNull(FirmwareVersion.fromJson("not json"));
    }

    @Test
    public void aMissingFirmwareFileGivesNoPackage() {
        // Both values of the flag are tried, each with a path that does not exist, and each gives
        // null instead of throwing.
        assertNull(WBFirmwarePackage.fromFile(new File("/nonexistent/fw.hex"), true));
        assertNull(WBFirmwarePackage.fromFile(new File("/nonexistent/fw.zip"), false));
    }
}
