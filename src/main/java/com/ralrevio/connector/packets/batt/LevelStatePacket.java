/*
 * Decodes a peripheral's battery percentage byte. When a second byte follows, it is read as a
 * power-state byte and wrapped in BTLEBatteryPowerState. A one-byte payload gets a
 * default-constructed power state instead.
 */
package com.ralrevio.connector.packets.batt;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * A BatteryPowerState packet is sent by peripheral
 */
public class LevelStatePacket extends Packet {

    /**
     * Stored exactly as read, with no range check, unlike BatteryLevelPacket, which maps
     * out-of-range readings to -1.
     */
    private final int batteryPercent; // [0-100]

    @NonNull
    private final BTLEBatteryPowerState batteryPowerState;

    public LevelStatePacket(@NonNull Decoder decoder) {
        super(Type.LevelStatePacket);
        batteryPercent = decoder.uint8();

        // The optional field is detected only by whether bytes remain after the percentage, so any
        // trailing byte is taken as the power state.
        if (decoder.remaining() > 0) {
            // Narrowing to byte keeps the low eight bits and reinterprets them as signed, so a
            // read of 0xC0 is passed on as -64.
            byte btlePowerState = (byte) decoder.uint8();
            batteryPowerState = new BTLEBatteryPowerState(btlePowerState);
        } else {
            // Assume power state info is not included - unknown
            batteryPowerState = new BTLEBatteryPowerState();
        }
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    @NonNull
    public BTLEBatteryPowerState getBatteryPowerState() {
        return batteryPowerState;
    }

    @Override
    public String toString() {
        return "LevelStatePacket [" + batteryPowerState + " " + batteryPercent + "%]";
    }

}
