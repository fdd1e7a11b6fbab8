/*
 * Not a Packet subclass. The constructor reads and discards seven bytes (three bytes and two
 * 16-bit values). encodeSpindownReq builds an eight-byte body in which only the capabilities byte
 * varies from zero.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;

public class FECCalibrationPacket {

    public FECCalibrationPacket(@NonNull Decoder d) {
        d.uint8();
        d.uint8();
        d.uint8();
        d.uint16();
        d.uint16();
    }

    public byte[] encodeSpindownReq() {

        int request = 0x00;
        int capabilities = 0x00;
        // This overwrites the 0x00 set above, so capabilities holds whatever Encode.bit returns.
        capabilities = Encode.bit(0, 7, true);
        int zeroOffset = 0x0000;
        int spinDownTime = 0x0000;

        Encoder e = new Encoder();
        // The write order fixes the layout: 1, capabilities, request, 0, then two 16-bit zeros.
        e.uint8(1);
        e.uint8(capabilities);
        e.uint8(request);
        e.uint8(0x00);
        e.uint16(zeroOffset);
        e.uint16(spinDownTime);

        byte[] body = e.toByteArray();
        return body;
    }

}
