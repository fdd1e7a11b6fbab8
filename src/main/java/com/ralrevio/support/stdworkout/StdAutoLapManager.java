/*
 * Triggers automatic laps on each poll once the workout's accumulated distance or active duration
 * passes the next multiple of a configured step, and keeps its baseline in step with laps started
 * elsewhere. onPoll picks distance or time mode from configuration and calls the matching
 * updateState method, which compares the current workout total with the baseline in ML and
 * requests a tagged lap. The session listener moves the baseline to the current totals on any
 * untagged lap and zeroes it on start and stop. The plan listener turns plan auto-lap events into
 * laps, and both listeners only receive events between onStart and onStop.
 */
package com.ralrevio.support.stdworkout;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.plan.StdPlanManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdAutoLapManager extends StdManager {

    @NonNull
    private final static Logger L = new Logger("StdAutoLapManager");

    @NonNull
    private final static CruxDefn DISTANCE = CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM);

    @NonNull
    private final static CruxDefn DURATION_ACTIVE = CruxDefn.overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);

    /**
     * Lock object and holder of the baseline, the workout totals at the last lap; every read and
     * write of its fields happens inside synchronized (ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();

    private static class MustLock {
        /**
         * Metres of workout distance at the last lap; 0 means laps are counted from the workout
         * start.
         */
        double lastLapDistanceM = 0;
        /**
         * Active duration in ms at the last lap, compared against DURATION_ACTIVE so paused time
         * does not count toward a timed lap.
         */
        long lastLapDurationMs = 0;
    }

    public StdAutoLapManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        // Auto-lap is only evaluated while a live session is active; otherwise the baseline is
        // left untouched.
        if (!StdSessionManager.get().isLiveActive()) {
            return;
        }

        StdCfgManager cfgManager = StdCfgManager.get();

        // When plans drive laps on interval boundaries and a plan is selected, distance and time
        // auto-lap is suppressed so the two sources do not both create laps; the plan listener
        // takes over.
        if (cfgManager.isAppPlansAutoLapOnInterval(null, null)) {
            if (StdPlanManager.get().getSelectedPlan() != null) {
                return;
            }
        }

        // Any setting other than DISTANCE or TIME turns polling-based auto-lap off.
        switch (cfgManager.getAppAutoLapCfg(null, null)) {
            case DISTANCE:
                updateState_Distance(cfgManager.getAppAutoLapDistance(null, null).asM());
                break;
            case TIME:
                updateState_Duration(cfgManager.getAppAutoLapTime(null, null).asMs());
                break;
            default:
                // Nothing
                break;
        }
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Context context = getContext();
        // Both listeners must be started here so that laps from other sources rebase the baseline
        // and plan auto-lap events reach the session.
        mStdSessionManagerListener.start(context);
        mStdPlanManagerListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        mStdSessionManagerListener.stop();
        mStdPlanManagerListener.stop();
    }

    //**********************************************************************************************
    // Plan Events
    //**********************************************************************************************

    @NonNull
    private final StdPlanManager.Listener mStdPlanManagerListener = new StdPlanManager.Listener() {
        @Override
        protected void onEvent(@NonNull CruxPlanEventType eventType, int data) {
            switch (eventType) {
                // Laps come from the plan only while the plans-auto-lap setting is on, and the
                // event's data value is only logged. The lap carries no tag, so the session
                // listener rebases the baseline to this moment.
                case CRUX_PLAN_EVENT_TYPE_AUTO_LAP:
                    if (StdCfgManager.get().isAppPlansAutoLapOnInterval(null, null)) {
                        L.d("<< StdPlanManager onEvent", eventType, data);
                        StdSessionManager.get().lap();
                    }
                    break;
            }
        }
    };

    //**********************************************************************************************
    // Workout Events
    //**********************************************************************************************

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId id, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            switch (event) {
                case LAP:
                    // Laps tagged by this manager are skipped because updateState has already
                    // moved the baseline to the exact threshold; rebasing to the current total
                    // would let overshoot carry into later laps.
                    if ((intentTag != null) && intentTag.equals("StdAutoLapManager")) {
                        L.d("<< StdSessionManager onSessionEvent ignoring", id, event, intentTag);
                    } else {
                        L.d("<< StdSessionManager onSessionEvent", id, event, intentTag);
                        // Any other lap, manual or from a plan, restarts the count: with a 1000 m
                        // step and a manual lap at 1450 m, the next auto lap fires at 2450 m. If a
                        // total is unavailable, that baseline keeps its previous value.
                        synchronized (ML) {
                            Double lapDistanceM = StdApp.getValue(DISTANCE).getValue();
                            if (lapDistanceM != null) {
                                L.d("onSessionEvent lastLapDistanceM=" + lapDistanceM);
                                ML.lastLapDistanceM = lapDistanceM;
                            } else {
                                L.e("onSessionEvent no lastLapDistanceM");
                            }

                            Double lapDurationMs = StdApp.getValue(DURATION_ACTIVE).getValue();
                            if (lapDurationMs != null) {
                                L.d("onSessionEvent lastLapDurationMs=" + lapDurationMs);
                                ML.lastLapDurationMs = lapDurationMs.longValue();
                            } else {
                                L.e("onSessionEvent no lastLapDurationMs");
                            }
                        }
                    }
                    break;

                case START:
                case STOP:
                    L.d("<< StdSessionManager onSessionEvent", id, event, "resetting");
                    // A new or finished session starts counting from zero again.
                    synchronized (ML) {
                        ML.lastLapDistanceM = 0;
                        ML.lastLapDurationMs = 0;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    //**********************************************************************************************
    // Auto-Lap Duration
    //**********************************************************************************************

    private void updateState_Duration(long autoLapDurationMs) {
        // Steps shorter than one minute are rejected and nothing happens on this poll.
        if (autoLapDurationMs < 60000) {
            L.e("updateState_Duration invalid autoLapDurationMs", autoLapDurationMs);
            return;
        }

        synchronized (ML) {
            // Example: a step of 300000 ms with the last lap at 600000 ms gives a threshold of
            // 900000 ms; the lap fires on the first poll where active duration reaches it.
            long nextLapDurationMs = ML.lastLapDurationMs + autoLapDurationMs;

            Double durationMs = StdApp.getValue(DURATION_ACTIVE).getValue();
            if (durationMs == null) {
                L.e("updateState_Duration no durationMs");
                return;
            }

            if (durationMs >= nextLapDurationMs) {
                L.d("updateState_Duration AUTO-LAP autoLapDurationMs=" + autoLapDurationMs, "lastLapDurationMs=" + ML.lastLapDurationMs, "nextMs=" + nextLapDurationMs, "durationMs=" + durationMs);
                StdSessionManager.get().lap("StdAutoLapManager");
                // The baseline becomes the threshold rather than the current duration, so laps
                // stay on a fixed grid; at most one lap is taken per poll, so a baseline several
                // steps behind catches up over successive polls.
                ML.lastLapDurationMs = nextLapDurationMs;

            }
        }
    }

    //**********************************************************************************************
    // Auto-Lap Distance
    //**********************************************************************************************

    private void updateState_Distance(double autoLapDistM) {
        // Steps shorter than 100 m are rejected and nothing happens on this poll.
        if (autoLapDistM < 100) {
            L.e("updateState_Distance invalid autoLapDistM", autoLapDistM);
            return;
        }

        synchronized (ML) {
            double nextLapDistanceM = ML.lastLapDistanceM + autoLapDistM;

            Double distanceM = StdApp.getValue(DISTANCE).getValue();
            if (distanceM == null) {
                L.e("updateState_Distance no distanceM");
                return;
            }

            // Example: a 1000 m step, baseline 0 and distance 1003 m fire a lap and set the
            // baseline to 1000 m, so the next lap fires at 2000 m rather than 2003 m.
            if (distanceM >= nextLapDistanceM) {
                L.d("updateState_Distance AUTO-LAP autoLapDistM=" + autoLapDistM, "lastLapDistanceM=" + ML.lastLapDistanceM, "nextM=" + nextLapDistanceM, "distanceM=" + distanceM);
                StdSessionManager.get().lap("StdAutoLapManager");
                ML.lastLapDistanceM = nextLapDistanceM;
            }
        }
    }

}
