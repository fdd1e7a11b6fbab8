/*
 * Turns movement estimates from several speed sources into automatic pause and resume of the
 * workout. On each poll, the manager first rebuilds its processors if the configured workout type
 * has changed. It then polls every processor and combines their results: any processor reporting
 * moving wins, otherwise any reporting not moving, otherwise the state is unknown. Only a change
 * in the combined value reaches StdSessionManager, true as autoResumeWorkout and false as
 * autoPauseWorkout. A configuration listener active between onStart and onStop rebuilds processors
 * and clears the cached auto pause speed that processors read through the Parent adapter.
 */
package com.ralrevio.support.autopause;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Context dependent logic for auto pause &amp; resume.
 * <P>
 * If at least one processor returns isMoving == true then we autoResumeWorkout.<br>
 * Otherwise, if any processor returns isNotMoving == true then we autoPauseWorkout.
 */
public class StdAutoPauseManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdAutoPauseManager");

    @SuppressLint("StaticFieldLeak")
    private static StdAutoPauseManager sInstance;

    /**
     * Each processor is built with one of these definitions; the workout type decides which ones.
     */
    @NonNull
    private final static CruxDefn SPEED_BIKE = CruxDefn.instant(CruxDataType.SPEED_BIKE);
    @NonNull
    private final static CruxDefn SPEED_GPS = CruxDefn.instant(CruxDataType.SPEED_GPS);
    @NonNull
    private final static CruxDefn SPEED_RUN = CruxDefn.instant(CruxDataType.SPEED_RUN);
    @NonNull
    private final static CruxDefn SPEED = CruxDefn.instant(CruxDataType.SPEED);

    public StdAutoPauseManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Null until a combined result exists, and null again whenever no processor reports either
     * state.
     */
    @Nullable
    public Boolean isMoving() {
        return mIsMoving;
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        // Runs before polling, so a workout type change takes effect on this same poll with fresh
        // processors.
        checkCreateProcessors();

        for (StdAutoPauseProcessor p : mStdAutoPauseProcessors) {
            p.onPoll(pollSequence);
        }

        checkUpdateMovingStatus();
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void onStart() {
        L.d("onStart");
        mStdCfgManagerListener.start(getContext());
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void onStop() {
        L.d("onStop");
        mStdCfgManagerListener.stop();
    }

    // ============================================================================================
    // StdAutoPauseProcessor management
    // ============================================================================================

    @NonNull
    private final StdAutoPauseProcessor.Parent mStdAutoPauseProcessorParent = new StdAutoPauseProcessor.Parent() {

        // Processors get the threshold through this adapter instead of reading configuration
        // themselves, so all of them share the manager's one cached value.
        @Override
        public float getAutoPauseSpeedMps() {
            return StdAutoPauseManager.this.getAutoPauseSpeedMps();
        }
    };

    /**
     * Cleared and refilled on each workout type change, so processor state does not carry over
     * between types.
     */
    @NonNull
    private final Set<StdAutoPauseProcessor> mStdAutoPauseProcessors = new HashSet<>();

    @Nullable
    private Boolean mIsMoving = null;

    private void checkCreateProcessors() {
        int appWorkoutType = StdCfgManager.get().getAppWorkoutType(null, null);

        // mCruxWorkoutType starts null, and null equals no number, so the first poll always builds
        // processors.
        if (equals(mCruxWorkoutType, appWorkoutType))
            return;

        L.d("checkCreateProcessors CruxWorkoutType changed from", mCruxWorkoutType, "to", appWorkoutType);

        mCruxWorkoutType = appWorkoutType;
        // Clearing first means a type that matches no case ends up with an empty set.
        mStdAutoPauseProcessors.clear();

        // Every group uses StdAutoPauseProcessorBike and differs only in the speed definitions it
        // watches. A group gets one device speed, or a device speed plus GPS speed, or the generic
        // SPEED.
        switch (mCruxWorkoutType) {
        case 12:
        case 61:
            L.d("checkCreateProcessors indoor bike, no gps", mCruxWorkoutType);
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED_BIKE));
            break;

        case 5:
            L.d("checkCreateProcessors indoor run, no gps", mCruxWorkoutType);
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED_RUN));
            break;

        case 0:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 49:
            L.d("checkCreateProcessors outdoor bike, using gps", mCruxWorkoutType);
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED_BIKE));
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED_GPS));
            break;

        case 1:
        case 3:
        case 4:
            L.d("checkCreateProcessors outdoor run, using gps", mCruxWorkoutType);
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED_RUN));
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED_GPS));
            break;

        case 2:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
            L.d("checkCreateProcessors", mCruxWorkoutType);
            mStdAutoPauseProcessors.add(new StdAutoPauseProcessorBike(mStdAutoPauseProcessorParent, SPEED));
            break;

        // With no processors, checkUpdateMovingStatus sets the state to null on each poll, so the
        // session is not paused or resumed automatically.
        default:
            // Other workout types get no processors
            break;
        }
    }

    /**
     * A full pass for moving runs before any not-moving check, so one source seeing motion
     * outweighs others seeing none. For example, if bike speed says not moving and GPS says
     * moving, the first loop finds GPS, returns true, and the workout resumes.
     */
    private void checkUpdateMovingStatus() {

        for (StdAutoPauseProcessor processor : mStdAutoPauseProcessors) {
            if (processor.isMoving()) {
                setMoving(true);
                return;
            }
        }

        for (StdAutoPauseProcessor processor : mStdAutoPauseProcessors) {
            if (processor.isNotMoving()) {
                setMoving(false);
                return;
            }
        }

        // Reached when every processor is undecided, or when there are none.
        setMoving(null);
    }

    @Nullable
    private Integer mCruxWorkoutType;

    private final AtomicReference<Float> mAutoPauseSpeedMps = new AtomicReference<>();

    /**
     * Loads the threshold in metres per second from configuration on first use and keeps it until
     * the listener resets it to null. For example, a cached 0.5 m/s is logged as 1.8 kph.
     */
    private float getAutoPauseSpeedMps() {
        Float apsmps = mAutoPauseSpeedMps.get();

        if (apsmps == null) {
            apsmps = StdCfgManager.get().getAppAutoPauseSpeed(null, null);
            mAutoPauseSpeedMps.set(apsmps);
            L.v("getAutoPauseSpeedMps new cached value", apsmps, Speed.mps_to_kph(apsmps), "kph");
        }

        return apsmps;
    }

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {

        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId,
                @NonNull StdCfgManager.StdCfgType stdCfgType, String tag) {
            switch (stdCfgType) {
            case PROFILE_ID:
            case WORKOUT_TYPE:
            case AUTO_PAUSE_SPEED:
                L.d("<< StdCfgManager onCfgChanged", appToken, profileId, stdCfgType);
                // Any of these three changes rebuilds processors if the type differs, and forces
                // the next speed read to reload from configuration.
                checkCreateProcessors();
                mAutoPauseSpeedMps.set(null);
                break;
            }
        }
    };

    /**
     * Acts only on a change, so each transition calls the session manager once. A change to null
     * only records the unknown state. A later change from null back to the same true or false
     * calls the session manager again.
     */
    private void setMoving(@Nullable Boolean isMoving) {
        if (!equals(isMoving, mIsMoving)) {
            L.d("setMoving changed from", mIsMoving, "to", isMoving);
            mIsMoving = isMoving;

            if (isMoving != null) {
                if (isMoving) {
                    L.d("setMoving autoResumeWorkout");
                    StdSessionManager.get().autoResumeWorkout();

                } else {
                    L.d("setMoving autoPauseWorkout");
                    StdSessionManager.get().autoPauseWorkout();
                }
            }
        }
    }

    // ============================================================================================
    // Statics
    // ============================================================================================

    @NonNull
    public synchronized static StdAutoPauseManager get() {
        // Synchronised lookup through StdApp on first use; the result is kept for later calls.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdAutoPauseManager.class);
        }
        return sInstance;
    }

    // ============================================================================================
    // Internal
    // ============================================================================================

    private static boolean equals(@Nullable Object l, @Nullable Object r) {
        // Null-safe value equality, used for the boxed workout type and the moving flags.
        return (l == null) ? (r == null) : (l.equals(r));
    }
}
