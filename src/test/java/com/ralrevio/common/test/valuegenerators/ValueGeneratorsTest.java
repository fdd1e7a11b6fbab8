/*
 * Samples each test value generator at chosen times and checks the value it returns. The
 * generators covered are a sine wave, a triangle wave, a linear ramp that holds its end values,
 * and a rate accumulator that integrates a ramp between successive next calls.
 */
package com.ralrevio.common.test.valuegenerators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueGeneratorsTest {

    @Test
    public void sineWaveSwingsBetweenMinAndMax() {
        IValueGenerator sine = new SineWaveGenerator(100, 200, 4000);
        // With min 100, max 200 and period 4000, time 0 gives the midpoint 150, a quarter period
        // (1000) the peak and three quarters (3000) the trough.
        assertEquals(150, sine.get(0), 1e-9);
        assertEquals(200, sine.get(1000), 1e-9);
        assertEquals(100, sine.get(3000), 1e-9);
        // 4500 is exactly one period after 500, so the two samples must match.
        assertEquals(sine.get(500), sine.get(4500), 1e-9);
    }

    @Test
    public void triangleAndLinearShapes() {
        IValueGenerator triangle = new TriangeWaveGenerator(0, 10, 4);
        // From 0 to 10 with period 4 the wave climbs 5 per unit to its peak at 2; 7 is 3 into a
        // period, halfway back down, so 5.
        assertEquals(5, triangle.get(1), 1e-9);
        assertEquals(10, triangle.get(2), 1e-9);
        assertEquals(5, triangle.get(7), 1e-9);

        IValueGenerator linear = new LinearValueGenerator(0, 10, 100, 20);
        // The ramp runs from 10 at time 0 to 20 at time 100, so 50 gives 15; before 0 and after
        // 100 it holds its end values exactly.
        assertEquals(15, linear.get(50), 1e-9);
        assertEquals(10, linear.get(-5), 0);
        assertEquals(20, linear.get(500), 0);
    }

    @Test
    public void rateAccumulationStartsCountingAtTheSecondSample() {
        RateAccumGenerator gen = new RateAccumGenerator(new LinearValueGenerator(0, 2, 3000, 4));
        // The first next only sets the starting sample, so nothing has been counted yet.
        gen.next(0);
        assertEquals(0, gen.getTotalEvents(), 0);
        gen.next(3000);
        // A rate ramping from 2 to 4 events/s over 3 s gives 9 events.
        assertEquals(9, gen.getDeltaEvents(), 1e-9);
        // The reported rate is the ramp's value at the last sample, 4.
        assertEquals(4, gen.getRateEps(), 0);
    }
}
