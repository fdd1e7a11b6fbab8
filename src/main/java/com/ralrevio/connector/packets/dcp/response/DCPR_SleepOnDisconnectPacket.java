/*
 * Holds the response to a sleep-on-disconnect request and builds that request. The constructor
 * reads one parameter byte after the opcode and response-code bytes, and encodeRequest returns a
 * two-byte array of opcode then flag.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    private final int sleepOnDisconnect;
    
    public DCPR_SleepOnDisconnectPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_SleepOnDisconnectPacket, rspCode);
        
        // The parameter byte is read only on success; a failed response stores 0, so
        // isSleepOnDisconnect returns false.
        if (successfull()) {
            this.sleepOnDisconnect = Convert.decode1Byte(value[RESPONSE_PARAMS_OFFSET]);
        } else {
            this.sleepOnDisconnect = 0;
        }
    }
    
    public int getSleepOnDisconnect() {
        return sleepOnDisconnect;
    }
    
    /**
     * true if SLEEP_ON_DISCONNECT enabled
     */
    public boolean isSleepOnDisconnect() {
        return sleepOnDisconnect == 0x01;
    }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(boolean enable) {
        byte[] bytes = { DCP_Packet.DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode(), (byte) (enable ? 0x01 : 0x00) };
        return bytes;
    }
}
