package com.ralrevio.connector.util.ant;

import android.support.annotation.NonNull;

import com.garmin.fit.DateTime;
import com.ralrevio.common.datatypes.TimeInstant;

import java.util.concurrent.TimeUnit;

/**
 * Converts between Unix milliseconds and ANT+ time in whole seconds since the ANT+ epoch. Also
 * converts timezone offsets between minutes and 15-minute units.
 */
public class ANTTime {

    /**
     * Offset in milliseconds between the UNIX epoch and the ANT+ Device Profile epoch.
     */
    public static final long ANTPLUS_TIME_REFERENCE_OFFSET_MS = 631065600000L;

    /**
     * The resolution of the timezone offset field in the DateTime structure
     */
    private static final int MINUTES_IN_TIMEZONE_OFFSET_UNITS = 15;

    /**
     * @return The current time in ANT+ Device Profile format.
     */
    public static long currentAntPlusTime() {
        final long nowMs = System.currentTimeMillis();
        return toAntPlusTime(nowMs);
    }

    /**
     * @return The current time in ANT+ Device Profile format.
     */
    public static DateTime currentDateTime() {
        final long nowMs = System.currentTimeMillis();
        return toDateTime(nowMs);
    }

    /**
     * @param unixTimeMs the time in unix format.
     * @return The input time in ANT+ Device Profile format.
     */
    public static long toAntPlusTime(long unixTimeMs) {
        // Integer division drops the sub-second part, truncating toward zero. Example:
        // 631065601999 ms gives 1.
        return (unixTimeMs - ANTPLUS_TIME_REFERENCE_OFFSET_MS) / 1000L;
    }

    /**
     * @param instant the time to convert.
     * @return The input time offset in ANT+ Device Profile format.
     */
    public static int toAntPlusTimezoneOffset(@NonNull TimeInstant instant) {
        int offsetFromUtcSecs = instant.getOffsetFromUtcSecs();
        // Seconds are truncated to whole minutes before being scaled to 15-minute units.
        return toAntPlusTimezoneOffset((int) TimeUnit.SECONDS.toMinutes(offsetFromUtcSecs));
    }

    /**
     * @param offsetMinutes the time to convert.
     * @return The input time offset in ANT+ Device Profile format.
     */
    public static int toAntPlusTimezoneOffset(int offsetMinutes) {
        // Truncates toward zero: +330 min gives 22, -210 gives -14, and +50 gives 3, which maps
        // back to 45.
        return offsetMinutes / MINUTES_IN_TIMEZONE_OFFSET_UNITS;
    }

    /**
     * Construct a DateTime with the given unix time in ANT+ Device Profile format.
     */
    public static DateTime toDateTime(long unixTimeMs) {
        return new DateTime(toAntPlusTime(unixTimeMs));
    }

    /**
     * @param timezoneOffset the time offset to convert.
     * @return The input time offset precision in minutes.
     */
    public static int toTimezoneOffsetMinutes(int timezoneOffset) {
        return timezoneOffset * MINUTES_IN_TIMEZONE_OFFSET_UNITS;
    }

    /**
     * @param antPlusTime the time to convert.
     * @return The input time in unix format.
     */
    public static long toUnixTime(long antPlusTime) {
        // This reverses toAntPlusTime only to the second. toUnixTime(1) is 631065601000, not the
        // earlier 631065601999.
        return (1000L * antPlusTime) + ANTPLUS_TIME_REFERENCE_OFFSET_MS;
    }

}
