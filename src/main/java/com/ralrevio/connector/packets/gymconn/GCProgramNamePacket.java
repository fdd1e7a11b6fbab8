/*
 * Holds the name of the machine's current program, decoded from UTF-8 text in the constructor.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The name of the program the fitness machine runs, as UTF-8 text.
 */
public class GCProgramNamePacket extends Packet {

    @NonNull
    private final String feProgramName;

    public GCProgramNamePacket(@NonNull Decoder decoder) {
        super(Type.GCProgramNamePacket);
        // trim strips leading and trailing spaces, control characters and NUL padding, so a padded
        // field yields just the name.
        feProgramName = decoder.utf8().trim();
    }

    @NonNull
    public String getFEProgramName() {
        return feProgramName;
    }

    @Override
    public String toString() {
        return "GCProgramNamePacket [" + feProgramName + "]";
    }
}
