/*
 * Handles the request and response for reading one numbered part of the app configuration.
 * encodeRequest builds two bytes: 0x33, then the part number. The response constructor reads the
 * part and, only on success, takes all remaining bytes as data; otherwise data stays null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

/**
 * Get the specified ConfigPart.
 */
public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {

    private final int part;

    private final byte[] data;

    public TXCPR_GetAppConfigPacket(TXCP_RspCode response, Decoder decoder) {
        super(Type.TXCPR_GetAppConfigPacket, response);
        // The part is read before the success check, so failure responses carry it too.
        part = decoder.uint8();
        if (success()) {
            data = decoder.copyRemaining();
        } else {
            data = null;
        }
    }

    public int getPart() {
        return part;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_GetAppConfigPacket [" +
                "part=" + part +
                ", data=" + Arrays.toString(data) +
                ", getRspCode()=" + getRspCode() +
                ']';
    }

    public static byte[] encodeRequest(int part) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) 0x33;
        // The cast keeps only the low 8 bits, so part 300 is sent as 44.
        bytes[1] = (byte) part;
        return bytes;
    }

}
