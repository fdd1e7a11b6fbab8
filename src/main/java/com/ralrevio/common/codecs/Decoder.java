/*
 * A read cursor over one byte array. Each typed read consumes its bytes at mPosition, advances the
 * cursor, and delegates conversion to Decode, so multi-byte numbers are read little-endian.
 * Lookups such as copyRange, last and utf8 use absolute positions and leave the cursor alone.
 * reset rewinds the cursor, optionally onto a new buffer, so one instance can be reused. A static
 * counter tracks constructions across all instances.
 */
package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wrap a data buffer and offer sequential read operations.
 */
@SuppressWarnings("unused")
public class Decoder {

    @NonNull
    private static final String TAG = "Decoder";

    /**
     * Shared by every instance. It counts constructions, not live objects.
     */
    @NonNull
    private static final AtomicLong INSTANCE_COUNTER = new AtomicLong(0);

    @NonNull
    private byte[] mData;

    /**
     * Index of the next unread byte. A fixed-width read past the end throws
     * ArrayIndexOutOfBoundsException after the earlier bytes have already advanced it.
     */
    private int mPosition = 0;

    public Decoder(@NonNull byte[] data) {
        mData = data;
        long instances = INSTANCE_COUNTER.incrementAndGet();
        // Warns on the 100th, 200th and every further hundredth construction.
        if ((instances % 100) == 0) { // NON-NLS
            Log.w(TAG, "Decoder", instances, "instances"); // NON-NLS
        }
    }

    public boolean bool() {
        int bool = uint8();
        // Only exactly 0x01 is true. 0x02 or 0xFF read as false.
        return bool == 0x01;
    }

    @NonNull
    public byte[] bytes(int numBytes) {
        if (numBytes < 0) throw new IllegalArgumentException("Invalid length " + numBytes);
        // If the range runs past the end, copyOfRange pads with zero bytes and mPosition still
        // advances by numBytes. If mPosition is already beyond the end, it throws.
        byte[] bytes = Arrays.copyOfRange(mData, mPosition, mPosition + numBytes);
        mPosition += numBytes;
        return bytes;
    }

    @Deprecated
    public byte[] copyCmdRsp() {
        // Skips the first byte and ignores mPosition.
        return Arrays.copyOfRange(mData, 1, mData.length);
    }

    @NonNull
    public byte[] copyRange(int offset, int len) {
        // Uses an absolute offset and does not move the cursor.
        return Arrays.copyOfRange(mData, offset, offset + len);
    }

    @NonNull
    public byte[] copyRemaining() {
        return Arrays.copyOfRange(mData, mPosition, mData.length);
    }

    @Deprecated
    @NonNull
    public byte[] data() {
        // Returns the backing array itself, so writes to it change what later reads see.
        return mData;
    }

    public double double_() {
        // Reads 8 little-endian bytes and reinterprets their bits as an IEEE-754 double.
        return Double.longBitsToDouble(sint64());
    }

    @Deprecated
    public byte first() {
        return mData[0];
    }

    public static class EnumDecodingError extends Exception {
        public EnumDecodingError(String clazz, int value) {
            super("Failed to decode " + clazz + " from code " + value); // NON-NLS
        }
    }

    @NonNull
    public boolean[] flags() {
        // One byte becomes 8 flags, with index 0 as its LSB.
        return Decode.flags(new byte[]{(byte) uint8()});
    }

    public float float4() {
        return Decode.float4_LE(bytes(4));
    }

    /**
     * The byte is consumed and returned even when it matches none of formats. A mismatch only logs
     * an error and a stack trace. With no formats given, every value is logged.
     */
    public int format(@NonNull int... formats) {
        int format = uint8();

        boolean validFormat = false;
        for (int validFormat2 : formats) {
            if (format == validFormat2) {
                validFormat = true;
                break;
            }
        }

        if (!validFormat) {
            Log.e(TAG, "format unexpected format", format); // NON-NLS
            Log.stackTrace();
        }

        return format;
    }

    public byte last() {
        // Last byte of the whole buffer, regardless of the cursor.
        return mData[mData.length - 1];
    }

    public long long_() {
        return sint64();
    }

    public int position() {
        return mPosition;
    }

    public int remaining() {
        return mData.length - mPosition;
    }

    public void reset(@NonNull byte[] data) {
        mData = data;
        mPosition = 0;
    }

    public void reset() {
        mPosition = 0;
    }

    public int sint16() {
        // Java evaluates arguments left to right, so the first byte read becomes b0, the least
        // significant.
        int value = Decode.sint16(mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public int sint24() {
        int value = Decode.sint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public int sint32() {
        int value = Decode.sint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public long sint64() {
        long value = Decode.sint64(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public int sint8() {
        int value = Decode.sint8(mData[mPosition++]);
        return value;
    }

    @NonNull
    public String stringWithLen() {
        // The length prefix is one unsigned byte, so at most 255 bytes. They are decoded with the
        // platform default charset.
        byte[] bytes = bytes(uint8());
        return new String(bytes);
    }

    @NonNull
    public String stringWithNull() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int i;
        // Collects bytes up to a zero byte or the end of the buffer.
        for (i = mPosition; i < mData.length; i++) {
            byte b = mData[i];
            if (b == 0) {
                break;
            } else {
                baos.write(b);
            }
        }

        // Skip past the null terminator
        mPosition = i + 1;

        // If no zero byte exists, i stops at mData.length and mPosition ends one past it. For
        // example, {0x41, 0x42} leaves position 3.
        return new String(baos.toByteArray());
    }

    @NonNull
    public TimeInstant timeInstantMs48() {
        // Reads 6 unsigned bytes as milliseconds.
        long ms = uint48();
        return TimeInstant.fromMs(ms);
    }

    @NonNull
    public TimeInstant timeInstantSec32() {
        long sec = uint32();
        return TimeInstant.fromSecondsSinceRef(sec);
    }


    public long timeMsAsSec32() {
        long sec = uint32();
        // The multiplication is in long, so 0xFFFFFFFF seconds gives 4294967295000 without
        // overflow.
        return sec * 1000;
    }

    @NonNull
    public TimePeriod timePeriodSec24() {
        // Reads 3 unsigned bytes, up to 16777215 seconds.
        int sec = uint24();
        return TimePeriod.fromSeconds(sec);
    }

    @Override
    public String toString() {
        return "Decoder [len=" + mData.length + " pos=" + mPosition + "]";
    }

    public int uint16() {
        int value = Decode.uint16(mData[mPosition++], mData[mPosition++]);
        return value;
    }

    @NonNull
    public List<Integer> uint16_listNoLen(int len) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            list.add(uint16());
        }
        return list;
    }

    @NonNull
    public List<Integer> uint16_listWithLen() {
        // The count is a uint16 prefix. For example, 02 00 01 00 02 00 gives [1, 2].
        return uint16_listNoLen(uint16());
    }

    public int uint24() {
        int value = Decode.uint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public long uint32() {
        long value = Decode.uint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public long uint48() {
        long value = Decode.uint48(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
        return value;
    }

    public int uint8() {
        int value = Decode.uint8(mData[mPosition++]);
        return value;
    }

    @NonNull
    public String utf8() {
        // Decodes the whole buffer with the default charset, ignoring and not moving the cursor.
        return new String(mData);
    }

    @NonNull
    public static boolean[] flags(@NonNull byte[] bytes) {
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
}
