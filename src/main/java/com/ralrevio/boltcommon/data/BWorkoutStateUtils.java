/*
 * Builds a BWorkoutStatus snapshot paired with the object that supplies its values. A live session
 * workout takes priority and supplies the id, state and lap count. Without one, the newest stored
 * workout from StdPeriodDao supplies only the id, with state NONE and a null lap count. The id is
 * then clamped into 0..65535 before the status is built.
 */
package com.ralrevio.boltcommon.data;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutState;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutStatus;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStatusCodec.BWorkoutStatusImplem;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdValue.IStdValueProvider;

public class BWorkoutStateUtils {
    @NonNull
    private static final Logger L = new Logger("BWorkoutStateUtils");

    @NonNull
    public static Pair<BWorkoutStatus, IStdValueProvider> getBWorkoutStatus() {
        int latestWorkoutId;
        BWorkoutState bWorkoutState = BWorkoutState.NONE;
        Integer lapCount = null;
        IStdValueProvider valueProvider = null;

        StdSessionWorkout liveSessionWorkout = StdSessionManager.get().getLiveWorkout();
        if (liveSessionWorkout != null) {
            latestWorkoutId = liveSessionWorkout.getWorkoutId();
            valueProvider = liveSessionWorkout;

            // COMPLETE reports NONE, and any state not listed keeps the initial NONE. A finished
            // live workout therefore reports as no workout while still giving its id and lap
            // count.
            switch (liveSessionWorkout.getState()) {
                case ACTIVE:
                    bWorkoutState = BWorkoutState.ACTIVE;
                    break;
                case PAUSED_USER:
                    bWorkoutState = BWorkoutState.PAUSED_USER;
                    break;
                case PAUSED_AUTO:
                    bWorkoutState = BWorkoutState.PAUSED_AUTO;
                    break;
                case COMPLETE:
                    bWorkoutState = BWorkoutState.NONE;
                    break;
            }
            lapCount = liveSessionWorkout.getLapCount();

        } else {
            // If no stored workout exists, the id becomes 0 and the Pair's second element is null,
            // so callers must handle a null value provider.
            StdPeriodDao lastWorkout = StdPeriodDao.queryLastWorkout(StdDeviceIdManager.get().getAppToken(), true);
            valueProvider = lastWorkout;
            latestWorkoutId = (lastWorkout != null) ? lastWorkout.getWorkoutId() : 0;
            bWorkoutState = BWorkoutState.NONE;
        }

        // Keeps the id within 0..65535 so it fits an unsigned 16-bit value. For example, 70000
        // becomes 65535 and -2 becomes 0, and each out-of-range id is logged with the state.
        if (latestWorkoutId < 0) {
            L.es("getBWorkoutStatus invalid latestWorkoutId", latestWorkoutId, "in", bWorkoutState);
            latestWorkoutId = 0;
        } else if (latestWorkoutId > 65535) {
            L.es("getBWorkoutStatus invalid latestWorkoutId", latestWorkoutId, "in", bWorkoutState);
            latestWorkoutId = 65535;
        }

        BWorkoutStatus bWorkoutStatus = new BWorkoutStatusImplem(latestWorkoutId, bWorkoutState, lapCount);

        return new Pair<>(bWorkoutStatus, valueProvider);
    }

}
