/*
 * Holds the current state of one data definition for display: either a Known sample with a time
 * and a value, or an Unknown with a reason such as no workout, not sourced, disabled, error or
 * waiting. Callers build values through the static factories and then ask whether the value is
 * known, fresh or reported, or have an IStdValueFormatter turn it into text. A Known value is
 * fresh while its age is within getMaxFreshAge, and freshness chooses between the fresh and stale
 * formatter strings. Equality and hashing start from the definition, and each subclass adds its
 * own fields.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public abstract class StdValue {

    /**
     * Supplies display text for each state. Only Known values pass a number, through the fresh and
     * stale methods; the other methods cover the Unknown reasons.
     */
    public interface IStdValueFormatter {
        @NonNull
        String getFreshValueString(@NonNull CruxDefn defn, double value);

        @NonNull
        String getStaleValueString(@NonNull CruxDefn defn, double value);

        @NonNull
        String getNotSourcedValueString(@NonNull CruxDefn defn);

        @NonNull
        String getNoWorkoutValueString(@NonNull CruxDefn defn);

        @NonNull
        String getDisabledValueString(@NonNull CruxDefn defn);

        @NonNull
        String getErrorValueString(@NonNull CruxDefn defn);

        @NonNull
        String getWaitingValueString(@NonNull CruxDefn defn);
    }

    public interface IStdValueProvider {
        StdValue getValue(@NonNull CruxDefn defn);
    }

    /**
     * Default freshness limit for plain, non-averaged data types.
     */
    private final static TimePeriod TIME_PERIOD_10S = TimePeriod.fromSeconds(10);
    /**
     * Used where values never go stale: averaged definitions and temperature.
     */
    private final static TimePeriod TIME_PERIOD_INF = TimePeriod.fromSeconds(Long.MAX_VALUE);

    protected @NonNull final CruxDefn defn;

    protected StdValue(@NonNull CruxDefn defn) {
        this.defn = defn;
    }

    public @NonNull CruxDefn getStdDefn() {
        return defn;
    }

    /**
     * Unwraps the value; any Unknown yields defaultValue, because its getValue returns null.
     */
    public double getValue(double defaultValue) {
        Double value = getValue();
        return (value != null) ? value : defaultValue;
    }

    /**
     * Always true for an Unknown, since its isFresh returns false for any age.
     */
    public final boolean isStale(@NonNull TimePeriod maxAge) {
        return !isFresh(maxAge.asMs());
    }

    public abstract boolean isKnown();

    public abstract boolean isFresh();

    public abstract boolean isFresh(long maxAge);

    public abstract boolean isReported();

    public abstract boolean isSourced();

    public abstract @Nullable Known asKnown(boolean asFresh);

    public abstract long getTimeMs();

    public abstract @Nullable Double getValue();

    public abstract @NonNull String fmtValue(@NonNull IStdValueFormatter formatter);

    @Override
    public abstract String toString();

    /**
     * Base equality needs the same concrete class and an equal definition, so a Known and an
     * Unknown for one definition are never equal. Subclasses add reason, or time and value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StdValue stdValue = (StdValue) o;

        return defn.equals(stdValue.defn);

    }

    @Override
    public int hashCode() {
        return defn.hashCode();
    }

    /**
     * Factories are named after the state they build. Only Known carries a time and a value, and
     * each of the others wraps one UnknownType.
     */
    public static Known Known(@NonNull CruxDefn defn, long timeMs, double value) {
        return new Known(defn, timeMs, value);
    }

    public static Unknown Nonsense(@NonNull CruxDefn defn) {
        return new Unknown(defn, UnknownType.NONSENSE);
    }

    public static Unknown NotSourced(@NonNull CruxDefn defn) {
        return new Unknown(defn, UnknownType.NOT_SOURCED);
    }

    public static Unknown NoWorkout(@NonNull CruxDefn defn) {
        return new Unknown(defn, UnknownType.NO_WORKOUT);
    }

    public static Unknown Disabled(@NonNull CruxDefn defn) {
        return new Unknown(defn, UnknownType.DISABLED);
    }

    public static Unknown Error(@NonNull CruxDefn defn) {
        return new Unknown(defn, UnknownType.ERROR);
    }

    public static Unknown Waiting(@NonNull CruxDefn defn) {
        return new Unknown(defn, UnknownType.WAITING);
    }

    /**
     * An averaged definition (one with a CruxAvgType) or a TEMPERATURE type gets the infinite
     * period; every other type gets 10 s. Example: a raw speed sample checked 12 s after its time
     * is stale, while its averaged form stays fresh.
     */
    public @NonNull TimePeriod getMaxFreshAge(@NonNull CruxDefn defn) {
        if (defn.getCruxAvgType() != null) return TIME_PERIOD_INF;

        CruxDataType cruxDataType = defn.getCruxDataType();

        switch (cruxDataType) {
            case TEMPERATURE:
                return TIME_PERIOD_INF;
            default:
                return TIME_PERIOD_10S;
        }
    }

    private enum UnknownType {
        NO_WORKOUT, NONSENSE, NOT_SOURCED, DISABLED, ERROR, WAITING
    }

    public static final class Unknown extends StdValue {

        private final @NonNull UnknownType reason;

        public Unknown(@NonNull CruxDefn defn, @NonNull UnknownType reason) {
            super(defn);
            this.reason = reason;
        }

        @Override
        public boolean isKnown() {
            return false;
        }

        @Override
        public boolean isFresh() {
            return false;
        }

        @Override
        public boolean isFresh(long maxAge) {
            return false;
        }

        /**
         * Only DISABLED and ERROR count as reported; the other reasons return false.
         */
        @Override
        public boolean isReported() {
            switch (reason) {
                case DISABLED:
                case ERROR:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean isSourced() {
            return false;
        }

        @Override
        public @Nullable Known asKnown(boolean asFresh) {
            return null;
        }

        @Override
        public long getTimeMs() {
            // -1 marks "no time", since an Unknown has no sample.
            return -1;
        }

        @Override
        public @Nullable Double getValue() {
            return null;
        }

        @Override
        public @NonNull String fmtValue(@NonNull IStdValueFormatter formatter) {
            // NONSENSE returns a fixed string without asking the formatter. The default branch
            // hands the reason to Logger.assert_ and still returns that fixed string.
            switch (reason) {
                case NONSENSE:
                    return "Er";
                case NOT_SOURCED:
                    return formatter.getNotSourcedValueString(getStdDefn());
                case NO_WORKOUT:
                    return formatter.getNoWorkoutValueString(getStdDefn());
                case DISABLED:
                    return formatter.getDisabledValueString(getStdDefn());
                case ERROR:
                    return formatter.getErrorValueString(getStdDefn());
                case WAITING:
                    return formatter.getWaitingValueString(getStdDefn());
                default:
                    Logger.assert_(reason);
                    return "Er";
            }
        }

        @Override
        public String toString() {
            return "StdValue [" + reason + " " + defn + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Unknown unknown = (Unknown) o;

            return reason == unknown.reason;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Combines the definition hash with the reason, matching equals.
            result = 31 * result + reason.hashCode();
            return result;
        }
    }

    public static final class Known extends StdValue {

        private final long timeMs;

        private final double value;

        private Known(@NonNull CruxDefn defn, long timeMs, double value) {
            super(defn);
            this.timeMs = timeMs;
            this.value = value;
        }

        @Override
        public boolean isKnown() {
            return true;
        }

        @Override
        public boolean isFresh() {
            // Uses this value's own definition to choose the freshness limit.
            return isFresh(getMaxFreshAge(defn).asMs());
        }

        @Override
        public boolean isFresh(long maxAge) {
            // Age is measured against the current clock. A sample exactly maxAge old still counts
            // as fresh, and a sample time later than now gives a negative age, which also counts
            // as fresh.
            return (TimeInstant.nowMs() - timeMs) <= maxAge;
        }

        @Override
        public boolean isReported() {
            return true;
        }

        @Override
        public boolean isSourced() {
            return true;
        }

        @Override
        public @Nullable Known asKnown(boolean asFresh) {
            // With asFresh set, a stale value gives null, so callers get either a fresh Known or
            // nothing.
            if (asFresh) {
                return isFresh() ? this : null;
            }
            return this;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public @NonNull Double getValue() {
            return value;
        }

        @Override
        public @NonNull String fmtValue(@NonNull IStdValueFormatter formatter) {
            // Freshness is worked out again on each call, so the same value formats as fresh at
            // first and as stale once it ages past its limit.
            if (isFresh()) {
                return formatter.getFreshValueString(defn, value);
            } else {
                return formatter.getStaleValueString(defn, value);
            }
        }

        @Override
        public String toString() {
            return "StdValue [" + timeMs + " " + value + ", " + defn + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Known known = (Known) o;

            if (timeMs != known.timeMs) return false;
            // Double.compare treats NaN as equal to itself and tells 0.0 apart from -0.0, unlike
            // ==, which keeps this in step with doubleToLongBits in hashCode.
            return Double.compare(known.value, value) == 0;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit time and the value bits into int hashes the usual way, high half
            // XOR low half.
            result = 31 * result + (int)(timeMs ^ (timeMs >>> 32));
            long temp;
            temp = Double.doubleToLongBits(value);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }

}
