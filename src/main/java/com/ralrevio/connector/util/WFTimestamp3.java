/*
 * Each sample goes through updateTimestamp, which unwraps the 16-bit tick reading against the
 * previous one and adds the difference to a running tick count. The getters then turn that count
 * into milliseconds after the anchor. All state is shared by the three synchronized methods, so
 * samples arriving from several threads are applied one at a time.
 */
package com.ralrevio.connector.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Turns a device's 16-bit rolling tick time into a running device time in ms, anchored at the
 * system time of the first sample. If no sample came for longer than the rollover time, the
 * wraps can no longer be counted and the accumulator starts again from that sample.
 */
public class WFTimestamp3 {

    @NonNull
    private final Logger L;

    private final long mRolloverTimeMs;

    private final int mTicksPerSecond;

    private boolean mInitialized = false;

    private int mLastTicks;

    private long mLastSystemTimeMs;

    private long mAnchorTimeMs;

    private long mAccumTicks;

    private double mLastDeltaMs;

    public WFTimestamp3(long rolloverTimeMs, int ticksPerSecond, @NonNull String tag) {
        mRolloverTimeMs = rolloverTimeMs;
        mTicksPerSecond = ticksPerSecond;
        L = new Logger("WFTimestamp3-" + tag);
    }

    /**
     * @return true when the device time moved on with this sample.
     */
    public synchronized boolean updateTimestamp(int deviceTicks, long systemTimeMs) {
        final int ticks = deviceTicks & 0xFFFF;
        // A system time earlier than the last one gives a negative gap and never triggers a
        // restart.
        if (!mInitialized || systemTimeMs - mLastSystemTimeMs > mRolloverTimeMs) {
            if (mInitialized) L.w("updateTimestamp too long since last sample, restarting");
            mInitialized = true;
            mLastTicks = ticks;
            mLastSystemTimeMs = systemTimeMs;
            mAnchorTimeMs = systemTimeMs;
            mAccumTicks = 0;
            mLastDeltaMs = 0;
            return false;
        }
        // The difference modulo 65536 unwraps one rollover: a last reading of 65530 and a new one
        // of 4 give 10 ticks. A gap of a whole 65536 ticks reads as 0, so only the elapsed system
        // time can catch such a gap.
        final int deltaTicks = (ticks - mLastTicks) & 0xFFFF;
        mLastTicks = ticks;
        mLastSystemTimeMs = systemTimeMs;
        mAccumTicks += deltaTicks;
        // Example: 512 ticks at 1024 ticks per second give 500.0 ms.
        mLastDeltaMs = deltaTicks * 1000.0 / mTicksPerSecond;
        return deltaTicks != 0;
    }

    /**
     * The device time of the last sample, on the system clock of the first one.
     */
    public synchronized long getCurrentDeviceTimeMs() {
        return mAnchorTimeMs + Math.round(mAccumTicks * 1000.0 / mTicksPerSecond);
    }

    /**
     * The device time between the last two samples.
     */
    public synchronized double getLastDeviceTimeDeltaMs() {
        return mLastDeltaMs;
    }
}
