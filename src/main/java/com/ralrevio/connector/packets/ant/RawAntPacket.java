/*
 * Pairs a raw ANT payload with the ANTConnectionParams it belongs to, tags the pair as
 * Packet.Type.RawAntPacket, and hands both back through the RawAnt.AntPacket getters.
 */
package com.ralrevio.connector.packets.ant;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ant.RawAnt;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.packets.Packet;

/**
 * A raw ANT payload together with the connection params it belongs to
 */
public class RawAntPacket extends Packet implements RawAnt.AntPacket {

    @NonNull
    private final ANTConnectionParams mCp;

    @NonNull
    private final byte[] mPayload;

    public RawAntPacket(@NonNull ANTConnectionParams cp, @NonNull byte[] payload) {
        super(Packet.Type.RawAntPacket);
        mCp = cp;
        mPayload = payload;
    }

    @NonNull
    @Override
    public ANTConnectionParams getCp() {
        return mCp;
    }

    @NonNull
    @Override
    public byte[] getPayload() {
        // Returns the array that was passed to the constructor, not a copy, so changes made to it
        // outside show up here; toString leaves the payload out.
        return mPayload;
    }

    @Override
    public String toString() {
        return "RawAntPacket []";
    }
}
