/*
 * Turns raw bike power readings into derived power metrics and passes each one to the parent
 * processor. Work deltas feed a moving-average set that yields a figure for every window in
 * StdPowerMovAvgSet.POWER_MAS, and each window that has filled is emitted with its percent of FTP.
 * The 3 s window also drives the zone helper, whose callbacks report the current power zone and
 * the time spent in each zone. Instant power readings give percent of FTP and power-to-weight, and
 * left/right balance readings go through a second moving-average set. Both sets keep their samples
 * across calls for the life of the processor.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdprocessors.StdMovAvgSet;
import com.ralrevio.support.stdprocessors.StdPowerMovAvgSet;

public class StdSessionProcessorPower extends StdSessionProcessor {

    private static final @NonNull Logger L = new Logger("StdSessionProcessorPower");

    /**
     * Balance window types; each type's getMaPeriodMs gives its window length. The same array
     * builds mMovAvgSet_LrBalance and drives the output loop in addInstant, so a type added here
     * gets both a window and an output.
     */
    public final static @NonNull CruxDataType[] POWER_BIKE_LR_BALANCE_MAS = new CruxDataType[]{
            CruxDataType.POWER_BIKE_LR_BALANCE_03S,
            CruxDataType.POWER_BIKE_LR_BALANCE_05S,
            CruxDataType.POWER_BIKE_LR_BALANCE_20S,
            CruxDataType.POWER_BIKE_LR_BALANCE_30S
    };

    public final static @NonNull CruxDataType[] TORQUE_BIKE_MAS = new CruxDataType[]{
            CruxDataType.TORQUE_BIKE_03S,
            CruxDataType.TORQUE_BIKE_05S,
            CruxDataType.TORQUE_BIKE_20S,
            CruxDataType.TORQUE_BIKE_30S
    };

    /**
     * Fed only with the 3 s average power from addDelta, and paused by inactive power instants.
     */
    private final @NonNull StdZoneHelper mStdZoneHelperPwrWatts;

    /**
     * Built from the same POWER_MAS list that addDelta loops over, so every window it reads exists
     * in the set.
     */
    private final @NonNull MovAvgSet mMovAvgSet_AccumWork = StdMovAvgSet.fromCruxDataTypes(StdPowerMovAvgSet.POWER_MAS);
    private final @NonNull MovAvgSet mMovAvgSet_LrBalance = StdMovAvgSet.fromCruxDataTypes(POWER_BIKE_LR_BALANCE_MAS);

    /**
     * Divisor for every percent-of-FTP output in this class.
     */
    private final double mFtp; // Watts
    private final double mWeightKg; // Kilograms

    public StdSessionProcessorPower(@NonNull StdSessionProcessor.Parent delegate, @NonNull ZoneTracker.ZoneDef[] powerZones, double ftp, double weightKg) {
        super(delegate);
        // Anonymous subclass that turns zone events into parent outputs: the zone index as a
        // PWR_ZONE instant, and time in a zone as a delta on that zone's own data type.
        mStdZoneHelperPwrWatts = new StdZoneHelper(powerZones) {

            @Override
            protected void onZoneIndex(int sensorId, long timeMs, int zoneIndex) {
                StdSessionProcessorPower.this.getParent().onNewInstant(sensorId, CruxDataType.PWR_ZONE, timeMs, zoneIndex);
            }

            @Override
            protected void onDeltaZoneTimeMs(int sensorId, int zoneIndex, long timeMs, long periodMs, long deltaZoneMs) {
                // Maps the zone index to its per-zone data type, so each zone's time builds up
                // under a separate type.
                CruxDataType type = CruxDataType.getPwrZone(zoneIndex);
                StdSessionProcessorPower.this.getParent().onNewDelta(sensorId, type, timeMs, periodMs, periodMs, deltaZoneMs);
            }

        };
        mFtp = ftp;
        mWeightKg = weightKg;
    }

    public void addDelta(int sensorId, @NonNull CruxDataType type, long timeMs, long deltaMs_sys, long deltaMs_sensor, double deltaValue) {
        switch (type) {
            case WORK:

                // Uses the sensor's own delta time rather than the system one, so the windows
                // follow the device's timing.
                mMovAvgSet_AccumWork.add_Dt_Dy(deltaMs_sensor, deltaValue);

                StdSessionProcessor.Parent delegate = getParent();

                for (CruxDataType powerMA : StdPowerMovAvgSet.POWER_MAS) {
                    // Reads the accumulated-over-time figure for this window. The -1 default comes
                    // back until the window is full, and the check below drops it, so nothing is
                    // emitted for a window before it fills.
                    double value = mMovAvgSet_AccumWork.getIfFull(CruxAvgType.ACCUM_OVER_TIME, powerMA.getMaPeriodMs(), -1);
                    if (value < 0) continue;

                    delegate.onNewInstant(sensorId, powerMA, timeMs, value);

                    // All four windows get a percent-of-FTP output, but only the 3 s window feeds
                    // the zones. A POWER_MAS type outside these four cases still gets its base
                    // instant and nothing more. Example: 250 W with an FTP of 200 gives 250 / 200
                    // * 100 = 125.
                    switch (powerMA) {
                        case POWER_03S:
                            mStdZoneHelperPwrWatts.addValue(sensorId, timeMs, value);
                            delegate.onNewInstant(sensorId, CruxDataType.POWER_BIKE_03S_PERCENT_FTP, timeMs, value / mFtp * 100);
                            break;
                        case POWER_05S:
                            delegate.onNewInstant(sensorId, CruxDataType.POWER_BIKE_05S_PERCENT_FTP, timeMs, value / mFtp * 100);
                            break;
                        case POWER_20S:
                            delegate.onNewInstant(sensorId, CruxDataType.POWER_BIKE_20S_PERCENT_FTP, timeMs, value / mFtp * 100);
                            break;
                        case POWER_30S:
                            delegate.onNewInstant(sensorId, CruxDataType.POWER_BIKE_30S_PERCENT_FTP, timeMs, value / mFtp * 100);
                            break;
                    }
                }

                break;
            // Delta types other than WORK are ignored.
            default:
                break;
        }
    }

    public void addInstant(int sensorId, @NonNull CruxDataType type, long timeMs, double value, boolean active) {
        switch (type) {
            case POWER_BIKE:
                if (active) {
                    StdSessionProcessor.Parent delegate = getParent();
                    delegate.onNewInstant(sensorId, CruxDataType.POWER_BIKE_PERCENT_FTP, timeMs, value / mFtp * 100);
                    // Example: 300 W at 75 kg gives 300 / 75 = 4.0 W/kg.
                    delegate.onNewInstant(sensorId, CruxDataType.POWER_TO_WEIGHT, timeMs, value / mWeightKg);
                } else {
                    // Zone timing pauses while the workout is inactive, so no zone time builds up
                    // during that gap.
                    mStdZoneHelperPwrWatts.pause();
                }
                break;
            case POWER_BIKE_LR_BALANCE:
                // Inactive samples are dropped, and so are balance values of zero or below. Only
                // positive readings reach the average.
                if (active && value > 0) {

                    mMovAvgSet_LrBalance.add(timeMs, value);

                    StdSessionProcessor.Parent delegate = getParent();

                    for (CruxDataType maType : POWER_BIKE_LR_BALANCE_MAS) {
                        // Plain average over the window; as with power, a window that is not yet
                        // full returns -1 and is skipped.
                        double maValue = mMovAvgSet_LrBalance.getIfFull(CruxAvgType.AVG, maType.getMaPeriodMs(), -1);
                        if (maValue < 0) continue;
                        delegate.onNewInstant(sensorId, maType, timeMs, maValue);
                    }

                }
                break;
        }
    }

}
