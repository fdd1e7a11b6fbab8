/*
 * Decodes a fixed-layout session summary from a Decoder and exposes it as an ActivitySummary. The
 * private constructor reads the start time (uint32 seconds since the reference), the duration
 * (uint24 seconds), two skipped bytes and an activity type byte. Then, depending on the Variant,
 * it reads either the average heart rate and motion count or sets placeholders. The two static
 * factories map a format number to a Variant and turn decoding errors into null.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCP_Summary implements ActivityDownload.ActivitySummary {

    /**
     * Selects whether the trailing average heart rate and motion count follow: CURRENT_SESSION_0
     * spans 10 bytes, the other two 14.
     */
    private enum Variant {
        CURRENT_SESSION_0, CURRENT_SESSION_1, SESSION_SUMMARY_0
    }

    @NonNull
    private final TimeInstant mStartTime;

    @NonNull
    private final TimePeriod mDuration;

    @NonNull
    private final ActivityType mActivityType;

    @Nullable
    private final Rate mAvgHeartrate;

    /**
     * Holds -1 when the variant carries no motion count.
     */
    private final int mMotionCount;

    private TXCP_Summary(Variant variant, @NonNull Decoder decoder) throws Packet.PacketDecodingError {
        mStartTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
        mDuration = TimePeriod.fromSeconds(decoder.uint24());

        decoder.uint16(); // skipped, not used

        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        // An unknown type code falls back to RUNNING rather than failing the decode.
        mActivityType = activityType != null ? activityType : ActivityType.RUNNING;

        switch (variant) {
            case CURRENT_SESSION_0:
                // No heart-rate or motion fields follow in this variant, so nothing more is read.
                mAvgHeartrate = null;
                mMotionCount = -1;
                break;

            case SESSION_SUMMARY_0:
            case CURRENT_SESSION_1:
                // One byte of beats per minute, so the average ranges from 0 to 255.
                mAvgHeartrate = Rate.fromEventsPerMinute(decoder.uint8());
                mMotionCount = decoder.uint24();
                break;

            // Every constant is handled above; the throw lets the compiler see both final fields
            // assigned on every path.
            default:
                throw new Packet.PacketDecodingError("Unexpected enum constant " + variant);
        }
    }

    @NonNull
    @Override
    public ActivityType getActivityType() {
        return mActivityType;
    }

    @Nullable
    @Override
    public Rate getAvgHeartrate() {
        return mAvgHeartrate;
    }

    @NonNull
    @Override
    public TimePeriod getDuration() {
        return mDuration;
    }

    @Override
    public int getMotionCount() {
        return mMotionCount;
    }

    @NonNull
    @Override
    public TimeInstant getStartTime() {
        return mStartTime;
    }

    @Override
    public String toString() {
        return "TXCP_Summary [activityType=" + mActivityType + ", startTime=" + mStartTime +
                ", duration=" + mDuration + ", avgHeartrate=" + mAvgHeartrate +
                ", motionCount=" + mMotionCount + "]";
    }

    /**
     * Format 0 reads the 10-byte layout and format 1 the 14-byte one; any other format, or a
     * PacketDecodingError, returns null.
     */
    public static @Nullable
    TXCP_Summary decodeCurrentSessionInfo(int format, @NonNull Decoder decoder) {
        switch (format) {
            case 0:
                try {
                    return new TXCP_Summary(Variant.CURRENT_SESSION_0, decoder);
                } catch (Packet.PacketDecodingError e1) {
                    e1.printStackTrace();
                }
                break;

            case 1:
                try {
                    return new TXCP_Summary(Variant.CURRENT_SESSION_1, decoder);
                } catch (Packet.PacketDecodingError e1) {
                    e1.printStackTrace();
                }
                break;

            default:
                break;
        }
        return null;
    }

    /**
     * Only format 0 is known; any other format is reported through Logger.assert_ and then returns
     * null if that call returns, which TXCP_Activity.decode turns into a null activity.
     */
    public static @Nullable
    TXCP_Summary decodeSessionSummaryInfo(int format, @NonNull Decoder decoder) {
        switch (format) {
            case 0:
                try {
                    return new TXCP_Summary(Variant.SESSION_SUMMARY_0, decoder);
                } catch (Packet.PacketDecodingError e1) {
                    e1.printStackTrace();
                }
                break;

            default:
                Logger.assert_("Unexpected session summary format " + format);
                break;
        }
        return null;
    }

}
