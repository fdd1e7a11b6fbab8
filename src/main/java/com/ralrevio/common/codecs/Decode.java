/*
 * Static helpers that turn raw bytes into Java values. Multi-byte readers take their bytes least
 * significant first (b0 lowest), so they decode little-endian fields. Signed readers reverse the
 * bytes into a big-endian BigInteger to get two's-complement sign extension. Unsigned readers mask
 * each byte through uint8 and shift it into place. Other helpers test single bits, expand bytes to
 * flag arrays, format hardware-address strings and compute a CRC through Crc16.
 */
package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Read data buffers.
 */
public class Decode {

    /**
     * Single-bit masks for positions 0 to 15, meant for flagSet.
     */
    public static final int BIT0 = 0x0001;
    public static final int BIT1 = 0x0002;
    public static final int BIT2 = 0x0004;
    public static final int BIT3 = 0x0008;
    public static final int BIT4 = 0x0010;
    public static final int BIT5 = 0x0020;
    public static final int BIT6 = 0x0040;
    public static final int BIT7 = 0x0080;
    public static final int BIT8 = 0x0100;
    public static final int BIT9 = 0x0200;
    public static final int BIT10 = 0x0400;
    public static final int BIT11 = 0x0800;
    public static final int BIT12 = 0x1000;
    public static final int BIT13 = 0x2000;
    public static final int BIT14 = 0x4000;
    public static final int BIT15 = 0x8000;

    /**
     * The index is limited to one byte's bits. A sign-extended negative byte still tests
     * correctly, because every mask used here is at most 0x80.
     */
    public static boolean bit(int b, int idx) {
        if (idx < 0 || idx > 7) throw new IllegalArgumentException("" + idx);
        int mask = 1 << idx;
        return (b & mask) > 0;
    }

    /**
     * Bit 0 is the LSB of data[0]. For example, bitIdx 10 reads byte 1, bit 2.
     */
    public static boolean bit(@NonNull byte[] data, int bitIdx) {
        int idx = bitIdx / 8;
        int bit = bitIdx % 8;
        return bit(data[idx], bit);
    }

    /**
     * Returns true when any bit of flag is set in value, so a multi-bit flag does not require all
     * of its bits.
     */
    public static boolean flagSet(int value, int flag) {
        return (value & flag) > 0;
    }


    public static int crc16(@NonNull byte[] bytes) {
        return new Crc16()
                .addBytes(bytes)
                .finish();
    }

    @NonNull
    public static boolean[] flags(@NonNull byte[] bytes) {
        // Entry i*8+k holds bit k of byte i. An empty input gives an empty array.
        boolean[] flags = new boolean[bytes.length * 8];
        int flagIdx = 0;
        for (byte b : bytes) {
            flags[flagIdx++] = (b & 0x01) > 0;
            flags[flagIdx++] = (b & 0x02) > 0;
            flags[flagIdx++] = (b & 0x04) > 0;
            flags[flagIdx++] = (b & 0x08) > 0;
            flags[flagIdx++] = (b & 0x10) > 0;
            flags[flagIdx++] = (b & 0x20) > 0;
            flags[flagIdx++] = (b & 0x40) > 0;
            flags[flagIdx++] = (b & 0x80) > 0;
        }
        return flags;
    }

    /**
     * @param b0 Bits 0-7.
     * @param b1 Bits 8-15.
     * @param b2 Bits 16-23.
     * @param b3 Bits 24-31.
     */
    public static float float4(byte b0, byte b1, byte b2, byte b3) {
        byte[] data = {b0, b1, b2, b3};
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // With little-endian order, b0 supplies the lowest mantissa bits and b3 the sign and high
        // exponent bits.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

    /**
     * @param data Four bytes of data in little endian order.
     * @return IEEE-754 single-precision floating point value.
     */
    public static float float4_LE(@NonNull byte[] data) {
        // A wrong length throws AssertionError, not IllegalArgumentException.
        if (data.length != 4) throw new AssertionError("input must be 4 bytes: " + data.length);
        return float4(data[0], data[1], data[2], data[3]);
    }

    @NonNull
    public static String machAddress(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(':');
            // Formatter treats a negative Byte as unsigned for %x. For example, {0x0A, (byte)
            // 0xFF} becomes "0a:ff", and an empty array gives "".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte opCode(@NonNull byte[] data) {
        // Throws ArrayIndexOutOfBoundsException on an empty array.
        return data[0];
    }

    public static int sint16(byte b0, byte b1) {
        // BigInteger expects big-endian two's complement, hence the reversal. For example,
        // sint16(0xFE, 0xFF) builds 0xFFFE, which is -2.
        BigInteger bigInt = new BigInteger(new byte[]{b1, b0});
        return bigInt.intValue();
    }

    public static int sint24(byte b0, byte b1, byte b2) {
        BigInteger bigInt = new BigInteger(new byte[]{b2, b1, b0});
        return bigInt.intValue();
    }

    public static int sint32(byte b0, byte b1, byte b2, byte b3) {
        BigInteger bigInt = new BigInteger(new byte[]{b3, b2, b1, b0});
        return bigInt.intValue();
    }

    public static long sint64(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        BigInteger bigInt = new BigInteger(new byte[]{b7, b6, b5, b4, b3, b2, b1, b0});
        return bigInt.longValue();
    }

    public static int sint8(byte b) {
        // Sign-extends the byte, so 0x80 gives -128.
        BigInteger bigInt = new BigInteger(new byte[]{b});
        return bigInt.intValue();
    }

    public static int uint16(byte b0, byte b1) {
        // For example, uint16(0x34, 0x12) gives 0x1234.
        int i = uint8(b0) | (uint8(b1) << 8);
        return i;
    }

    public static int uint24(byte b0, byte b1, byte b2) {
        int i = uint8(b0) | (uint8(b1) << 8) | (uint8(b2) << 16);
        return i;
    }

    public static long uint32(byte b0, byte b1, byte b2, byte b3) {
        // Casting to long before shifting keeps results of 0x80000000 and above positive. An int
        // shift by 24 would set the sign bit.
        long i = uint8(b0) | ((long) uint8(b1) << 8) | ((long) uint8(b2) << 16) | ((long) uint8(b3) << 24);
        return i;
    }

    public static long uint48(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
        long i = uint8(b0) | ((long) uint8(b1) << 8) | ((long) uint8(b2) << 16) | ((long) uint8(b3) << 24)
                | ((long) uint8(b4) << 32) | ((long) uint8(b5) << 40);
        return i;
    }

    /**
     * @param data        Non-null buffer to extract bits.
     * @param bit0        Index of the first bit to extract.
     * @param numBits     Number of bits to extract.
     * @return The unsigned value of numBits.
     */
    public static long unsignedBits(@NonNull byte[] data, int bit0, int numBits) {
        // Bits count from the LSB of data[0]. Each selected bit is added at its own in-byte
        // position shifted by (byte start - bit0). The first byte's partial offset is then removed
        // by the one-time right shift. Trace for {0xB4, 0x01}, bit0 6, numBits 4: numBytes is 2.
        // Byte 0 adds 128 (bit 7), and the shift by 6 leaves 2. Byte 1 uses shiftLeft 2 and adds 4
        // for its bit 0. The loop stops at bit 10, giving 6.
        int byte0 = bit0 / 8;
        // This is the number of bytes touched, rounded up. For example, offset 6 plus 4 bits spans
        // 10 bits, which is 2 bytes.
        int numBytes = ((bit0 % 8 + numBits) / 8) + ((bit0 % 8 + numBits) % 8 == 0 ? 0 : 1);
        int bitPos = byte0 * 8;
        int finalBit = bit0 + numBits;
        int initialBitOffset = bit0 % 8;
        int shiftLeft = 0;
        long returnVal = 0;

        for (int i = byte0; i < byte0 + numBytes; i++) {
            if (bitPos > bit0) {
                shiftLeft = bitPos - bit0;
            }

            byte datum = data[i];

            for (int mask = 1; mask < 256; mask <<= 1) {
                if (bitPos >= bit0) {
                    returnVal += ((long) (datum & mask) << shiftLeft);
                }
                bitPos++;
                if (bitPos >= finalBit) {
                    break;
                }
            }

            returnVal >>>= initialBitOffset;
            initialBitOffset = 0;
        }

        return returnVal;
    }

    public static int uint8(byte b) {
        // Masking removes sign extension, so (byte) 0xFF gives 255.
        int i = (b & 0xFF);
        return i;
    }

}
