package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.LogCounter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An immutable instant in time.
 */
public class TimeInstant implements Comparable<TimeInstant> {

    private static final String TAG = "TimeInstant";

    /**
     * The total number of seconds elapsed between 1st Jan 2001 and 1st Jan 1970
     */
    private static final long UNIX_SEC_2001 = 978307200;

    /**
     * Formatter used by {@link #toString()}.
     */
    private static final SimpleDateFormat TO_STRING_FMT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    /**
     * The value is converted to double before dividing, so milliseconds survive as a fraction:
     * 978307200500 gives 0.5.
     */
    public static double ms1970_to_sec2001(long ms1970) {
        return (((double) ms1970) / 1000d) - UNIX_SEC_2001;
    }

    /**
     * Only whole seconds are handled, and 0 gives 978307200000. Long arithmetic wraps silently on
     * overflow.
     */
    public static long sec2001_to_ms1970(long sec2001) {
        return (sec2001 + UNIX_SEC_2001) * 1000;
    }

    /**
     * @hide
     */
    public static class DateTimeStyle {
        /**
         * @see java.text.DateFormat#FULL
         */
        public static final int FULL = 0;
        /**
         * @see java.text.DateFormat#LONG
         */
        public static final int LONG = 1;
        /**
         * @see java.text.DateFormat#MEDIUM
         */
        public static final int MEDIUM = 2;

        /**
         * @see java.text.DateFormat#SHORT
         */
        public static final int SHORT = 3;

        /**
         * With SOURCE retention the annotation only guides tools; nothing checks the values at run
         * time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface DateTimeStyleEnum {
        }
    }

    private static final LogCounter sAllocCounter = new LogCounter(TAG, 100);

    @NonNull
    public static Calendar convertTimeInstantToCalendar(@NonNull TimeInstant timeInstant) {
        // Calendar.getInstance uses the default time zone and locale, so every calendar-based
        // result here changes with device settings.
        Calendar timeInstantAsCalandar = Calendar.getInstance();
        timeInstantAsCalandar.setTimeInMillis(timeInstant.asMs());
        return timeInstantAsCalandar;
    }

    @NonNull
    public static TimeInstant eternity() {
        // This is Long.MAX_VALUE, so adding any positive period or ms to it wraps to a large
        // negative time.
        return TimeInstant.fromMs(Long.MAX_VALUE);
    }

    @NonNull
    public static TimeInstant fromCalendar(@NonNull Calendar calendar) {
        return fromMs(calendar.getTimeInMillis());
    }

    public static TimeInstant fromDate(@NonNull Date date) {
        return fromMs(date.getTime());
    }

    @NonNull
    public static TimeInstant fromDaysSinceRef(double daysSinceRef) {
        // 8.64E07 is milliseconds per day, so 1.5 days gives 129600000 ms. The cast truncates
        // toward zero.
        double millisecondsSinceRef = daysSinceRef * 8.64E07;
        return fromMillisecondsSinceRef((long) millisecondsSinceRef);
    }

    @NonNull
    public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
        // "SinceRef" here means the 1970 epoch, the same as fromMs, not the 2001 reference.
        return fromMs(millisecondsSinceRef);
    }

    @NonNull
    public static TimeInstant fromMs(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }

    @NonNull
    public static TimeInstant fromSecondsSinceRef(double secondsSinceRef) {
        // The cast truncates toward zero, so 1.9999 s gives 1999 ms.
        return fromMillisecondsSinceRef((long) (secondsSinceRef * 1000d));
    }

    @NonNull
    public static TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
        return fromMillisecondsSinceRef(secondsSinceRef * 1000L);
    }

    @Nullable
    public static TimeInstant fromString(@NonNull String pattern, @NonNull String text) {
        // A new formatter is made on each call, so nothing is shared between threads. The text is
        // read in the default time zone.
        return fromString(new SimpleDateFormat(pattern, Locale.US), text);
    }

    @Nullable
    public static TimeInstant fromString(@NonNull SimpleDateFormat formatter, @NonNull String text) {
        try {
            // DateFormat.parse(String) may stop before the end of the text. SimpleDateFormat is
            // lenient by default, so a month of 13 rolls into the next year instead of failing.
            // Every exception type is caught, not only ParseException.
            Date date = formatter.parse(text);
            return fromDate(date);
        } catch (Exception e) {
            // Unparseable text yields null
        }
        return null;
    }

    @Nullable
    public static TimeInstant fromString(@NonNull String pattern, @NonNull String text, @NonNull TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(timeZone);
        return fromString(formatter, text);
    }

    @NonNull
    public static TimeInstant nextMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Zeroing the fields before adding a calendar day keeps the result at local midnight
        // across month and year ends.
        calendar.add(Calendar.DATE, 1);// Roll forward by one day
        return fromCalendar(calendar);
    }

    @NonNull
    public static TimeInstant now() {
        return fromMs(System.currentTimeMillis());
    }

    /**
     * @return System.currentTimeMillis() without the object creation.
     */
    public static long nowMs() {
        return System.currentTimeMillis();
    }

    @NonNull
    public static TimeInstant prevMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return fromCalendar(calendar);
    }

    @NonNull
    public static final TimeInstant ZERO = fromMs(0);

    private final long mMillisecondsSinceRef;

    private TimeInstant mPreviousMidnight;

    private TimeInstant(long millisecondsSinceRef) {
        // Every instance is counted; nowMs() avoids both the allocation and this count.
        sAllocCounter.increment();
        mMillisecondsSinceRef = millisecondsSinceRef;
    }

    @NonNull
    public TimeInstant add(@NonNull TimePeriod timePeriod) {
        long millisecondsSinceReferncePlusTimePeriod = this.mMillisecondsSinceRef + timePeriod.asMs();
        return fromMillisecondsSinceRef(millisecondsSinceReferncePlusTimePeriod);
    }

    @NonNull
    public TimeInstant addMs(long ms) {
        return fromMs(mMillisecondsSinceRef + ms);
    }

    @NonNull
    public Calendar asCalandar() {
        return convertTimeInstantToCalendar(this);
    }

    /**
     * @return The TimeInstant as a Date object.
     */
    @NonNull
    public Date asDate() {
        return new Date(mMillisecondsSinceRef);
    }

    /**
     * @return The number of whole (and fractional) days between 1st Jan 1970 and the {@link TimeInstant}.
     */
    public double asDaysSinceRef() {
        double mill = mMillisecondsSinceRef;
        return mill / 8.64E07;
    }

    public double asHoursSinceRef() {
        double mill = mMillisecondsSinceRef;
        return mill / 3.6E06;
    }

    public long asMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    public double asMinutesSinceRef() {
        double mill = mMillisecondsSinceRef;
        return mill / 60000d;
    }

    /**
     * {@link #asMillisecondsSinceRef()}
     */
    public long asMs() {
        return mMillisecondsSinceRef;
    }

    /**
     * @return The number of seconds between 1st Jan 2001 and the {@link TimeInstant}.
     */
    public double asSecondsSince2001Ref() {
        return ms1970_to_sec2001(mMillisecondsSinceRef);
    }

    /**
     * @return The number of seconds between 1st Jan 1970 and the {@link TimeInstant}.
     */
    public double asSecondsSinceRef() {
        double mill = mMillisecondsSinceRef;
        return mill / 1000d;
    }

    @Override
    public int compareTo(@NonNull TimeInstant another) {
        return Long.compare(mMillisecondsSinceRef, another.mMillisecondsSinceRef);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeInstant other = (TimeInstant) obj;
        return mMillisecondsSinceRef == other.mMillisecondsSinceRef;
    }

    @NonNull
    public String format(@NonNull SimpleDateFormat formatter) {
        return formatter.format(new Date(mMillisecondsSinceRef));
    }

    /**
     * Generate a string representing this TimeInstant in the default {@link TimeZone} and {@link Locale}
     *
     * @see java.text.SimpleDateFormat#applyPattern(String)
     */
    @NonNull
    public String format(@NonNull String pattern) {
        // Unlike toString(), this uses the default locale, so month names and digits follow the
        // device.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(mMillisecondsSinceRef));
    }

    /**
     * @param dateStyle - format {@link DateTimeStyle} eg. DateTimeStyle.FULL
     * @param timeStyle - format {@link DateTimeStyle} eg. DateTimeStyle.MEDIUM
     * @return the string representation of this {@link TimeInstant} using the specified date and time format
     * @hide
     */
    @NonNull
    public String format(@Nullable @DateTimeStyle.DateTimeStyleEnum Integer dateStyle, @Nullable @DateTimeStyle.DateTimeStyleEnum Integer timeStyle) {
        // Styles go straight to DateFormat, so values outside 0 to 3 throw
        // IllegalArgumentException. When both are null the result is an empty string. Output uses
        // the default locale and zone.
        if ((dateStyle != null) && (timeStyle != null)) {
            return (DateFormat.getDateTimeInstance(dateStyle, timeStyle)).format(this.asDate());
        }
        if (dateStyle != null) {
            return (DateFormat.getDateInstance(dateStyle)).format(this.asDate());
        }
        if (timeStyle != null) {
            return (DateFormat.getTimeInstance(timeStyle)).format(this.asDate());
        }
        return "";
    }

    /**
     * Generate and configure a string representing this TimeInstant in the default {@link Locale} and specified {@link TimeZone}.
     *
     * @see java.text.SimpleDateFormat#applyPattern(String)
     */
    @NonNull
    public String format(@NonNull String pattern, @NonNull TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        formatter.setTimeZone(timeZone);
        return formatter.format(new Date(mMillisecondsSinceRef));
    }

    @NonNull
    public TimePeriod getAge() {
        return TimePeriod.fromMs(getAgeMs());
    }

    /**
     * @return The number of midnight's has passed since this TimeInstant and now.
     */
    public long getAgeInMidnights() {
        return getAgeInMidnights(now());
    }

    public long getAgeInMidnights(@NonNull TimeInstant now) {
        // Each instant is shifted by the default zone's offset at that instant, DST included, to
        // get a local day count. The difference counts date changes, not 24-hour spans. For
        // example, 23:30 to 00:30 the next local day counts as 1 midnight though only an hour
        // apart.
        double nowOffsetMillis = TimeZone.getDefault().getOffset(now.asMs());
        double nowOffsetDays = nowOffsetMillis / 8.64E07;
        long nowDays = (long) (now.asDaysSinceRef() + nowOffsetDays);

        double offsetMillis = TimeZone.getDefault().getOffset(this.asMs());
        double offsetDays = offsetMillis / 8.64E07;
        long thisDays = (long) (this.asDaysSinceRef() + offsetDays);
        return nowDays - thisDays;
    }

    /**
     * @return The age in years.<p>
     * Examples:<ul>
     * <li>On 2014/03/03 for a dob of 2014/03/03 we return 0. (one year olds 1 second old can't really exist )</li>
     * <li>On 2014/03/03 for a dob of 2004/03/03 we return 10. (10 year olds 1 second old)</li>
     * <li>On 2014/03/03 for a dob of 2004/05/08 we return 9.(ok, the month number is higher</li>
     * <li>On 2014/03/03 for a dob of 2004/01/08 we return 10. (10 year olds 54 days after)</li>
     * <li>On 2014/03/03 for a dob of 2004/03/08 we return 9. (5 days before the 10th birthday)</li>
     * <li>On 2014/03/03 for a dob of 2004/03/01 we return 10. (10 year olds 2 days after)</li>
     * <li>On 2014/03/03 for a dob of 2004/03/03 we return 10. (10 year olds 1 second old)</li>
     * </ul>
     */
    public int getAgeInYears() {
        // Fields are read in the default time zone, and a future instant returns 0. A 29 Feb
        // birthday is not counted on 28 Feb of a non-leap year, since day 29 > 28. It is counted
        // from 1 Mar, when the current month is greater.
        Calendar birthDate = asCalandar();
        Calendar today = Calendar.getInstance();
        // If the birthdate is after today then return 0.
        if (birthDate.after(today)) {
            return 0;
        }
        int years;
        // Set a var to be the current years value of this calanders year minus the passed in.
        years = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH);// the current month's value of this instance of TimeInstantImpl.
        int birthMonth = birthDate.get(Calendar.MONTH);// The passed in calanders month.
        // Case 1: birthDate month -gt today.month, we haov'nt had our birth month as yet. decrease the year by 1.
        // Case 2: birthDate month -eq today.month. Then we know that we are in the same month's so if the birthday day
        // is bigger than possibly the next.
        if ((birthMonth > currentMonth)) {
            --years;
        } else if (currentMonth == birthMonth) {
            int currentDay = today.get(Calendar.DAY_OF_MONTH);
            int birthDay = birthDate.get(Calendar.DAY_OF_MONTH);
            if (birthDay > currentDay) {
                --years;
            }
        }
        return years;
    }

    public long getAgeMs() {
        // This is negative for an instant in the future.
        return nowMs() - mMillisecondsSinceRef;
    }

    /**
     * @deprecated This has been deprecated in favour of {@link #asMillisecondsSinceRef()}
     */
    @Deprecated
    public long getMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    @NonNull
    public TimeInstant getNextMidnight() {
        // This rolls the calendar date of the previous midnight forward by one day, as
        // nextMidnight() does, so the result follows the local calendar.
        TimeInstant midnight = getPreviousMidnight();
        Calendar calendar = midnight.asCalandar();
        calendar.add(Calendar.DATE, 1);
        TimeInstant nextMidnight = fromCalendar(calendar);
        return nextMidnight;
    }

    public int getOffsetFromUtcSecs() {
        // The offset includes DST at this instant, and integer division is used: +05:30 gives
        // 19800.
        return TimeZone.getDefault().getOffset(mMillisecondsSinceRef) / 1000;
    }

    @NonNull
    public TimeInstant getPreviousMidnight() {
        Calendar calendar = asCalandar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return fromCalendar(calendar);
    }

    public int getWeekOfYear() {
        // Week numbering follows the default locale's first day of week and minimal days, so late
        // December can fall in week 1.
        Calendar calendar = asCalandar();
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public int getYear() {
        Calendar calendar = asCalandar();
        return calendar.get(Calendar.YEAR);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mMillisecondsSinceRef ^ (mMillisecondsSinceRef >>> 32));
        return result;
    }

    public boolean isInFuture() {
        return mMillisecondsSinceRef > System.currentTimeMillis();
    }

    @NonNull
    public TimeInstant nearestSecond() {
        double secondsSinceRef = asSecondsSinceRef();
        // Math.round rounds half up, so 1.5 s gives 2 and -1.5 s gives -1. Milliseconds are
        // dropped.
        double roundedSecondsSinceRef = Math.round(secondsSinceRef);
        return fromSecondsSinceRef((long) roundedSecondsSinceRef);
    }

    @NonNull
    public TimeInstant subtract(@NonNull TimePeriod timePeriod) {
        long millisecondsSinceReferncePlusTimePeriod = this.asMs() - timePeriod.asMs();
        return fromMillisecondsSinceRef(millisecondsSinceReferncePlusTimePeriod);
    }

    @NonNull
    public TimeInstant subtractMs(long ms) {
        return fromMs(asMs() - ms);
    }

    @Override
    public String toString() {
        // SimpleDateFormat is not thread-safe, so the shared formatter is locked. Its time zone is
        // the default at class load, not at call time.
        synchronized (TO_STRING_FMT) {
            StringBuilder sb = new StringBuilder();
            sb.append(format(TO_STRING_FMT));
            sb.append(" (");
            sb.append(mMillisecondsSinceRef);
            sb.append(')');
            return sb.toString();
        }
    }
}
