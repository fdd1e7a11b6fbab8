/*
 * Read-only view of one timed FIT record: its time in milliseconds since epoch, its position in
 * semicircles, and optional sensor values.
 */
package com.ralrevio.crux.fit;

import android.support.annotation.Nullable;

public interface CruxRecordMesg {

    /**
     * A null return means the record carries no value for that field; CruxRecordMesgImplem fills
     * only position and time, so every other getter there returns null.
     */
    @Nullable
    Float getAltitude();

    @Nullable
    Float getBatterySoc();

    @Nullable
    Short getCadence();

    @Nullable
    Float getCombinedPedalSmoothness();

    @Nullable
    Float getDistance();

    @Nullable
    Short getGpsAccuracy();

    @Nullable
    Float getGrade();

    @Nullable
    Short getHeartRate();

    @Nullable
    Float getLeftPedalSmoothness();

    @Nullable
    Short getLeftRightBalance();

    @Nullable
    Float getLeftTorqueEffectiveness();

    /** [semicircles] */
    @Nullable
    Integer getPositionLat();

    /** [semicircles] */
    @Nullable
    Integer getPositionLong();

    @Nullable
    Integer getPower();

    @Nullable
    Float getRightPedalSmoothness();

    @Nullable
    Float getRightTorqueEffectiveness();

    @Nullable
    Float getSaturatedHemoglobinPercent();

    @Nullable
    Float getSpeed();

    @Nullable
    Float getStanceTime();

    @Nullable
    Byte getTemperature();

    /** msSinceEpoch */
    long getTimeMs();

    @Nullable
    Float getTotalHemoglobinConc();

    @Nullable
    Float getVerticalOscillation();

}
