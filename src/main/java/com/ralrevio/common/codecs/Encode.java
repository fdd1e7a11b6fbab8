package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.util.NumberUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Write int, byte and array types in the correct format.  Always returns a newly allocated array so
 * this might not be best suited for real time environments.
 * <p>
 * uint8   Store in an int.
 * uint16  Store in an int.
 * uint24  Store in an int.
 * uint32  Store in a long.
 * uint48  Store in a long.
 * <p>
 * sint8   Store in an int.
 * sint16  Store in an int.
 * sint32  Store in a long.
 * <p>
 * float   Store in a java float, wire format IEEE754
 */
public class Encode {

    public static final int SINT8_MAX = 0x007F;
    public static final int SINT8_MIN = -0x80; // (byte) 0x80

    public static final int SINT16_MAX = 0x007FFF;
    public static final int SINT16_MIN = -0x8000; // (short) 0x8000

    public static final long SINT32_MAX = 0x7FFFFFFFL;
    public static final long SINT32_MIN = -0x80000000L; // (long) 0x80000000

    /**
     * Update a specific bit of an u8.
     *
     * @param b   Value to update - copied.
     * @param idx 0-7.
     * @param set true to set, false to clear.
     */
    public static int bit(int b, int idx, boolean set) {
        // Only idx is checked. Bits of b above bit 7 pass through unchanged.
        if (idx < 0 || idx > 7) throw new IllegalArgumentException("" + idx);

        if (set) {
            int mask = 1 << idx;
            return b | mask;
        } else {
            int mask = ~(1 << idx);
            return b & mask;
        }
    }

    /**
     * Update a specific bit in a buffer.
     *
     * @param data   Data buffer.
     * @param bitIdx bit index, bit0 = LSB of byte 0.
     * @param set    true to set, false to clear.
     */
    public static void bit(@NonNull byte[] data, int bitIdx, boolean set) {
        // Bit 0 is the LSB of data[0]. data is changed in place, and an index past its end throws.
        int idx = bitIdx / 8;
        int bit = bitIdx % 8;

        if (set) {
            int mask = 1 << bit;
            data[idx] |= (byte) mask;
        } else {
            // XOR with 0xff sets every bit except the target. E.g. bit 2 gives 0xFB, so &= clears
            // only that bit.
            int mask = (1 << bit) ^ 0xff;
            data[idx] &= (byte) mask;
        }
    }

    /**
     * @param f The float to covert
     * @return The passed value in little endian format.
     */
    @NonNull
    public static byte[] float4_LE(float f) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // allocate backs the buffer with a 4-byte array, so array() returns exactly the encoded
        // bytes.
        return buffer.putFloat(f).array();
    }

    @NonNull
    public static byte[] int16_BE(int in) {
        // There is no range check here, and bits above 16 are dropped. E.g. 0x12345 gives {0x23,
        // 0x45}, and both -1 and 0xFFFF give {0xFF, 0xFF}. The sint16_ and uint16_ wrappers reject
        // out-of-range values first.
        byte b1 = (byte) (in >> 8);
        byte b0 = (byte) (in >> 0);
        return new byte[]{b1, b0};
    }

    @NonNull
    public static byte[] int16_LE(int in) {
        byte b0 = (byte) (in >> 0);
        byte b1 = (byte) (in >> 8);
        return new byte[]{b0, b1};
    }

    @NonNull
    public static byte[] int24_LE(int in) {
        byte b0 = (byte) (in >> 0);
        byte b1 = (byte) (in >> 8);
        byte b2 = (byte) (in >> 16);
        return new byte[]{b0, b1, b2};
    }

    /**
     * Takes a long so the full uint32 range fits. Like the other int helpers, it truncates without
     * checking.
     */
    @NonNull
    public static byte[] int32_BE(long in) {
        byte b3 = (byte) (in >> 24);
        byte b2 = (byte) (in >> 16);
        byte b1 = (byte) (in >> 8);
        byte b0 = (byte) (in >> 0);
        return new byte[]{b3, b2, b1, b0};
    }

    @NonNull
    public static byte[] int32_LE(long in) {
        byte b0 = (byte) (in >> 0);
        byte b1 = (byte) (in >> 8);
        byte b2 = (byte) (in >> 16);
        byte b3 = (byte) (in >> 24);
        return new byte[]{b0, b1, b2, b3};
    }

    @NonNull
    public static byte[] int48_LE(long in) {
        byte b0 = (byte) (in >> 0);
        byte b1 = (byte) (in >> 8);
        byte b2 = (byte) (in >> 16);
        byte b3 = (byte) (in >> 24);
        byte b4 = (byte) (in >> 32);
        byte b5 = (byte) (in >> 40);
        return new byte[]{b0, b1, b2, b3, b4, b5};
    }

    @NonNull
    public static byte[] int8(int in) {
        // Keeps only the low 8 bits: 256 gives 0 and -1 gives 0xFF.
        return new byte[]{(byte) in};
    }

    public static int latch_sint16(int in) {
        return NumberUtils.between(in, SINT16_MIN, SINT16_MAX);
    }

    public static long latch_sint32(long in) {
        return NumberUtils.between(in, SINT32_MIN, SINT32_MAX);
    }

    public static int latch_sint8(int in) {
        return NumberUtils.between(in, SINT8_MIN, SINT8_MAX);
    }

    public static int latch_uint16(int in) {
        return NumberUtils.between(in, 0x0000, 0xFFFF);
    }

    public static long latch_uint32(long in) {
        return NumberUtils.between(in, 0x00000000L, 0xFFFFFFFFL);
    }

    public static int latch_uint8(int in) {
        return NumberUtils.between(in, 0x00, 0xFF);
    }

    /**
     * Convert the passed mach_address in the canonical format of 00:11:22:33:44:55 to the byte
     * array representation.
     *
     * @param machAddress Address string of six colon separated hex bytes.
     * @return The converted address, or null.
     */
    @Nullable
    public static byte[] machAddress(@NonNull String machAddress) {
        // Any parse failure, such as an empty or non-hex part, returns null instead of throwing.
        // split drops trailing empty parts, so "00:11:22:33:44:" has five parts and is rejected.
        try {
            String[] bytesStr = machAddress.split(":");
            if (bytesStr.length != 6) return null;
            byte[] bytes = new byte[bytesStr.length];

            for (int i = 0; i < bytesStr.length; i++) {
                bytes[i] = Integer.valueOf(bytesStr[i], 16).byteValue();
            }
            return bytes;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param in Must be within the range covered by a sint16.
     * @return NEW byte array of length 2 in BIG ENDIAN.
     */
    @NonNull
    public static byte[] sint16_BE(int in) {
        // The result is two's complement, big-endian: -2 gives {0xFF, 0xFE}.
        if (in < SINT16_MIN || in > SINT16_MAX) throw new IllegalArgumentException("" + in);
        return int16_BE(in);
    }

    /**
     * @param in Must be within the range covered by a sint16.
     * @return NEW byte array of length 2 in LITTLE ENDIAN.
     */
    @NonNull
    public static byte[] sint16_LE(int in) {
        if (in < SINT16_MIN || in > SINT16_MAX) throw new IllegalArgumentException("" + in);
        return int16_LE(in);
    }

    /**
     * @param in Must be within the range covered by a sint32.
     * @return NEW byte array of length 4 in BIG ENDIAN.
     */
    @NonNull
    public static byte[] sint32_BE(long in) {
        if (in < SINT32_MIN || in > SINT32_MAX) throw new IllegalArgumentException("" + in);
        return int32_BE(in);
    }

    /**
     * @param in Must be within the range covered by a sint32.
     * @return NEW byte array of length 4 in LITTLE ENDIAN.
     */
    @NonNull
    public static byte[] sint32_LE(long in) {
        if (in < SINT32_MIN || in > SINT32_MAX) throw new IllegalArgumentException("" + in);
        return int32_LE(in);
    }

    @NonNull
    public static byte[] sint64_LE(long in) {
        // Every long fits in 8 bytes, so there is no range check.
        return int64_LE(in);
    }

    /**
     * @param in Must be within the range covered by a uint16.
     * @return NEW byte array of length 2 in BIG ENDIAN.
     */
    @NonNull
    public static byte[] uint16_BE(int in) {
        // E.g. 0x1234 gives {0x12, 0x34}, while uint16_LE gives {0x34, 0x12}.
        if (in < 0 || in > 0xFFFF) throw new IllegalArgumentException("" + in);
        return int16_BE(in);
    }

    /**
     * @param in Must be within the range covered by a uint16.
     * @return NEW byte array of length 2 in LITTLE ENDIAN.
     */
    @NonNull
    public static byte[] uint16_LE(int in) {
        if (in < 0 || in > 0xFFFF) throw new IllegalArgumentException("" + in);
        return int16_LE(in);
    }

    /**
     * @param in Must be within the range covered by a uint24.
     */
    @NonNull
    public static byte[] uint24_LE(int in) {
        if (in < 0 || in > 0xFFFFFF) throw new IllegalArgumentException("" + in);
        return int24_LE(in);
    }

    /**
     * @param in Must be within the range covered by a uint32.
     * @return NEW byte array of length 4 in BIG ENDIAN.
     */
    @NonNull
    public static byte[] uint32_BE(long in) {
        if (in < 0 || in > 0xFFFFFFFFL) throw new IllegalArgumentException("" + in);
        return int32_BE(in);
    }

    /**
     * @param in Must be within the range covered by a uint32.
     * @return NEW byte array of length 4 in LITTLE ENDIAN.
     */
    @NonNull
    public static byte[] uint32_LE(long in) {
        if (in < 0 || in > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFF " + in);
        }
        return int32_LE(in);
    }

    @NonNull
    public static byte[] uint48_LE(long in) {
        // The upper bound is 2^48 - 1, the largest value six bytes hold.
        if (in < 0 || in > 0xFFFFFFFFFFFFL) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFFFFFF " + in);
        }
        return int48_LE(in);
    }

    /**
     * @param in Must be within the range covered by a uint8.
     * @return NEW byte array of length 1.
     */
    @NonNull
    public static byte[] uint8(int in) {
        if (in < 0 || in > 0xFF) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFF " + in);
        }
        return int8(in);
    }

    @NonNull
    public static byte[] uuid(@NonNull UUID u) {
        byte[] bytes = new byte[16];

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        // ByteBuffer defaults to big-endian, so the 16 bytes are written most significant first,
        // unlike the little-endian helpers here.
        byteBuffer.putLong(u.getMostSignificantBits());
        byteBuffer.putLong(u.getLeastSignificantBits());

        return byteBuffer.array();
    }

    @NonNull
    private static byte[] int64_LE(long in) {
        byte b0 = (byte) (in >> 0);
        byte b1 = (byte) (in >> 8);
        byte b2 = (byte) (in >> 16);
        byte b3 = (byte) (in >> 24);
        byte b4 = (byte) (in >> 32);
        byte b5 = (byte) (in >> 40);
        byte b6 = (byte) (in >> 48);
        byte b7 = (byte) (in >> 56);
        return new byte[]{b0, b1, b2, b3, b4, b5, b6, b7};
    }

}
