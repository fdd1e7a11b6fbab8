/*
 * Accumulates an event count from sampled rates with the trapezoid rule. Each call to registerRate
 * converts the new rate to events per millisecond and adds the area between the previous and the
 * new sample. The constructor supplies the first sample. reset restarts accumulation from the last
 * sample and keeps its rate. The rate unit chosen at construction is used both to convert samples
 * in and to convert the average back out.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Integrates an instantaneous rate over time to accumulate the number of events.
 */
public class Integrator {

    public enum RateType {
        PER_MINUTE,
        PER_SECOND,
    }

    // *********************************************************************************************
    // *** Construction
    // *********************************************************************************************

    @NonNull
    private final RateType rateType;

    /**
     * The previous sample's rate in events per millisecond, which forms the left edge of the next
     * trapezoid.
     */
    private double lastEventsPerMs;
    private double lastRate;
    private long lastTimeMs;

    private double accumulatedEvents;

    /**
     * Counts the samples in the current window, including the first one. It is shown only by
     * toString.
     */
    private long samples;

    private long firstTimeMs;

    /**
     * deltaMs and deltaEvents describe only the most recent registerRate call, and reset sets both
     * to zero.
     */
    private long deltaMs;

    private double deltaEvents;

    public Integrator(@NonNull RateType rateType, double rate, long timeMs) {
        this.rateType = rateType;
        this.lastRate = rate;
        this.lastEventsPerMs = getEventsPerMs(rateType, rate);
        this.lastTimeMs = timeMs;
        this.firstTimeMs = timeMs;
        // Counts the constructor's sample, so a new integrator starts with samples at 1.
        samples++;
    }

    // *********************************************************************************************
    // *** Implementation
    // *********************************************************************************************

    public double getAccumulatedEvents() {
        return accumulatedEvents;
    }

    public long getAccumulationTimeMs() {
        return lastTimeMs - firstTimeMs;
    }

    public double getAvgRate() {
        // Right after construction or reset, the window has zero length and no events, so the last
        // rate is returned instead of dividing.
        if (accumulatedEvents == 0.0) {
            return lastRate;
        } else {
            // For example, with PER_MINUTE, 90 events over 60000 ms gives 0.0015 events per ms,
            // which is 0.0015 × 60000 = 90 per minute.
            double avgEventsPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);
            switch (rateType) {
                case PER_MINUTE:
                    return avgEventsPerMs * 1000.0 * 60.0;
                case PER_SECOND:
                    return avgEventsPerMs * 1000.0;
                default:
                    Logger.assert_("Unexpected enum constant " + rateType);
                    return 0.0;
            }
        }
    }

    public double getDeltaEvents() {
        return deltaEvents;
    }

    public long getDeltaMs() {
        return deltaMs;
    }

    public double getLastRate() {
        return lastRate;
    }

    public long getLastTimeMs() {
        return lastTimeMs;
    }

    @NonNull
    public RateType getRateType() {
        return rateType;
    }

    /**
     * Registers the latest observed rate at the given time and adds the events since the
     * previous sample, interpolating linearly between the two rates.
     * 
     * @param rate the observed rate
     * @param timeMs the time of the observation in milliseconds
     */
    public void registerRate(double rate, long timeMs) {
        // A time that is not after the previous one gives a zero or negative deltaMs, which adds
        // zero or negative events.
        deltaMs = timeMs - lastTimeMs;
        double eventsPerMs = getEventsPerMs(rateType, rate);
        deltaEvents = lastEventsPerMs * deltaMs;
        // For example, with PER_MINUTE, going from 60 to 120 per minute over 1000 ms gives 0.001 ×
        // 1000 + (0.002 − 0.001) × 1000 × 0.5 = 1.5 events.
        deltaEvents += (eventsPerMs - lastEventsPerMs) * deltaMs * 0.5;
        accumulatedEvents += deltaEvents;
        lastEventsPerMs = eventsPerMs;
        samples++;
        lastRate = rate;
        lastTimeMs = timeMs;
    }

    public void reset() {
        // The last sample becomes the new start, so the next registerRate integrates from it and
        // the accumulation time restarts at zero.
        firstTimeMs = lastTimeMs;
        lastEventsPerMs = getEventsPerMs(rateType, lastRate);
        accumulatedEvents = 0;
        samples = 1;
        deltaMs = 0;
        deltaEvents = 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Integrator ");
        sb.append("[");
        sb.append(rateType);
        sb.append(" lastEventsPerMs=");
        sb.append(lastEventsPerMs);
        sb.append(" accumEvents=");
        sb.append(accumulatedEvents);
        sb.append(" samples=");
        sb.append(samples);
        sb.append(" lastTimeMs=");
        sb.append(lastTimeMs);
        sb.append(" firstTimeMs=");
        sb.append(firstTimeMs);
        sb.append(" lastRate=");
        sb.append(lastRate);
        sb.append(" avgRate=");
        sb.append(getAvgRate());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Per minute divides by 60000 and per second by 1000. For example, 120 per minute gives 0.002
     * events per millisecond.
     */
    private static double getEventsPerMs(@NonNull RateType rateType, double rate) {
        switch (rateType) {
            case PER_MINUTE:
                return rate / 60000.0;
            case PER_SECOND:
                return rate / 1000.0;
            default:
                Logger.assert_("Unexpected enum constant " + rateType);
                return 0.0;
        }
    }

}
