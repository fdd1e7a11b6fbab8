/*
 * Checks three accumulators. MovAvg keeps a window of samples limited by time. AvgMinMax tracks
 * the average, the extremes and the end samples of everything added. ZoneTracker gives the time
 * between samples to value zones.
 */
package com.ralrevio.common.avg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AveragingTest {

    @Test
    public void movingAverageDropsEntriesOlderThanItsPeriod() {
        MovAvg movAvg = new MovAvg(2000);
        // add returns the same MovAvg, so calls can be chained. Each sample is a time in ms and a
        // value.
        movAvg.add(0, 100).add(1000, 200).add(2000, 300).add(3000, 50);
        // The entry at 0 is more than 2000 ms older than the one at 3000, so it leaves the window.
        assertEquals(3, movAvg.count());
        // Of the samples, 200, 300 and 50 remain in the window, so the average is 550 / 3, the
        // highest is 300 and the lowest is 50.
        assertEquals(550 / 3.0, movAvg.avg(-1), 1e-9);
        assertEquals(300, movAvg.max(-1), 0);
        assertEquals(50, movAvg.min(-1), 0);
        // Accumulated over time: (50 - 200) over 2 s.
        assertEquals(-75, movAvg.accumAvg(-1), 1e-9);
    }

    @Test
    public void emptyAveragesGiveTheDefault() {
        // An empty MovAvg gives the default passed in, -1. With a single sample there is no time
        // span, so accumAvg also gives the default.
        assertEquals(-1, new MovAvg(1000).avg(-1), 0);
        assertEquals(-1, new MovAvg(1000).add(5, 1).accumAvg(-1), 0);
        assertEquals(AvgMinMax.NOTSET, new AvgMinMax().avg(), 0);
    }

    @Test
    public void avgMinMaxTracksExtremesAndEnds() {
        AvgMinMax amm = new AvgMinMax();
        amm.add(10, 5).add(0, 9).add(20, 1);
        // The values 5, 9 and 1 average to 5, with 1 as the lowest and 9 as the highest.
        assertEquals(5, amm.avg(), 1e-9);
        assertEquals(1, amm.min(), 0);
        assertEquals(9, amm.max(), 0);
        // left/right follow x, first/last follow insertion order.
        assertEquals(0, amm.leftx(), 0);
        assertEquals(10, amm.firstx(), 0);
        // Each add call counts as one sample, so three calls give a count of 3.
        assertEquals(3, amm.count());
    }

    @Test
    public void zoneTimeGoesToTheZoneOfTheNewSample() {
        // Value 100 falls in the second zone, so each zone includes its lower bound and excludes
        // its upper bound.
        ZoneTracker tracker = new ZoneTracker(new ZoneTracker.ZoneDef[]{
                new ZoneTracker.ZoneDef(0, 100), new ZoneTracker.ZoneDef(100, 200)});
        tracker.add(1000, 50);
        tracker.add(1500, 100);
        tracker.add(2500, 99);
        // The first sample adds no time. The 500 ms from 1000 to 1500 go to zone 1, since the
        // value 100 belongs there. The 1000 ms from 1500 to 2500 go to zone 0, since 99 belongs
        // there.
        assertEquals(1000, tracker.getZone(0).getAccumTimeMs());
        assertEquals(500, tracker.getZone(1).getAccumTimeMs());
    }
}
