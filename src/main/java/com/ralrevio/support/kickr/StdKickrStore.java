/*
 * Stores trainer settings (mode, ERG watts, resistance percent, standard level, rider weight, and
 * separate route and sim physics values) in one named Prefs file, so every instance reads and
 * writes the same values. Tilt state (target tilt, climb lock and tilt limits) is kept instead in
 * static fields that are never persisted and are shared across the whole process. getSimGrade,
 * setSimGrade and getMinimumTiltSlopeLimit read that static state, so setting a target tilt
 * changes how the sim grade is read, stored and bounded.
 */
package com.ralrevio.support.kickr;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;

public class StdKickrStore {

    @NonNull
    private final Prefs mPrefs;

    /**
     * Held in memory only and lost when the process ends; null until setTargetTilt is called, and
     * a non-null value switches getSimGrade and setSimGrade to their tilt behaviour.
     */
    private static @Nullable Double sTargetTilt;
    private static @Nullable Double sTiltLimitMin;
    /**
     * Boxed so that "never set" (null) differs from false; only an explicit false unlocks the
     * tilt-driven grade and the negative minimum slope.
     */
    private static @Nullable Boolean sClimbLocked;
    private static @Nullable Double sTiltLimitMax;

    public StdKickrStore(@NonNull Context context) {
        // Every instance opens the same file name, so a value written through one instance is seen
        // by the others.
        mPrefs = new Prefs(context, "BKickrProcessorStore");
    }

    public int getErgPower() {
        return mPrefs.getInt("erg-watts", 100);
    }

    public void setErgPower(int ergWatts) {
        mPrefs.putInt("erg-watts", ergWatts);
    }

    public int getMode() {
        int result = mPrefs.getInt("mode", -1);
        // -1 is the "never stored" sentinel and is mapped to the STANDARD mode constant.
        return (result == -1) ? StdKickrManager.StdKickrManagerMode.STANDARD : result;
    }

    public int getResistance() {
        return mPrefs.getInt("res-percent", 25);
    }

    public void setResistance(int percent) {
        mPrefs.putInt("res-percent", percent);
    }

    @NonNull
    public StdKickrSimBikeType getRouteBikeType() {
        int code = mPrefs.getInt("route-BikeType", -1);
        // An unset key reaches fromCode as -1, with ROAD_BIKE given as the fallback.
        return StdKickrSimBikeType.fromCode(code, StdKickrSimBikeType.ROAD_BIKE);
    }

    public void setRouteBikeType(@NonNull StdKickrSimBikeType bikeType) {
        mPrefs.putInt("route-BikeType", bikeType.getCode());

        // Choosing a bike type overwrites both stored coefficients with that type's values, so a
        // custom coefficient must be set after the bike type or it is replaced.
        setRouteRollResisCoef(bikeType.getRollingResistanceCoefficient());
        setRouteWindResisCoef(bikeType.getDragCoefficient());
    }

    public float getRouteGrade() {
        float grade = mPrefs.getFloat("route-grade", 0);
        // Clamped on read, not on write: a stored 0.55 is returned as 0.4 and -0.7 as -0.4.
        return Math.min(0.4f, Math.max(-0.4f, grade));
    }

    public void setRouteGrade(float grade) {
        mPrefs.putFloat("route-grade", grade);
    }

    public float getRouteRollResisCoef() {
        return mPrefs.getFloat("route-rollResisCoef", 0.0033f);
    }

    public void setRouteRollResisCoef(float rollResisCoef) {
        mPrefs.putFloat("route-rollResisCoef", rollResisCoef);
    }

    public float getRouteWindResisCoef() {
        return mPrefs.getFloat("route-windResisCoef", 0.6f);
    }

    public void setRouteWindResisCoef(float windResisCoef) {
        mPrefs.putFloat("route-windResisCoef", windResisCoef);
    }

    public float getRouteWindSpeed() {
        return mPrefs.getFloat("route-windSpeed", 0);
    }

    public void setRouteWindSpeed(float windSpeed) {
        mPrefs.putFloat("route-windSpeed", windSpeed);
    }

    @NonNull
    public StdKickrSimBikeType getSimBikeType() {
        int code = mPrefs.getInt("sim-BikeType", -1);
        return StdKickrSimBikeType.fromCode(code, StdKickrSimBikeType.ROAD_BIKE);
    }

    public void setSimBikeType(@NonNull StdKickrSimBikeType bikeType) {
        mPrefs.putInt("sim-BikeType", bikeType.getCode());

        setSimRollResisCoef(bikeType.getRollingResistanceCoefficient());
        setSimWindResisCoef(bikeType.getDragCoefficient());
    }

    public float getSimGrade() {
        // Only when a target tilt exists and the climb lock is explicitly off is the grade taken
        // from the tilt as a percent, so a tilt of 5.0 gives 0.05. That value is written back
        // through setSimGrade and returned without the ±0.4 clamp used below.
        if ((sTargetTilt != null) && (sClimbLocked != null) && !sClimbLocked) {
            float grade = sTargetTilt.floatValue() / 100.0f;
            setSimGrade(grade);
            return grade;
        }

        float grade = mPrefs.getFloat("sim-grade", 0);
        return Math.min(0.4f, Math.max(-0.4f, grade));
    }

    public void setSimGrade(float grade) {
        if (sTargetTilt != null) {
            // While a target tilt is set, negative grades are stored as 0, so a tilt of -3.0
            // returns -0.03 from getSimGrade but leaves 0 in the preferences.
            if (grade < 0) {
                grade = 0;
            }
            mPrefs.putFloat("sim-grade", grade);
        } else {
            mPrefs.putFloat("sim-grade", grade);
        }
    }

    public float getSimRollResisCoef() {
        return mPrefs.getFloat("sim-rollResisCoef", 0.0033f);
    }

    public void setSimRollResisCoef(float rollResisCoef) {
        mPrefs.putFloat("sim-rollResisCoef", rollResisCoef);
    }

    public float getSimWindResisCoef() {
        return mPrefs.getFloat("sim-windResisCoef", 0.6f);
    }

    public void setSimWindResisCoef(float windResisCoef) {
        mPrefs.putFloat("sim-windResisCoef", windResisCoef);
    }

    public float getSimWindSpeed() {
        return mPrefs.getFloat("sim-windSpeed", 0);
    }

    public void setSimWindSpeed(float windSpeed) {
        mPrefs.putFloat("sim-windSpeed", windSpeed);
    }

    public int getStandardLevel() {
        return mPrefs.getInt("std-level", 3);
    }

    public void setStandardLevel(int level) {
        mPrefs.putInt("std-level", level);
    }

    @Nullable
    public Float getWeight() {
        float result = mPrefs.getFloat("std-weight", -1);
        // Any non-positive value, including the -1 default for a missing key, means no weight is
        // recorded.
        return (result > 0) ? result : null;
    }

    public void setWeight(@Nullable Float weight) {
        if (weight == null) {
            // Removing the key instead of storing a sentinel makes getWeight report null.
            mPrefs.remove("std-weight");
        } else {
            mPrefs.putFloat("std-weight", weight);
        }
    }

    public static @NonNull Double getMaximumTiltSlopeLimit() {
        // Fixed at 0.4 whatever sTiltLimitMax holds.
        return 0.4;
    }

    public static @NonNull Double getMinimumTiltSlopeLimit() {
        // The result is 0.0 (no descent) unless a target tilt exists and the climb lock is
        // explicitly false. In that case a non-null, non-zero sTiltLimitMin is read as a percent
        // (-10.0 gives -0.1); otherwise the limit is -0.4.
        if (sTargetTilt == null) return 0.0;
        if ((sClimbLocked == null) || sClimbLocked) return 0.0;
        if ((sTiltLimitMin != null) && (sTiltLimitMin != 0.0)) {
            return sTiltLimitMin / 100.0;
        }

        return -0.4;
    }

    public static @Nullable Double getTargetTilt() {
        return sTargetTilt;
    }

    public static void setTargetTilt(@Nullable Double targetTilt) {
        sTargetTilt = targetTilt;
    }

    public static @Nullable Double getTiltLimitMax() {
        return sTiltLimitMax;
    }

    public static @Nullable Double getTiltLimitMin() {
        return sTiltLimitMin;
    }

    public static void setTiltLimitMin(@Nullable Double tiltLimitMin) {
        sTiltLimitMin = tiltLimitMin;
    }

    public static @Nullable Boolean isClimbLocked() {
        return sClimbLocked;
    }

    public static void setClimbLocked(boolean climbLocked) {
        sClimbLocked = climbLocked;
    }

    public static void setTiltLimitMax(@Nullable Double tiltLimitMax) {
        sTiltLimitMax = tiltLimitMax;
    }

    public boolean setMode(int mode) {
        // Returns true only when the stored mode actually changes, so callers can skip work when
        // the same mode is set again.
        if (mPrefs.getInt("mode", -1) != mode) {
            mPrefs.putInt("mode", mode);
            return true;
        }
        return false;
    }

}
