package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Encodes and decodes times as milliseconds relative to
// Sunday, January 2, 2000 12:00:00 a.m. (default time zone)
public class Time_20000102 {
    private static final String TAG = "Time_20000102";

    /**
     * Epoch milliseconds of 2 Jan 2000 00:00:00 in the zone in effect at class load; later zone
     * changes do not move it.
     */
    private static final long firstSundayMsSinceRef;   // HOLDS THE BASE TIMESTAMP

    static {
        //
        // INITIALIZE FIRST SUNDAY OF 2000 (SUNDAY 2 JAN 2000 00:00:00)
        // Parsed in the default time zone
        //
        SimpleDateFormat mDateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        mDateFormatter.setTimeZone(TimeZone.getDefault());

        try {
            Date firstSunday = mDateFormatter.parse("01/02/2000 00:00:00");
            firstSundayMsSinceRef = firstSunday.getTime();
        } catch (ParseException e) {
            throw new AssertionError(e.getMessage());
        }
    }

    private static final Logger L = new Logger(TAG);

    /**
     * The argument is added to a millisecond base, so it is a millisecond offset.
     * decode(encode(t)) returns t.
     */
    public static TimeInstant decode(long secs) {
        long ms = secs + firstSundayMsSinceRef;
        TimeInstant result = TimeInstant.fromMillisecondsSinceRef(ms);
        L.v("decode", secs, ">>", result);
        return result;
    }

    /**
     * An instant one day after the base encodes to 86,400,000; earlier instants give negative
     * values.
     */
    public static long encode(TimeInstant timeInstant) {
        long ms = timeInstant.asMillisecondsSinceRef() - firstSundayMsSinceRef;
        L.v("encode", ms, "<<", timeInstant);
        return ms;
    }

}
