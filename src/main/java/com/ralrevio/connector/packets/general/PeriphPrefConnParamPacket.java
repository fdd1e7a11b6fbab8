/*
 * Decodes the peripheral's preferred connection parameters from eight bytes into four raw unit
 * counts. The units are kept as received and converted to milliseconds only for toString. Only
 * decode creates an instance, and it returns null rather than reading past a short payload.
 */
package com.ralrevio.connector.packets.general;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The peripheral's preferred connection parameters: minimum and maximum connection interval (in
 * 1.25 ms units), slave latency, and supervision timeout (in 10 ms units), each 16 bits.
 */
public class PeriphPrefConnParamPacket extends Packet {

    private final int mMinConnIntervalUnits;
    private final int mMaxConnIntervalUnits;
    private final int mSlaveLatency;
    private final int mSupervisionTimeoutUnits;

    private PeriphPrefConnParamPacket(int minConnIntervalUnits, int maxConnIntervalUnits, int slaveLatency,
                                      int supervisionTimeoutUnits) {
        super(Type.PeriphPrefConnParamPacket);
        mMinConnIntervalUnits = minConnIntervalUnits;
        mMaxConnIntervalUnits = maxConnIntervalUnits;
        mSlaveLatency = slaveLatency;
        mSupervisionTimeoutUnits = supervisionTimeoutUnits;
    }

    /**
     * Null when fewer than the 8 bytes arrived.
     */
    @Nullable
    public static PeriphPrefConnParamPacket decode(@NonNull Decoder decoder) {
        if (decoder.remaining() < 8) return null;
        // Java evaluates arguments left to right, so the four reads happen in wire order: min,
        // max, latency, then timeout.
        return new PeriphPrefConnParamPacket(decoder.uint16(), decoder.uint16(), decoder.uint16(), decoder.uint16());
    }

    @Override
    public String toString() {
        // Example: min 24 and max 40 units print as 30.0-50.0ms, and a timeout of 400 units prints
        // as 4000ms.
        return "PeriphPrefConnParamPacket [interval=" + (mMinConnIntervalUnits * 1.25) + "-" + (mMaxConnIntervalUnits * 1.25)
                + "ms latency=" + mSlaveLatency + " timeout=" + (mSupervisionTimeoutUnits * 10) + "ms]";
    }
}
