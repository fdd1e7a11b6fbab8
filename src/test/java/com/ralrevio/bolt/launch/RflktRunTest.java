/*
 * Scripts a BLE display peer with two services and canned answers to its control-point writes,
 * pairs it as a display sensor and lets the app connect. After the peer notifies acceptance, the
 * raw DTCP writes are rebuilt into the uploaded configuration by upload. Their string texts are
 * then parsed by texts and checked against the app's DisplayConfiguration through binaryKey. The
 * test then rides, starts a workout and decodes the element update packets with elementValues to
 * check speed and distance in miles.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.support.stdsensors.StdSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The RFLKT as a remote display, played by the host over BLE: paired, it connects, the rider confirms the
 * connection on it, the app uploads its display configuration (hash, then the data with its CRC) and then sends the
 * values it shows as the rider rides: the speed and the workout's distance, read here from what the RFLKT received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RflktRunTest {

    private static final UUID DCP = wahoo(0xE006); // display control point
    private static final UUID DTCP = wahoo(0xE007); // data transfer control point
    private static final UUID WCCP = wahoo(0xE009); // connection control point
    /**
     * The same value goes back in every set-up reply and in the acceptance notification.
     */
    private static final int CONNECTION_ID = 7;
    /**
     * 10 m/s is 10 * 3600 / 1609.344, about 22.37 mph.
     */
    private static final double SPEED_MPS = 10;
    /**
     * Metres in a statute mile, to turn the SI speed and distance into the mph and miles the
     * display shows.
     */
    private static final double M_PER_MI = 1609.344;

    @Test
    public void rflktTakesTheConfigurationThenSpeedAndDistance() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BlePeer rflkt = new BlePeer("C0:11:22:33:44:66", "RFLKT")
                .service(wahoo(0xEE02), DCP, WCCP).service(wahoo(0xEE03), DTCP);
        // each step of the connection set-up answered with the connection's id
        rflkt.characteristic(WCCP).responder = request -> request[0] >= 2 && request[0] <= 6
                ? new byte[]{1, request[0], 1, CONNECTION_ID} : null;
        // a configuration it doesn't hold (the hash differs), then each transfer step done
        rflkt.characteristic(DTCP).responder = request -> {
            // The request's first byte picks the answer; upload reads the same first byte to tell
            // transfer starts from data packets.
            switch (request[0]) {
                case 10: return new byte[]{1, 10, 2};
                // Type 3 is the transfer start that upload takes the length and CRC from.
                case 3: return new byte[]{1, 3, 1};
                // Data packets are acknowledged with their own sequence byte, request[1], the byte
                // upload matches on.
                case 5: return new byte[]{2, request[1]};
                case 7: return new byte[]{1, 7, 1};
                // Any other request type gets no reply.
                default: return null;
            }
        };
        LaunchApp.start();
        LaunchApp.pass(6);
        // The returned sensor is kept for its connection, which later yields the Rflkt capability.
        StdSensor sensor = rflkt.pair(HardwareConnectorTypes.SensorType.DISPLAY);
        rflkt.connectWhenAsked();
        LaunchApp.pass(3);
        rflkt.notify(WCCP, (byte) 6, (byte) CONNECTION_ID, (byte) 1); // the rider accepts on the RFLKT
        LaunchApp.pass(5);

        Rflkt display = (Rflkt) sensor.getSensorConnection().getCurrentCapability(Capability.CapabilityType.Rflkt);
        DisplayConfiguration config = display.getDisplayConfiguration();
        assertNotNull(config);
        // The app's own record of the upload must say it loaded, besides the bytes checked below.
        assertEquals(Rflkt.LoadConfigResult.SUCCESS, display.getLastLoadConfigResult());
        // A live list of every DTCP write in order: read now for the upload and again after the
        // ride for element updates, each picking its packets by first byte.
        List<byte[]> received = rflkt.characteristic(DTCP).written;
        // Labels are looked up by binary key, found from the element's update key in the app's
        // configuration.
        Map<Integer, String> labels = texts(upload(received), config);
        assertEquals("SPEED MPH", labels.get(binaryKey(config, "SPEED_CURRENT.units")));
        assertEquals("DISTANCE MI", labels.get(binaryKey(config, "DISTANCE_WORKOUT.units")));

        // Five seconds before START, then 30 s of workout, so the workout distance is 30 * 10 =
        // 300 m, about 0.186 mi.
        LaunchApp.ride(5, SPEED_MPS);
        LaunchApp.press("center_button.down"); // START
        LaunchApp.ride(30, SPEED_MPS);
        Map<Integer, String> shown = elementValues(received);
        // For a one-fraction-byte number the text is the whole and fraction joined by a dot, as
        // elementValues builds it.
        float speed = Float.parseFloat(shown.get(binaryKey(config, "SPEED_CURRENT.value")));
        assertEquals(SPEED_MPS * 3600 / M_PER_MI, speed, 0.1); // mph
        float distance = Float.parseFloat(shown.get(binaryKey(config, "DISTANCE_WORKOUT.value")));
        assertEquals(30 * SPEED_MPS / M_PER_MI, distance, 0.1); // mi
    }

    private static UUID wahoo(int code) {
        // The code fills the four hex digits of a fixed template in lower case, so 0xE006 gives
        // "e006".
        return UUID.fromString(String.format("a026%04x-0a7d-4ab3-97fa-f1500f9feb8b", code));
    }

    /**
     * The configuration as the RFLKT took it in: the data packets' payloads (the hash, then the data), each taken when
     * its sequence byte is the next one (a packet the app sends again, as it does when a notification changed the
     * value under its write, is taken once), of the length the transfer's start named, checked against its CRC and the
     * hash.
     */
    private static byte[] upload(List<byte[]> received) {
        byte[] init = null;
        ByteArrayOutputStream payloads = new ByteArrayOutputStream();
        // The sequence byte the next data packet must carry; reset at each start so only the last
        // transfer counts.
        int sequence = 0;
        for (byte[] packet : received) {
            // A new transfer start drops the payloads of any earlier one.
            if (packet[0] == 3) {
                init = packet;
                payloads.reset();
                sequence = 0;
            } else if (packet[0] == 5 && packet[1] == (byte) sequence) {
                // The payload is everything after the type and sequence bytes.
                payloads.write(packet, 2, packet.length - 2);
                sequence++;
            }
        }
        assertNotNull("no transfer started", init);
        // Little-endian 16-bit: bytes 0x34, 0x12 give 0x1234, that is 4660.
        int length = (init[2] & 0xFF) | (init[3] & 0xFF) << 8;
        int crc = (init[4] & 0xFF) | (init[5] & 0xFF) << 8;
        byte[] all = payloads.toByteArray();
        // Only the length of this hash is used, not its bytes.
        int hashLength = BTLEDataStream.computeHash(new byte[0]).length;
        // The data follows the hash; anything past the named length is dropped.
        byte[] data = Arrays.copyOfRange(all, hashLength, hashLength + length);
        assertEquals(crc, BTLEDataStream.computeCRC16(data));
        // The hash sent first must be the hash of the data that follows it.
        assertArrayEquals(BTLEDataStream.computeHash(data), Arrays.copyOf(all, hashLength));
        return data;
    }

    /**
     * The texts of the configuration's string elements by their keys, read by the display format's version 1 layout:
     * version, id, button codes, then each page (type, key, hidden, element count) with its elements (type, key,
     * hidden, frame; a string's alignment, font, colour, scroll, delay and text; a rectangle's two colours).
     */
    private static Map<Integer, String> texts(byte[] cfg, DisplayConfiguration config) {
        // Only layout version 1 is read.
        assertEquals(1, cfg[0]);
        // cfg[1] is the id's length; the id starts at index 2.
        int i = 2;
        assertEquals(config.getId(), new String(cfg, i, cfg[1], StandardCharsets.US_ASCII));
        i += cfg[1];
        // Skips the button codes: one length byte, then that many bytes.
        i += 1 + cfg[i];
        Map<Integer, String> texts = new HashMap<>();
        // Each page header is four bytes, with the element count in its fourth.
        for (int pages = cfg[i++]; pages > 0; pages--) {
            int elements = cfg[i + 3];
            i += 4;
            for (; elements > 0; elements--) {
                // An element header is seven bytes: type, key, hidden and a four-byte frame.
                int type = cfg[i];
                // Masked so keys above 127 read as 128 to 255, not negative.
                int key = cfg[i + 1] & 0xFF;
                i += 7;
                if (type == DisplayElement.Type.STRING) {
                    // Five bytes of string attributes precede the text's length byte; the text
                    // follows it.
                    int length = cfg[i + 5];
                    texts.put(key, new String(cfg, i + 6, length, StandardCharsets.US_ASCII));
                    i += 6 + length;
                } else if (type == DisplayElement.Type.RECT) {
                    // A rectangle adds just its two colour bytes.
                    i += 2;
                } else {
                    throw new AssertionError("element type " + type);
                }
            }
        }
        // Every byte must be consumed, so the layout read matches the upload exactly.
        assertEquals(cfg.length, i);
        return texts;
    }

    /**
     * The last text each element was sent in the element updates (page, item count, then per item its key and a
     * whole number, a number with one fraction byte, a visibility flag or a text).
     */
    private static Map<Integer, String> elementValues(List<byte[]> received) {
        Map<Integer, String> values = new HashMap<>();
        for (byte[] packet : received) {
            // Only element update packets count; transfer starts and data packets are skipped.
            if (packet[0] != 11) {
                continue;
            }
            // packet[2] is the item count; items start at index 3, each a key byte and a type
            // byte, then its value.
            for (int item = 0, i = 3; item < packet[2]; item++) {
                int key = packet[i++] & 0xFF;
                switch (packet[i++]) {
                    case 10:
                        // One unsigned byte, so a speed of 22 reads "22".
                        values.put(key, String.valueOf(packet[i++] & 0xFF));
                        break;
                    case 11:
                        // Whole and fraction bytes joined by a dot: 22 and 4 give "22.4".
                        values.put(key, (packet[i] & 0xFF) + "." + (packet[i + 1] & 0xFF));
                        i += 2;
                        break;
                    case 9:
                        // A visibility flag is skipped, not recorded.
                        i++;
                        break;
                    default:
                        // Any other type is a length-prefixed ASCII text; later packets overwrite
                        // earlier ones, so the last value wins.
                        int length = packet[i++];
                        values.put(key, new String(packet, i, length, StandardCharsets.US_ASCII));
                        i += length;
                }
            }
        }
        return values;
    }

    /**
     * Searches every page's elements and returns the first match; an unknown update key fails with
     * that key as its message.
     */
    private static int binaryKey(DisplayConfiguration config, String updateKey) {
        for (DisplayPage page : config.getPages()) {
            for (DisplayElement element : page.getAllElements()) {
                if (element.getUpdateKey().equals(updateKey)) {
                    return element.getBinaryKey();
                }
            }
        }
        throw new AssertionError(updateKey);
    }
}
