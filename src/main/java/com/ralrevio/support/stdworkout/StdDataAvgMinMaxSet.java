/*
 * Keeps running average, minimum, maximum and accumulation trackers per data type and answers
 * value queries from them. Instant samples go through addInstant into system-time trackers, while
 * delta samples go through addDelta into both a system-time and a sensor-time tracker; zero
 * cadence or power samples are left out when the parent excludes them. getValue first checks
 * values stored with putValue, then computes ACCUM_OVER_TIME from the two trackers, and otherwise
 * reads the requested statistic from the system tracker. All maps live in ML and are touched only
 * while holding its monitor.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.AvgMinMax;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxDefn;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class to track and provide {@link AvgMinMax} values for a set of {@link CruxDataType} types.
 */
public abstract class StdDataAvgMinMaxSet implements CruxDataTypeProviderPeriod, StdValue.IStdValueProvider {

    /**
     * Supplies the settings that decide whether zero cadence or power samples count; they are read
     * on every add and every ACCUM_OVER_TIME query, so a change applies from then on.
     */
    public interface Parent {
        boolean isIncludeZerosInAvgCadence();

        boolean isIncludeZerosInAvgPower();
    }

    @NonNull
    private final Logger L;

    @NonNull
    private final Parent mParent;

    public StdDataAvgMinMaxSet(@NonNull Parent parent, @NonNull String tag) {
        mParent = parent;
        L = new Logger("StdDataAvgMinMaxSet-" + tag);
    }

    private static class MustLock {
        /**
         * Trackers fed with system-clock deltas and instant samples; a key being present here
         * marks the type as sourced.
         */
        @NonNull
        final Map<CruxDataType, AvgMinMax> avgMinMaxs_sys = new EnumMap<>(CruxDataType.class);

        /**
         * Trackers fed with sensor-clock deltas, filled only by addDelta.
         */
        @NonNull
        final Map<CruxDataType, AvgMinMax> avgMinMaxs_sensor = new EnumMap<>(CruxDataType.class);

        /**
         * Values set through putValue that override anything computed for the same type and
         * average pair.
         */
        @NonNull
        final Map<StdDataTypeAvgTypePair, Double> priorityValues = new HashMap<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Active workout duration, used to turn accumulated totals into per-second rates.
     */
    protected abstract long getActiveDurationMs();

    public boolean contains(@NonNull CruxDataType cdt) {
        synchronized (ML) {
            return ML.avgMinMaxs_sys.containsKey(cdt);
        }
    }

    public void addInstant(@NonNull CruxDataType cdt, long timeMs, double y) {
        synchronized (ML) {
            AvgMinMax avgMinMax = ML.avgMinMaxs_sys.get(cdt);
            // The tracker is created before the zero filter, so a type that has only sent filtered
            // zeros still counts as present for contains and for the Waiting state in getValue.
            if (avgMinMax == null) {
                avgMinMax = new AvgMinMax();
                ML.avgMinMaxs_sys.put(cdt, avgMinMax);
            }

            if (y == 0 && cdt.isCadence() && !mParent.isIncludeZerosInAvgCadence()) {
                return;
            }

            if (y == 0 && cdt.isPower() && !mParent.isIncludeZerosInAvgPower()) {
                return;
            }

            avgMinMax.add(timeMs, y);
        }
    }

    public void addDelta(@NonNull CruxDataType cdt, long deltaMs_sys, long deltaMs_sensor, double dy) {
        synchronized (ML) {
            AvgMinMax avgMinMax_sys = ML.avgMinMaxs_sys.get(cdt);
            if (avgMinMax_sys == null) {
                avgMinMax_sys = new AvgMinMax(0.0, 0.0);
                ML.avgMinMaxs_sys.put(cdt, avgMinMax_sys);
            }

            AvgMinMax avgMinMax_sensor = ML.avgMinMaxs_sensor.get(cdt);
            if (avgMinMax_sensor == null) {
                avgMinMax_sensor = new AvgMinMax(0.0, 0.0);
                ML.avgMinMaxs_sensor.put(cdt, avgMinMax_sensor);
            }

            // Zero deltas are dropped for revolution types when zero cadence is excluded and for
            // work types when zero power is excluded; both trackers have still been created above.
            if (dy == 0 && cdt.isRevs() && !mParent.isIncludeZerosInAvgCadence()) {
                return;
            }

            if (dy == 0 && cdt.isWork() && !mParent.isIncludeZerosInAvgPower()) {
                return;
            }

            // The same change is recorded against two elapsed times, system clock and sensor
            // clock, so ACCUM_OVER_TIME can use the rate from either clock.
            avgMinMax_sys.add_Dx_Dy(deltaMs_sys, dy);
            avgMinMax_sensor.add_Dx_Dy(deltaMs_sensor, dy);
        }
    }

    // CruxDataTypeProviderPeriod

    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType cdt, @NonNull CruxAvgType cat) {
        synchronized (ML) {
            // Variability index is derived as normalized power over average power: NP 220 and
            // average 200 give 1.1. A zero average, or either value not Known, gives null. The
            // nested getValue calls re-enter ML, which Java monitors allow on the same thread.
            if ((cdt == CruxDataType.POWER_BIKE_VI) && (cat == CruxAvgType.LAST)) {
                StdValue.Known avg = getValue(CruxDefn.POWER_BIKE_AVG).asKnown(true);
                StdValue.Known np = getValue(CruxDefn.POWER_BIKE_NP).asKnown(true);

                if ((avg != null) && (np != null)) {
                    Double a = avg.getValue();
                    return (a == 0) ? null : (np.getValue() / a);
                } else {
                    return null;
                }
            }

            StdDataTypeAvgTypePair dtAt = new StdDataTypeAvgTypePair(cdt, cat);
            // A stored priority value wins over every calculation for the pair.
            Double priorityValue = ML.priorityValues.get(dtAt);
            if (priorityValue != null) {
                return priorityValue;
            }

            // Work and revolution counts use the sensor-clock rate; other types blend the two
            // clocks.
            if (cat == CruxAvgType.ACCUM_OVER_TIME) {
                if (cdt.isWork() || cdt.isRevs()) {
                    return getValueAccumOverTimePreferSensor(cdt);
                } else {
                    return getValueAccumOverTimeWithDriftCorrection(cdt);
                }
            }

            // Types never added give null, which getValue(CruxDefn) then maps to Waiting or
            // NotSourced.
            AvgMinMax avgMinMax = ML.avgMinMaxs_sys.get(cdt);
            if (avgMinMax == null) {
                return null;
            } else {
                return avgMinMax.get(cat);
            }
        }
    }

    @Override
    public double getValue(@NonNull CruxDataType cdt, @NonNull CruxAvgType cat, double defaultValue) {
        Double value = getValue(cdt, cat);
        return (value != null) ? value : defaultValue;
    }

    // StdValue.IStdValueProvider

    @NonNull
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        CruxDataType cdt = defn.getCruxDataType();
        CruxAvgType cat = defn.getCruxAvgType();

        // Without an average type there is nothing to look up, so the result is Nonsense.
        if (cat == null) {
            Logger.assert_("Missing cruxAvgType " + defn);
            return StdValue.Nonsense(defn);
        }

        Double value = getValue(cdt, cat);
        if (value != null) {
            return StdValue.Known(defn, getTimeMs(), value);
        }

        // With no value, derived power statistics are Waiting while raw bike power is tracked and
        // NotSourced otherwise; balance statistics check the raw balance type the same way.
        switch (cdt) {
            case POWER_BIKE_NP:
            case POWER_BIKE_TSS:
            case POWER_BIKE_IF:
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                synchronized (ML) {
                    if (ML.avgMinMaxs_sys.containsKey(CruxDataType.POWER_BIKE)) {
                        return StdValue.Waiting(defn);
                    } else {
                        return StdValue.NotSourced(defn);
                    }
                }
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                synchronized (ML) {
                    if (ML.avgMinMaxs_sys.containsKey(CruxDataType.POWER_BIKE_LR_BALANCE)) {
                        return StdValue.Waiting(defn);
                    } else {
                        return StdValue.NotSourced(defn);
                    }
                }

            default:
                return StdValue.NotSourced(defn);
        }
    }

    //-----------------------------------

    public void putValue(@NonNull CruxDataType cdt, @NonNull CruxAvgType cat, @NonNull Number value) {
        putValue(new StdDataTypeAvgTypePair(cdt, cat), value);
    }

    public void putValue(@NonNull StdDataTypeAvgTypePair dtAt, @NonNull Number value) {
        synchronized (ML) {
            // Logs the value being replaced, whether computed or previously stored, before
            // overriding it.
            L.v("putValue", dtAt, getValue(dtAt.dt, dtAt.at), value);
            ML.priorityValues.put(dtAt, value.doubleValue());
        }
    }

    public void putValues(@NonNull StdPeriod period) {
        // Copies every supported type and average pair the period can answer; pairs with no value
        // in the period keep whatever was stored before.
        for (StdDataTypeAvgTypePair dtAt : StdDataTypeAvgTypePair.VALUES) {
            Double value = period.getValue(dtAt.dt, dtAt.at);
            if (value != null) {
                putValue(dtAt, value);
            }
        }
    }

    /**
     * Timestamp given to Known values; subclasses may override it.
     */
    protected long getTimeMs() {
        return TimeInstant.nowMs();
    }

    @NonNull
    private Set<Map.Entry<CruxDataType, AvgMinMax>> copyAvgMinMaxEntrySet() {
        synchronized (ML) {
            // Snapshot of the entries, so the caller can iterate without holding this lock.
            return new HashSet<>(ML.avgMinMaxs_sys.entrySet());
        }
    }

    /**
     * Seeds this set with the last instant sample of each instant-capable type in prev, so a new
     * period starts with current readings. prev's lock is released after copying and before this
     * set's lock is taken, so the two are never held together.
     */
    public void init(@NonNull StdDataAvgMinMaxSet prev) {
        Set<Map.Entry<CruxDataType, AvgMinMax>> entrySet = prev.copyAvgMinMaxEntrySet();
        for (Map.Entry<CruxDataType, AvgMinMax> entry : entrySet) {
            CruxDataType cdt = entry.getKey();
            if (cdt.supportsInstant()) {
                AvgMinMax avgMinMax = entry.getValue();
                // The tracker's last x is cast back to a time in ms, and its last y is re-added as
                // a single sample.
                addInstant(cdt, (long) avgMinMax.lastx(), avgMinMax.lasty());
            }
        }
    }

    @Nullable
    private Double getValueAccumOverTimePreferSensor(@NonNull CruxDataType cdt) {
        synchronized (ML) {
            AvgMinMax avgMinMax_sensor = ML.avgMinMaxs_sensor.get(cdt);
            // A sensor-clock tracker exists whenever addDelta has run for the type, so the system
            // branch below is reached only for types fed through addInstant alone.
            if (avgMinMax_sensor != null) {
                return avgMinMax_sensor.get(CruxAvgType.ACCUM_OVER_TIME);
            }

            AvgMinMax avgMinMax_sys = ML.avgMinMaxs_sys.get(cdt);
            if (avgMinMax_sys != null) {
                // When zero power is excluded, the tracker's own ACCUM_OVER_TIME is used;
                // otherwise the total is spread over the active duration, so a total of 36000 over
                // 180000 ms gives 200 per second.
                boolean excludeZerosFromAvg = cdt.isWork() && !mParent.isIncludeZerosInAvgPower();

                // Emulate ACCUM_OVER_TIME
                if (excludeZerosFromAvg) {
                    return avgMinMax_sys.get(CruxAvgType.ACCUM_OVER_TIME);
                } else {
                    double durationMs = getActiveDurationMs();
                    return avgMinMax_sys.get(CruxAvgType.ACCUM) / (durationMs / 1000);
                }
            }

            return null;
        }
    }

    @Nullable
    private Double getValueAccumOverTimeWithDriftCorrection(@NonNull CruxDataType cdt) {
        synchronized (ML) {
            AvgMinMax avgMinMax_sys = ML.avgMinMaxs_sys.get(cdt);
            if (avgMinMax_sys == null) {
                return null;
            }

            AvgMinMax avgMinMax_sensor = ML.avgMinMaxs_sensor.get(cdt);
            if (avgMinMax_sensor == null) {
                // Without a sensor tracker the system tracker stands in, so both terms of the
                // blend come from it.
                avgMinMax_sensor = avgMinMax_sys;
            }

            double durationMs = getActiveDurationMs();

            double valueFromSys;
            double valueFromSensor;

            boolean excludeZerosFromAvg = (cdt.isRevs() && !mParent.isIncludeZerosInAvgCadence())
                    | (cdt.isWork() && !mParent.isIncludeZerosInAvgPower());

            if (excludeZerosFromAvg) {
                // Zeros were not added, so use the accumulated averages rather than the active duration
                valueFromSys = avgMinMax_sys.accumAvg();
                valueFromSensor = avgMinMax_sensor.accumAvg();
            } else {
                // Example: a total of 6000 over 600000 ms of active time gives 10 per second on
                // the system side, while the sensor side always uses its accumulated average.
                valueFromSys = avgMinMax_sys.accum() / (durationMs / 1000);
                valueFromSensor = avgMinMax_sensor.accumAvg();
            }

            // Weight moves from sensor to sys over the first ten minutes
            double weightSys = Math.min(1.0, durationMs / TimeUnit.MINUTES.toMillis(10));
            double weightSensor = 1.0 - weightSys;

            // At 5 minutes weightSys is 0.5 and the result is the mean of both values; from 10
            // minutes on, only the system value counts.
            double value = (valueFromSys * weightSys) + (valueFromSensor * weightSensor);

            // Apply AvgMinMax hints from rate type
            CruxDataType typeRate = cdt.getRateType();
            // The blend is clamped between the min and max tracked for the matching rate type,
            // with the blended value passed as the argument to min and max; types with no rate
            // type are logged and returned unclamped.
            if (typeRate != null) {
                AvgMinMax avgMinMaxRate = ML.avgMinMaxs_sys.get(typeRate);
                if (avgMinMaxRate != null) {
                    value = Math.max(value, avgMinMaxRate.min(value));
                    value = Math.min(value, avgMinMaxRate.max(value));
                }
            } else {
                // Only a rate type should be using ACCUM_OVER_TIME
                L.e("getValue unexpected ACCUM_OVER_TIME for non-accum type", cdt);
            }

            return value;
        }
    }
}
