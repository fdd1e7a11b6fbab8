package com.jalsalix.plus.nikefuelengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NikeFuelCalculatorTest {

    private static final BodyMetrics BODY = BodyMetrics.builder()
            .age(35).gender(Gender.M).weight(75).height(180).restingHeartRate(60).build();

    private static SampleMetricsForInterval ride(long start, long end, double watts) {
        return SampleMetricsForInterval.builder().startTime(start).endTime(end).watts(watts).build();
    }

    @Test
    public void totalIsTheSumOfTheIntervals() throws Exception {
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
            NikeFuelCalculator.nikeFuel(ActivityType.CYCLE, BODY, ride(0, 60, 150), ride(30, 90, 150));
            fail();
        } catch (NikeFuelException e) {
            assertEquals(NikeFuelError.OVERLAPPING_INTERVAL, e.getError());
        }
    }
}
