/*
 * Holds a duration as a count of milliseconds and converts it to and from days, hours, minutes,
 * seconds and microseconds. Every factory and arithmetic method funnels into the private
 * constructor, which stores the absolute value, so differences and negative sums come out as
 * magnitudes. Instances are immutable, and add and subtract return new objects. The format
 * overloads compare against the DAY, 10-hour, HOUR and MINUTE constants to pick a pattern by size,
 * then formatMilliseconds fills in its bracketed tokens. The static uptime helpers measure elapsed
 * milliseconds from System.nanoTime.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Representation of a system independent time period.
 * 
 */
public class TimePeriod {

    /**
     * Fixed reference durations; the format overloads compare against DAY, _10HOUR, HOUR and
     * MINUTE to choose a pattern.
     */
    @NonNull
    public static final TimePeriod ZERO = TimePeriod.fromMs(0);
    
    @NonNull
    public static final TimePeriod SECOND = TimePeriod.fromSeconds(1);

    @NonNull
    public static final TimePeriod MINUTE = TimePeriod.fromMinutes(1);

    @NonNull
    public static final TimePeriod HOUR = TimePeriod.fromHours(1);

    @NonNull
    public static final TimePeriod _10HOUR = TimePeriod.fromHours(10);

    @NonNull
    public static final TimePeriod DAY = TimePeriod.fromDays(1);

    /**
     * The largest representable duration, Long.MAX_VALUE milliseconds.
     */
    @NonNull
    public static final TimePeriod MAX = TimePeriod.fromMs(Long.MAX_VALUE);

    @NonNull
    public static TimePeriod between(@NonNull TimeInstant timeInstant1, @NonNull TimeInstant timeInstant2) {
        // The result is the absolute difference, so argument order does not matter: 5000 and 8000
        // give 3000 ms either way round.
        long timeMs1 = timeInstant1.asMillisecondsSinceRef();
        long timeMs2 = timeInstant2.asMillisecondsSinceRef();
        return TimePeriod.fromMs(Math.abs(timeMs1-timeMs2));
    }

    /**
     * Return the period between two milliseconds.
     */
    public static TimePeriod betweenMilliseconds(long timeMs1, long timeMs2) {
        return TimePeriod.fromMs(Math.abs(timeMs1-timeMs2));
    }

    /**
     * Returns exactly -1, 0 or 1 by comparing the stored milliseconds; the instance compare
     * delegates here.
     */
    public static int compare(@NonNull TimePeriod lhs, @NonNull TimePeriod rhs) {
        if (lhs.mMilliseconds<rhs.mMilliseconds) return -1;
        if (lhs.mMilliseconds>rhs.mMilliseconds) return 1;
        return 0;
    }

    /**
     * Convert milliseconds to a human readable format hh mm ss.
     */
    public static String convertMillisecondsToHumanReadable(long milliseconds) {
        // The sign is dropped first, then whole hours, minutes and seconds are peeled off with
        // division and remainder, and a unit whose count is zero is left out. Example: 3725004 ms
        // gives 1h with 125004 left, then 2m with 5004 left, then 5s with 4 left, so the result is
        // "1h2m5s4ms", while 3600000 gives just "1h".
        long ms = Math.abs(milliseconds);

        StringBuilder sb = new StringBuilder();

        long h = 3600 * 1000;
        if (ms >= h) {
            long hours = ms / h;
            ms = ms % h;
            sb.append(hours);
            sb.append("h");
        }

        long m = 60 * 1000;
        if (ms >= m) {
            long minutes = ms / m;
            ms = ms % m;
            sb.append(minutes);
            sb.append("m");
        }

        long s = 1000;
        if (ms >= s) {
            long seconds = ms / s;
            ms = ms % s;
            sb.append(seconds);
            sb.append("s");
        }

        // Milliseconds are appended only when some remain or when nothing else was written, so
        // zero renders as "0ms".
        if ((ms > 0) || (sb.length() == 0)) {
            sb.append(ms);
            sb.append("ms");
        }

        return sb.toString().trim();
    }

    @NonNull
    public static TimePeriod fromAdditionOf(@NonNull TimePeriod... timePeriods) {
        // Sums the periods in order; no arguments yields a zero period.
        long ms = 0;
        for (TimePeriod timePeriod : timePeriods) {
            ms += timePeriod.asMilliseconds();
        }
        return new TimePeriod(ms);
    }

    @NonNull
    public static TimePeriod fromDays(double days) {
        // Casting the double to long truncates toward zero, so fractional milliseconds are lost;
        // fromDays(0.5) gives 43200000 ms.
        long ms = (long) (days * 86400 * 1000);
        return new TimePeriod(ms);
    }

    @NonNull
    public static TimePeriod fromHours(double hours) {
        long ms = (long) (hours * 3600 * 1000);
        return new TimePeriod(ms);
    }

    @NonNull
    public static TimePeriod fromMilliseconds(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    @NonNull
    public static TimePeriod fromMinutes(double minutes) {
        long ms = (long) (minutes * 1000 * 60);
        return new TimePeriod(ms);
    }

    /**
     * Same conversion as fromMinutes.
     */
    @NonNull 
    public static TimePeriod fromMin(double min) {
        long ms = (long) (min * 1000 * 60);
        return new TimePeriod(ms);
    }

    @NonNull
    public static TimePeriod fromMs(long ms) {
        return new TimePeriod(ms);
    }

    @NonNull
    public static TimePeriod fromSeconds(double seconds) {
        // fromSeconds(1.9999) is about 1999.9 ms before the cast and 1999 ms after it.
        long ms = (long) (seconds * 1000);
        return new TimePeriod(ms);
    }

    public static TimePeriod subtract(@NonNull TimePeriod timePeriod1, @NonNull TimePeriod timePeriod2) {
        // The difference is taken before construction, so subtracting a larger period yields the
        // magnitude: 5000 minus 8000 gives 3000 ms, not a negative period.
        long deltaMs = timePeriod1.mMilliseconds - timePeriod2.mMilliseconds;
        return new TimePeriod(deltaMs);
    }

    /**
     * Returns the elapsed uptime in milliseconds.
     */
    public static long upTimeMs() {
        // System.nanoTime has an arbitrary origin, so this value is only meaningful as a
        // difference against another upTimeMs result in the same process.
        long nanos      = System.nanoTime();
        long millis     = nanos / 1000000;
        return millis;
    }

    /**
     * Has a duration elapsed since the previous up time.
     */
    public static boolean upTimeHasElapsed(long previousUpTimeMs, long durationMs) {
        return upTimeElapsedMs(previousUpTimeMs) >= durationMs;
    }

    /**
     * Returns the elapsed up time
     */
    public static long upTimeElapsedMs(long upTimeMs) {
        long nowMs = upTimeMs();
        // Rejects a start later than now instead of returning a negative elapsed time.
        if (upTimeMs > nowMs) throw new IllegalArgumentException("upTimeMs=" + nowMs + " previousUpTimeMs=" + upTimeMs);
        return nowMs - upTimeMs;
    }

    /**
     * Returns the elapsed up time
     */
    public static TimePeriod upTimeElapsed(long upTimeMs) {
        return TimePeriod.fromMs(upTimeElapsedMs(upTimeMs));
    }

    private final long mMilliseconds;

    private TimePeriod(long milliseconds) {
        // Every instance passes through here, so the stored value is the absolute value of what
        // was requested.
        this.mMilliseconds = Math.abs(milliseconds);
    }

    /**
     * Return a new time period that is this plus the specified milliseconds.
     */
    public TimePeriod add(long milliseconds) {
        // A negative argument reduces the sum, and a result below zero is flipped: 5000 plus -8000
        // gives 3000 ms.
        return TimePeriod.fromMs(mMilliseconds + milliseconds);
    }

    /**
     * Return a new time period that is this added to the specified time period.
     */
    @NonNull
    public TimePeriod add(@NonNull TimePeriod timePeriod) {
        return TimePeriod.fromMs(mMilliseconds + timePeriod.mMilliseconds);
    }

    public double asDays() {
        // The divisor is cast to double so the division keeps its fraction; 36000000 ms gives
        // about 0.4167 days.
        return mMilliseconds / (double)(86400 * 1000);
    }

    public double asHours() {
        return mMilliseconds / (double)(3600 * 1000);
    }

    public long asMilliseconds() {
        return mMilliseconds;
    }

    /**
     * asMin and asMinutes compute the same value, as do asMs and asMilliseconds.
     */
    public double asMin() {
        return mMilliseconds / (double)(1000 * 60);
    }

    public double asMinutes() {
        return mMilliseconds / (double)(1000 * 60);
    }

    public long asMs() {
        return mMilliseconds;
    }

    public double asSeconds() {
        return mMilliseconds / 1000.0;
    }

    public double asUs() {
        // Microseconds are computed in double, so very large periods lose precision instead of
        // overflowing a long.
        return mMilliseconds * 1000.0;
    }

    public int compare(@NonNull TimePeriod other) {
        return TimePeriod.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the exact class and the stored milliseconds only, matching hashCode.
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        TimePeriod that = (TimePeriod) o;
        return (mMilliseconds == that.mMilliseconds);
    }

    @NonNull
    public String format(@NonNull String fmt) {
        return formatMilliseconds(asMilliseconds(), fmt);
    }

    public String format(@NonNull String minutePlusFmt, @NonNull String subMinuteFmt) {
        // Exactly one minute counts as minute-plus because the test is greater than or equal.
        if (compare(TimePeriod.MINUTE) >= 0) {
            return format(minutePlusFmt);
        } else {
            return format(subMinuteFmt);
        }
    }

    @NonNull
    public String format(@Nullable String _day_fmt, @Nullable String _10hour_fmt, @Nullable String _hour_fmt, @Nullable String _minute_fmt, @NonNull String fmt) {
        // Thresholds are tested from largest to smallest and a null pattern skips its tier, so the
        // first non-null pattern whose threshold is reached wins and fmt is the fallback. Example:
        // 90 minutes with only _10hour_fmt and fmt given fails the 10-hour test and uses fmt.
        if ((_day_fmt != null) && (compare(DAY) >= 0)) {
            return format(_day_fmt);
        }

        if ((_10hour_fmt != null) && (compare(_10HOUR) >= 0)) {
            return format(_10hour_fmt);
        }

        if ((_hour_fmt != null) && (compare(HOUR) >= 0)) {
            return format(_hour_fmt);
        }

        if ((_minute_fmt != null) && (compare(MINUTE) >= 0)) {
            return format(_minute_fmt);
        } else {
            return format(fmt);
        }
    }

    /**
     * Is this strictly positive ?
     *
     * @return true iff &gt; 0
     */
    public boolean isPositive() {
        return mMilliseconds > 0;
    }

    /**
     * Zero ?
     *
     * @return true iff == 0
     */
    public boolean isZero() {
        return mMilliseconds == 0; 
    }

    public TimePeriod nearestSecond() {
        // Math.round rounds half up: 1500 ms gives 2000 ms and 1499 ms gives 1000 ms.
        double seconds = this.asSeconds();
        long roundedSeconds = Math.round(seconds);
        return TimePeriod.fromSeconds(roundedSeconds);
    }

    @Override
    public String toString() {
        return TimePeriod.convertMillisecondsToHumanReadable(mMilliseconds);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high 32 bits into the low 32 so both halves of the long affect the hash, and
        // equal periods hash the same.
        result = prime * result + (int) (mMilliseconds ^ (mMilliseconds >>> 32));
        return result;
    }

    /**
     * Helper method for formatMilliseconds.
     */
    @NonNull
    private static String pad2(long value) {
        // Only values below 10 are padded, so a three-digit total such as 125 hours passes through
        // unchanged.
        return (value<10) ? ("0"+value) : ("" + value);
    }

    /**
     * Helper method for formatMilliseconds.
     */
    @NonNull
    private static String pad3(long value) {
        // Pads to three digits for the milliseconds token, so 7 becomes "007" and 45 becomes
        // "045".
        if      (value<10)  return "00" + value;
        else if (value<100) return  "0" + value;
        else                return "" + value;
    }

    /**
     * Formats the specified number of milliseconds according to the pattern denoted by the specified format string.
     *
     * The format string must use the following conventions :-
     *
     * [D] number of days
     * [H][HH] total number of hours
     * [h][hh] integer number of hours within the day, valid value 0-23
     * [M][MM] total number of minutes
     * [m][mm] integer number of minutes within the hour, valid value 0-59
     * [S][SS] total number of seconds
     * [s][ss] integer number of seconds within the minute, valid value 0-59
     * [x][xx] fraction of second, truncated to 1 (tenths) or 2 (hundredths) digits
     * [xxx] milliseconds in the range 000-999
     */
    @NonNull
    public static String formatMilliseconds(long milliseconds, @NonNull String fmt) {

        // Capital tokens are running totals and lowercase ones are remainders within the next
        // larger unit. Example: 90061500 ms gives days 1, hh 25, hourOfDay 1, mm 1501, m 1, ss
        // 90061, s 1 and x 500, so "[D]d [hh]:[mm]:[ss].[x]" becomes "1d 01:01:01.5".
        long days       = TimeUnit.MILLISECONDS.toDays(milliseconds);
        long hh         = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long hourOfDay  = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24;
        long mm         = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long m          = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
        long ss         = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long s          = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;

        // x is the milliseconds within the second, for [xxx]. Example: 987 ms gives "987", "98"
        // and "9".
        long x          = milliseconds % 1000;
        long hundredths = x / 10;
        long tenths     = x / 100;

        // Each token is replaced everywhere it occurs, and any text outside the bracket tokens is
        // kept as is; [D] has no padded form.
        fmt = fmt.replace("[D]", days+"");

        fmt = fmt.replace("[HH]",pad2(hh));
        fmt = fmt.replace("[H]",hh+"");
        fmt = fmt.replace("[hh]",pad2(hourOfDay));
        fmt = fmt.replace("[h]",hourOfDay+"");

        fmt = fmt.replace("[MM]",pad2(mm));
        fmt = fmt.replace("[M]",mm+"");
        fmt = fmt.replace("[mm]",pad2(m));
        fmt = fmt.replace("[m]",m+"");

        fmt = fmt.replace("[SS]",pad2(ss));
        fmt = fmt.replace("[S]",ss+"");
        fmt = fmt.replace("[ss]",pad2(s));
        fmt = fmt.replace("[s]",s+"");

        fmt = fmt.replace("[xxx]",pad3(x));
        fmt = fmt.replace("[xx]",pad2(hundredths));
        fmt = fmt.replace("[x]",tenths+"");

        return fmt;
    }
}
