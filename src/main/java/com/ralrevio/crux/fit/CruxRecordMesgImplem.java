/*
 * Holds one record's time, active flag and position as CruxFitParser fills them. The position
 * setters overwrite earlier values, and every other field of CruxRecordMesg returns null.
 */
package com.ralrevio.crux.fit;

import android.support.annotation.Nullable;

public class CruxRecordMesgImplem implements CruxRecordMesg {

    /**
     * Milliseconds since epoch, fixed at construction; the parser starts a new record whenever
     * this would differ.
     */
    private final long mTimeMs;
    
    /**
     * CruxFitParser passes true for message 20 and false for 65280.
     */
    private final boolean mIsActive;

    /**
     * In semicircles; stays null until a latitude arrives, which keeps onLocation from firing for
     * a record without one.
     */
    @Nullable
    private Integer mPositionLat;

    @Nullable
    private Integer mPositionLon;

    public CruxRecordMesgImplem(long timeMs, boolean isActive) {
        mTimeMs = timeMs;
        this.mIsActive = isActive;
    }

    @Override
    @Nullable
    public Integer getPositionLat() {
        return mPositionLat;
    }

    /**
     * A later value for the same time replaces this one; the same holds for longitude.
     */
    public void setPositionLat(int value) {
        mPositionLat = value;
    }

    @Override
    @Nullable
    public Integer getPositionLong() {
        return mPositionLon;
    }

    public void setPositionLong(int value) {
        mPositionLon = value;
    }

    @Override
    public long getTimeMs() {
        return mTimeMs;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Prints the time and both coordinates, showing null for a coordinate not yet set.
     */
    @Override
    public String toString() {
        return "CruxRecordMesgImplem [mTimeMs=" + mTimeMs + " lat=" + mPositionLat + " lon=" + mPositionLon + "]";
    }

    /**
     * The fields below are never filled by this class, so they always read as absent.
     */
    @Override
    @Nullable
    public Float getAltitude() {
        return null;
    }

    @Override
    @Nullable
    public Float getBatterySoc() {
        return null;
    }

    @Override
    @Nullable
    public Short getCadence() {
        return null;
    }

    @Override
    @Nullable
    public Float getCombinedPedalSmoothness() {
        return null;
    }

    @Override
    @Nullable
    public Float getDistance() {
        return null;
    }

    @Override
    @Nullable
    public Short getGpsAccuracy() {
        return null;
    }

    @Override
    @Nullable
    public Float getGrade() {
        return null;
    }

    @Override
    @Nullable
    public Short getHeartRate() {
        return null;
    }

    @Override
    @Nullable
    public Float getLeftPedalSmoothness() {
        return null;
    }

    @Override
    @Nullable
    public Short getLeftRightBalance() {
        return null;
    }

    @Override
    @Nullable
    public Float getLeftTorqueEffectiveness() {
        return null;
    }

    @Override
    @Nullable
    public Integer getPower() {
        return null;
    }

    @Override
    @Nullable
    public Float getRightPedalSmoothness() {
        return null;
    }

    @Override
    @Nullable
    public Float getRightTorqueEffectiveness() {
        return null;
    }

    @Override
    @Nullable
    public Float getSaturatedHemoglobinPercent() {
        return null;
    }

    @Override
    @Nullable
    public Float getSpeed() {
        return null;
    }

    @Override
    @Nullable
    public Float getStanceTime() {
        return null;
    }

    @Override
    @Nullable
    public Byte getTemperature() {
        return null;
    }

    @Override
    @Nullable
    public Float getTotalHemoglobinConc() {
        return null;
    }

    @Override
    @Nullable
    public Float getVerticalOscillation() {
        return null;
    }
}
