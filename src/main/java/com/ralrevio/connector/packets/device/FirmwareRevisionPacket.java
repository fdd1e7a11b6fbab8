/*
 * Holds a firmware revision string together with the firmware side, A or B, that it names. The
 * Decoder constructor parses the decoded text, while the String constructor stores the name
 * unchanged and always records UNKNOWN.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {
    
    @NonNull
    private final FirmwareLocation mFirmwareLocation;
    
    @NonNull
    private final String mFirmwareRevisionName; // e.g. "2.0" or "1.23"

    public FirmwareRevisionPacket(@NonNull String name) {
        super(Packet.Type.FirmwareRevisionPacket);
        
        this.mFirmwareLocation = FirmwareLocation.UNKNOWN;
        this.mFirmwareRevisionName = name;
    }
    
    /**
     * Leading zeros are stripped; a ".a" or ".b" suffix marks the A or B side
     * and is removed from the revision name.
     */
    public FirmwareRevisionPacket(Decoder decoder) {
        super(Packet.Type.FirmwareRevisionPacket);

        final String rawRevision = decoder.utf8().trim();
        
        // Strips every leading zero, including the one before a decimal point; the last replace
        // below puts one back.
        final String unpadded = rawRevision.replaceFirst("^0*", "");
        
        // Matches the suffix case-insensitively through a Locale.US lowercase; text with neither
        // suffix is UNKNOWN.
        if (unpadded.toLowerCase(Locale.US).endsWith(".a")) {
            mFirmwareLocation = FirmwareLocation.A_SIDE;
        } else if (unpadded.toLowerCase(Locale.US).endsWith(".b")) {
            mFirmwareLocation = FirmwareLocation.B_SIDE;
        } else {
            mFirmwareLocation = FirmwareLocation.UNKNOWN;
        }
        
        // Example: "00.5.a" becomes ".5.a", is marked A_SIDE, loses its suffix to give ".5", and
        // the final replace yields "0.5"; "0.a" ends as an empty name.
        mFirmwareRevisionName = unpadded
                .replaceAll("\\.[aA]$", "")
                .replaceAll("\\.[bB]$", "")
                .replaceAll("^\\.", "0.");
    }
    
    @Override
    public String toString() {
        return "FirmwareRevisionPacket [name=" + mFirmwareRevisionName + " location=" + mFirmwareLocation + "]";
    }
    
    @NonNull
    public String getFirmwareRevisionName() {
        return mFirmwareRevisionName;
    }
    
    @NonNull
    public FirmwareLocation getCurrentFirmwareLocation() {
        return mFirmwareLocation;
    }
}
