/*
 * Immutable snapshot of wheel revolution data, stamped with the time passed to the base class. It
 * holds a raw device revolution count, the current wheel speed, and an accumulated revolution
 * count together with the period it was accumulated over. copy derives a later snapshot from this
 * one: it keeps both revolution counts and can zero the speed or stretch the accumulation period
 * to the new time. Several getters are aliases: the two accumulated-revs getters return the same
 * field, and the period getters return the same millisecond value as a TimePeriod or as a long.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.WheelRevs;

class WheelRevsData extends CapabilityData implements WheelRevs.Data {
    
    private final long mWheelRevs;
    
    @NonNull
    private final AngularSpeed mWheelSpeed;
    
    private final long mAccumWheelRevs;
    
    private final long mAccumWheelRevsPeriodMs;
    
    public WheelRevsData(long timeMs, long wheelRevs, @NonNull AngularSpeed wheelSpeed, long accumWheelRevs, long accumWheelRevsPeriodMs) {
        super(timeMs);
        
        mWheelRevs = wheelRevs;
        mWheelSpeed = wheelSpeed;
        mAccumWheelRevs = accumWheelRevs;
        mAccumWheelRevsPeriodMs = accumWheelRevsPeriodMs;
    }
    
    @NonNull
    public WheelRevsData copy(long timeMs, boolean extendAccum, boolean zeroSpd) {
        AngularSpeed wheelSpeed = (zeroSpd) ? AngularSpeed.ZERO : getWheelSpeed();
        // Extending adds the time elapsed since this snapshot to the period. For example, a
        // snapshot at 1000 ms with a 4000 ms period, copied to 3500 ms with extendAccum, gets 4000
        // + 2500 = 6500 ms. Without extendAccum the period stays 4000 while the timestamp moves to
        // 3500, and a timeMs earlier than this snapshot shortens the period.
        long accumWheelRevsPeriodMs = (extendAccum) ? mAccumWheelRevsPeriodMs + (timeMs - getTimeMs()) : mAccumWheelRevsPeriodMs;
        return new WheelRevsData(timeMs, mWheelRevs, wheelSpeed, mAccumWheelRevs, accumWheelRevsPeriodMs);
    }
    
    @Override
    public long getAccumWheelRevs() {
        return getAccumulatedWheelRevs();
    }
    
    @Override
    @NonNull
    public TimePeriod getAccumWheelRevsPeriod() {
        return TimePeriod.fromMs(mAccumWheelRevsPeriodMs);
    }
    
    @Override
    public long getAccumulatedWheelRevs() {
        return mAccumWheelRevs;
    }
    
    @Override
    @NonNull
    public TimePeriod getAccumulationPeriod() {
        return TimePeriod.fromMs(mAccumWheelRevsPeriodMs);
    }
    
    @Override
    public long getAccumulationPeriodMs() {
        return mAccumWheelRevsPeriodMs;
    }
    
    @Override
    public long getDeviceTimeMs() {
        return mAccumWheelRevsPeriodMs;
    }
    
    @Override
    public long getWheelRevs() {
        return mWheelRevs;
    }
    
    @Override
    @NonNull
    public AngularSpeed getWheelSpeed() {
        return mWheelSpeed;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WheelRevs.Data [");
        sb.append("revs=").append(mAccumWheelRevs);
        sb.append(" ").append("accumPeriodMs=").append(mAccumWheelRevsPeriodMs);
        sb.append(" ").append("devRevs=").append(mWheelRevs);
        sb.append(" ").append("wheelSpd=").append(mWheelSpeed);
        sb.append(" ").append(getTimeMs());
        sb.append("]");
        return sb.toString();
    }
}
