/*
 * Adjusts the shared StdFormatter output for Bolt. Durations are rounded to whole seconds before
 * being formatted with hour-and-minute patterns, and percentages get a bare percent sign. Ascent
 * and descent values with no source show as 0 instead of whatever the base class returns.
 * fixDurationTitle lets a caller append the hours unit to a title once a duration reaches the
 * ten-hour threshold.
 */
package com.ralrevio.boltcommon.cfg;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.boltcommon.R;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdFormatter;

/**
 * Bolt specific StdFormatter overrides for durations, percentages and not sourced values.
 */
public class BStdFormatter extends StdFormatter  {

    public BStdFormatter(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    @NonNull
    public String fmtDuration(long msecs) {
        // Rounds to the nearest whole second: 1499 ms becomes 1000 ms and 1500 ms becomes 2000 ms,
        // so sub-second remainders never reach the formatter.
        final TimePeriod timePeriod = TimePeriod.fromMs(Math.round(msecs / 1000.0) * 1000L);

        final String fixed = null;
        final String truncated = "[H]:[mm]";
        final String colon_no_mins = "[H]:[mm]:[ss]";
        final String zero_colon = "[mm]:[ss]";
        final String colon = "[mm]:[ss]";

        return timePeriod.format(fixed, truncated, colon_no_mins, zero_colon, colon);
    }

    @Override
    @NonNull
    public String fmtPercent(double value) {
        // The value is not scaled, so it must already be in percent units; the sign is appended
        // with no space.
        return fmtInt(value) + "%";
    }

    @Override
    @NonNull
    public String getNotSourcedValueString(@NonNull CruxDefn cruxDefn) {
        switch (cruxDefn.getCruxDataType()) {

            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
                // Show 0 when not on a route
                return "0";

            case ASCENT:
            case ASCENT_GPS:
            case ASCENT_BAROM:
            case DESCENT:
            case DESCENT_GPS:
            case DESCENT_BAROM:
                // Show 0 when no ascent / descent decoded
                return "0";

        }

        // Every other data type keeps the base class behaviour.
        return super.getNotSourcedValueString(cruxDefn);
    }


    //******************************************************************************************

    public static @NonNull String fixDurationTitle(@NonNull Context ctx, @NonNull String title, long millis) {
        // At or above TimePeriod._10HOUR the title gets a space and the localized HOURS string.
        // Shorter durations return the title unchanged.
        if (millis >= TimePeriod._10HOUR.asMs()) {
            // >= 10 hours
            return title + " " + ctx.getString(R.string.HOURS);
        } else {
            return title;
        }
    }
}
