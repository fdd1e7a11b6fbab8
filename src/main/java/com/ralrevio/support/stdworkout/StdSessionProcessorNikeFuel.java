/*
 * On each poll, computes a fuel rate from current app-wide values (calorie rate, grade, heart
 * rate, speed and power) through NikeFuelHelper. It then multiplies that rate by the time since
 * the previous poll to give an accumulated amount. Both the rate instant and the amount delta are
 * reported to the parent with sensor id -1. The activity type can be replaced during the session
 * through setStdWorkoutType.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.jalsalix.plus.nikefuelengine.ActivityType;
import com.jalsalix.plus.nikefuelengine.BodyMetrics;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.analysis.NikeFuelHelper;
import com.ralrevio.support.managers.StdApp;

public class StdSessionProcessorNikeFuel extends StdSessionProcessor {

    /**
     * Not final, because setStdWorkoutType replaces it.
     */
    @NonNull
    private ActivityType mNikeActivityType;

    @NonNull
    private final BodyMetrics mBodyMetrics;

    /**
     * Null until the first poll, which sets the baseline time.
     */
    private Long mLastAccumTimeMs;

    public StdSessionProcessorNikeFuel(@NonNull Parent parent, @NonNull ActivityType activityType, @NonNull BodyMetrics bodyMetrics) {
        super(parent);
        mNikeActivityType = activityType;
        mBodyMetrics = bodyMetrics;
    }

    public void setStdWorkoutType(int cruxWorkoutType) {
        // Enum valueOf throws IllegalArgumentException if the mapped name matches no activity
        // type.
        mNikeActivityType = ActivityType.valueOf(CruxWorkoutType.getNikeFuelRateActivity(cruxWorkoutType));
    }

    public void onPoll(long timeMs) {
        calcNikeFuel(timeMs);
    }

    private void calcNikeFuel(long timeMs) {
        // Each input is converted to the unit the helper takes: per second to per minute, degrees
        // to a percent fraction, per-second heart rate to rounded bpm, and m/s to m/min. A missing
        // value stays null.
        Double caloryRateSec = StdApp.getValue(CruxDefn.instant(CruxDataType.CALORIE_RATE)).getValue();
        Double caloryRateMin = caloryRateSec != null ? caloryRateSec * 60d : null;

        Double gradeDeg = StdApp.getValue(CruxDefn.GRADE).getValue();
        Double gradeFra = gradeDeg != null ? Angle.fromDegrees(gradeDeg).asPercentFraction() : null;

        Double heartrateSec = StdApp.getValue(CruxDefn.instant(CruxDataType.HEARTRATE)).getValue();
        Integer heartrateMin = heartrateSec != null ? (int) Math.round(heartrateSec * 60d) : null;

        Double speedMps = StdApp.getValue(CruxDefn.SPEED).getValue();
        Double speedMpm = speedMps != null ? Speed.fromMetersPerSecond(speedMps).asMetersPerMinute() : null;

        Double powerWatts = StdApp.getValue(CruxDefn.POWER).getValue();

        double nikeFuelPs = NikeFuelHelper.calcRatePps(mNikeActivityType, mBodyMetrics, caloryRateMin, gradeFra, heartrateMin, speedMpm, powerWatts);
        // A negative rate is clamped to 0, so the accumulated amount never decreases.
        if (nikeFuelPs < 0) {
            nikeFuelPs = 0;
        }

        // On the first poll the baseline equals timeMs, so zero duration and zero fuel are
        // reported.
        if (mLastAccumTimeMs == null) {
            mLastAccumTimeMs = timeMs;
        }
        long durationMs = timeMs - mLastAccumTimeMs;
        double durationS = durationMs / 1000d;
        // For example, a rate of 0.5 per second over 2000 ms gives 1.0.
        double nikeFuel = nikeFuelPs * durationS;

        Parent parent = getParent();
        // Reported with -1 for the sensor id.
        parent.onNewInstant(-1, CruxDataType.NIKE_FUEL_RATE, timeMs, nikeFuelPs);
        parent.onNewDelta(-1, CruxDataType.NIKE_FUEL, timeMs, durationMs, durationMs, nikeFuel);

        // Advancing the baseline makes each poll count only the time since the one before.
        mLastAccumTimeMs = timeMs;
    }

}
