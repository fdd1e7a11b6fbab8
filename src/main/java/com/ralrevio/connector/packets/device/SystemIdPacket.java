/*
 * Holds the system ID as the bytes left in a Decoder when the packet is built.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {
    
    @NonNull
    private final byte[] systemId;
    
    public SystemIdPacket(@NonNull Decoder decoder) {
        super(Packet.Type.SystemIdPacket);
        systemId = decoder.copyRemaining();
    }

    @NonNull
    public byte[] getSystemId() {
        // Arrays.copyOf hands back a new array, so a caller that changes it leaves this packet's
        // stored bytes as they were.
        return Arrays.copyOf(systemId, systemId.length);
    }
    
    @Override
    public String toString() {
        return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
    }
}
