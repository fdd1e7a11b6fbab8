/*
 * Keeps moving averages of power, left/right pedal balance and torque behind one lock, and answers
 * queries for them and for power as a percentage of the user's FTP. Instant POWER,
 * POWER_BIKE_LR_BALANCE and TORQUE_BIKE samples arrive through onCruxInstantData, and WORK deltas
 * arrive through onCruxDeltaData. getValue dispatches on the requested CruxDataType to a private
 * getter, and that getter reads the shared state under the lock. Each getter returns null until
 * its input has been seen at least once, because the recorded times start at -1, and also when the
 * averaging set gives back its -1 fallback.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdSessionProcessorPower;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * A class that is used internally to process Crux moving averages.
 */
public class StdPowerMovAvgSet  {

    /**
     * The nine work-based power averages; StdPowerProcessor builds its own averaging set from this
     * same list.
     */
    @NonNull
    public static final CruxDataType[] POWER_MAS = new CruxDataType[] {
            CruxDataType.POWER_03S,
            CruxDataType.POWER_05S,
            CruxDataType.POWER_20S,
            CruxDataType.POWER_30S,
            CruxDataType.POWER_60S,
            CruxDataType.POWER_05M,
            CruxDataType.POWER_20M,
            CruxDataType.POWER_30M,
            CruxDataType.POWER_60M,
    };

    /**
     * Groups all mutable state so that every read and write in this class happens inside
     * synchronized (ML); the three sets and four fields are only touched while holding that lock.
     */
    private static class MustLock {

        /**
         * Fed only by WORK deltas and queried with ACCUM_OVER_TIME, so each power window comes
         * from work accumulated over elapsed time rather than from averaging POWER samples.
         */
        @NonNull
        final MovAvgSet movAvgSet_AccumWork = StdMovAvgSet.fromCruxDataTypes(POWER_MAS);
        @NonNull
        final MovAvgSet movAvgSet_LrBalance = StdMovAvgSet.fromCruxDataTypes(StdSessionProcessorPower.POWER_BIKE_LR_BALANCE_MAS);
        /**
         * Windows given in seconds; getValueTorqueMa looks them up by the period that
         * getMaPeriodMs returns for the requested type.
         */
        @NonNull
        final MovAvgSet movAvgSet_Torque = MovAvgSet.fromSeconds(3, 5, 20, 30);

        /**
         * Each *TimeMs field holds the time of the latest sample of its input, with -1 meaning
         * none yet; the getters use it both as the not-seen gate and as the timestamp of the value
         * they return.
         */
        long torqueBikeTimeMs = -1;
        long powerTimeMs = -1;
        /**
         * Only read when powerTimeMs is non-negative, so its initial 0 is never reported.
         */
        double powerLatest;
        long powerBikeLrBalanceTimeMs = -1;
    }

    private final MustLock ML = new StdPowerMovAvgSet.MustLock();

    public StdPowerMovAvgSet() {
    }

    /**
     * POWER records when power was last seen and its latest value. It is not averaged here because the
     * power averages come from WORK deltas in onCruxDeltaData. Types not listed are ignored.
     */
    public void onCruxInstantData(long timeMs, @NonNull CruxDataType cruxDataType, double value) {
        switch (cruxDataType) {
            case POWER:
                synchronized (ML) {
                    ML.powerTimeMs = timeMs;
                    ML.powerLatest = value;
                }
                break;
            case POWER_BIKE_LR_BALANCE:
                synchronized (ML) {
                    ML.powerBikeLrBalanceTimeMs = timeMs;
                    // Balance and torque are averaged from their own samples, unlike power, whose
                    // averages come from WORK.
                    ML.movAvgSet_LrBalance.add(timeMs, value);
                }
                break;
            case TORQUE_BIKE:
                synchronized (ML) {
                    ML.torqueBikeTimeMs = timeMs;
                    ML.movAvgSet_Torque.add(timeMs, value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only WORK is used: each delta adds dy over dtMs to the work set, and every other type is
     * ignored.
     */
    public void onCruxDeltaData(long timeMs, @NonNull CruxDataType cruxDataType, long dtMs,
            double dy) {
        switch (cruxDataType) {
            case WORK:
                synchronized (ML) {
                    ML.movAvgSet_AccumWork.add_Dt_Dy(dtMs, dy);
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        switch (cruxDataType) {

            //
            // MAs based on ACCUM_OVER_TIME
            //

            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:

            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                // All nine cases share one getter; the window length comes from the type itself
                // through getMaPeriodMs.
                return getValuePowerMa(cruxDefn);

            //
            // MAs based on AVG
            //

            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return getValueBalanceMa(cruxDefn);

            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
                return getValueTorqueMa(cruxDefn);

            // The percent-of-FTP cases reuse the instant or averaged power readings and divide
            // them by the configured FTP.
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
                return getPercentFtpValue(cruxDefn);

            default:
                return null;
        }
    }

    /**
     * Clears the three averaging sets under the lock; the last-seen times and powerLatest are left
     * as they are.
     */
    public void reset() {
        synchronized (ML) {
            ML.movAvgSet_AccumWork.reset();
            ML.movAvgSet_LrBalance.reset();
            ML.movAvgSet_Torque.reset();
        }
    }

    //
    // PRIVATE
    //

    @Nullable
    private StdValue getValuePowerMa(@NonNull CruxDefn cruxDefn) {
        synchronized (ML) {

            // No POWER sample yet means null, even if WORK deltas have arrived; the result is
            // stamped with the last POWER time, not the last WORK time.
            if (ML.powerTimeMs < 0) {
                return null;
            }

            CruxDataType cruxDataType = cruxDefn.getCruxDataType();
            int avgPeriodMs = cruxDataType.getMaPeriodMs();

            // -1 is passed as the fallback, and any negative result is treated as no value.
            double ma = ML.movAvgSet_AccumWork.get(CruxAvgType.ACCUM_OVER_TIME, avgPeriodMs, -1d);

            if (ma < 0) {
                return null;
            }

            return StdValue.Known(cruxDefn, ML.powerTimeMs, ma);
        }
    }

    /**
     * Same pattern as the power getter, but it averages the balance samples directly with AVG and
     * stamps the result with the last balance time.
     */
    @Nullable
    private StdValue getValueBalanceMa(@NonNull CruxDefn cruxDefn) {
        synchronized (ML) {

            if (ML.powerBikeLrBalanceTimeMs < 0) {
                return null;
            }

            CruxDataType cruxDataType = cruxDefn.getCruxDataType();
            int avgPeriodMs = cruxDataType.getMaPeriodMs();

            double ma = ML.movAvgSet_LrBalance.get(CruxAvgType.AVG, avgPeriodMs, -1d);
            if (ma < 0) {
                return null;
            }

            return StdValue.Known(cruxDefn, ML.powerBikeLrBalanceTimeMs, ma);
        }
    }

    /**
     * Same pattern again for torque, using AVG over the torque samples and the last torque time.
     */
    @Nullable
    private StdValue getValueTorqueMa(@NonNull CruxDefn cruxDefn) {
        synchronized (ML) {

            if (ML.torqueBikeTimeMs < 0) {
                return null;
            }

            CruxDataType cruxDataType = cruxDefn.getCruxDataType();
            int avgPeriodMs = cruxDataType.getMaPeriodMs();

            double ma = ML.movAvgSet_Torque.get(CruxAvgType.AVG, avgPeriodMs, -1d);
            if (ma < 0) {
                return null;
            }

            return StdValue.Known(cruxDefn, ML.torqueBikeTimeMs, ma);
        }
    }

    /**
     * Picks the power reading that matches the requested type and then scales it by FTP: for
     * example, 250 W with an FTP of 200 gives (250 / 200) * 100 = 125.0, stamped with the
     * reading's time.
     */
    @Nullable
    private StdValue getPercentFtpValue(@NonNull CruxDefn cruxDefn) {
        StdValue powerValue = null;
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        switch (cruxDataType) {
            case POWER_BIKE_PERCENT_FTP:
                synchronized (ML) {
                    // The instant case takes the raw latest POWER value under the lock and labels
                    // it with POWER_BIKE_DEFN.
                    powerValue = ML.powerTimeMs < 0 ? null : StdValue.Known(POWER_BIKE_DEFN, ML.powerTimeMs, ML.powerLatest);
                }
                break;
            // The averaged cases go back through getValue with an internal definition, so they
            // follow the same null rules as getValuePowerMa.
            case POWER_BIKE_03S_PERCENT_FTP:        powerValue = getValue(POWER_BIKE_03S_DEFN);     break;
            case POWER_BIKE_05S_PERCENT_FTP:        powerValue = getValue(POWER_BIKE_05S_DEFN);     break;
            case POWER_BIKE_20S_PERCENT_FTP:        powerValue = getValue(POWER_BIKE_20S_DEFN);     break;
            case POWER_BIKE_30S_PERCENT_FTP:        powerValue = getValue(POWER_BIKE_30S_DEFN);     break;
            // getValue routes only the five percent types here; any other type is passed to
            // Logger.assert_ and yields null.
            default:                                Logger.assert_(cruxDataType); return null;
        }

        // A missing reading stays null, and a reading that is not known becomes Waiting for the
        // requested definition instead of a number.
        if (powerValue == null) {
            return null;
        } else if (!powerValue.isKnown()) {
            return StdValue.Waiting(cruxDefn);
        } else {
            Double watts = powerValue.getValue();
            long timeMs = powerValue.getTimeMs();

            double ftp = StdCfgManager.get().getUserFtp();
            double percentFtp = (watts / ftp) * 100;

            return StdValue.Known(cruxDefn, timeMs, percentFtp);
        }
    }

    //
    // Misc
    //

    @NonNull
    private static final CruxDefn POWER_BIKE_DEFN = CruxDefn.instant(CruxDataType.POWER_BIKE);

    /**
     * Internal definitions used only to fetch the averaged readings for percent-of-FTP; the value
     * returned to callers always carries the caller's cruxDefn instead.
     */
    @NonNull
    private static final CruxDefn POWER_BIKE_03S_DEFN = CruxDefn.instant(CruxDataType.POWER_03S);

    @NonNull
    private static final CruxDefn POWER_BIKE_05S_DEFN = CruxDefn.instant(CruxDataType.POWER_05S);

    @NonNull
    private static final CruxDefn POWER_BIKE_20S_DEFN = CruxDefn.instant(CruxDataType.POWER_20S);

    @NonNull
    private static final CruxDefn POWER_BIKE_30S_DEFN = CruxDefn.instant(CruxDataType.POWER_30S);

}
