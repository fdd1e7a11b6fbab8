/*
 * Reads the counting fields from where MAM_Packet left the decoder: one flags byte, then the three
 * flagged times, then the orientation. A time that is absent reads as 0, and a missing or unknown
 * orientation becomes NotAvailable, so only the has flags tell whether a time was sent.
 */
package com.ralrevio.connector.packets.mam;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.XMotion.DeviceOrientation;

/**
 * Counting part of a MAM packet: a flags byte, then, if flagged, the accumulated moving time
 * (bit 0), correct position time (bit 1) and incorrect position time (bit 2), each 16 bits in
 * 1/1024 s, then the orientation byte (bit 3).
 */
public class MAM_XCountInfo extends MAM_ActivityInfo {

    private final boolean hasMovingTime;
    /**
     * In units of 1/1024 s; for example, 2048 means 2 s, and the 16-bit field ends just under 64
     * s.
     */
    private final int accumMovingTime_1024s;

    private final boolean hasCorrectPosTime;
    private final int accumCorrectPosTime_1024s;

    private final boolean hasIncorrectPosTime;
    private final int accumIncorrectPosTime_1024s;

    @NonNull
    private final DeviceOrientation deviceOrientation;

    public MAM_XCountInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);
        final int flags = decoder.uint8();
        hasMovingTime = (flags & 0x01) > 0;
        accumMovingTime_1024s = hasMovingTime ? decoder.uint16() : 0;
        // For example, flags 0x0A reads the correct position time from the next two bytes and then
        // the orientation byte, while the moving and incorrect times stay 0.
        hasCorrectPosTime = (flags & 0x02) > 0;
        accumCorrectPosTime_1024s = hasCorrectPosTime ? decoder.uint16() : 0;
        hasIncorrectPosTime = (flags & 0x04) > 0;
        accumIncorrectPosTime_1024s = hasIncorrectPosTime ? decoder.uint16() : 0;
        // The orientation is read last and only when bit 3 is set. A code that fromCode does not
        // know gives null, like an absent byte, and both become NotAvailable, so the getter never
        // returns null.
        final DeviceOrientation orientation = (flags & 0x08) > 0 ? DeviceOrientation.fromCode(decoder.uint8()) : null;
        deviceOrientation = orientation != null ? orientation : DeviceOrientation.NotAvailable;
    }

    public boolean hasAccumMovingTime() {
        return hasMovingTime;
    }

    public int getAccumMovingTime_1024s() {
        return accumMovingTime_1024s;
    }

    public boolean hasAccumCorrectPosTime() {
        return hasCorrectPosTime;
    }

    public int getAccumCorrectPosTime_1024s() {
        return accumCorrectPosTime_1024s;
    }

    public boolean hasAccumIncorrectPosTime() {
        return hasIncorrectPosTime;
    }

    public int getAccumIncorrectPosTime_1024s() {
        return accumIncorrectPosTime_1024s;
    }

    @NonNull
    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }

    @Override
    public String toString() {
        return "MAM_XCountInfo [moving=" + accumMovingTime_1024s + " correct=" + accumCorrectPosTime_1024s
                + " incorrect=" + accumIncorrectPosTime_1024s + " orientation=" + deviceOrientation + "]";
    }
}
