/*
 * Carries a firmware debug notification as the bytes left in the Decoder, so they can be logged as
 * hex.
 */
package com.ralrevio.connector.packets.fd;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.packets.Packet;

/**
 * A firmware debug notification: raw bytes, passed on as they came.
 */
public class FD_Packet extends Packet {

    @NonNull
    private final byte[] mData;

    public FD_Packet(@NonNull Decoder decoder) {
        super(Type.FD_Packet);
        mData = decoder.copyRemaining();
    }

    @NonNull
    public byte[] getData() {
        // This returns the stored array itself, so changes a caller makes show in later calls and
        // in toString.
        return mData;
    }

    @Override
    public String toString() {
        return "FD_Packet [" + ToString.hex(mData) + "]";
    }
}
