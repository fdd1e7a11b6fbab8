/*
 * Reads a UTF-8 device name from the decoder and holds it, trimmed, in an immutable packet.
 */
package com.ralrevio.connector.packets.general;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet{

    @NonNull
    private final String deviceName;

    public DeviceNamePacket(@NonNull Decoder decoder) {
        super(Type.DeviceNamePacket);
        // Trimming drops whitespace around the name, so an all-whitespace name becomes the empty
        // string.
        deviceName = decoder.utf8().trim();
    }

    @NonNull public String getDeviceName() { return deviceName; }

    @Override
    public String toString() {
        return "DeviceNamePacket [" + deviceName + "]";
    }
}
