/*
 * Parses the reply to a product-info request: the two-byte product id and one-byte hardware
 * version are always read, while firmware version and capability fields come only from replies of
 * eight bytes or more. encodeRequest returns the single op-code byte 0x31.
 */
package com.ralrevio.connector.packets.dfu4;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class DFU4CP_RequestProductInfoPacket extends DFU4CP_Packet {

    private final int mProductId;
    private final int mHardwareVersion;
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;
    private final int mFirmwareBuild;
    private final int mDeviceCapabilities;

    public DFU4CP_RequestProductInfoPacket(@NonNull byte[] params) {
        super(Packet.Type.DFU4CP_RequestProductInfoPacket);

        // little-endian uint16
        mProductId = ((params[0] & 0xFF) | (params[1] & 0xFF) << 8);
        // Sign-extended, so a byte of 0x90 gives -112; for the id above, bytes 0x34, 0x12 give
        // 0x1234 = 4660.
        mHardwareVersion = params[2];

        // Replies of three to seven bytes take the defaults below: zero firmware numbers and
        // capabilities 0xffff.
        if (params.length >= 8) {
            mFirmwareMajor = params[3];
            mFirmwareMinor = params[4];
            mFirmwareBuild = params[5];
            // Masking each byte with 0xFF before the shift keeps it unsigned, so 0xFF, 0x01 gives
            // 0x01FF = 511 rather than a negative value.
            mDeviceCapabilities = ((params[6] & 0xFF) | (params[7] & 0xFF) << 8);
        } else {
            mFirmwareMajor = 0;
            mFirmwareMinor = 0;
            mFirmwareBuild = 0;
            mDeviceCapabilities = 0xffff;
        }
    }

    public static @NonNull byte[] encodeRequest() {
        byte[] op = new byte[1];
        op[0] = DFU4CP_OpCode.REQUEST_PRODUCT_INFO.getCode();
        return op;
    }

    @Override
    public String toString() {
        return "DFU4CP_RequestProductInfoPacket [mProductId=" + mProductId + " mHardwareVersion=" + mHardwareVersion + " mFirmwareMajor=" + mFirmwareMajor + " mFirmwareMinor=" + mFirmwareMinor + " mFirmwareBuild=" + mFirmwareBuild + " mDeviceCapabilities=" + mDeviceCapabilities + "]";
    }

    public int getHardwareVersion() {
        return mHardwareVersion;
    }

    public int getProductId() {
        return mProductId;
    }
}
