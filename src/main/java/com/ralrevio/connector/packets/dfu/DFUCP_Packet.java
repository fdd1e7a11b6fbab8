/*
 * Declares the DFU control-point opcodes and turns incoming control-point frames into packets.
 * create reads the leading opcode, copies every byte after it into a value array, and passes that
 * array to a subclass or to DFUCPR_Packet.create. Offsets in subclasses therefore count from the
 * first byte after the opcode, which is why the receipt-notification offset is 0.
 */
package com.ralrevio.connector.packets.dfu;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class DFUCP_Packet extends Packet {

    // @formatter:off 
    public static class DFUCP_OpCode {
        
        // DFUCP OpCodes
        
        public static final int NULL = 0x0;

        public static final int START_DFU = 0x01;
        public static final int INIT_DFU_PARAMS = 0x02;
        public static final int RECEIVE_FIRMWARE_IMAGE = 0x03;
        public static final int VALIDATE_FIRMWARE = 0x04;
        public static final int ACTIVATE_AND_RESET = 0x05;
        public static final int RESET_SYSTEM = 0x06;
        public static final int REPORT_RECEIVED_SIZE = 0x07;
        public static final int RECEIPT_NOTIFICATION_REQUEST = 0x08;
                
        public static final int RESPONSE_CODE = 0x10;
        public static final int RECEIPT_NOTIFICATION = 0x11;

        public static final int REQUEST_PRODUCT_ID = 0x30;
        public static final int EXIT_DFU  = 0x31;
        public static final int HARD_RESET = 0x32;
               
        @Retention(RetentionPolicy.SOURCE)
        public @interface DFUCP_OpCodeEnum {};
    }
    // @formatter:on
    
    protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;
    
    public DFUCP_Packet(@NonNull Packet.Type type) {
        super(type);
    }

    // O-P-C-O-D-E-----------------------V-A-L-U-E------------------
    // +--------+------------------------+ - - - - - - - - - - - - -
    // | 1 byte | Value Length (Variable)|
    // +--------+------------------------+ - - - - - - - - - - - - -
    
    @Nullable
    public static DFUCP_Packet create(Decoder decoder) {
        
        // The opcode is read as an unsigned byte, and the remaining bytes are copied before
        // dispatch, even when create ends up returning null.
        final int opCode = decoder.uint8();
        
        final byte[] value = decoder.copyRemaining();
        
        // Only three opcodes produce a packet; any other, including 0x01 to 0x08, 0x31 and 0x32,
        // leaves the switch and yields null.
        switch (opCode) {
        case DFUCP_OpCode.RESPONSE_CODE:
            return DFUCPR_Packet.create(value);
            
        case DFUCP_OpCode.RECEIPT_NOTIFICATION:
            return new DFUCP_ReceiptNotificationPacket(value);
            
        case DFUCP_OpCode.REQUEST_PRODUCT_ID:
            return new DFUCP_RequestProductIdPacket(value);
        }
        
        return null;
    }
}
