/*
 * Holds a device serial number as text, built from a string, a number or a Decoder's UTF-8
 * payload. The number and Decoder constructors convert their input and then delegate to the string
 * constructor.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {

    @NonNull
    private final String mSerialNumber;

    public SerialNumberPacket(@NonNull String serialNumber) {
        super(Packet.Type.SerialNumberPacket);
        mSerialNumber = serialNumber;
    }

    /**
     * Stored as its decimal string, as ANT devices report it.
     */
    public SerialNumberPacket(long serialNumber) {
        this(String.valueOf(serialNumber));
    }

    public SerialNumberPacket(@NonNull Decoder decoder) {
        // String.trim removes every leading and trailing char at or below U+0020, so NUL padding
        // and spaces around the text are dropped.
        this(decoder.utf8().trim());
    }

    @NonNull
    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [" + mSerialNumber + "]";
    }
}
