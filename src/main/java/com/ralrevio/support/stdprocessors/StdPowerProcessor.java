/*
 * Extends the rate processor with values derived from power: the power zone, power-to-weight and
 * the nine work-based moving averages. Each processed rate sample adds its work delta to a private
 * averaging set and is then passed to checkNotifyRateData as POWER. getValue answers the derived
 * types from that set and from the current rate, and hands every other type to the superclass. A
 * session START clears the averages after the superclass has handled the event.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

/**
 * StdPowerProcessor handles POWER, PWR_ZONE and POWER_TO_WEIGHT calcs.
 *
 */
public abstract class StdPowerProcessor extends StdRateProcessor {

    public StdPowerProcessor(@NonNull Parent parent) {
        super(parent);
    }

    /**
     * Null only when the set returns exactly its -1 fallback; unlike StdPowerMovAvgSet, this does
     * not check whether a POWER sample has been seen.
     */
    @Nullable
    public Double getPowerMA(@NonNull CruxDataType cruxDataType) {
        int avgPeriodMs = cruxDataType.getMaPeriodMs();
        double ma = mMovAvgSet_AccumWork.get(CruxAvgType.ACCUM_OVER_TIME, avgPeriodMs, -1d);
        return ma == -1d ? null : ma;
    }

    /**
     * Watts divided by the user's weight in kg: for example, 300 W at 75 kg gives 4.0. Null when
     * there is no current power.
     */
    @Nullable
    public Double getPowerToWeight() {
        Double powerWatts = getPowerWatts();
        if (powerWatts == null) {
            return null;
        }

        return powerWatts / StdCfgManager.get().getUserWeight().asKg();
    }

    /**
     * The current power is the processed rate kept by StdRateProcessor.
     */
    @Nullable
    public Double getPowerWatts() {
        return getRateEventsPerSec();
    }

    /**
     * Returns the index of the first zone definition that contains the power, so if zones overlap
     * the earlier one wins. The index is a double to suit createStdValue, is -1.0 when no zone
     * matches, and is null when there is no power.
     */
    @Nullable
    public Double getPowerZoneIndex() {
        Double powerWatts = getPowerWatts();
        if (powerWatts == null) {
            return null;
        }

        int powerZoneIndex = -1;

        ZoneTracker.ZoneDef powerZoneDefs[] = StdCfgManager.get().getUserPwrZoneDefs();

        for (int z = 0; z < powerZoneDefs.length; z++) {
            if (powerZoneDefs[z].isInZone(powerWatts)) {
                powerZoneIndex = z;
                break;
            }
        }
        return (double) powerZoneIndex;
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        switch (cruxDataType) {
            case PWR_ZONE:
                return createStdValue(cruxDefn, getPowerZoneIndex());

            case POWER_TO_WEIGHT:
                return createStdValue(cruxDefn, getPowerToWeight());

            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                return createStdValue(cruxDefn, getPowerMA(cruxDataType));

            default:
                return super.getValue(cruxDefn);
        }
    }

    /**
     * The superclass handles the event first; then START clears the work averages so a new session
     * does not include work from the previous one.
     */
    @Override
    public void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
            @NonNull StdSessionManager.Event event) {
        super.onSessionEvent(stdWorkoutId, event);

        switch (event) {
            case START:
                mMovAvgSet_AccumWork.reset();
                break;
            default:
                break;
        }
    }

    //
    // StdRateProcessor
    //

    @Override
    protected void onProcessedRateData(long timeMs, long deltaMs_sys, long deltaMs_sensor, float powerWatts, float deltaWorkJoules) {
        // The work delta, over deltaMs_sensor, feeds the work-based averages. The notification
        // then passes the power and the work delta on as POWER.
        mMovAvgSet_AccumWork.add_Dt_Dy(deltaMs_sensor, deltaWorkJoules);
        checkNotifyRateData(CruxDataType.POWER, timeMs, deltaMs_sys, deltaMs_sensor, powerWatts, deltaWorkJoules);
    }

    //
    // PRIVATE
    //

    @NonNull
    private final MovAvgSet mMovAvgSet_AccumWork = StdMovAvgSet.fromCruxDataTypes(StdPowerMovAvgSet.POWER_MAS);
}
