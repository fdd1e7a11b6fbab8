/*
 * Tests the calculator on a fixed body. It checks that per-interval values add up to the total
 * that spans them, that overlapping intervals throw with the overlap error, and that
 * normalizeSamples cuts samples at every boundary while keeping the highest value on each piece.
 */
package com.jalsalix.plus.nikefuelengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NikeFuelCalculatorTest {

    /**
     * A single body for all tests, so every result depends only on the samples.
     */
    private static final BodyMetrics BODY = BodyMetrics.builder()
            .age(35).gender(Gender.M).weight(75).height(180).restingHeartRate(60).build();

    /**
     * A sample with only its time bounds and power set.
     */
    private static SampleMetricsForInterval ride(long start, long end, double watts) {
        return SampleMetricsForInterval.builder().startTime(start).endTime(end).watts(watts).build();
    }

    @Test
    public void totalIsTheSumOfTheIntervals() throws Exception {
        // [0,60] and [60,180] share an end point but do not overlap, so both are accepted. 250 W
        // has to give a higher rate than 150 W.
        NikeFuelMetrics m = NikeFuelCalculator.nikeFuel(ActivityType.CYCLE, BODY,
                ride(0, 60, 150), ride(60, 180, 250));
        assertEquals(2, m.values.length);
        assertTrue(m.values[1].rate > m.values[0].rate);
        assertEquals(m.values[0].value + m.values[1].value, m.total.value, 1e-9);
        assertEquals(0, m.total.startTime);
        assertEquals(180, m.total.endTime);
    }

    @Test
    public void overlappingIntervalsAreRefused() {
        try {
            // [30,90] starts before [0,60] ends.
            NikeFuelCalculator.nikeFuel(ActivityType.CYCLE, BODY, ride(0, 60, 150), ride(30, 90, 150));
            fail();
        } catch (NikeFuelException e) {
            assertEquals(NikeFuelError.OVERLAPPING_INTERVAL, e.getError());
        }
    }

    @Test
    public void normalizedIntervalTakesTheHighestOfAllSamplesCoveringIt() {
        SampleMetricsForInterval[] n = NikeFuelCalculator.normalizeSamples(new SampleMetricsForInterval[] {
                SampleMetricsForInterval.builder().startTime(0).endTime(10).heartRate(100).build(),
                SampleMetricsForInterval.builder().startTime(5).endTime(20).heartRate(110).build(),
                SampleMetricsForInterval.builder().startTime(15).endTime(30).heartRate(120).build()});
        // [0,5] [5,10] [10,15] [15,20] [20,30]: [15,20] lies under the second and the third sample.
        assertEquals(15, n[3].startTime);
        assertEquals(20, n[3].endTime);
        assertEquals(120, n[3].heartRate);
    }
}
