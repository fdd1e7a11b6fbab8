/*
 * Holds a rate as a single immutable events-per-second double and converts it to and from
 * per-millisecond, per-minute and per-hour figures by fixed multipliers. Static helpers and
 * instance overloads estimate how many events occur over a span. One case is a constant rate; the
 * other is a rate changing linearly between two values, where the instance overloads pass their
 * per-second values to the static trapezoid helper. Equality, hashing and comparison all work on
 * that one double.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Represents a rate in terms of Events/second
 */
public class Rate {

    public static double epm_to_eps(double epm) {
        return epm / 60d;
    }

    public static double eps_to_epm(double eps) {
        return eps * 60d;
    }

    /**
     * NOTE: exact for a rate changing linearly from startEPS to endEPS over the period (not approximated by a sum)
     */
    public static double getEventsOverPeriod(double startEPS, double endEPS, double periodMs) {
        double periodSecs = periodMs / 1000d;
        double steadyEvents = endEPS * periodSecs;
        // Adding half the start-minus-end difference to the steady part gives the trapezoid area,
        // which is the mean of the two rates times the span. For example, start 2, end 4 over 3000
        // ms gives 12 + (-3) = 9 events, which is 3 eps for 3 s.
        double rampEvents = ((startEPS - endEPS) * periodSecs) / 2d;
        return steadyEvents + rampEvents;
    }


    public static int compare(@NonNull Rate lhs, @NonNull Rate rhs) {
        return Double.compare(lhs.eventsPerSecond, rhs.eventsPerSecond);
    }

    public static Rate fromEventsPerHour(double eventsPerHour) {
        return new Rate(eventsPerHour / 3600d);
    }

    public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
        return new Rate(eventsPerMillisecond * 1000d);
    }

    public static Rate fromEventsPerMinute(double eventsPerMinute) {
        return new Rate(eventsPerMinute / 60d);
    }

    public static Rate fromEventsPerSecond(double eventsPerSecond) {
        return new Rate(eventsPerSecond);
    }


    /**
     * ZERO compares equal only to positive zero. A rate built from -0.0 reports isZero() true but
     * is not equal to ZERO, because equals compares bit patterns.
     */
    public static final Rate ZERO = new Rate(0d);

    private final double eventsPerSecond;

    private Rate(double eventsPerSecond) {
        this.eventsPerSecond = eventsPerSecond;
    }

    /**
     * @return The Rate, as events per hour.
     */
    public double asEventsPerHour() {
        return eventsPerSecond * 3600d;
    }

    /**
     * @return The Rate, as events per millisecond.
     */
    public double asEventsPerMillisecond() {
        return eventsPerSecond / 1000d;
    }

    /**
     * @return The Rate, as events per minute.
     */
    public double asEventsPerMinute() {
        return eventsPerSecond * 60d;
    }

    /**
     * @return The Rate, as events per second.
     */
    public double asEventsPerSecond() {
        return eventsPerSecond;
    }

    public int compare(@NonNull Rate that) {
        return Double.compare(eventsPerSecond, that.eventsPerSecond);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Rate other = (Rate) obj;
        // Comparing bit patterns rather than values keeps equals in step with hashCode and with
        // compare(): NaN equals NaN, while 0.0 and -0.0 differ.
        if (Double.doubleToLongBits(eventsPerSecond) != Double.doubleToLongBits(other.eventsPerSecond))
            return false;
        return true;
    }

    /**
     * The long millisecond count is divided as a double, so 1500 ms at 2 eps gives 3.0 events
     * without integer truncation.
     */
    public double getEventsOverPeriod(long millisecondsSinceLast) {
        double timeSinceLastSecs = millisecondsSinceLast / 1000d;
        double rate = asEventsPerSecond();
        return rate * timeSinceLastSecs;
    }

    public double getEventsOverPeriod(@NonNull Rate endRate, double periodMs) {
        return getEventsOverPeriod(this.asEventsPerSecond(), endRate.asEventsPerSecond(), periodMs);
    }

    public double getEventsOverPeriod(@NonNull Rate endRate, @NonNull TimePeriod period) {
        return getEventsOverPeriod(this.asEventsPerSecond(), endRate.asEventsPerSecond(), period.asMs());
    }

    public double getEventsOverPeriod(@NonNull TimePeriod period) {
        return asEventsPerSecond() * period.asSeconds();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(eventsPerSecond);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @return true if rate EPS is negative.
     */
    public boolean isNegative() {
        return eventsPerSecond < 0d;
    }

    /**
     * @return true if rate EPS is above zero.
     */
    public boolean isPositive() {
        return eventsPerSecond > 0d;
    }


    /**
     * @return true if rate EPS is zero.
     */
    public boolean isZero() {
        return eventsPerSecond == 0d;
    }

    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so the shared instance is locked while formatting. The
        // "#.00" pattern drops a leading zero, so 0.5 eps prints as ".50/sec, 30.00/min".
        synchronized (sDecimalFormat) {
            return sDecimalFormat.format(eventsPerSecond) + "/sec, " + sDecimalFormat.format(asEventsPerMinute()) + "/min";
        }
    }

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
}
