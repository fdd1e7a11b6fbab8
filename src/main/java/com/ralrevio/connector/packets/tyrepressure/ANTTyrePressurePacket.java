/*
 * Reads one selector byte and passes the rest of the decoder to the main tyre pressure page
 * decoder only when that byte is 1.
 */
package com.ralrevio.connector.packets.tyrepressure;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class ANTTyrePressurePacket extends Packet {

    protected ANTTyrePressurePacket(@NonNull Packet.Type type) {
        super(type);
    }
    
    @Nullable
    public static Packet create(@NonNull Decoder decoder) {
        int c0 = decoder.uint8();
        
        // Any other selector returns null, with that byte already consumed.
        if (c0 != 1) {
            return null;
        }
        
        return ANTTyrePressureMainPacket.create(decoder);
    }
}
