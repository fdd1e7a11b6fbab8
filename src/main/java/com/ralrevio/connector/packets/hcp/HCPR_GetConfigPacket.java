/*
 * Decodes the config response: four one-byte heart-rate ceilings followed by 16-bit minimum and
 * maximum fan speeds, eight bytes after the op code and response code. encode gives the one-byte
 * request that asks for this response.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP GetConfig response.
 */
public class HCPR_GetConfigPacket extends HCPR_Packet {

    private final int mHrCeiling1;
    private final int mHrCeiling2;
    private final int mHrCeiling3;
    private final int mHrCeiling4;
    private final int mFanSpeedMin;
    private final int mFanSpeedMax;

    /**
     * Field order matters here; it is the same layout that HCPR_SetConfigPacket.encode writes
     * after its op code.
     */
    protected HCPR_GetConfigPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_GetConfigPacket, rspCode);
        mHrCeiling1 = decoder.uint8();
        mHrCeiling2 = decoder.uint8();
        mHrCeiling3 = decoder.uint8();
        mHrCeiling4 = decoder.uint8();
        mFanSpeedMin = decoder.uint16();
        mFanSpeedMax = decoder.uint16();
    }

    public int getFanSpeedMax() {
        return mFanSpeedMax;
    }

    public int getFanSpeedMin() {
        return mFanSpeedMin;
    }

    public int getHrCeiling1() {
        return mHrCeiling1;
    }

    public int getHrCeiling2() {
        return mHrCeiling2;
    }

    public int getHrCeiling3() {
        return mHrCeiling3;
    }

    public int getHrCeiling4() {
        return mHrCeiling4;
    }

    @Override
    public String toString() {
        return "HCPR_GetConfigPacket " +
                "[hr=[" + mHrCeiling1 + " " + mHrCeiling2 + " " + mHrCeiling3 + " " + mHrCeiling4 + "] " +
                "min=" + mFanSpeedMin + " max=" + mFanSpeedMax + "]";
    }

    /**
     * The request is only the op code, equal to HCP_OpCode.GET_CONFIG (0x05), so nothing else
     * needs encoding.
     */
    public static byte encode() {
        return 0x05;
    }
}
