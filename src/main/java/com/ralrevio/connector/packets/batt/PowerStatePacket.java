/*
 * Decodes a one-byte battery power state into a packet. The constructor reads the byte at once and
 * BTLEBatteryPowerState splits it into its four fields.
 */
package com.ralrevio.connector.packets.batt;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * A Battery Power State packet is sent by peripheral: the power state byte alone.
 */
public class PowerStatePacket extends Packet {

    @NonNull
    private final BTLEBatteryPowerState mBatteryPowerState;

    public PowerStatePacket(@NonNull Decoder decoder) {
        super(Type.PowerStatePacket);
        // Reads one unsigned byte, 0 to 255, so every bit pattern decodes to a valid state.
        mBatteryPowerState = new BTLEBatteryPowerState(decoder.uint8());
    }

    @NonNull
    public BTLEBatteryPowerState getBatteryPowerState() {
        return mBatteryPowerState;
    }

    @Override
    public String toString() {
        return "PowerStatePacket [" + mBatteryPowerState + "]";
    }
}
