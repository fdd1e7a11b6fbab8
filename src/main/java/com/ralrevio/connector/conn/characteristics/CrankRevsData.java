/*
 * Holds one immutable snapshot of crank data: the device revolution count, the current crank
 * speed, and an accumulated revolution count with the period it covers. copy() derives a later
 * snapshot from this one and keeps both revolution counts, so a stream can be carried forward in
 * time when no new measurement arrives.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;

class CrankRevsData extends CapabilityData implements CrankRevs.Data {
    
    private final int mCrankRevs;

    /**
     * Returned by both getAccumCrankRevs() and getAccumulatedCrankRevs().
     */
    private final long mAccumCrankRevs;
    
    /**
     * Also what getDeviceTimeMs() returns, and the source for both TimePeriod getters.
     */
    private final long mAccumCrankRevsPeriodMs;

    @NonNull
    private final AngularSpeed mCrankSpeed;


    /**
     * @param accumCrankRevs the accumulated events.
     * @param accumCrankRevsPeriodMs how long the accumulator has been running.
     */
    public CrankRevsData(long timeMs, int mCrankRevs, @NonNull AngularSpeed mCrankSpeed, 
            long accumCrankRevs, long accumCrankRevsPeriodMs) {
        super(timeMs);
        
        // The parameters share the field names, so the this. prefix is what makes these
        // assignments reach the fields.
        this.mCrankRevs = mCrankRevs;
        this.mCrankSpeed = mCrankSpeed;
        this.mAccumCrankRevs = accumCrankRevs;
        this.mAccumCrankRevsPeriodMs = accumCrankRevsPeriodMs;
    }

    public @NonNull
    CrankRevsData copy(long timeMs, boolean runAccumulator, boolean zero) {
        // Zeroing replaces only the speed; the revolution counts are copied unchanged.
        final AngularSpeed crankSpeed = zero ? AngularSpeed.ZERO : getCrankSpeed();
        
        final long accumPeriodMs;
        if (runAccumulator) {
            // For example, data stamped 1000 ms with a 5000 ms period, copied at 3500 ms with
            // runAccumulator set, gets a 7500 ms period; without runAccumulator the period stays
            // 5000 ms.
            final long elapsedTimeMs = timeMs - getTimeMs();
            accumPeriodMs = mAccumCrankRevsPeriodMs + elapsedTimeMs;
        } else {
            accumPeriodMs = mAccumCrankRevsPeriodMs;
        }
        
        return new CrankRevsData(timeMs, mCrankRevs, crankSpeed, mAccumCrankRevs, accumPeriodMs);
    }

    @Override
    public long getAccumCrankRevs() {
        return mAccumCrankRevs;
    }

    @Override @NonNull
    public TimePeriod getAccumCrankRevsPeriod() {
        return getAccumulationPeriod();
    }

    @Override
    public long getAccumulatedCrankRevs() {
        return mAccumCrankRevs;
    }

    @Override
    @NonNull
    public TimePeriod getAccumulationPeriod() {
        return TimePeriod.fromMs(mAccumCrankRevsPeriodMs);
    }

    @Override
    public long getAccumulationPeriodMs() {
        return mAccumCrankRevsPeriodMs;
    }

    @Override
    public int getCrankRevs() {
        return mCrankRevs;
    }

    @Override
    @NonNull
    public AngularSpeed getCrankSpeed() {
        return mCrankSpeed;
    }

    @Override
    public long getDeviceTimeMs() {
        return mAccumCrankRevsPeriodMs;
    }

    @Override public String toString() {
        return "CrankRevsData [revs=" + mAccumCrankRevs + " period=" + mAccumCrankRevsPeriodMs + " devRevs=" + mCrankRevs +
                " spd=" + mCrankSpeed + " " + getTimeMs() + "]";
    }
}
