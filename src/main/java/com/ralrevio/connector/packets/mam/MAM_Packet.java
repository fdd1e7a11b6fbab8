/*
 * Decodes a multi-activity motion packet in a single pass over the decoder. The constructor reads
 * the type and flags, then the optional common fields, and finally hands the decoder to the part
 * for the activity type. Because each field's position depends on the flags read before it, the
 * reads must keep this order.
 */
package com.ralrevio.connector.packets.mam;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * Multi-activity motion packet: the activity type byte, a flags byte, then, if bit 0 is set, the
 * 8-bit motion count and the 16-bit time of the last motion event in 1/1024 s, then, if bit 1 is
 * set, the 8-bit tap detect event counter, then the part of the activity type (running, counting
 * or elliptical; none for the others).
 */
public class MAM_Packet extends Packet {

    /** The motion count is 8 bits, so it rolls over at 256. */
    private static final int MOTION_COUNT_ROLLOVER = 256;

    /**
     * An unknown type byte is stored as NONE, which falls to the default case below, so no
     * activity part is read for it.
     */
    @NonNull
    private final ActivityType activityType;

    private final boolean hasMotionCountInfo;

    private final int motionCount;

    /**
     * In units of 1/1024 s; the 16-bit field wraps after 65536 units, which is 64 s.
     */
    private final int lastMotionEventTime_1024s;

    private final boolean hasTapDetectEventCounter;

    private final int tapDetectEventCounter;

    @Nullable
    private final MAM_ActivityInfo activityInfo;

    public MAM_Packet(@NonNull Decoder decoder) {
        super(Type.MAM_Packet);
        final ActivityType type = ActivityType.fromCode(decoder.uint8());
        activityType = type != null ? type : ActivityType.NONE;
        final int flags = decoder.uint8();
        // A field is consumed only when its flag is set, so a cleared bit moves the later fields
        // forward; for example, with flags 0x02 the byte right after the flags is the tap counter.
        hasMotionCountInfo = (flags & 0x01) > 0;
        motionCount = hasMotionCountInfo ? decoder.uint8() : 0;
        lastMotionEventTime_1024s = hasMotionCountInfo ? decoder.uint16() : 0;
        hasTapDetectEventCounter = (flags & 0x02) > 0;
        tapDetectEventCounter = hasTapDetectEventCounter ? decoder.uint8() : 0;
        // The activity part comes after the optional fields, so it must be read last; its subclass
        // starts wherever the decoder now stands.
        switch (activityType) {
            case RUNNING:
                activityInfo = new MAM_RunningInfo(activityType, decoder);
                break;
            case X_COUNTING:
                activityInfo = new MAM_XCountInfo(activityType, decoder);
                break;
            case ELLIPTICAL:
                activityInfo = new MAM_EllipticalInfo(activityType, decoder);
                break;
            default:
                activityInfo = null;
                break;
        }
    }

    @NonNull
    public ActivityType getActivityType() {
        return activityType;
    }

    public boolean hasMotionCountInfo() {
        return hasMotionCountInfo;
    }

    public int getMotionCount() {
        return motionCount;
    }

    /**
     * The rollover lets differences between packets be taken modulo 256; for example, a count
     * going from 250 to 4 is (4 - 250 + 256) % 256 = 10 motions.
     */
    public long getMotionCountRollover() {
        return MOTION_COUNT_ROLLOVER;
    }

    public int getLastMotionEventTime_1024s() {
        return lastMotionEventTime_1024s;
    }

    public boolean hasTapDetectEventCounter() {
        return hasTapDetectEventCounter;
    }

    public int getTapDetectEventCounter() {
        return tapDetectEventCounter;
    }

    /** Null for activity types without a part of their own. */
    @Nullable
    public MAM_ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    @Override
    public String toString() {
        return "MAM_Packet [" + activityType + " count=" + motionCount + " time=" + lastMotionEventTime_1024s + " " + activityInfo + "]";
    }
}
