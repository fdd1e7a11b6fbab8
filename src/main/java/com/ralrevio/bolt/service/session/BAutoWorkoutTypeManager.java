/*
 * Keeps the app's default-profile workout type in line with trainer presence and the outdoor-mode
 * setting. Config changes, trainer presence changes and session start and stop events each trigger
 * refreshState. refreshState picks the type with trainer presence taking precedence over outdoor
 * mode. While a workout is live, presence is read from a latched flag instead of the live state,
 * so a trainer that drops out mid-workout does not change the type.
 */
package com.ralrevio.bolt.service.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

@SuppressWarnings("WeakerAccess")
public class BAutoWorkoutTypeManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BAutoWorkoutTypeManager");

    /**
     * This latch is only raised by presence events and is reset solely at session START. Once a
     * trainer has been seen during a workout, the flag stays true until the next START.
     */
    private boolean mKickPresentAtLeastOnceDuringWorkout = false;

    public BAutoWorkoutTypeManager(@NonNull Context context) {
        super(context);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Manager API
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAllStarted() {
        super.onAllStarted();
        refreshState();
    }

    @Override
    protected void onStart() {
        final Context context = getContext();

        // The three listeners are started and stopped together, and all of them feed into
        // refreshState.
        mBCfgManagerListener.start(context);
        mBKickrManagerListener.start(context);
        mStdSessionManagerListener.start(context);
    }

    @Override
    protected void onStop() {
        mBCfgManagerListener.stop();
        mBKickrManagerListener.stop();
        mStdSessionManagerListener.stop();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // DEFNS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg, String intentTag) {
            // Only a change to USER_OUTDOOR_MODE causes a refresh; every other config key is
            // ignored.
            switch (cfg) {
                case USER_OUTDOOR_MODE:
                    L.v("<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
                    refreshState();
                    break;
            }
        }
    };

    @NonNull
    private final StdKickrManager.Listener mBKickrManagerListener = new StdKickrManager.Listener() {

        @Override
        protected void onKickrPresenceChanged(boolean isPresent) {
            L.i("<< StdKickrManager onKickrPresenceChanged present=" + isPresent);
            if (isPresent) {
                // A presence-lost event never clears the latch, so disconnects during a workout
                // keep the trainer type.
                mKickPresentAtLeastOnceDuringWorkout = true;
            }
            refreshState();
        }
    };

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            switch (event) {
                case START:
                    L.i("<< StdSessionManager onSessionEvent", event);
                    // START re-pins the latch to the trainer's presence at that moment. This is
                    // the only place it can become false.
                    mKickPresentAtLeastOnceDuringWorkout = StdKickrManager.get().isKickrPresent();
                    refreshState();
                    break;
                case STOP:
                    L.i("<< StdSessionManager onSessionEvent", event);
                    // STOP re-evaluates the type, but whether the latched or the actual presence
                    // is used depends on what isLive reports at that point.
                    refreshState();
                    break;
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void refreshState() {
        // Example: the trainer was present at START and then disconnected while the session is
        // live. kickrPresent is the latched true, so the type stays BIKING_INDOOR_TRAINER. With no
        // workout live and no trainer, outdoor mode on gives BIKING, and off gives BIKING_INDOOR.
        StdSessionManager ssm = StdSessionManager.get();
        BACfgManager cfgManager = BACfgManager.get();

        final boolean outdoorMode = cfgManager.isOutdoorMode();
        final boolean kickrPresent;

        if (ssm.isLive()) {
            kickrPresent = mKickPresentAtLeastOnceDuringWorkout;
            L.i("refreshState workout live, using pinned kickr present", kickrPresent);
        } else {
            kickrPresent = StdKickrManager.get().isKickrPresent();
            L.i("refreshState workout not live, using actual kickr present", kickrPresent);
        }

        // Trainer presence is checked before outdoor mode, so outdoor mode matters only when no
        // trainer is present.
        if (kickrPresent) {
            // Always indoor trainer if kickr is present
            L.i("refreshState setCruxWorkoutType BIKING_INDOOR_TRAINER");
            cfgManager.setAppWorkoutType(null, BACfgManager.DEFAULT_PROFILE_ID, CruxWorkoutType.BIKING_INDOOR_TRAINER);
        } else if (outdoorMode) {
            // Mode BIKING if kickr NOT present and outdoor mode
            L.i("refreshState setCruxWorkoutType BIKING");
            cfgManager.setAppWorkoutType(null, BACfgManager.DEFAULT_PROFILE_ID, CruxWorkoutType.BIKING);
        } else {
            // Mode BIKING_INDOOR if kickr NOT present and not outdoor mode
            L.i("refreshState setCruxWorkoutType BIKING_INDOOR");
            cfgManager.setAppWorkoutType(null, BACfgManager.DEFAULT_PROFILE_ID, CruxWorkoutType.BIKING_INDOOR);
        }
    }
}
