/*
 * Turns raw rate samples into a smoothed rate that is exposed as StdValues and also handed to
 * subclasses as per-sample deltas. A subclass feeds each sample to onRawRateData. That method
 * smooths the rate, passes the rate and the event and time deltas since the previous sample to
 * onProcessedRateData, and stores the new sample as mLastData. getValue and the rate getters read
 * only that stored sample, so they report unknown until the first sample arrives. Subclasses
 * choose which CruxDataTypes they answer. They can also enable a staleness rule that stamps the
 * value with time 0 once no positive rate has arrived within a timeout.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Smooths raw rate data and exposes it as StdValues.
 */
public abstract class StdRateProcessor extends StdProcessor {

    /**
     * Created once in the constructor through createExpSmoother. Every raw sample passes through
     * it, and the stored and reported rate is its output rather than the raw value.
     */
    @NonNull
    private final Exp mRateSmoother;

    /**
     * Null until the first sample. While it is null, getValue returns Waiting and every rate
     * getter returns null.
     */
    @Nullable
    private Data mLastData;

    /**
     * Starts at construction uptime, so the staleness timeout counts from creation until a
     * positive rate arrives. Only onRawRateData moves it forward.
     */
    private long mLastPositiveRateTimeMs = TimePeriod.upTimeMs();

    public interface Parent extends StdProcessor.Parent {
        boolean isConnected();
    }

    /**
     * Snapshot of one sample, kept as the baseline for the next sample's deltas. accumMs_sys holds
     * the same value as timeMs. accumMs_sensor holds the sensor timestamp, or timeMs when the
     * sensor gave none.
     */
    private static class Data {
        final long timeMs;

        @NonNull
        final Rate rate;

        final double accumEvents;

        final long accumMs_sys;

        final long accumMs_sensor;

        Data(long timeMs, @NonNull Rate rate, double accumEvents, long accumMs_sys,
                long accumMs_sensor) {
            this.timeMs = timeMs;
            this.rate = rate;
            this.accumEvents = accumEvents;
            this.accumMs_sys = accumMs_sys;
            this.accumMs_sensor = accumMs_sensor;
        }
    }

    public StdRateProcessor(@NonNull Parent parent) {
        super(parent);
        mRateSmoother = createExpSmoother();
    }

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // Only data types the subclass supports get a value; any other type gets null.
        if (supportsRateType(cruxDefn.getCruxDataType())) {
            return createStdValue(cruxDefn, getRateEventsPerSec());
        } else {
            return null;
        }
    }

    /**
     * Call once per raw sample, in time order. The first call only stores a baseline, and each
     * later call reports deltas against the previous one. Example: a previous sample at 1000 ms
     * with 100 accumulated events, followed by this one at 1500 ms with 103, gives deltaMs_sys 500
     * and deltaAccumEvents 3. A smaller accumEvents than before is passed on as a negative delta.
     */
    protected void onRawRateData(long timeMs, double rateEventsPerSec, double accumEvents,
            long sensorDataTimestampMs) {
        // -1 means the sensor gave no timestamp. Falling back to timeMs makes deltaMs_sensor equal
        // to deltaMs_sys.
        if (sensorDataTimestampMs == -1) {
            sensorDataTimestampMs = timeMs;
        }

        // A zero rate does not refresh the staleness clock, so a run of zeros eventually makes
        // isSuspectStale true.
        if (rateEventsPerSec > 0) {
            mLastPositiveRateTimeMs = TimePeriod.upTimeMs();
        }

        // The sample is added before reading, so both the reported and the stored rate already
        // include it.
        mRateSmoother.add(rateEventsPerSec);

        double smoothedRateEventsPerSec = mRateSmoother.get();

        if (mLastData != null) {
            final long deltaMs_sys = timeMs - mLastData.accumMs_sys;
            final long deltaMs_sensor = sensorDataTimestampMs - mLastData.accumMs_sensor;

            final double deltaAccumEvents = accumEvents - mLastData.accumEvents;
            onProcessedRateData(timeMs, deltaMs_sys, deltaMs_sensor, (float) smoothedRateEventsPerSec,
                    (float) deltaAccumEvents);
        }

        final Rate rate = Rate.fromEventsPerSecond(smoothedRateEventsPerSec);
        // Overwritten on every call, so only the latest sample is kept.
        mLastData = new Data(timeMs, rate, accumEvents, timeMs, sensorDataTimestampMs);
    }

    protected abstract boolean supportsRateType(@NonNull CruxDataType cruxDataType);

    protected abstract void onProcessedRateData(long timeMs, long deltaMs_sys, long deltaMs_sensor,
            float rateEventsPerSec, float deltaAccumEvents);

    /**
     * Override to use a different smoother than Exp(1.0).
     */
    @NonNull
    protected Exp createExpSmoother() {
        return new Exp(1.0);
    }

    /**
     * Chooses the timestamp first. No sample yet (-1) gives Waiting, a stale rate gives Known
     * stamped 0, and otherwise the result is Known stamped with the last sample's time. A null
     * rate also gives Waiting. The rate is passed through unchanged, even when stale.
     */
    @NonNull
    protected StdValue createStdValue(@NonNull CruxDefn cruxDefn, @Nullable Double rateEventsPerSec) {
        final long timeMs;

        if (mLastData == null) {
            timeMs = -1;
        } else {
            if (isSuspectStale()) {
                timeMs = 0;
            } else {
                timeMs = mLastData.timeMs;
            }
        }

        if (timeMs == -1 || rateEventsPerSec == null) {
            return StdValue.Waiting(cruxDefn);
        } else {
            return StdValue.Known(cruxDefn, timeMs, rateEventsPerSec);
        }
    }

    @Nullable
    protected Rate getRate() {
        return mLastData == null ? null : mLastData.rate;
    }

    /**
     * @return null == unknown
     */
    @Nullable
    protected Double getRateEventsPerMin() {
        return mLastData == null ? null : mLastData.rate.asEventsPerMinute();
    }

    /**
     * @return null == unknown
     */
    @Nullable
    protected Double getRateEventsPerSec() {
        return mLastData == null ? null : mLastData.rate.asEventsPerSecond();
    }

    /**
     * @return true if no positive rate was received for longer than
     *         getZeroRateSuspicionTimeoutMs() (never if that is negative).
     */
    private boolean isSuspectStale() {
        // Example: with a 5000 ms timeout and the last positive rate seen 6000 ms of uptime ago,
        // 6000 > 5000, so the value is treated as suspect.
        int zeroRateSuspicionTimeoutMs = getZeroRateSuspicionTimeoutMs();

        if (zeroRateSuspicionTimeoutMs < 0) {
            return false;
        } else {
            return TimePeriod.upTimeElapsedMs(mLastPositiveRateTimeMs) > zeroRateSuspicionTimeoutMs;
        }
    }

    /**
     * The default of -1 disables the staleness check. A subclass returns a non-negative timeout in
     * ms to enable it.
     */
    protected int getZeroRateSuspicionTimeoutMs() {
        return -1;
    }

}
