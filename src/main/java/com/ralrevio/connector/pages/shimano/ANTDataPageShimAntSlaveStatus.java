/*
 * Decodes and encodes the Shimano ANT slave status page. That page carries a 32-bit mask in which
 * a cleared bit marks a bike data type as stale. The constructor collects every type whose bit is
 * clear. encodePayload builds the inverse: it clears the bit of each given type, so decoding its
 * output yields the same set.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import java.util.EnumSet;
import java.util.Set;

public class ANTDataPageShimAntSlaveStatus extends ANTDataPageShim {

    public enum BikeDataType {

        /**
         * Each flag is a single bit. Bits 0x0008 and 0x4000 have no constant, so their state is
         * ignored on decode and left set on encode.
         */
        BATTERY_INDICATOR(0x0000_0001),
        SYSTEM_STATUS(0x0000_0002),
        NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x0000_0004),
        FRONT_SPEEDS_CURRENT(0x0000_0010),
        REAR_SPEEDS_CURRENT(0x0000_0020),
        FRONT_SPEEDS_MAX(0x0000_0040),
        REAR_SPEEDS_MAX(0x0000_0080),
        FRONT_ADJUSTMENT_CURRENT(0x0000_0100),
        REAR_ADJUSTMENT_CURRENT(0x0000_0200),
        FRONT_ADJUSTMENT_MAX(0x0000_0400),
        REAR_ADJUSTMENT_MAX(0x0000_0800),
        FRONT_ADJUSTMENT_MIN(0x0000_1000),
        REAR_ADJUSTMENT_MIN(0x0000_2000),
        SUSPENSION_POSITION(0x0000_8000),
        SWITCH_COMMAND_NUMBER(0x0001_0000),;

        private final int mFlag;

        BikeDataType(int flag) {
            this.mFlag = flag;
        }

        public int getFlag() {
            return mFlag;
        }

    }

    /**
     * Holds the types whose bit was clear in the received mask. An EnumSet iterates in declaration
     * order, which fixes the order in toString.
     */
    @NonNull
    private final Set<BikeDataType> mStaleBikeDataTypes = EnumSet.noneOf(BikeDataType.class);

    public ANTDataPageShimAntSlaveStatus(@NonNull byte[] payload) {
        final Decoder decoder = new Decoder(payload);
        decoder.uint8();    // SubType
        // Bytes 1 to 4 hold the flag mask, read after the one-byte subtype at byte 0.
        final long dataFlags = decoder.uint32();
        for (BikeDataType flag : EnumSet.allOf(BikeDataType.class)) {
            final long isStaleBikeDataBit = (dataFlags & flag.getFlag());
            // A cleared bit means stale. For example, a mask of 0xFFFFFFFE marks only
            // BATTERY_INDICATOR.
            if (isStaleBikeDataBit == 0)
                mStaleBikeDataTypes.add(flag);
        }

        // Not used
        decoder.uint8();
        // Bytes 5 to 7 are consumed so the decoder ends at byte 8.
        decoder.uint8();
        decoder.uint8();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (BikeDataType bdt : mStaleBikeDataTypes)
            sb.append(bdt).append(" ");

        return "ANTDataPageShimAntSlaveStatus [" + sb.toString() + "]";
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.ANT_SLAVE_STATUS;
    }

    public static byte[] encodePayload(@NonNull Set<BikeDataType> currentBikeDataTypes) {
        final Encoder encoder = new Encoder();

        // Starts with all bits set and clears each given type's flag. For example,
        // {BATTERY_INDICATOR} gives 0xFFFFFFFE, and an empty set leaves 0xFFFFFFFF, which marks
        // nothing as stale.
        long flag = 0xFFFF_FFFFL;
        for (BikeDataType x : currentBikeDataTypes)
            flag = flag & ~x.getFlag();

        // Layout: page number 0x80, the four-byte mask, then three 0xFF filler bytes, eight bytes
        // in all.
        encoder.uint8(ANTDataPageShimType.ANT_SLAVE_STATUS.getPageNumber());
        encoder.uint32(flag);
        encoder.uint8(0xFF);        // Invalid
        encoder.uint8(0xFF);        // Invalid
        encoder.uint8(0xFF);        // Invalid
        return encoder.toByteArray();
    }

}
