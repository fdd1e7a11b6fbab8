/*
 * Checks that Encoder and Decoder use the same little-endian layout and are read in the same order
 * as written. It also checks that the latch writers clamp values to the field range, that a byte
 * only counts as true when it is 1, and that Decode.unsignedBits reads bit ranges across byte
 * edges.
 */
package com.ralrevio.common.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncoderDecoderTest {

    @Test
    public void valuesEncodedLittleEndianDecodeBackInOrder() {
        Encoder encoder = new Encoder();
        encoder.uint8(200);
        encoder.uint16(0x1234);
        encoder.sint16(-2);
        encoder.uint32(0xFFFFFFFEL);
        encoder.stringWithLen("hi");
        encoder.bool(true);
        encoder.double_(-1.5);

        byte[] bytes = encoder.toByteArray();
        // 200 is written as one byte. 0x1234 is written low byte first, as 0x34 then 0x12, and -2
        // as a 16-bit value becomes 0xFE 0xFF.
        assertArrayEquals(new byte[]{(byte) 200, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, java.util.Arrays.copyOf(bytes, 5));

        Decoder decoder = new Decoder(bytes);
        assertEquals(200, decoder.uint8());
        assertEquals(0x1234, decoder.uint16());
        assertEquals(-2, decoder.sint16());
        assertEquals(0xFFFFFFFEL, decoder.uint32());
        assertEquals("hi", decoder.stringWithLen());
        assertTrue(decoder.bool());
        assertEquals(-1.5, decoder.double_(), 0);
        // The decoder ends with no bytes left, so the reads used exactly the bytes the writes
        // produced.
        assertEquals(0, decoder.remaining());
    }

    @Test
    public void latchedEncodingClampsToTheFieldRange() {
        Encoder encoder = new Encoder();
        // 300 is clamped to 255 and -5 to 0. 40000 is above the signed 16-bit range and is written
        // as Short.MAX_VALUE (32767).
        encoder.uint8_latch(300);
        encoder.uint8_latch(-5);
        encoder.sint16_latch(40000);
        Decoder decoder = new Decoder(encoder.toByteArray());
        assertEquals(255, decoder.uint8());
        assertEquals(0, decoder.uint8());
        assertEquals(Short.MAX_VALUE, decoder.sint16());
    }

    @Test
    public void onlyOneCountsAsTrue() {
        // The byte 2 decodes as false, not true, so a boolean is true only for the value 1.
        Decoder decoder = new Decoder(new byte[]{1, 2, 0});
        assertTrue(decoder.bool());
        assertFalse(decoder.bool());
        assertFalse(decoder.bool());
    }

    @Test
    public void bitsStartingMidByteAreReadFromBothBytes() {
        // Bits 4 to 11: the high nibble of the first byte, then the low nibble of the second.
        assertEquals(0xBA, Decode.unsignedBits(new byte[]{(byte) 0xA0, 0x0B}, 4, 8));
    }
}
