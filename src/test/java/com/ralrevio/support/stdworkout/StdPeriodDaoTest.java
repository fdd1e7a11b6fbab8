/*
 * Stores two workouts and one lap through StdPeriodDao under one token and queries them back.
 * Workout 2 is committed before workout 1 although it starts later, which tells queryLastWorkout,
 * ordered by storage, apart from queryMostRecentWorkout, ordered by start time. Deleting workout 1
 * hides it from the default list but keeps it in the list that includes deleted rows, in the
 * deleted list and in the count. Undelete brings it back.
 */
package com.ralrevio.support.stdworkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The workout database as the app opens it: workouts and laps stored and queried back, the two
 * "latest" queries, and the soft delete. One test, because StdApp can be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdPeriodDaoTest {

    @Test
    public void storesQueriesAndSoftDeletesWorkouts() {
        // The token keys every row, so only the rows written here are counted.
        String token = "StdPeriodDaoTest";
        // Workout 2 starts later but is stored first.
        StdPeriodDao.createWorkout(token, 2, 50000).commit();
        StdPeriodDao.createWorkout(token, 1, 10000).put(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 5000).commit();
        StdPeriodDao.createLap(token, 1, 10000, 0).commit();

        StdPeriodDao workout1 = StdPeriodDao.queryWorkout(token, 1);
        assertNotNull(workout1);
        assertEquals(10000, workout1.getStartTimeMs());
        assertEquals(5000, workout1.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 0);
        assertEquals(1, StdPeriodDao.queryLaps(token, 1).size());
        // The false flag leaves out deleted workouts; here none are deleted yet, so both count.
        assertEquals(2, StdPeriodDao.queryWorkouts(token, false).size());

        // Last stored versus latest start.
        assertEquals(1, StdPeriodDao.queryLastWorkout(token, false).getWorkoutId());
        assertEquals(2, StdPeriodDao.queryMostRecentWorkout(token, false).getWorkoutId());

        workout1.delete(true);
        assertEquals(1, StdPeriodDao.queryWorkouts(token, false).size());
        assertEquals(2, StdPeriodDao.queryWorkouts(token, true).size());
        assertEquals(1, StdPeriodDao.queryDeletedWorkouts(token).size());
        assertEquals(2, StdPeriodDao.queryWorkoutCount(token));
        // With workout 1 deleted, workout 2 is the last stored workout that remains.
        assertEquals(2, StdPeriodDao.queryLastWorkout(token, false).getWorkoutId());

        workout1.undelete(true);
        assertEquals(2, StdPeriodDao.queryWorkouts(token, false).size());
    }
}
