/*
 * Decodes the fan speed response, which is one unsigned byte, and supplies the one-byte request
 * for it.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP GetFanSpeed response.
 */
public class HCPR_GetFanSpeedPacket extends HCPR_Packet {

    /**
     * Read from an unsigned byte, so it holds whole values from 0 to 255 even though it is typed
     * double.
     */
    private final double mFanSpeedPercent;

    public HCPR_GetFanSpeedPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_GetFanSpeedPacket, rspCode);
        mFanSpeedPercent = decoder.uint8();
    }

    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }

    @Override
    public String toString() {
        return "HCPR_GetFanSpeedPacket [" + mFanSpeedPercent + "]";
    }
    
    /**
     * Same value as HCP_OpCode.GET_FAN_SPEED.
     */
    public static byte encode() {
        return 0x01;
    }
}
