/*
 * Holds the fan speed percent and the mode reported by a settings event. Both are read as one
 * unsigned byte each, in that order, right after the event code.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * HCP Settings event.
 */
public class HCPE_SettingsPacket extends HCPE_Packet {

    /**
     * Stored as a double but read from an unsigned byte, so it is always a whole number from 0 to
     * 255.
     */
    private final double mFanSpeedPercent;

    private final int mMode;

    protected HCPE_SettingsPacket(int eventCode, @NonNull Decoder decoder) {
        super(Packet.Type.HCPE_SettingsPacket, eventCode);
        mFanSpeedPercent = decoder.uint8();
        mMode = decoder.uint8();
    }

    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPE_SettingsPacket [" + mFanSpeedPercent + " " + mMode + "]";
    }
    
}
