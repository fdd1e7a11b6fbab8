/*
 * Exercises the StdPreferredProcessors singleton with two StdElevationProcessorRoute instances on
 * sensors 1 and 2, both registered before any data arrives. Ranking changes only on onPoll. Once
 * first has a fresh sample, it is preferred for both ELEVATION and ELEVATION_ROUTE. When second
 * also has a fresh sample, the poll at 10 s re-ranks and the later-registered second wins.
 * Releasing second hands the group back to first, and releasing first removes it as well.
 */
package com.ralrevio.support.stdprocessors;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing the preferred source of a data group among registered processors (two route elevation
 * processors, as the route manager makes one): a fresh value beats a waiting one, the latest
 * registered wins among fresh ones, and a released processor is dropped. One test, because StdApp
 * can be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdPreferredProcessorsTest {

    @Test
    public void picksAFreshSourceAndFollowsRegistration() {
        StdPreferredProcessors preferred = StdPreferredProcessors.get();
        StdElevationProcessorRoute first = new StdElevationProcessorRoute(parent(1));
        StdElevationProcessorRoute second = new StdElevationProcessorRoute(parent(2));
        first.onRegistered();
        second.onRegistered();

        first.addElevData(TimeInstant.nowMs(), 100);
        preferred.onPoll(1);
        // The first poll after a sample is what makes first the choice; before it no source has
        // been ranked.
        assertSame(first, preferred.getPreferred(CruxDataType.ELEVATION));
        assertSame(first, preferred.getPreferred(CruxDataType.ELEVATION_ROUTE));

        second.addElevData(TimeInstant.nowMs(), 200);
        preferred.onPoll(10);   // re-ranked every 10 s without a registration change
        assertSame(second, preferred.getPreferred(CruxDataType.ELEVATION));

        // onReleased must take the processor out of the candidates, and the following poll applies
        // the change.
        second.onReleased();
        preferred.onPoll(11);
        assertSame(first, preferred.getPreferred(CruxDataType.ELEVATION));

        first.onReleased();
        preferred.onPoll(12);
        // This only requires that the released processor is no longer returned; the result may be
        // another source or null.
        assertNotSame(first, preferred.getPreferred(CruxDataType.ELEVATION));
    }

    private static StdProcessor.Parent parent(final int sensorId) {
        return new StdProcessor.Parent() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public int getSensorId() {
                return sensorId;
            }
        };
    }
}
