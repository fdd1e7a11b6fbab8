/*
 * Decodes a machine state name packet by reading UTF-8 text from the decoder in the constructor,
 * and keeps that text for getFEStateName and toString.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The name the fitness machine gives its current state, as UTF-8 text.
 */
public class GCStateNamePacket extends Packet {

    @NonNull
    private final String feStateName;

    public GCStateNamePacket(@NonNull Decoder decoder) {
        super(Type.GCStateNamePacket);
        // trim drops leading and trailing characters up to and including space, NUL among them, so
        // such padding never reaches callers.
        feStateName = decoder.utf8().trim();
    }

    @NonNull
    public String getFEStateName() {
        return feStateName;
    }

    @Override
    public String toString() {
        return "GCStateNamePacket [" + feStateName + "]";
    }
}
