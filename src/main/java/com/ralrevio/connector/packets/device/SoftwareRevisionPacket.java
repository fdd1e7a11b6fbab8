/*
 * Holds a device software revision string, either given directly or decoded from a Decoder's UTF-8
 * payload.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {

    @NonNull
    private final String mSoftwareRevision;

    public SoftwareRevisionPacket(@NonNull String softwareRevision) {
        super(Packet.Type.SoftwareRevisionPacket);
        mSoftwareRevision = softwareRevision;
    }

    public SoftwareRevisionPacket(@NonNull Decoder decoder) {
        // trim drops leading and trailing spaces, control characters and NUL padding, leaving only
        // the revision text.
        this(decoder.utf8().trim());
    }

    @NonNull
    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [" + mSoftwareRevision + "]";
    }
}
