/*
 * Handles the request for the device's clock and decodes its response. On success the response
 * holds a 32-bit count of seconds since the reference time, which is converted to a TimeInstant.
 * On failure, deviceTime is null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Read the connected device's time.
 */
public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {

    private final TimeInstant deviceTime;

    public TXCPR_GetDeviceTimePacket(TXCP_RspCode response, Decoder decoder) {
        super(Type.TXCPR_GetDeviceTimePacket, response);
        if (success()) {
            deviceTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
        } else {
            deviceTime = null;
        }
    }

    public TimeInstant getDeviceTime() {
        return deviceTime;
    }

    @Override
    public String toString() {
        return "TXCPR_GetDeviceTimePacket [" +
                "deviceTime=" + deviceTime +
                ", getRspCode()=" + getRspCode() +
                ']';
    }

    public static byte encodeRequest() {
        // The expression evaluates to 0x01, which is the whole request.
        return 0x01 | 0x01;
    }

}
