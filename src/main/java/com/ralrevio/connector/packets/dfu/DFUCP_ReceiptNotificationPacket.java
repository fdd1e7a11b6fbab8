/*
 * Holds the byte count that a receipt notification reports. The constructor decodes it once from
 * the first four bytes of the value that follows the opcode.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {
    
    private final long mReportedBytesReceived;

    public DFUCP_ReceiptNotificationPacket(byte[] value) {
        super(Packet.Type.DFUCP_ReceiptNotificationPacket);
        // The value must hold at least four bytes, or the array reads throw; the decoded count is
        // stored as a long.
        this.mReportedBytesReceived = Convert.decode4Bytes(
                value[DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET],
                value[DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET + 1],
                value[DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET + 2],
                value[DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET + 3]);
    }
    
    /**
     * Get total number of bytes reported received 
     * i.e. total across this and previous receipt notifications  
     */
    public long getReportedBytesReceived() {
        return mReportedBytesReceived;
    }
  
    @Override
    public String toString() {
        return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
    }
}
