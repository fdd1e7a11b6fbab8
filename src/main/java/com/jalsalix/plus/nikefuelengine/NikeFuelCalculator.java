package com.jalsalix.plus.nikefuelengine;

import com.jalsalix.plus.nikefuelengine.energy.FuelCalculator;
import com.jalsalix.plus.nikefuelengine.energy.SegmentTree;

/**
 * Main public API
 */
public class NikeFuelCalculator {

    /**
     * Marker for an unset int or long field. A real value of -1 cannot be told apart from "unset".
     */
    public static final int INTEGER_NaN = -1;

    /**
     * Calculates the fuel rate for a user with the specified body metrics,
     * active along a particular activity type.
     *
     * @param activityType the activity type
     * @param bodyMetrics body metrics of the user
     * @param sampleMetricsForInterval sampling metrics
     *
     * @return the fuel rate
     *
     * @throws NikeFuelException if the activity type is missing or the calculation fails
     */
    public static double nikeFuelRate(ActivityType activityType, BodyMetrics bodyMetrics,
                                      SampleMetrics sampleMetricsForInterval) throws
        NikeFuelException {

        // Only the activity type is checked here. Other inputs are left to FuelCalculator.
        if (activityType == null) {
            throw new NikeFuelException(NikeFuelError.UNSUPPORTED_ACTIVITY_TYPE);
        }

        return FuelCalculator.calculateEnergy(activityType, bodyMetrics, sampleMetricsForInterval);
    }

    /**
     * Calculates the {@link NikeFuel} across a single interval
     * for a user with the specified body metrics, active along a particular activity type.
     *
     * @see com.jalsalix.plus.nikefuelengine.NikeFuelCalculator#normalizeSamples
     *
     * @param activityType the activity type
     * @param bodyMetrics body metrics of the user
     * @param interval sampling metrics
     *
     * @return the fuel for the interval
     *
     * @throws NikeFuelException if the calculation fails
     */
    public static NikeFuel nikeFuel(ActivityType activityType, BodyMetrics bodyMetrics,
                                      SampleMetricsForInterval interval) throws NikeFuelException {
        NikeFuel.Builder nikeFuelBuilder = NikeFuel.builder().
                startTime(interval.startTime).
                endTime(interval.endTime);

        // The interval is passed as SampleMetrics, so only its sampled metrics feed the rate; the
        // times are used below.
        double val = nikeFuelRate(activityType, bodyMetrics, interval);

        nikeFuelBuilder.rate(val);

        // The division is floating-point, so fractional spans keep their fraction. For example, a
        // rate of 2.5 over 0..90 gives 2.5 * 1.5 = 3.75.
        nikeFuelBuilder.value(val * ((double)(interval.endTime - interval.startTime)/ 60d));
        return nikeFuelBuilder.build();

    }

    /**
     * Calculates the fuel for individual intervals, active along a particular
     * activity type, and the total for the entire activity.
     *
     * @param activityType the activity type
     * @param bodyMetrics body metrics of the user
     * @param sampleMetrics sampled metrics for each interval
     *
     * @return NikeFuelMetrics for the total fuel and the individual fuel for each sample
     *
     * @throws NikeFuelException if an interval is invalid, unsorted, overlapping or cannot be calculated
     */
    public static NikeFuelMetrics nikeFuel(ActivityType activityType, BodyMetrics bodyMetrics,
                                           SampleMetricsForInterval...sampleMetrics) throws NikeFuelException {

        NikeFuelMetrics.Builder nikeFuelMetricsBuilder = NikeFuelMetrics.builder();
        NikeFuel.Builder nikeFuelBuilder = NikeFuel.builder();
        // Running sums start at 0 rather than the Builder's NaN default. A NaN start would make
        // every later sum NaN.
        nikeFuelBuilder.value(0);
        nikeFuelBuilder.rate(0);

        // calculate the fuel for each individual sample
        for (int i = 0; i < sampleMetrics.length; i++)  {

            // Intervals are validated and computed in order. The first failure throws, and no
            // partial result is returned.
            addValidatedInterval(activityType, bodyMetrics, nikeFuelMetricsBuilder, i, sampleMetrics);
            nikeFuelBuilder.value(nikeFuelBuilder.value + nikeFuelMetricsBuilder.getValue(i).value);
            nikeFuelBuilder.rate(nikeFuelBuilder.rate + nikeFuelMetricsBuilder.getValue(i).rate);

        }

        // Plain mean of the interval rates, not weighted by duration. With no samples there is
        // no interval to average or span, so an error is thrown.
        if (nikeFuelMetricsBuilder.valuesSize() == 0) {
            throw new NikeFuelException(NikeFuelError.INVALID_INTERVAL);
        }
        nikeFuelBuilder.rate(nikeFuelBuilder.rate/ nikeFuelMetricsBuilder.valuesSize());
        // The total spans the first start to the last end, including any gaps. Its value is only
        // the sum over the intervals.
        nikeFuelBuilder.startTime(nikeFuelMetricsBuilder.getValue(0).startTime);
        nikeFuelBuilder.endTime(nikeFuelMetricsBuilder.getValue(nikeFuelMetricsBuilder.valuesSize() - 1).endTime);
        nikeFuelMetricsBuilder.total(nikeFuelBuilder.build());
        return nikeFuelMetricsBuilder.build();
    }

    /**
     * Checks run in this order: the interval itself, then start order, then overlap. Each sample
     * is compared only with its predecessor, which has already passed. A start equal to the
     * previous end is allowed.
     */
    private static void addValidatedInterval(ActivityType activityType, BodyMetrics bodyMetrics,
                                             NikeFuelMetrics.Builder nikeFuelMetricsBuilder,
                                             int index, SampleMetricsForInterval[] sampleMetrics)
            throws NikeFuelException {

        NikeFuel.Builder nikeFuelBuilder = NikeFuel.builder();
        nikeFuelBuilder.startTime(sampleMetrics[index].startTime);
        nikeFuelBuilder.endTime(sampleMetrics[index].endTime);
        if (FuelCalculator.isInvalidInterval(sampleMetrics[index])) {
            throw new NikeFuelException(index, sampleMetrics[index], NikeFuelError.INVALID_INTERVAL);
        }

        if (index>0 && sampleMetrics[index].startTime < sampleMetrics[index -1].startTime) {
            throw new NikeFuelException(index, sampleMetrics[index], NikeFuelError.UNSORTED_INTERVAL);
        }

        if (index>0 && sampleMetrics[index].startTime < sampleMetrics[index -1].endTime) {
            throw new NikeFuelException(index, sampleMetrics[index], NikeFuelError.OVERLAPPING_INTERVAL);
        }

        // Re-thrown so callers learn which sample failed. The original error code is kept.
        try {

            nikeFuelMetricsBuilder.addValue(nikeFuel(activityType, bodyMetrics, sampleMetrics[index]));
        } catch( NikeFuelException e) {
            // attach the failing index and sample to the error
            throw new NikeFuelException(index, sampleMetrics[index], e.getError());
        }

    }

    /**
     * Normalizes the samples over the full time range from 0 to {@link Long#MAX_VALUE}.
     *
     * @see com.jalsalix.plus.nikefuelengine.NikeFuelCalculator#nikeFuel
     *
     * @param samples samples of SampleMetricsForIntervals to be normalized
     *
     * @return the normalized intervals
     *
     */
    public static SampleMetricsForInterval[] normalizeSamples(SampleMetricsForInterval[] samples){

        // Builds a SegmentTree spanning 0 to Long.MAX_VALUE over the given samples and returns its
        // intervals.
        final SegmentTree seg = new SegmentTree(samples, 0, Long.MAX_VALUE);
        return seg.getIntervals();
    }


    /**
     *  Return the current version of the fuel engine.
     *
     * @return the version of the engine
     */
    public static String nikeFuelEngineVersion() {

        // Fixed string returned on every call.
        return "1.0-A5.0";
    }

}
