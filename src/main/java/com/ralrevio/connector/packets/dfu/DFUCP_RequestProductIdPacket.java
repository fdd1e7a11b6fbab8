/*
 * Holds the firmware product ID carried by a request-product-ID frame, decoded from the first two
 * bytes of the value after the opcode.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

/**
 * @see com.ralrevio.connector.packets.dfu.DFUCP_Packet.DFUCP_OpCode#REQUEST_PRODUCT_ID
 */
public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {
    
    private final int mProductId;

    public DFUCP_RequestProductIdPacket(byte[] value) {
        super(Packet.Type.DFUCP_RequestProductIdPacket);
        // Reads indexes 0 and 1 directly rather than through a named offset; a value shorter than
        // two bytes throws.
        this.mProductId = Convert.decode2Bytes(value[0], value[1]);
    }
    
    /**
     * Get firmware product id
     */
    public int getProductId() {
        return mProductId;
    }
    
    @Override
    public String toString() {
        return "DFUCP_RequestProductIdPacket [mProductId=" + mProductId + "]";
    }
}
