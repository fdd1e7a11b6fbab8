/*
 * Holds a speed as a single immutable meters-per-second double. Factory methods build it from
 * km/h, mph, meters per minute, pace, rotation or distance over time, and it is read back in those
 * units through the same static conversion helpers. Pace conversions cap their output so that a
 * zero or very low speed yields a finite number of minutes. Text output comes either from a
 * bracket-token template filled with US-formatted figures or from a shared two-decimal formatter.
 * Equality, hashing and ordering all work on the one stored double.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Represents a speed in terms of Meters/second
 */
public class Speed implements Comparable<Speed> {

    private static final String TAG = "Speed";

    private static final LogCounter sAllocCounter = new LogCounter(TAG, 100);

    /**
     * 3.6 follows from 3600 seconds per hour over 1000 meters per kilometer, so 10 mps is 36 kph.
     */
    public static double mps_to_kph(double mps) {
        return mps * 3.6;
    }

    /**
     * The mph factor is the same constant that mph_to_mps divides by, so the two round-trip within
     * floating-point error.
     */
    public static double mps_to_mph(double mps) {
        return mps * 2.23693629;
    }

    public static double kph_to_mps(double kph) {
        return kph / 3.6;
    }

    /**
     * kph_to_mph and mph_to_kph use separate rounded factors rather than exact reciprocals, so
     * converting one way and back can drift slightly from the starting value.
     */
    public static double kph_to_mph(double kph) {
        return kph * 0.621371;
    }

    public static double mph_to_kph(double mph) {
        return mph * 1.60934;
    }

    public static double mph_to_mps(double mph) {
        return mph / 2.23693629;
    }


    /**
     * An instance of ZERO Speed exists (aka 0 mps).
     */
    public static final Speed ZERO = fromMetersPerSecond(0d);

    @NonNull
    public static Speed fromKilometersPerHour(double kph) {
        return new Speed(kph_to_mps(kph));
    }

    @NonNull
    public static Speed fromKph(double kph) {
        return new Speed(kph_to_mps(kph));
    }

    /**
     * @param revolutionsPerMinute
     * @param circumference        in meters
     * @return
     */
    @NonNull
    public static Speed fromAngularSpeed(double revolutionsPerMinute, double circumference) {
        // Each revolution covers one circumference, so rpm times meters gives meters per minute:
        // 30 rpm on a 2 m circumference is 60 m/min, or 1 mps.
        double metersPerMinute = circumference * revolutionsPerMinute;
        return Speed.fromMetersPerMinute(metersPerMinute);
    }

    @NonNull
    public static Speed fromAngularSpeed(@NonNull AngularSpeed speed, @NonNull Circle circle) {
        double circumference = circle.getCircumference().asMeters();
        double revolutionsPerMinute = speed.asRevolutionsPerMinute();
        return fromAngularSpeed(revolutionsPerMinute, circumference);
    }

    @NonNull
    public static Speed fromMetersPerMinute(double metersPerMinute) {
        return new Speed(metersPerMinute / 60d);
    }

    @NonNull
    public static Speed fromMetersPerSecond(double meterspersecond) {
        return new Speed(meterspersecond);
    }

    @NonNull
    public static Speed fromMilesPerHour(double mph) {
        return new Speed(mph_to_mps(mph));
    }

    /**
     * A pace is inverted, so 5 min/km gives 16.6667 / 5 ≈ 3.33 mps. A pace of zero yields an
     * infinite speed by double division.
     */
    @NonNull
    public static Speed fromMinutesPerKilometer(double minutesPerKilometer) {
        double mps = convertMinutesPerKilometerToMetersPerSecond(minutesPerKilometer);
        return new Speed(mps);
    }

    @NonNull
    public static Speed fromMinutesPerMile(double minutesPerMile) {
        double mps = convertMinutesPerMileToMetersPerSecond(minutesPerMile);
        return new Speed(mps);
    }

    @NonNull
    public static Speed fromDistance(@NonNull Distance distance, @NonNull TimePeriod period) {
        double meters = distance.asMeters();
        double seconds = period.asSeconds();
        // This is plain double division: a zero period gives infinity, or NaN when the distance is
        // also zero, with no check here.
        double mps = meters / seconds;
        return new Speed(mps);
    }

    @NonNull
    public static Speed fromMph(double mph) {
        return new Speed(mph_to_mps(mph));
    }

    @NonNull
    public static Speed fromMps(double mps) {
        return new Speed(mps);
    }

    @Deprecated
    public static double convertKilometersPerHourToMilesPerHour(double kilometersPerHour) {
        return kilometersPerHour * 0.621371;
    }

    @Deprecated
    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    @Deprecated
    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond) {
        return metersPerSecond * 2.23693629;
    }

    @Deprecated
    public static double convertMilesPerHourToKilometersPerHour(double milesPerHour) {
        return milesPerHour * 1.60934;
    }

    @Deprecated
    public static double convertMilesPerHourToMetersPerSecond(double milesPerHour) {
        return milesPerHour / 2.23693629;
    }

    /**
     * 16.6667 is 1000 meters over 60 seconds, so dividing it by minutes per kilometer yields
     * meters per second.
     */
    public static double convertMinutesPerKilometerToMetersPerSecond(double minutesPerKilometer) {
        return 16.6667 / minutesPerKilometer;
    }

    public static double convertMetersPerSecondToMinutesPerKilometer(double speedMps, double maxMinutesPerKilometer) {
        // Zero speed has no finite pace, so the cap is returned instead. Other speeds use their
        // magnitude, so reverse motion gives a positive pace, and slow speeds are clamped: 0.1 mps
        // gives 166.67 min/km, which is cut to the cap.
        if (speedMps == 0d)
            return maxMinutesPerKilometer;
        else
            return Math.min(maxMinutesPerKilometer, 16.6667 / Math.abs(speedMps));
    }

    /**
     * 26.8224 is 1609.344 meters per mile over 60 seconds.
     */
    public static double convertMinutesPerMileToMetersPerSecond(double minutesPerMile) {
        return 26.8224 / minutesPerMile;
    }

    /**
     * Uses the same zero and clamp handling as the kilometer version, with the per-mile constant.
     */
    public static double convertMetersPerSecondToMinutesPerMile(double speedMps, double maxMinutesPerMile) {
        if (speedMps == 0d)
            return maxMinutesPerMile;
        else
            return Math.min(maxMinutesPerMile, 26.8224 / Math.abs(speedMps));
    }

    @NonNull
    public static String formatMetersPerSecond(@NonNull Speed speed, @NonNull String format) {
        double kph = speed.asKilometersPerHour();
        double mph = speed.asMilesPerHour();
        double mps = speed.asMetersPerSecond();

        // Each bracket token is replaced wherever it appears, and any other text is left as is.
        // Locale.US keeps a dot as the decimal separator, so for 10 mps "[KPH1] km/h" becomes
        // "36.0 km/h".
        String result = format;
        // The 0-digit tokens truncate toward zero through the int cast, so 3.9 prints "3", while
        // the 1- and 2-digit tokens round, giving "3.9" and "3.90".
        result = result.replace("[MPS0]", String.format(Locale.US, "%d", (int) mps));
        result = result.replace("[MPS1]", String.format(Locale.US, "%.1f", mps));
        result = result.replace("[MPS2]", String.format(Locale.US, "%.2f", mps));

        result = result.replace("[KPH0]", String.format(Locale.US, "%d", (int) kph));
        result = result.replace("[KPH1]", String.format(Locale.US, "%.1f", kph));
        result = result.replace("[KPH2]", String.format(Locale.US, "%.2f", kph));

        result = result.replace("[MPH0]", String.format(Locale.US, "%d", (int) mph));
        result = result.replace("[MPH1]", String.format(Locale.US, "%.1f", mph));
        result = result.replace("[MPH2]", String.format(Locale.US, "%.2f", mph));

        return result;
    }

    /**
     * This is the only state; every other unit is derived from it on demand.
     */
    private final double metersPerSecond;

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    /**
     * Meters per minute times 3.2808399 feet per meter.
     */
    public double asFeetPerMinute() {
        return (metersPerSecond * 60) * 3.2808399;
    }

    /**
     * @return The Speed, measured in Kilometers Per Hour.
     */
    public double asKilometersPerHour() {
        return mps_to_kph(metersPerSecond);
    }

    /**
     * @return The Speed, measured in Kilometers Per Hour.
     */
    public double asKph() {
        return mps_to_kph(metersPerSecond);
    }

    public double asMetersPerMinute() {
        return metersPerSecond * 60d;
    }

    /**
     * @return The Speed, measured in Meters Per Second.
     */
    public double asMetersPerSecond() {
        return metersPerSecond;
    }

    /**
     * @return The Speed, measured in Miles Per Hour.
     */
    public double asMilesPerHour() {
        return mps_to_mph(metersPerSecond);
    }

    /**
     * Pace is capped at 99.999 minutes, so a stopped or crawling speed reports 99.999 rather than
     * infinity.
     */
    public double asMinutesPerKilometer() {
        return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond, 99.999);
    }

    public double asMinutesPerMile() {
        return convertMetersPerSecondToMinutesPerMile(metersPerSecond, 99.999);
    }

    /**
     * @return The Speed, measured in Miles Per Hour.
     */
    public double asMph() {
        return mps_to_mph(metersPerSecond);
    }

    /**
     * @return The Speed, measured in Meters Per Second.
     */
    public double asMps() {
        return metersPerSecond;
    }

    /**
     * Built from the capped pace, so a zero speed gives a period of 99.999 minutes.
     */
    @NonNull
    public TimePeriod asTimePeriodPerKilometer() {
        return TimePeriod.fromMinutes(asMinutesPerKilometer());
    }

    @NonNull
    public TimePeriod asTimePeriodPerMile() {
        return TimePeriod.fromMinutes(asMinutesPerMile());
    }

    /**
     * Double.compare orders -0.0 below 0.0 and NaN above everything, matching the bit-pattern test
     * in equals so sorted and hashed collections agree.
     */
    @Override
    public int compareTo(@NonNull Speed another) {
        return Double.compare(metersPerSecond, another.metersPerSecond);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Speed other = (Speed) obj;
        if (Double.doubleToLongBits(metersPerSecond) != Double.doubleToLongBits(other.metersPerSecond))
            return false;
        return true;
    }

    @NonNull
    public String format(@NonNull String format) {
        return formatMetersPerSecond(this, format);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(metersPerSecond);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return metersPerSecond < 0d;
    }

    public boolean isPositive() {
        return metersPerSecond > 0d;
    }

    public boolean isZero() {
        return metersPerSecond == 0d;
    }

    @Override
    public String toString() {
        // The shared DecimalFormat is locked because it is not thread-safe; "#.00" prints 0.5 mps
        // as ".50 mps".
        synchronized (sDecimalFormat) {
            return sDecimalFormat.format(metersPerSecond) + " mps";
        }
    }

    /**
     * Returns five newline-separated lines, each starting with the prefix, showing km/h, mps, mph
     * and both capped paces as unformatted doubles.
     */
    @Deprecated
    public String toString(String prefix) {
        StringBuilder retval = new StringBuilder();

        retval.append(prefix).append(" asKilometersPerHour ").append(asKilometersPerHour()).append("\n");
        retval.append(prefix).append(" asMetersPerSecond ").append(asMetersPerSecond()).append("\n");
        retval.append(prefix).append(" asMilesPerHour ").append(asMilesPerHour()).append("\n");
        retval.append(prefix).append(" asMinutesPerKilometer ").append(asMinutesPerKilometer()).append("\n");
        retval.append(prefix).append(" asMinutesPerMile ").append(asMinutesPerMile());

        return retval.toString();
    }

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
}
