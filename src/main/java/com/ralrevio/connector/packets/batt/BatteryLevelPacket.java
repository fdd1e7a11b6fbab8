/*
 * Holds a battery percentage from a peripheral, either passed in directly or read as one byte from
 * a Decoder, with readings outside 0 to 100 stored as -1.
 */
package com.ralrevio.connector.packets.batt;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A Battery Level packet is sent by peripheral
 */
public class BatteryLevelPacket extends Packet {

    private final int mBatteryLevelPercent;

    public BatteryLevelPacket(int batteryLevelPercent) {
        super(Type.BatteryLevelPacket);
        mBatteryLevelPercent = batteryLevelPercent;
    }

    public BatteryLevelPacket(@NonNull Decoder decoder) {
        // Reading in a static helper lets this constructor chain to this(...), because the
        // delegated call must be the first statement.
        this(readBatteryLevel(decoder));
    }

    private static int readBatteryLevel(@NonNull Decoder decoder) {
        final int batteryLevel = decoder.uint8();
        // Out-of-range readings become -1: a byte of 150 gives -1, while 42 stays 42.
        return (batteryLevel < 0 || batteryLevel > 100) ? -1 : batteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevelPercent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [batteryLevelPercent=" + mBatteryLevelPercent + "]";
    }
}
