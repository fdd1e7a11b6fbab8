/*
 * Handles the request for the current session's metrics, sent as the single byte 0x1F, and decodes
 * the response. On success it reads a format byte and, if any bytes remain, a summary decoded
 * according to that format. On failure, format is -1 and summary is null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Get the metrics of the current session.
 */
public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {

    private final int format;

    private final TXCP_Summary summary;

    public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode response, Decoder decoder) {
        super(Type.TXCPR_GetCurrentSummaryPacket, response);
        if (success()) {
            format = decoder.uint8();
            // A success response may end right after the format byte, in which case summary stays
            // null.
            if (decoder.remaining() > 0) {
                summary = TXCP_Summary.decodeCurrentSessionInfo(format, decoder);
            } else {
                summary = null;
            }
        } else {
            format = -1;
            summary = null;
        }
    }

    public int getFormat() {
        return format;
    }

    public TXCP_Summary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_GetCurrentSummaryPacket [" +
                "format=" + format +
                ", summary=" + summary +
                ", getRspCode()=" + getRspCode() +
                ']';
    }

    public static byte encodeRequest() {
        return 0x1F;
    }

}
