/*
 * Carries a battery charge percentage as a packet; the value is fixed when the packet is built.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.packets.Packet;

/**
 * A Battery Percent packet is fired locally by devices that know their battery charge in percent.
 */
public class BatteryPercentPacket extends Packet {

    private final int mBatteryPercent;

    public BatteryPercentPacket(int batteryPercent) {
        super(Type.BatteryPercentPacket);
        // Stored as given with no range check.
        mBatteryPercent = batteryPercent;
    }

    public int getBatteryPercent() {
        return mBatteryPercent;
    }

    @Override
    public String toString() {
        return "BatteryPercentPacket [" + mBatteryPercent + "%]";
    }
}
