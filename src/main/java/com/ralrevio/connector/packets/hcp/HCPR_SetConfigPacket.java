/*
 * Builds the set-config request and decodes its response, which echoes the config. Both use the
 * same field layout: four one-byte heart-rate ceilings, then 16-bit minimum and maximum fan
 * speeds. The request puts the SET_CONFIG op code first.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP SetConfig response.
 */
public class HCPR_SetConfigPacket extends HCPR_Packet {

    private final int mHrCeiling1;
    private final int mHrCeiling2;
    private final int mHrCeiling3;
    private final int mHrCeiling4;
    private final int mFanSpeedMin;
    private final int mFanSpeedMax;

    /**
     * Reads the same eight bytes, in the same order, as HCPR_GetConfigPacket.
     */
    protected HCPR_SetConfigPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPR_SetConfigPacket, rspCode);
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

    @NonNull
    public static byte[] encode(int hrCeiling1, int hrCeiling2, int hrCeiling3, int hrCeiling4, int fanSpeedMin, int fanSpeedMax) {
        final Encoder encoder = new Encoder();
        encoder.uint8_latch(HCP_OpCode.SET_CONFIG);
        encoder.uint8_latch(hrCeiling1);
        encoder.uint8_latch(hrCeiling2);
        encoder.uint8_latch(hrCeiling3);
        encoder.uint8_latch(hrCeiling4);
        encoder.uint16_latch(fanSpeedMin);
        encoder.uint16_latch(fanSpeedMax);
        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "HCPR_SetConfigPacket " +
                "[hr=[" + mHrCeiling1 + " " + mHrCeiling2 + " " + mHrCeiling3 + " " + mHrCeiling4 + "] " +
                "min=" + mFanSpeedMin + " max=" + mFanSpeedMax + "]";
    }

}
