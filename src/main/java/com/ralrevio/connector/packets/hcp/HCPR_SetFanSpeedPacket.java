/*
 * Builds the set-fan-speed request and decodes its response, which reports the fan speed as one
 * unsigned byte.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP SetFanSpeed response.
 */
public class HCPR_SetFanSpeedPacket extends HCPR_Packet {

    /**
     * Always a whole number from 0 to 255, because it comes from one unsigned byte.
     */
    private final double mFanSpeedPercent;

    public HCPR_SetFanSpeedPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_SetFanSpeedPacket, rspCode);
        mFanSpeedPercent = decoder.uint8();
    }

    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }

    @Override
    public String toString() {
        return "HCPR_SetFanSpeedPacket [" + mFanSpeedPercent + "]";
    }

    @NonNull
    public static byte[] encode(double fanSpeedPercent) {
        final Encoder encoder = new Encoder();
        encoder.uint8(HCP_OpCode.SET_FAN_SPEED);
        // The int cast rounds toward zero; for example, 42.9 becomes 42.
        encoder.sint8_latch((int) fanSpeedPercent); // Truncate percentage
        return encoder.toByteArray();
    }
}
