/*
 * Drives four stream processors sample by sample with hand-made numbers and checks what they
 * produce: elevation deltas with grade and vertical speed, relative effort weighted by heart-rate
 * zone, step filtering of route elevation, and thinning of a straight breadcrumb track.
 */
package com.ralrevio.crux.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralrevio.crux.location.CruxCheapBreadcrumb;
import com.ralrevio.crux.processors.CruxProcessorElevation;
import com.ralrevio.crux.processors.CruxProcessorElevation.CruxProcessorElevationResult;
import com.ralrevio.crux.processors.CruxProcessorRelativeEffort;
import com.ralrevio.crux.route.CruxRouteElevFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxProcessingTest {

    @Test
    public void elevationGivesGradeVerticalSpeedAndClimbSteps() {
        CruxProcessorElevation p = new CruxProcessorElevation();
        assertNull(p.calculate(1000, 100, 5, 0, 0)); // the first sample only sets the start
        // 4000 ms after the start the elevation is 2 m higher and the distance argument is 20
        // further on. So vertical speed is 2 / 4 = 0.5 m/s and grade is atan2(2, 20) in degrees.
        CruxProcessorElevationResult r = p.calculate(5000, 102, 5, 20, 0);
        assertNotNull(r);
        assertEquals(4000, r.getDeltaMs());
        assertEquals(0.5, r.getVertSpeedMps(), 1e-9);
        assertEquals(Math.toDegrees(Math.atan2(2, 20)), r.getGradeDeg(), 1e-9);
        assertEquals(2, r.getDeltaAscentM(), 1e-9);
        // Under a metre of change is held back until it adds up.
        assertEquals(0, p.calculate(6000, 101.5, 5, 25, 0).getDeltaDescentM(), 0);
        // The drop from 102 to 101.5 was held back. By 100.8 the drop from the last reported 102
        // is 1.2 m, and it is released in full.
        assertEquals(1.2, p.calculate(7000, 100.8, 5, 30, 0).getDeltaDescentM(), 1e-9);
        assertNull(p.calculate(7000, 100, 5, 30, 0)); // time must move forward
    }

    @Test
    public void relativeEffortWeighsTimeByHeartRateZone() {
        final List<Integer> efforts = new ArrayList<>();
        CruxProcessorRelativeEffort p = new CruxProcessorRelativeEffort(200, true) {
            @Override
            protected void onRelativeEffort(int sensorId, long timeMs, int relativeEffort) {
                efforts.add(relativeEffort);
            }
        };
        // Sixty samples of 30 beats in 10000 ms each; 30 beats in 10 s is 180 bpm.
        for (int i = 0; i < 60; i++) {
            p.addHeartrateData(0, i, 10000, 30); // 180 bpm = 90% of max: weight 5
        }
        // 10 beats in 10 s is 60 bpm. It adds no effort, but a callback still fires with the total
        // unchanged.
        p.addHeartrateData(0, 0, 10000, 10); // 60 bpm: nothing
        p.addHeartrateData(0, 0, 30000, 100); // rejected
        // Each accepted sample reports once, 60 + 1 = 61, and the rejected sample reports nothing.
        assertEquals(61, efforts.size());
        // 600 s, or 10 minutes, at weight 5 gives 50.
        assertEquals(50, (int) efforts.get(60));
    }

    @Test
    public void routeElevationKeepsEndsAndStepsOfThreeMetres() {
        final List<double[]> out = new ArrayList<>();
        CruxRouteElevFilter f = new CruxRouteElevFilter() {
            @Override
            protected void onElevation(double distM, double elevM) {
                out.add(new double[]{distM, elevM});
            }
        };
        // Distances run from 0 to 60 m in 10 m steps.
        float[] elev = {100, 101, 102, 104, 103, 100, 99};
        for (int i = 0; i < elev.length; i++) {
            f.addPoint(i * 10, elev[i], i == elev.length - 1);
        }
        // Four points are kept: the first point; 104 m at 30 m, the first change of at least 3 m;
        // 100 m at 50 m, the next such change; and the last point at 60 m, though it is only 1 m
        // lower.
        assertEquals(4, out.size());
        assertEquals(30, out.get(1)[0], 0);
        assertEquals(100, out.get(2)[1], 0);
        assertEquals(60, out.get(3)[0], 0);
    }

    @Test
    public void breadcrumbDropsPointsOnTheLine() {
        CruxCheapBreadcrumb b = new CruxCheapBreadcrumb();
        // 101 points on one meridian, each 0.0001 degrees further north.
        for (int i = 0; i <= 100; i++) {
            b.add(i, 45 + i * 0.0001, 7);          // north along a meridian
        }
        b.add(101, 45.01, 7.001);                   // a turn east
        assertEquals(102, b.getTotalAdds());
        // Of 102 points added, three are kept: the start, the last point of the straight run at
        // 45.01 and 7, and the turn.
        assertEquals(3, b.size());
        assertEquals(45.01, b.getLat(1), 1e-12);
        assertEquals(7.001, b.getLon(2), 1e-12);
    }
}
