/*
 * Response to the report-received-size request (op code 0x07); on success it also carries the
 * device's received image size, decoded by Decode.uint32 from the four parameter bytes.
 */
package com.ralrevio.connector.packets.dfu.response;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

    private final long mReportedImageSize;

    public DFUCPR_ReportReceivedSizePacket(@NonNull byte[] bytes) {
        super(Packet.Type.DFUCPR_ReportReceivedSizePacket, bytes);

        if (successfull() && bytes.length >= DFUCP_RESPONSE_PARAMS_OFFSET + 4) {
            mReportedImageSize = Decode.uint32(bytes[DFUCP_RESPONSE_PARAMS_OFFSET], bytes[DFUCP_RESPONSE_PARAMS_OFFSET + 1], bytes[DFUCP_RESPONSE_PARAMS_OFFSET + 2], bytes[DFUCP_RESPONSE_PARAMS_OFFSET + 3]);
        } else {
            // -1 marks a failed response or one shorter than six bytes, so callers can tell it
            // apart from a reported size.
            mReportedImageSize = -1;
        }
    }

    public static byte encodeRequest() {
        return (byte) 0x07;
    }

    public long getReportedImageSize() {
        return mReportedImageSize;
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + mReportedImageSize + ", getRspCode()=" + getRspCode() + "]";
    }
}
