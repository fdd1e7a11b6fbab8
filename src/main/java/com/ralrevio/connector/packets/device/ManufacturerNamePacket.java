/*
 * Holds the manufacturer name as text, either passed in directly or decoded as UTF-8 from a
 * Decoder and trimmed of surrounding whitespace before it reaches the String constructor.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {
    
    @NonNull
    private final String mManufacturerName;

    public ManufacturerNamePacket(@NonNull String manufacturerName) {
        super(Packet.Type.ManufacturerNamePacket);
        mManufacturerName = manufacturerName;
    }

    public ManufacturerNamePacket(@NonNull Decoder decoder) {
        this(decoder.utf8().trim());
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + mManufacturerName + "]";
    }
}
