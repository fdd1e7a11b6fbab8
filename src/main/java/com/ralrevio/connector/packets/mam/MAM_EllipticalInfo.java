/*
 * Parses the elliptical-specific part of an activity report from a Decoder: a flags byte, then an
 * optional speed field that is present only when bit 0 of the flags is set.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_EllipticalInfo extends MAM_ActivityInfo {

    private final double speedMps;

    private final boolean hasSpeed;

    public MAM_EllipticalInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);
        int flags = decoder.uint8();
        this.hasSpeed = ((flags & 0x01) > 0);
        if (hasSpeed) {
            // The raw value is in 1/256 m/s steps, so a raw 768 becomes 3.0 m/s.
            this.speedMps = decoder.uint16()/256d;
        } else {
            // -1 marks a missing speed; callers should check hasSpeed() before using
            // getSpeedMps().
            this.speedMps = -1;
        }
    }


    public double getSpeedMps() {
        return speedMps;
    }


    public boolean hasSpeed() {
        return hasSpeed;
    }


    @Override
    public String toString() {
        return "MAM_EllipticalInfo [speedMps=" + speedMps + "]";
    }

}
