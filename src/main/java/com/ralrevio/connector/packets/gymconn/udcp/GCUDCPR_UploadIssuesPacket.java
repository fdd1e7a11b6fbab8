/*
 * Models the response to an upload-issues fetch, which holds nothing beyond its response code, and
 * builds the two request byte arrays that start or cancel that fetch.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

public class GCUDCPR_UploadIssuesPacket extends GCUDCPR_Packet {

    protected GCUDCPR_UploadIssuesPacket(int rspCode) {
        super(Packet.Type.GCUDCPR_UploadIssuesPacket, rspCode);
    }

    @Override
    public String toString() {
        return "GCUDCPR_UploadIssuesPacket []";
    }

    /**
     * The start request is three bytes: the begin-fetch op code, then the fixed bytes 0 and 0xFF.
     */
    public static byte[] encodeGetAllIssuesReq() {
        Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_Packet.GCUDCP_OpCode.BEGIN_UPLOAD_ISSUES_FETCH);
        encoder.uint8(0);
        encoder.uint8(0xFF);
        return encoder.toByteArray();
    }

    public static byte[] encodeCancelReq() {
        // The cancel request is just the one op code byte; the int constant 0x34 fits in a byte,
        // so the array initializer needs no cast.
        return new byte[] { GCUDCP_Packet.GCUDCP_OpCode.CANCEL_UPLOAD_ISSUES_FETCH };
    }
}
