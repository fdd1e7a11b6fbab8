/*
 * Parses the reply to a DFU-info request into four one-byte fields, and builds that request as the
 * single op-code byte 0x30.
 */
package com.ralrevio.connector.packets.dfu4;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DFU4CP_RequestDfuInfoPacket extends DFU4CP_Packet {

    private final int mBootLoaderVersionNumber;
    private final int mBootLoaderVendor;
    private final int mBootLoaderDeviceCfg;
    private final int mBootLoaderRevision;

    public DFU4CP_RequestDfuInfoPacket(@NonNull byte[] params) {
        super(Packet.Type.DFU4CP_RequestDfuInfoPacket);

        // Each byte widens with its sign, so 0x81 is stored as -127 rather than 129; params needs
        // at least four bytes, checked in DFU4CP_Packet.create.
        mBootLoaderVersionNumber = params[0];
        mBootLoaderVendor = params[1];
        mBootLoaderDeviceCfg = params[2];
        mBootLoaderRevision = params[3];
    }

    public static @NonNull byte[] encodeRequest() {
        byte[] op = new byte[1];
        op[0] = DFU4CP_OpCode.REQUEST_DFU_INFO.getCode();
        return op;
    }

    @Override
    public String toString() {
        return "DFU4CP_RequestDfuInfoPacket [mBootLoaderVersionNumber=" + mBootLoaderVersionNumber + " mBootLoaderVendor=" + mBootLoaderVendor + " mBootLoaderDeviceCfg=" + mBootLoaderDeviceCfg + " mBootLoaderRevision=" + mBootLoaderRevision + "]";
    }
}
