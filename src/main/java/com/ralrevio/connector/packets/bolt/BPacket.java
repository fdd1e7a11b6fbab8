package com.ralrevio.connector.packets.bolt;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Base class for all packet recvd from Bolt.
 */
abstract public class BPacket extends Packet {

    /**
     * Subclasses pass their packet Type, and this class adds no state.
     */
    public BPacket(@NonNull Type type) {
        super(type);
    }
}
