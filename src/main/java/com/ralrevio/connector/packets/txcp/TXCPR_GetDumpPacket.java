/*
 * Handles the request to dump all stored data, sent as the single byte 71 (0x47), and decodes its
 * response. A success response carries the dump size as a 32-bit value, which getDumpSizeBytes
 * returns; after a failure response it returns -1.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * Dumps all data.
 */
public class TXCPR_GetDumpPacket extends TXCPR_Packet {

    private final long dumpSizeBytes;

    public TXCPR_GetDumpPacket(@NonNull TXCP_RspCode response, @NonNull Decoder decoder) {
        super(Type.TXCPR_GetDumpPacket, response);
        // The size field is read only on success, so a failure response consumes no bytes here.
        if (success()) {
            dumpSizeBytes = decoder.uint32();
        } else {
            dumpSizeBytes = -1;
        }
    }

    public long getDumpSizeBytes() {
        return dumpSizeBytes;
    }

    @Override
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [" +
                "dumpSizeBytes=" + dumpSizeBytes +
                ", getRspCode()=" + getRspCode() +
                ']';
    }

    public static byte encodeRequest() {
        return 71;
    }

}
