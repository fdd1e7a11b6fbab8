/*
 * Drives the StdSessionManager workout from fitness-equipment state. Equipment start, pause and
 * stop events start, resume, pause or stop the live workout, and each poll tries to join a workout
 * that the equipment already reports as running. mStdWorkoutId holds the id of the workout this
 * manager started or joined. Pause, resume and stop act only when the live workout carries that
 * id, and the id is cleared when this manager stops the workout or the session manager reports
 * STOP. onStart starts both listeners and onStop stops them.
 */
package com.ralrevio.support.stdworkout;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdprocessors.StdFEMeasurementProcessor;
import com.ralrevio.support.stdprocessors.StdFEStateProcessor;
import com.ralrevio.support.stdsensors.StdSensorManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Responsible for listening for workout state changes and automating the
 * starting/pausing/stopping of the StdSessionManager.
 */
public class StdFEStateManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdFEStateManager");

    public StdFEStateManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);
        // Each poll retries the join, but checkJoinWorkout returns at once while the session
        // manager reports isLive(), so repeated polls do not start a second workout.
        checkJoinWorkout();
    }

    /**
     * Id of the workout this manager started or joined, or null when it holds none; both listeners
     * and the poll path read and write it.
     */
    @Nullable
    private StdWorkoutId mStdWorkoutId;

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();
        mStdFEStateProcessorListener.start(context);
        mStdSessionManagerListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        mStdFEStateProcessorListener.stop();
        mStdSessionManagerListener.stop();
    }

    @NonNull
    private final StdFEStateProcessor.Listener mStdFEStateProcessorListener = new StdFEStateProcessor.Listener() {
        // A START with no live workout starts one and records its id. With a live workout it
        // resumes only if the ids match; otherwise it logs an error and leaves the other workout
        // alone. PAUSE and STOP likewise act only on the matching workout, and STOP also clears
        // the id.
        @Override
        protected void onFEStateEvent(int sensorId, long timeMs, @NonNull FEState.FEStateEvent stateEvent) {
            L.i("<< FE onFEStateEvent", sensorId, timeMs, stateEvent);

            StdSessionManager stdSessionManager = StdSessionManager.get();
            StdSessionWorkout stdSessionWorkout = stdSessionManager.getLiveWorkout();

            switch (stateEvent) {
                case START:
                    if (stdSessionWorkout != null) {
                        StdWorkoutId otherWorkoutId = stdSessionWorkout.getStdWorkoutId();
                        // equals is called on the live workout's id, so a null mStdWorkoutId never
                        // matches and a workout started elsewhere is not resumed.
                        if (otherWorkoutId.equals(mStdWorkoutId)) {
                            L.i("onFEStateEvent", stateEvent, "resuming workout");
                            stdSessionManager.resumeWorkout();
                        } else {
                            L.e("onFEStateEvent", stateEvent, "unexpected workout", otherWorkoutId, mStdWorkoutId);
                        }
                    } else {
                        L.i("onFEStateEvent", stateEvent, "starting workout");
                        mStdWorkoutId = stdSessionManager.startWorkout();
                    }
                    break;
                case PAUSE:
                    if (stdSessionWorkout != null) {
                        StdWorkoutId otherWorkoutId = stdSessionWorkout.getStdWorkoutId();
                        if (otherWorkoutId.equals(mStdWorkoutId)) {
                            L.i("onFEStateEvent", stateEvent, "pausing workout");
                            stdSessionManager.pauseWorkout();
                        } else {
                            L.e("onFEStateEvent", stateEvent, "unexpected workout", otherWorkoutId, mStdWorkoutId);
                        }
                    } else {
                        L.e("onFEStateEvent", stateEvent, "no workout");
                    }
                    break;
                case STOP:
                    if (stdSessionWorkout != null) {
                        StdWorkoutId otherWorkoutId = stdSessionWorkout.getStdWorkoutId();
                        if (otherWorkoutId.equals(mStdWorkoutId)) {
                            L.i("onFEStateEvent", stateEvent, "stopping workout");
                            stdSessionManager.stopWorkout();
                            mStdWorkoutId = null;
                        } else {
                            L.e("onFEStateEvent", stateEvent, "unexpected workout", otherWorkoutId, mStdWorkoutId);
                        }
                    } else {
                        L.e("onFEStateEvent", stateEvent, "no workout");
                    }
                    break;
            }
        }
    };


    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            L.i("<< StdSessionManager onSessionEvent", stdWorkoutId, event);
            switch (event) {
                case STOP:
                    // Clearing here means a workout ended through the session manager, not by an
                    // equipment event, is no longer paused or resumed by later equipment events.
                    mStdWorkoutId = null;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Joins a workout already running on the equipment. It proceeds only when no session is live,
     * both processors exist, state data is present, the simple state code is live, and the elapsed
     * workout time is non-null and non-zero.
     */
    private void checkJoinWorkout() {
        StdSessionManager stdSessionManager = StdSessionManager.get();

        if (stdSessionManager.isLive()) {
            return;
        }

        StdFEMeasurementProcessor stdFEMeasurementProcessor = getFEMeasurementProcessor();
        StdFEStateProcessor stdFEStateProcessor = getFEStateProcessor();
        if (stdFEMeasurementProcessor == null || stdFEStateProcessor == null) {
            return;
        }

        FEState.Data feStateData = stdFEStateProcessor.getFEStateData();
        if (feStateData == null) {
            return;
        }

        FEState.FEStateCodeSimple stateCode = feStateData.getFEStateCode().getFEStateCodeSimple();

        if (! stateCode.isLive()) {
            return;
        }

        TimePeriod elapsedWorkoutTime = (TimePeriod) stdFEMeasurementProcessor.getFEMeasurementValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        if ((elapsedWorkoutTime == null) || elapsedWorkoutTime.isZero()) {
            return;
        }

        L.i("checkJoinWorkout remote workout detected elapsed", elapsedWorkoutTime, "joining workout");
        // Back-dates the start so that the session's elapsed time matches the equipment's.
        // Example: now at 100000 ms with 30000 ms elapsed gives a start of 70000 ms.
        long stdWorkoutSessionStartTimeMs = TimeInstant.nowMs() - elapsedWorkoutTime.asMs();
        mStdWorkoutId = stdSessionManager.startWorkout(stdWorkoutSessionStartTimeMs);

        // When the equipment is paused, the just-started workout is paused too, so both agree.
        if (stateCode == FEState.FEStateCodeSimple.PAUSED) {
            L.i("checkJoinWorkout remote workout paused, pausing workout");
            stdSessionManager.pauseWorkout();
        }
    }

    /**
     * Null when the sensor manager has no such processor, which makes checkJoinWorkout skip this
     * poll.
     */
    @Nullable
    private StdFEMeasurementProcessor getFEMeasurementProcessor() {
        return StdSensorManager.get().getProcessor(StdFEMeasurementProcessor.class);
    }

    @Nullable
    private StdFEStateProcessor getFEStateProcessor() {
        return StdSensorManager.get().getProcessor(StdFEStateProcessor.class);
    }
}
