/*
 * Event packet for a tilt mode change. The constructor reads one unsigned byte after the event
 * code and maps it to a KickrAdvanced.TiltMode through fromCode, so it stores the decoded mode
 * rather than the raw byte.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrAdvanced;

/**
 * The tilt mode of the KICKR Advanced has changed
 */
public class ATCPE_TiltModeChangedPacket extends ATCPE_Packet {

    @NonNull
    private final KickrAdvanced.TiltMode mTiltMode;

    protected ATCPE_TiltModeChangedPacket(@NonNull Decoder decoder, @NonNull ATCP_EventCode eventCode)
            throws PacketDecodingError {
        super(Type.ATCPE_TiltModeChangedPacket, eventCode);

        final int tiltModeCode = decoder.uint8();
        final KickrAdvanced.TiltMode tiltMode = KickrAdvanced.TiltMode.fromCode(tiltModeCode);
        // An unmapped code throws PacketDecodingError out through ATCPE_Packet.create instead of
        // building a packet, which keeps mTiltMode non-null.
        if (tiltMode == null)
            throw new PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);
        mTiltMode = tiltMode;
    }

    @NonNull
    public KickrAdvanced.TiltMode getTiltMode() {
        return mTiltMode;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltModeChangedPacket [" + mTiltMode + "]";
    }
}
