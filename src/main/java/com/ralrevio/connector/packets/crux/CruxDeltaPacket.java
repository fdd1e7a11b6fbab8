/*
 * Immutable packet holding how much one Crux data type changed (deltaValue) and over how many
 * milliseconds (deltaMs). Readers get these values through the CruxCapability.CruxDeltaData
 * interface, so they need nothing but that interface. The short constructor leaves the packet's
 * timing to Packet's one-argument constructor. The long one hands explicit timing to Packet before
 * storing the same three fields, which are never changed afterwards.
 */
package com.ralrevio.connector.packets.crux;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxDeltaPacket extends Packet implements CruxCapability.CruxDeltaData {

    @NonNull
    private final CruxDataType mDataType;

    private final long mDeltaMs;

    private final double mDeltaValue;

    public CruxDeltaPacket(@NonNull CruxDataType cruxDataType, long deltaMs, double deltaValue) {
        super(Type.CruxDeltaPacket);
        mDataType = cruxDataType;
        mDeltaMs = deltaMs;
        mDeltaValue = deltaValue;
    }

    /**
     * Same as the short constructor, but passes the given time and up time to Packet.
     */
    public CruxDeltaPacket(long timeMs, long upTimeMs, @NonNull CruxDataType cruxDataType, long deltaMs, double deltaValue) {
        super(Type.CruxDeltaPacket, timeMs, upTimeMs);
        mDataType = cruxDataType;
        mDeltaMs = deltaMs;
        mDeltaValue = deltaValue;
    }

    @NonNull
    @Override
    public CruxDataType getDataType() {
        return mDataType;
    }

    @Override
    public long getDeltaMs() {
        return mDeltaMs;
    }

    @Override
    public double getDeltaValue() {
        return mDeltaValue;
    }

    @Override
    public String toString() {
        return "CruxDeltaPacket [" + mDataType + " deltaMs = " + mDeltaMs + " deltaValue = " + mDeltaValue + "]";
    }
}
