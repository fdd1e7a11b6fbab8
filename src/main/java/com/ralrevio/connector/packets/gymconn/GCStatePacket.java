/*
 * Decodes the one-byte machine state in the constructor and maps it to an FEStateCode, so
 * getFEState always returns a value and never null.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateCode;
import com.ralrevio.connector.packets.Packet;

/**
 * The fitness machine's state: one code byte. A code with no FEStateCode reads as UNKNOWN.
 */
public class GCStatePacket extends Packet {

    @NonNull
    private final FEStateCode feState;

    public GCStatePacket(@NonNull Decoder decoder) {
        super(Type.GCStatePacket);
        final FEStateCode code = FEStateCode.fromCode(decoder.uint8());
        // fromCode gives null for a byte it does not know, and falling back here keeps the field
        // non-null as its annotation promises.
        feState = code != null ? code : FEStateCode.UNKNOWN;
    }

    @NonNull
    public FEStateCode getFEState() {
        return feState;
    }

    @Override
    public String toString() {
        return "GCStatePacket [feState=" + feState + "]";
    }
}
