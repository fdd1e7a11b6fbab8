/*
 * Holds the byte count a device reports in a receipt notification, decoded by Decode.uint32 into a
 * long from the first four parameter bytes.
 */
package com.ralrevio.connector.packets.dfu4;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class DFU4CP_ReceiptNotificationPacket extends DFU4CP_Packet {

    private final long mReportedBytesReceived;

    public DFU4CP_ReceiptNotificationPacket(@NonNull byte[] params) {
        super(Packet.Type.DFU4CP_ReceiptNotificationPacket);

        // params must hold at least four bytes; DFU4CP_Packet.create checks this before calling.
        mReportedBytesReceived = Decode.uint32(params[0], params[1], params[2], params[3]);
    }

    @Override
    public String toString() {
        return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
    }
}
