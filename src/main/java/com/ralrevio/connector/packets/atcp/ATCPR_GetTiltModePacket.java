/*
 * Handles get tilt mode. encode returns the GET_TILT_MODE op code byte as the request. The
 * response constructor reads one unsigned byte and maps it through
 * KickrAdvanced.TiltMode.fromCode.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrAdvanced;

public class ATCPR_GetTiltModePacket extends ATCPR_Packet {

    @NonNull
    private final KickrAdvanced.TiltMode mTiltMode;

    protected ATCPR_GetTiltModePacket(@ATCP_RspCode.ATCP_RspCodeEnum int responseCode, @NonNull Decoder decoder)
            throws PacketDecodingError {
        super(Type.ATCPR_GetTiltModePacket, responseCode);

        final int tiltModeCode = decoder.uint8();
        final KickrAdvanced.TiltMode tiltMode = KickrAdvanced.TiltMode.fromCode(tiltModeCode);
        // A code with no matching TiltMode throws PacketDecodingError, which propagates out of
        // ATCPR_Packet.create, so getTiltMode never returns null and no half-built packet is
        // handed out.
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
        return "ATCPR_GetTiltModePacket [" + mTiltMode + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT_MODE.getCode();
    }
}
