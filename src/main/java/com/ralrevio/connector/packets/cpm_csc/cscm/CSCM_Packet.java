/*
 * Holds one measurement of cumulative wheel and crank revolution counts, each paired with a tick
 * count in 1/1024-second units. It is either built from given values or decoded from a payload led
 * by a flags byte. Each pair is nullable, and null means the pair was absent. In that case the
 * getters return -1, while hasWheelRevs and hasCrankRevs report whether the pair is present. The
 * tick-rate and rollover getters return constants, so callers can turn counts and tick differences
 * into rates.
 */
package com.ralrevio.connector.packets.cpm_csc.cscm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * CSC measurement packet
 */
public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    @Nullable
    private final Integer mCrankRevs;

    @Nullable
    private final Integer mCrankRevsTicks_1_1024Sec;

    @Nullable
    private final Long mWheelRevs;

    @Nullable
    private final Integer mWheelRevsTicks_1_1024Sec;

    /**
     * Takes explicit times for the Packet base class. The four-argument form leaves timing to the
     * Packet(Type) constructor.
     */
    public CSCM_Packet(long timeMs,
                       long receivedTimeMs,
                       @Nullable Integer crankRevs,
                       @Nullable Integer crankRevsTicks_1_1024Sec,
                       @Nullable Long wheelRevs,
                       @Nullable Integer wheelRevsTicks_1_1024Sec) {
        super(Type.CSCM_Packet, timeMs, receivedTimeMs);
        mCrankRevs = crankRevs;
        mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
        mWheelRevs = wheelRevs;
        mWheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
    }

    public CSCM_Packet(@Nullable Integer crankRevs,
                       @Nullable Integer crankRevsTicks_1_1024Sec,
                       @Nullable Long wheelRevs,
                       @Nullable Integer wheelRevsTicks_1_1024Sec) {
        super(Type.CSCM_Packet);
        mCrankRevs = crankRevs;
        mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
        mWheelRevs = wheelRevs;
        mWheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
    }

    public CSCM_Packet(@NonNull Decoder decoder) {
        super(Type.CSCM_Packet);

        // Bit 0 flags wheel data and bit 1 flags crank data; other bits are ignored. For example,
        // flags 0x03 reads 4+2 wheel bytes, then 2+2 crank bytes, for 11 bytes including the flags
        // byte.
        final int flags = decoder.uint8();
        final boolean wheelRevsPresent = ((flags & 0x01) > 0);
        final boolean crankRevsPresent = ((flags & 0x02) > 0);

        // Wheel fields come before crank fields in the payload, so this read order must stay the
        // same.
        if (wheelRevsPresent) {
            mWheelRevs = decoder.uint32();
            mWheelRevsTicks_1_1024Sec = decoder.uint16();
        } else {
            mWheelRevs = null;
            mWheelRevsTicks_1_1024Sec = null;
        }

        if (crankRevsPresent) {
            mCrankRevs = decoder.uint16();
            mCrankRevsTicks_1_1024Sec = decoder.uint16();
        } else {
            mCrankRevs = null;
            mCrankRevsTicks_1_1024Sec = null;
        }
    }

    @Override
    public boolean hasCrankRevs() {
        return mCrankRevs != null;
    }

    @Override
    public int getCrankRevs() {
        // Masking to 16 bits keeps the result an unsigned count, even if a caller passed a larger
        // or negative Integer.
        return (mCrankRevs != null) ? mCrankRevs & 0xFFFF : -1;
    }

    @Override
    public int getCrankRevsTicks() {
        return (mCrankRevsTicks_1_1024Sec != null) ? mCrankRevsTicks_1_1024Sec : -1;
    }

    @Override
    public int getCrankRevsTicksPerSecond() {
        return 1024;
    }

    @Override
    public int getCrankRevsTickRolloverMs() {
        // A 16-bit tick counter at 1024 ticks per second wraps after 65536 / 1024 = 64 seconds.
        return 64000;
    }

    @Override
    public boolean hasWheelRevs() {
        return mWheelRevs != null;
    }

    @Override
    public long getWheelRevs() {
        // The long mask keeps a 32-bit count non-negative.
        return (mWheelRevs != null) ? mWheelRevs & 0xFFFFFFFFL : -1;
    }

    @Override
    public int getWheelRevsTicks() {
        return (mWheelRevsTicks_1_1024Sec != null) ? mWheelRevsTicks_1_1024Sec : -1;
    }

    @Override
    public int getWheelRevsTicksPerSecond() {
        return 1024;
    }

    @Override
    public int getWheelRevsTickRolloverMs() {
        return 64000;
    }

    @Override
    public String toString() {
        return "CSCM_Packet [crankRevs=" + mCrankRevs + ", crankRevsTicks_1_1024Sec=" + mCrankRevsTicks_1_1024Sec + ", wheelRevs=" + mWheelRevs + ", wheelRevsTicks_1_1024Sec=" + mWheelRevsTicks_1_1024Sec + "]";
    }
}
