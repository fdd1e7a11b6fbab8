/*
 * Gives StdWorkoutLiveStateManager two workouts, set in this order: a local one in UNKNOWN state
 * and one from the ELEMNT source in LIVE_ACTIVE. getLiveStdWorkoutId must return the active one,
 * so a local entry whose state is unknown does not take precedence.
 */
package com.ralrevio.support.stdworkout;

import static org.junit.Assert.assertEquals;

import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager.StdWorkoutLiveSource;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager.StdWorkoutLiveState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Which workout is reported as the live one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StdWorkoutLiveStateManagerTest {

    @Test
    public void aStaleLocalWorkoutDoesNotHideALiveDeviceWorkout() {
        StdWorkoutLiveStateManager manager = new StdWorkoutLiveStateManager(RuntimeEnvironment.getApplication());
        // Each id pairs an app token with a workout number; the two differ in both.
        StdWorkoutId stale = new StdWorkoutId("phone", 1);
        StdWorkoutId live = new StdWorkoutId("elemnt", 2);
        manager.setStdWorkoutLiveState(stale, StdWorkoutLiveState.UNKNOWN, StdWorkoutLiveSource.LOCAL);
        manager.setStdWorkoutLiveState(live, StdWorkoutLiveState.LIVE_ACTIVE, StdWorkoutLiveSource.ELEMNT);

        // Equality of the ids, not identity, is what is checked.
        assertEquals(live, manager.getLiveStdWorkoutId());
    }
}
