/*
 * Wraps a fitness-equipment type code. The create method reads one unsigned byte and maps it
 * through FETypeModelCode.fromCode, producing a packet only for a recognised code.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEType.FETypeModelCode;
import com.ralrevio.connector.packets.Packet;

public class GCTypePacket extends Packet {

    @NonNull
    private final FETypeModelCode typeCode;

    public GCTypePacket(@NonNull FETypeModelCode typeCode) {
        super(Type.GCTypePacket);
        this.typeCode = typeCode;
    }

    @NonNull
    public FETypeModelCode getFEType() {
        return typeCode;
    }

    @Override
    public String toString() {
        return "GCTypePacket [typeCode=" + typeCode.toString() + "]";
    }

    @Nullable
    public static GCTypePacket create(@NonNull Decoder decoder) {
        FETypeModelCode feTypeModelCode = FETypeModelCode.fromCode(decoder.uint8());
        // An unmapped byte gives null rather than an exception, so callers must check for null.
        // Exceptions thrown by the decoder itself are not caught here.
        if (feTypeModelCode == null) return null;
        return new GCTypePacket(feTypeModelCode);
    }
}
