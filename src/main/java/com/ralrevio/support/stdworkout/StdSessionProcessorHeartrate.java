/*
 * Turns heart-rate input into derived values that it reports to the parent: time in each HR and BB
 * zone, the current zone indexes, percent of max HR, calorie rate and calories, and relative
 * effort. HEARTRATE instants are converted to bpm and, while active, drive the two zone helpers,
 * the percent-of-max value and the calorie helper. While not active, they only pause the zone
 * helpers. HEART_BEATS deltas go to the relative-effort processor. Each helper is an anonymous
 * subclass whose callbacks forward to the parent, passing the sensor id through unchanged.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.crux.processors.CruxProcessorRelativeEffort;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

public class StdSessionProcessorHeartrate extends StdSessionProcessor {

    @NonNull
    private final StdCalorieHelper mStdCalorieHelper;

    @NonNull
    private final StdZoneHelper mHrStdZoneHelperBpm;

    @NonNull
    private final StdZoneHelper mBbStdZoneHelperBpm;

    /**
     * Used as the denominator for the percent-of-max value.
     */
    private final int mHrMaxBpm;

    @NonNull
    private final CruxProcessorRelativeEffort mCruxProcessorRelativeEffort;

    public StdSessionProcessorHeartrate(
            @NonNull StdSessionProcessor.Parent parent,
            @NonNull ZoneTracker.ZoneDef[] hrZoneDefsBpm,
            @NonNull ZoneTracker.ZoneDef[] bbZoneDefsBpm,
            int hrMaxBpm, boolean male, @NonNull Weight weight, double ageYears, @NonNull Distance height,
            int lifestyle, int cruxWorkoutType) {
        super(parent);

        mHrMaxBpm = hrMaxBpm;

        // Zone time is reported as a delta of the zone's own data type, with periodMs given as
        // both the system and the sensor delta.
        mHrStdZoneHelperBpm = new StdZoneHelper(hrZoneDefsBpm) {
            @Override
            protected void onDeltaZoneTimeMs(int sensorId, int zoneIndex, long timeMs, long periodMs, long deltaZoneMs) {
                CruxDataType cruxDataType = CruxDataType.getHrZone(zoneIndex);
                StdSessionProcessorHeartrate.this.getParent().onNewDelta(sensorId, cruxDataType, timeMs, periodMs, periodMs, deltaZoneMs);
            }

            @Override
            protected void onZoneIndex(int sensorId, long timeMs, int zoneIndex) {
                StdSessionProcessorHeartrate.this.getParent().onNewInstant(sensorId, CruxDataType.HEARTRATE_ZONE, timeMs, zoneIndex);
            }
        };

        // Same wiring as the HR zones, but using the BB zone definitions and data types.
        mBbStdZoneHelperBpm = new StdZoneHelper(bbZoneDefsBpm) {
            @Override
            protected void onDeltaZoneTimeMs(int sensorId, int zoneIndex, long timeMs, long periodMs, long deltaZoneMs) {
                CruxDataType cruxDataType = CruxDataType.getBbZone(zoneIndex);
                StdSessionProcessorHeartrate.this.getParent().onNewDelta(sensorId, cruxDataType, timeMs, periodMs, periodMs, deltaZoneMs);
            }

            @Override
            protected void onZoneIndex(int sensorId, long timeMs, int zoneIndex) {
                StdSessionProcessorHeartrate.this.getParent().onNewInstant(sensorId, CruxDataType.BB_ZONE, timeMs, zoneIndex);
            }
        };

        // Each calorie callback emits a rate instant and a calorie delta for the same sensor and
        // time.
        mStdCalorieHelper = new StdCalorieHelper(male, weight, ageYears, hrMaxBpm, height, lifestyle) {
            @Override
            protected void onCalorieData(int sensorId, long timeMs, double calPerSecFromHr, long deltaMs, double deltaCal) {
                StdSessionProcessor.Parent parent = StdSessionProcessorHeartrate.this.getParent();
                parent.onNewInstant(sensorId, CruxDataType.CALORIE_RATE, timeMs, calPerSecFromHr);
                parent.onNewDelta(sensorId, CruxDataType.CALORIES, timeMs, deltaMs, deltaMs, deltaCal);
            }
        };

        // Relative effort is set up for bike or non-bike workouts once, at construction.
        boolean isBike = CruxWorkoutType.isBike(cruxWorkoutType);
        mCruxProcessorRelativeEffort = new CruxProcessorRelativeEffort(hrMaxBpm, isBike) {
            @Override
            protected void onRelativeEffort(int sensorId, long timeMs, int relativeEffort) {
                StdSessionProcessorHeartrate.this.getParent().onNewInstant(sensorId, CruxDataType.RELATIVE_EFFORT, timeMs, relativeEffort);
            }
        };
    }

    /**
     * Does nothing here, so the workout type given at construction stays in force.
     */
    public void setStdWorkoutType(int cruxWorkoutType) {
    }

    public void addDelta(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, long deltaMs_sys, long deltaMs_sensor, double value) {
        switch (cruxDataType) {
            case HEART_BEATS:
                // The sensor delta, not the system delta, is used as the duration for relative
                // effort.
                mCruxProcessorRelativeEffort.addHeartrateData(sensorId, timeMs, deltaMs_sensor, value);
                break;
        }
    }

    public void addInstant(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double value, boolean active) {
        switch (cruxDataType) {
            case HEARTRATE:
                // Heart rate arrives per second and is scaled to bpm, so 2.5 becomes 150.
                addHeartrate(sensorId, timeMs, active, value * 60);
                break;
        }
    }

    private void addHeartrate(int sensorId, long timeMs, boolean active, double bpm) {
        // While paused, the zone helpers pause and no percent or calorie values are reported.
        if (!active) {
            mHrStdZoneHelperBpm.pause();
            mBbStdZoneHelperBpm.pause();
            return;
        }
        mHrStdZoneHelperBpm.addValue(sensorId, timeMs, bpm);
        mBbStdZoneHelperBpm.addValue(sensorId, timeMs, bpm);

        // For example, 150 bpm with a max of 190 gives about 78.9.
        double percentMax = bpm * 100d / mHrMaxBpm;

        Parent parent = getParent();
        parent.onNewInstant(sensorId, CruxDataType.HEARTRATE_PERC, timeMs, percentMax);

        mStdCalorieHelper.addHeartrate(sensorId, timeMs, bpm);
    }

}
