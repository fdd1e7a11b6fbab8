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

    private final int mHrMaxBpm;

    @NonNull
    private final CruxProcessorRelativeEffort mCruxProcessorRelativeEffort;

    public StdSessionProcessorHeartrate(
            @NonNull StdSessionProcessor.Parent parent,
            @NonNull ZoneTracker.ZoneDef[] hrZoneDefsBpm,
            @NonNull ZoneTracker.ZoneDef[] bbZoneDefsBpm,
            int hrMaxBpm, boolean male, @NonNull Weight weight, double vo2maxMlKgMin, @NonNull Distance odo,
            int ftpWatts, int cruxWorkoutType) {
        super(parent);

        mHrMaxBpm = hrMaxBpm;

        mHrStdZoneHelperBpm = new StdZoneHelper(hrZoneDefsBpm) {
            @Override
            protected void onDeltaZoneTimeMs(int laps, int zone, long timeMs, long activeMs, long durationMs) {
                CruxDataType cruxDataType = CruxDataType.getHrZone(zone);
                StdSessionProcessorHeartrate.this.getParent().onNewDelta(laps, cruxDataType, timeMs, activeMs, activeMs, durationMs);
            }

            @Override
            protected void onZoneIndex(int laps, long timeMs, int zoneIndex) {
                StdSessionProcessorHeartrate.this.getParent().onNewInstant(laps, CruxDataType.HEARTRATE_ZONE, timeMs, zoneIndex);
            }
        };

        mBbStdZoneHelperBpm = new StdZoneHelper(bbZoneDefsBpm) {
            @Override
            protected void onDeltaZoneTimeMs(int laps, int zone, long timeMs, long activeMs, long durationMs) {
                CruxDataType cruxDataType = CruxDataType.getBbZone(zone);
                StdSessionProcessorHeartrate.this.getParent().onNewDelta(laps, cruxDataType, timeMs, activeMs, activeMs, durationMs);
            }

            @Override
            protected void onZoneIndex(int laps, long timeMs, int zoneIndex) {
                StdSessionProcessorHeartrate.this.getParent().onNewInstant(laps, CruxDataType.BB_ZONE, timeMs, zoneIndex);
            }
        };

        mStdCalorieHelper = new StdCalorieHelper(male, weight, vo2maxMlKgMin, hrMaxBpm, odo, ftpWatts) {
            @Override
            protected void onCalorieData(int laps, long timeMs, double dataPointPerHr, long activePower_msDiff, double calories) {
                StdSessionProcessor.Parent parent = StdSessionProcessorHeartrate.this.getParent();
                parent.onNewInstant(laps, CruxDataType.CALORIE_RATE, timeMs, dataPointPerHr);
                parent.onNewDelta(laps, CruxDataType.CALORIES, timeMs, activePower_msDiff, activePower_msDiff, calories);
            }
        };

        boolean isBike = CruxWorkoutType.isBike(cruxWorkoutType);
        mCruxProcessorRelativeEffort = new CruxProcessorRelativeEffort(hrMaxBpm, isBike) {
            @Override
            protected void onRelativeEffort(int laps, long timeMs, int relativeEffort) {
                StdSessionProcessorHeartrate.this.getParent().onNewInstant(laps, CruxDataType.RELATIVE_EFFORT, timeMs, relativeEffort);
            }
        };
    }

    public void setStdWorkoutType(int cruxWorkoutType) {
    }

    public void addDelta(int laps, @NonNull CruxDataType cruxDataType, long timeMs, long durationMs, long durationActivMs, double value) {
        // Only heart beat deltas are used, for relative effort. Every other type is ignored.
        switch (cruxDataType) {
            case HEART_BEATS:
                mCruxProcessorRelativeEffort.addHeartrateData(laps, timeMs, durationActivMs, value);
                break;
        }
    }

    public void addInstant(int laps, @NonNull CruxDataType cruxDataType, long timeMs, double value, boolean active) {
        // Only the heart rate instant is used, and every other type is ignored. The value is
        // multiplied by 60, so 2.5 becomes 150 bpm.
        switch (cruxDataType) {
            case HEARTRATE:
                addHeartrate(laps, timeMs, active, value * 60);
                break;
        }
    }

    private void addHeartrate(int laps, long timeMs, boolean active, double bpm) {
        // While inactive, the zone helpers are paused and no percentage or calorie data is
        // produced.
        if (!active) {
            mHrStdZoneHelperBpm.pause();
            mBbStdZoneHelperBpm.pause();
            return;
        }
        mHrStdZoneHelperBpm.addValue(laps, timeMs, bpm);
        mBbStdZoneHelperBpm.addValue(laps, timeMs, bpm);

        // Percentage of maximum heart rate, for example 150 * 100 / 190 = 78.9. Because this is
        // double division, a maximum of 0 yields Infinity, or NaN when bpm is also 0.
        double percentMax = bpm * 100d / mHrMaxBpm;

        Parent parent = getParent();
        parent.onNewInstant(laps, CruxDataType.HEARTRATE_PERC, timeMs, percentMax);

        mStdCalorieHelper.addHeartrate(laps, timeMs, bpm);
    }

}
