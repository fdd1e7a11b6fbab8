/*
 * Turns bike power capability readings into the instant and moving-average values that the workout
 * layer reads or is notified of. Raw samples enter through checkNewRateData, which is called from
 * the constructor and from each BikePower listener callback. The overridden onProcessedRateData
 * hook updates the left/right balance and torque averages on every processed sample. It pushes
 * power, balance, smoothness, torque-effectiveness and torque values out only when POWER_BIKE is
 * the preferred rate type. getValue answers on demand by re-reading the parent's capabilities each
 * time and falls back to the base class for other types. Both averaging sets are cleared at
 * session START.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePedalSmoothness;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.BikeTorqueEffectiveness;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionProcessorPower;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

/**
 * Cycling power processor.
 * <p>
 * Supports: {@link BikePower} {@link BikePedalPowerContribution} or {@link BikePedalPowerBalance}.
 */
public class StdPowerProcessorBike extends StdPowerProcessor {

    /**
     * Source definition for POWER_BIKE_PERCENT_FTP. getValue has no case for it, so
     * getPercentFtpValue resolves it through super.getValue.
     */
    @NonNull
    private static final CruxDefn POWER_BIKE = CruxDefn.instant(CruxDataType.POWER_BIKE);

    /**
     * The 3 s to 30 s definitions back the matching percent-FTP cases. None of them has its own
     * case in getValue, so their power values also come from the base class.
     */
    @NonNull
    private static final CruxDefn POWER_BIKE_03S_DEFN = CruxDefn.instant(CruxDataType.POWER_03S);

    @NonNull
    private static final CruxDefn POWER_BIKE_05S_DEFN = CruxDefn.instant(CruxDataType.POWER_05S);

    @NonNull
    private static final CruxDefn POWER_BIKE_20S_DEFN = CruxDefn.instant(CruxDataType.POWER_20S);

    @NonNull
    private static final CruxDefn POWER_BIKE_30S_DEFN = CruxDefn.instant(CruxDataType.POWER_30S);

    @NonNull
    private static final Logger L = new Logger("StdPowerProcessorBike");

    /**
     * Extends the rate parent with a capability lookup, so this processor can read sibling
     * capabilities on the same device. Those are torque, pedal contribution, pedal balance,
     * smoothness and torque effectiveness. Every helper casts getParent() to this type.
     */
    public interface Parent extends StdRateProcessor.Parent {

        @Nullable
        Capability getCapability(@NonNull Capability.CapabilityType type);
    }

    /**
     * Power capability whose latest sample is read by checkNewRateData. getLeftRightData looks
     * power up separately through the parent instead.
     */
    @NonNull
    private final BikePower mCap;

    /**
     * Last sample handed to onRawRateData. It is null until the first one, and its timestamp is
     * the bar a new sample must exceed.
     */
    @Nullable
    private BikePower.Data mData;

    /**
     * Left-percent/balance averages. A value is added only while total power is above zero, and
     * the LR_BALANCE_03S to 30S cases read them.
     */
    @NonNull
    private final MovAvgSet mMovAvgSet_LrBalance = StdMovAvgSet.fromCruxDataTypes(StdSessionProcessorPower.POWER_BIKE_LR_BALANCE_MAS);

    /**
     * Torque averages over 3, 5, 20 and 30 second windows. They are filled on each processed
     * sample that has torque data.
     */
    @NonNull
    private final MovAvgSet mMovAvgSet_Torque = MovAvgSet.fromSeconds(3, 5, 20, 30);

    public StdPowerProcessorBike(@NonNull Parent parent, @NonNull BikePower cap) {
        super(parent);

        mCap = cap;
        // Takes any sample the capability already holds, so a processor created mid-session does
        // not wait for the next callback.
        checkNewRateData();

        // The callback ignores the data argument and re-reads the capability's latest sample.
        // Repeated notifications are then dropped by the timestamp check in checkNewRateData.
        cap.addListener(new BikePower.Listener() {
            @Override
            public void onBikePowerData(@NonNull BikePower.Data data) {
                checkNewRateData();
            }
        });
    }

    /**
     * Returns null when the source capability or its data is absent, or when a field holds a
     * negative "not supported" value. It returns Waiting when the source exists but has nothing
     * usable yet, for example zero total power or a negative per-pedal percentage.
     */
    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        CruxDataType cruxDataType = defn.getCruxDataType();

        switch (cruxDataType) {
            case TORQUE_BIKE: {
                BikeTorque.Data bikeTorqueData = getBikeTorqueData();
                if (bikeTorqueData == null) {
                    return null;
                } else {
                    return StdValue.Known(defn, bikeTorqueData.getTimeMs(), bikeTorqueData.getTorqueNm());
                }
            }
            case POWER_BIKE_LR_BALANCE: {
                LeftRightPerc leftRightPerc = getLeftRightData();
                // Zero or negative total power gives Waiting rather than a stale split. For
                // example, coasting at 0 W with a 52% reading still returns Waiting.
                if (leftRightPerc == null || leftRightPerc.leftPercAndBalance < 0) {
                    return null;
                } else {
                    if (leftRightPerc.powerWatts <= 0)
                        return StdValue.Waiting(defn);
                    else
                        return StdValue.Known(defn, leftRightPerc.timeMs, leftRightPerc.leftPercAndBalance);
                }
            }
            // leftWatts is -1 when the data came from the balance-only capability, so this case
            // returns null for such sensors. The same applies to POWER_BIKE_RIGHT with rightWatts.
            case POWER_BIKE_LEFT: {
                LeftRightPerc leftRightPerc = getLeftRightData();
                if (leftRightPerc == null || leftRightPerc.leftWatts < 0) {
                    return null;
                } else {
                    if (leftRightPerc.powerWatts <= 0)
                        return StdValue.Waiting(defn);
                    else
                        return StdValue.Known(defn, leftRightPerc.timeMs, leftRightPerc.leftWatts);
                }
            }
            case POWER_BIKE_RIGHT: {
                LeftRightPerc leftRightPerc = getLeftRightData();
                if (leftRightPerc == null || leftRightPerc.rightWatts < 0) {
                    return null;
                } else {
                    if (leftRightPerc.powerWatts <= 0)
                        return StdValue.Waiting(defn);
                    else
                        return StdValue.Known(defn, leftRightPerc.timeMs, leftRightPerc.rightWatts);
                }
            }
            // Reports the same field as POWER_BIKE_LR_BALANCE, because the left percentage and the
            // balance are stored in one value.
            case POWER_BIKE_LEFT_PERC: {
                LeftRightPerc leftRightPerc = getLeftRightData();
                if (leftRightPerc == null || leftRightPerc.leftPercAndBalance < 0) {
                    return null;
                } else {
                    if (leftRightPerc.powerWatts <= 0)
                        return StdValue.Waiting(defn);
                    else
                        return StdValue.Known(defn, leftRightPerc.timeMs, leftRightPerc.leftPercAndBalance);
                }
            }
            // rightPerc is set only from contribution data. Balance-only sensors yield -1 here and
            // therefore null.
            case POWER_BIKE_RIGHT_PERC: {
                LeftRightPerc leftRightPerc = getLeftRightData();
                if (leftRightPerc == null || leftRightPerc.rightPerc < 0) {
                    return null;
                } else {
                    if (leftRightPerc.powerWatts <= 0)
                        return StdValue.Waiting(defn);
                    else
                        return StdValue.Known(defn, leftRightPerc.timeMs, leftRightPerc.rightPerc);
                }
            }
            // Reads the average for the period that the data type carries, with -1.0 as the
            // fallback. A negative last-add time or average is treated as no data. This path uses
            // get, whereas onProcessedRateData uses getIfFull before notifying.
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S: {
                long lastAddTime = mMovAvgSet_LrBalance.lastAddTimeMs();
                float avgValue = (float) mMovAvgSet_LrBalance.get(CruxAvgType.AVG, cruxDataType.getMaPeriodMs(), -1.0);
                if (lastAddTime < 0 || avgValue < 0) {
                    return null;
                } else {
                    return StdValue.Known(defn, lastAddTime, avgValue);
                }
            }
            // Same pattern as the balance averages, applied to the torque set.
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S: {
                long lastAddTime = mMovAvgSet_Torque.lastAddTimeMs();
                float avgValue = (float) mMovAvgSet_Torque.get(CruxAvgType.AVG, cruxDataType.getMaPeriodMs(), -1.0);
                if (lastAddTime < 0 || avgValue < 0) {
                    return null;
                } else {
                    return StdValue.Known(defn, lastAddTime, avgValue);
                }
            }

            // Each percent-FTP type maps to its power definition. getPercentFtpValue converts that
            // power, so a null or Waiting power value carries through unchanged.
            case POWER_BIKE_PERCENT_FTP:
                return getPercentFtpValue(defn, POWER_BIKE);
            case POWER_BIKE_03S_PERCENT_FTP:
                return getPercentFtpValue(defn, POWER_BIKE_03S_DEFN);
            case POWER_BIKE_05S_PERCENT_FTP:
                return getPercentFtpValue(defn, POWER_BIKE_05S_DEFN);
            case POWER_BIKE_20S_PERCENT_FTP:
                return getPercentFtpValue(defn, POWER_BIKE_20S_DEFN);
            case POWER_BIKE_30S_PERCENT_FTP:
                return getPercentFtpValue(defn, POWER_BIKE_30S_DEFN);

            // The combined value exists only on combined systems, while the left and right cases
            // below exist only on separate-pedal systems. Asking for the other kind returns null,
            // and a negative percentage means Waiting.
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED: {
                BikePedalSmoothness.Data smoothnessData = getSmoothnessData();
                if (smoothnessData == null || !smoothnessData.isCombinedSystem()) {
                    return null;
                }
                float percent = smoothnessData.getPedalSmoothnessCombinedPercent();
                if (percent < 0) {
                    return StdValue.Waiting(defn);
                }
                return StdValue.Known(defn, smoothnessData.getTimeMs(), percent);
            }
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT: {
                BikePedalSmoothness.Data smoothnessData = getSmoothnessData();
                if (smoothnessData == null || smoothnessData.isCombinedSystem()) {
                    return null;
                }
                float percent = smoothnessData.getPedalSmoothnessLeftPercent();
                if (percent < 0) {
                    return StdValue.Waiting(defn);
                }
                return StdValue.Known(defn, smoothnessData.getTimeMs(), percent);
            }
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT: {
                BikePedalSmoothness.Data smoothnessData = getSmoothnessData();
                if (smoothnessData == null || smoothnessData.isCombinedSystem()) {
                    return null;
                }
                float percent = smoothnessData.getPedalSmoothnessRightPercent();
                if (percent < 0) {
                    return StdValue.Waiting(defn);
                }
                return StdValue.Known(defn, smoothnessData.getTimeMs(), percent);
            }
            // Torque effectiveness has no combined/separate split. Only a missing capability or
            // data gives null, and a negative side value gives Waiting.
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT: {
                BikeTorqueEffectiveness.Data teData = getTorqueEffectivenessData();
                if (teData == null) {
                    return null;
                }
                float percent = teData.getTorqueEffectivenessLeftPercent();
                if (percent < 0) {
                    return StdValue.Waiting(defn);
                }
                return StdValue.Known(defn, teData.getTimeMs(), percent);
            }
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT: {
                BikeTorqueEffectiveness.Data teData = getTorqueEffectivenessData();
                if (teData == null) {
                    return null;
                }
                float percent = teData.getTorqueEffectivenessRightPercent();
                if (percent < 0) {
                    return StdValue.Waiting(defn);
                }
                return StdValue.Known(defn, teData.getTimeMs(), percent);
            }
            default:
                // Plain power, the rolling power averages and any other type fall through to the
                // base class.
                return super.getValue(defn);
        }
    }

    /**
     * Accepts both the generic POWER rate and the bike-specific POWER_BIKE rate.
     */
    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxRateType) {
        switch (cruxRateType) {
            case POWER:
            case POWER_BIKE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPoll(long tick) {
        // Nothing is polled here because new samples arrive through the BikePower listener.
        super.onPoll(tick);
    }

    @Override
    public void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event) {
        super.onSessionEvent(workoutId, event);

        switch (event) {
            case START:
                // Clearing at START keeps averages from a previous session out of the new one.
                mMovAvgSet_LrBalance.reset();
                mMovAvgSet_Torque.reset();
                break;
        }
    }

    @Override
    public String toString() {
        return "StdPowerProcessorBike []";
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Runs after the base class has handled the sample. The averages are always updated, but
     * notifications below go out only when POWER_BIKE is preferred.
     */
    @Override
    protected void onProcessedRateData(long timeMs,
                                       long deltaMs_sys,
                                       long deltaMs_sensor,
                                       float powerWatts,
                                       float deltaWorkJoules) {
        super.onProcessedRateData(timeMs,
                deltaMs_sys,
                deltaMs_sensor,
                powerWatts,
                deltaWorkJoules);

        // Update the Left/Right percentage / balance MASes
        LeftRightPerc leftRightData = getLeftRightData();
        if (leftRightData != null) {
            // Skipping samples at zero power keeps coasting periods from pulling the balance
            // average toward whatever the sensor reports at rest.
            if (leftRightData.powerWatts > 0)
                mMovAvgSet_LrBalance.add(timeMs, leftRightData.leftPercAndBalance);
        }

        // -1 is only a placeholder. TORQUE_BIKE is notified only when torque data was found, and
        // then this holds the real reading.
        float torqueNm = -1;
        BikeTorque.Data bikeTorqueData = getBikeTorqueData();
        if (bikeTorqueData != null) {
            torqueNm = (float) bikeTorqueData.getTorqueNm();
            mMovAvgSet_Torque.add(timeMs, torqueNm);
        }

        // When another power source is preferred, this processor stops here. Its averages are
        // still kept current for getValue.
        if (!isPreferred(CruxDataType.POWER_BIKE))
            return;

        notifyRateData(CruxDataType.POWER_BIKE, timeMs, deltaMs_sys, deltaMs_sensor, powerWatts, deltaWorkJoules);

        if (leftRightData != null) {
            if (leftRightData.powerWatts > 0) {
                notifyInstantData(CruxDataType.POWER_BIKE_LR_BALANCE, timeMs, leftRightData.leftPercAndBalance);

                // Only contribution-based data has rightPerc of zero or more. Balance-only data
                // stops after LR_BALANCE, so no left/right watts of -1 are sent.
                if (leftRightData.rightPerc >= 0) {
                    // POWER_BIKE_LEFT_PERC == POWER_BIKE_LR_BALANCE
                    notifyInstantData(CruxDataType.POWER_BIKE_LEFT_PERC, timeMs, leftRightData.leftPercAndBalance);
                    notifyInstantData(CruxDataType.POWER_BIKE_LEFT, timeMs, leftRightData.leftWatts);
                    notifyInstantData(CruxDataType.POWER_BIKE_RIGHT_PERC, timeMs, leftRightData.rightPerc);
                    notifyInstantData(CruxDataType.POWER_BIKE_RIGHT, timeMs, leftRightData.rightWatts);
                }
            }
        }

        // Each smoothness field is sent only when it is zero or more. No combined-system check is
        // made here, unlike in getValue.
        BikePedalSmoothness.Data smoothnessData = getSmoothnessData();
        if (smoothnessData != null) {
            float combined = smoothnessData.getPedalSmoothnessCombinedPercent();
            float left = smoothnessData.getPedalSmoothnessLeftPercent();
            float right = smoothnessData.getPedalSmoothnessRightPercent();
            if (combined >= 0)
                notifyInstantData(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, timeMs, combined);
            if (left >= 0)
                notifyInstantData(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, timeMs, left);
            if (right >= 0)
                notifyInstantData(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, timeMs, right);
        }

        BikeTorqueEffectiveness.Data teData = getTorqueEffectivenessData();
        if (teData != null) {
            float left = teData.getTorqueEffectivenessLeftPercent();
            float right = teData.getTorqueEffectivenessRightPercent();
            if (left >= 0)
                notifyInstantData(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, timeMs, left);
            if (right >= 0)
                notifyInstantData(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, timeMs, right);
        }

        if (bikeTorqueData != null)
            notifyInstantData(CruxDataType.TORQUE_BIKE, timeMs, torqueNm);

        // getIfFull with a -1.0 fallback means each torque average is notified only once its
        // window holds enough data.
        for (CruxDataType type : StdSessionProcessorPower.TORQUE_BIKE_MAS) {
            float avgValue = (float) mMovAvgSet_Torque.getIfFull(CruxAvgType.AVG, type.getMaPeriodMs(), -1.0);
            if (avgValue >= 0) {
                notifyInstantData(type, timeMs, avgValue);
            }
        }
    }

    /**
     * Example: if the last accepted sample is at 1000 ms, another reading stamped 1000 ms is
     * skipped and one at 1250 ms is processed and stored. mData is updated only after
     * onRawRateData returns.
     */
    private void checkNewRateData() {
        BikePower.Data data = mCap.getBikePowerData();
        if (data == null) {
            return;
        }
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) {
            return;
        }
        onRawRateData(data.getTimeMs(),
                data.getPowerWatts(),
                data.getAccumulatedWorkJoules(),
                data.getAccumulationPeriodMs());
        mData = data;
    }

    /**
     * Looks the torque capability up on every call. It returns null when the device has no torque
     * capability or no data yet.
     */
    @Nullable
    private BikeTorque.Data getBikeTorqueData() {
        BikeTorque cap = (BikeTorque) ((Parent) getParent()).getCapability(Capability.CapabilityType.BikeTorque);
        if (cap != null) {
            return cap.getBikeTorqueData();
        }
        return null;
    }

    /**
     * Snapshot that pairs total power with the pedal split. Fields the source cannot supply are
     * -1, and callers test for negative values.
     */
    private static class LeftRightPerc {

        final long timeMs;

        final float leftWatts;

        final float leftPercAndBalance;

        final float rightWatts;

        final float rightPerc;

        final float powerWatts;

        /**
         * Balance-only form: the per-pedal watts and right percentage are set to -1.
         */
        public LeftRightPerc(long timeMs, float powerWatts, float leftPercAndBalance) {
            this.timeMs = timeMs;
            this.leftWatts = -1;
            this.leftPercAndBalance = leftPercAndBalance;
            this.rightWatts = -1;
            this.rightPerc = -1;
            this.powerWatts = powerWatts;
        }

        public LeftRightPerc(long timeMs,
                             float powerWatts,
                             float leftWatts,
                             float leftPercAndBalance,
                             float rightWatts,
                             float rightPerc) {
            this.timeMs = timeMs;
            this.leftWatts = leftWatts;
            this.leftPercAndBalance = leftPercAndBalance;
            this.rightWatts = rightWatts;
            this.rightPerc = rightPerc;
            this.powerWatts = powerWatts;
        }
    }

    /**
     * Pedal contribution data takes precedence over pedal balance data. powerWatts stays 0 when no
     * BikePower data exists, which makes the callers report Waiting and skip averaging.
     */
    @Nullable
    private LeftRightPerc getLeftRightData() {
        Parent parent = (Parent) getParent();

        float powerWatts = 0;

        BikePower powerCapability = (BikePower) parent.getCapability(Capability.CapabilityType.BikePower);
        if (powerCapability != null) {
            BikePower.Data bikePowerData = powerCapability.getBikePowerData();
            if (bikePowerData != null) {
                powerWatts = (float) bikePowerData.getPower().asWatts();
            }
        }

        BikePedalPowerContribution leftRightContributionCapability = (BikePedalPowerContribution) parent.getCapability(Capability.CapabilityType.BikePedalPowerContribution);
        if (leftRightContributionCapability != null) {
            BikePedalPowerContribution.Data bikePedalPowerContributionData = leftRightContributionCapability.getBikePedalPowerContributionData();
            if (bikePedalPowerContributionData != null) {
                float leftPerc = bikePedalPowerContributionData.getLeftPedalPowerContributionPercent();
                float leftWatts = (float) bikePedalPowerContributionData.getLeftPedalPowerContribution().asWatts();
                float rightPerc = bikePedalPowerContributionData.getRightPedalPowerContributionPercent();
                float rightWatts = (float) bikePedalPowerContributionData.getRightPedalPowerContribution().asWatts();
                return new LeftRightPerc(bikePedalPowerContributionData.getTimeMs(),
                        powerWatts,
                        leftWatts,
                        leftPerc,
                        rightWatts,
                        rightPerc);
            }
        }

        BikePedalPowerBalance bikePedalPowerBalanceCap = (BikePedalPowerBalance) parent.getCapability(Capability.CapabilityType.BikePedalPowerBalance);
        if (bikePedalPowerBalanceCap != null) {
            BikePedalPowerBalance.Data bikePedalPowerBalanceData = bikePedalPowerBalanceCap.getBikePedalPowerBalanceData();
            if (bikePedalPowerBalanceData != null) {
                float balancePerc = bikePedalPowerBalanceData.getPedalPowerBalancePercent();
                return new LeftRightPerc(bikePedalPowerBalanceData.getTimeMs(), powerWatts, balancePerc);
            }
        }

        return null;
    }

    @Nullable
    private StdValue getPercentFtpValue(@NonNull CruxDefn defn, @NonNull CruxDefn powerDefn) {
        // Calls back into getValue. The power definitions passed in are not percent-FTP types, so
        // this cannot recurse into itself.
        StdValue powerValue = getValue(powerDefn);
        if (powerValue == null) {
            return null;
        }

        if (!powerValue.isKnown()) {
            return StdValue.Waiting(defn);
        }

        double fValue = (double) powerValue.getValue();
        long fTime = powerValue.getTimeMs();
        double userFtp = StdCfgManager.get().getUserFtp();
        // Example: 250 W with a configured FTP of 200 W gives 250 / 200 * 100 = 125 percent. The
        // timestamp of the power value is kept.
        double percentFtp = fValue / userFtp * 100;

        return StdValue.Known(defn, fTime, percentFtp);
    }

    /**
     * Null when the parent has no smoothness capability or it has no data yet.
     */
    @Nullable
    private BikePedalSmoothness.Data getSmoothnessData() {
        Parent parent = (Parent) getParent();
        BikePedalSmoothness psCap = (BikePedalSmoothness) parent.getCapability(Capability.CapabilityType.BikePedalSmoothness);
        if (psCap != null) {
            return psCap.getBikePedalSmoothnessData();
        }
        return null;
    }

    /**
     * Null when the parent has no torque-effectiveness capability or it has no data yet.
     */
    @Nullable
    private BikeTorqueEffectiveness.Data getTorqueEffectivenessData() {
        Parent parent = (Parent) getParent();
        BikeTorqueEffectiveness psCap = (BikeTorqueEffectiveness) parent.getCapability(Capability.CapabilityType.BikeTorqueEffectiveness);
        if (psCap != null) {
            return psCap.getBikeTorqueEffectivenessData();
        }
        return null;
    }
}
