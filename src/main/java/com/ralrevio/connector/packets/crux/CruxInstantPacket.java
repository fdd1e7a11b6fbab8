/*
 * Immutable packet holding a single instantaneous value for one Crux data type, read back through
 * the CruxCapability.CruxInstantData interface. As with the delta packet, one constructor lets
 * Packet's one-argument constructor set the timing, and the other passes explicit timing through
 * to Packet. The value is stored as given, with no range or unit check.
 */
package com.ralrevio.connector.packets.crux;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxInstantPacket extends Packet implements CruxCapability.CruxInstantData {

    @NonNull
    private final CruxDataType mDataType;

    private final double mValue;

    public CruxInstantPacket(@NonNull CruxDataType cruxDataType, double value) {
        super(Type.CruxInstantPacket);
        mDataType = cruxDataType;
        mValue = value;
    }

    /**
     * Same as the short constructor, but passes the given time and up time to Packet.
     */
    public CruxInstantPacket(long timeMs, long upTimeMs, @NonNull CruxDataType cruxDataType, double value) {
        super(Type.CruxInstantPacket, timeMs, upTimeMs);
        mDataType = cruxDataType;
        mValue = value;
    }

    @NonNull
    @Override
    public CruxDataType getDataType() {
        return mDataType;
    }

    @Override
    public double getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "CruxInstantPacket [" + mDataType + " " + mValue + "]";
    }
}
