/*
 * Holds a hardware revision as text. The int and Decoder constructors both chain to the String
 * constructor: the int one passes the number's decimal form and the Decoder one passes the decoded
 * UTF-8 string with surrounding whitespace trimmed.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {
    
    @NonNull
    private final String mHardwareRevision; // e.g. "1" "2" etc.

    public HardwareRevisionPacket(@NonNull String hardwareRevision) {
        super(Packet.Type.HardwareRevisionPacket);
        mHardwareRevision = hardwareRevision;
    }
    
    public HardwareRevisionPacket(int hardwareRevision) {
        this(String.valueOf(hardwareRevision));
    }

    public HardwareRevisionPacket(@NonNull Decoder decoder) {
        this(decoder.utf8().trim());
    }

    @NonNull
    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + mHardwareRevision + "]";
    }
}
