/*
 * Event packet that ATCPE_Packet.create builds for a hub height change; the constructor reads one
 * unsigned 16-bit value from the bytes after the event code and keeps it as read.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_HubHeightChangedPacket extends ATCPE_Packet {

    private final int mHubHeight;

    protected ATCPE_HubHeightChangedPacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode) {
        super(Type.ATCPE_HubHeightChangedPacket, eventCode);
        mHubHeight = decoder.uint16();
    }

    public int getHubHeight() {
        return mHubHeight;
    }

    @Override
    public String toString() {
        return "ATCPE_HubHeightChangedPacket [" + mHubHeight + "]";
    }
}
