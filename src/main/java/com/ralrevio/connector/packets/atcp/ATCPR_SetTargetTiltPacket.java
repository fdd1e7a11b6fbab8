/*
 * Decodes the peripheral's reply to a set-target-tilt request and builds that request's bytes. On
 * the wire, tilt is a signed 16-bit integer in hundredths. The constructor reads only the tilt
 * field, with the response code passed in separately. The static encode writes the opcode byte,
 * then the scaled tilt.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class ATCPR_SetTargetTiltPacket extends ATCPR_Packet {

    private final double mTargetTilt;

    protected ATCPR_SetTargetTiltPacket(int responseCode, @NonNull Decoder decoder) {
        super(Type.ATCPR_SetTargetTiltPacket, responseCode);
        // Divides by 100.0 to turn hundredths back into the tilt value: a raw 250 gives 2.5 and a
        // raw -150 gives -1.5.
        this.mTargetTilt = decoder.sint16() / 100.0;
    }

    public double getTargetTilt() {
        return mTargetTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_SetTargetTiltPacket [" + mTargetTilt + "]";
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Static
    // /////////////////////////////////////////////////////////////////////////////////////////////

    public static byte[] encode(double targetTilt) {
        final Encoder encoder = new Encoder();
        encoder.uint8(ATCP_OpCode.SET_TARGET_TILT.getCode());
        // The int cast truncates toward zero, so 1.239 is sent as 123 (1.23) and -1.239 as -123.
        int targetTilt_latched = (int) (targetTilt * 100);
        encoder.sint16_latch(targetTilt_latched);
        return encoder.toByteArray();
    }
}
