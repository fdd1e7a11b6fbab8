/*
 * Reads the running fields from where MAM_Packet left the decoder: one flags byte, then each
 * flagged group in a fixed order. A group that is absent reads as 0, so its has flag is the only
 * way to tell it was not sent.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Running part of a MAM packet: a flags byte, then, if flagged, the accumulated squared jerk of
 * each axis (bit 0, three 24-bit values X, Y, Z), the accumulated ground contact time in ms
 * (bit 1, 16 bits) and the accumulated vertical oscillation in mm (bit 2, 16 bits), in that order.
 */
public class MAM_RunningInfo extends MAM_ActivityInfo {

    /**
     * Each has flag separates a sent 0 from an absent value, since both leave the value field at
     * 0.
     */
    private final boolean hasAccumJerk;
    private final int accumSquaredJerkX;
    private final int accumSquaredJerkY;
    private final int accumSquaredJerkZ;

    private final boolean hasGroundContactTime;
    private final int accumGroundContactTimeMs;

    private final boolean hasVerticalOscillation;
    private final int accumVerticalOscillationMm;

    public MAM_RunningInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);
        final int flags = decoder.uint8();
        hasAccumJerk = (flags & 0x01) > 0;
        // The three axes share one flag, so X, Y and Z are read together or all stay 0; with bit 0
        // set they take 9 bytes.
        accumSquaredJerkX = hasAccumJerk ? decoder.uint24() : 0;
        accumSquaredJerkY = hasAccumJerk ? decoder.uint24() : 0;
        accumSquaredJerkZ = hasAccumJerk ? decoder.uint24() : 0;
        hasGroundContactTime = (flags & 0x02) > 0;
        // The bits are tested in the order 0, 1, 2; for example, flags 0x06 skips the jerk values,
        // reads ground contact time from the next two bytes, then reads vertical oscillation.
        accumGroundContactTimeMs = hasGroundContactTime ? decoder.uint16() : 0;
        hasVerticalOscillation = (flags & 0x04) > 0;
        accumVerticalOscillationMm = hasVerticalOscillation ? decoder.uint16() : 0;
    }

    public boolean hasAccumJerk() {
        return hasAccumJerk;
    }

    public int getAccumSquaredJerkX() {
        return accumSquaredJerkX;
    }

    public int getAccumSquaredJerkY() {
        return accumSquaredJerkY;
    }

    public int getAccumSquaredJerkZ() {
        return accumSquaredJerkZ;
    }

    /**
     * The name differs from the field it returns, but this is the ground contact time flag.
     */
    public boolean hasAccumGroundContactTimeMs() {
        return hasGroundContactTime;
    }

    public int getAccumGroundContactTimeMs() {
        return accumGroundContactTimeMs;
    }

    public boolean hasAccumVerticalOscillation() {
        return hasVerticalOscillation;
    }

    public int getAccumVerticalOscillationMm() {
        return accumVerticalOscillationMm;
    }

    @Override
    public String toString() {
        return "MAM_RunningInfo [jerk=" + accumSquaredJerkX + "/" + accumSquaredJerkY + "/" + accumSquaredJerkZ
                + " gct=" + accumGroundContactTimeMs + " vo=" + accumVerticalOscillationMm + "]";
    }
}
