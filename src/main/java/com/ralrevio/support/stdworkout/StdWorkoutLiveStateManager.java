/*
 * Tracks which workouts are live, per source, and their last reported location, and broadcasts
 * state changes to in-process Listener subclasses. setStdWorkoutLiveState and setStdWorkoutNotLive
 * write the shared state map and send LIVE or NOTLIVE intents. onPoll periodically marks entries
 * UNKNOWN once they have gone a minute without an update. Both maps sit in a MustLock object and
 * are read and written only while synchronized on it. Readers pick the live workout by source
 * priority, local before ELEMNT before cloud, and get() lazily caches the app-wide instance.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdWorkoutLiveStateManager extends StdManager {

    private static final Logger L = new Logger("StdWorkoutLiveStateManager");

    /**
     * Receives the broadcasts sent by notifyLiveWorkoutState and notifyNotLive; subclasses
     * override the two empty callbacks, while onReceive and populateFilter are final so decoding
     * and action registration stay matched to the sender.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "StdWorkoutLiveStateManager.";

        private static final String LIVE = PREFIX + "LIVE";
        private static final String NOTLIVE = PREFIX + "NOTLIVE";

        private static void notifyLiveWorkoutState(@NonNull Context ctx, @NonNull StdWorkoutId stdWorkoutId,
                @NonNull StdWorkoutLiveState liveState, @NonNull StdWorkoutLiveSource source) {
            Intent intent = new Intent(LIVE);
            // The id is packed as a Bundle extra named "stdWorkoutId", which onReceive reads back
            // with the same prefix; the two enums travel as Serializable extras.
            stdWorkoutId.populateIntent(intent, "stdWorkoutId");
            intent.putExtra("state", liveState);
            intent.putExtra("source", source);
            sendLocalBroadcast(ctx, intent);
        }

        private static void notifyNotLive(@NonNull Context ctx, @NonNull StdWorkoutId stdWorkoutId) {
            Intent intent = new Intent(NOTLIVE);
            stdWorkoutId.populateIntent(intent, "stdWorkoutId");
            sendLocalBroadcast(ctx, intent);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case LIVE: {
                    StdWorkoutId stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
                    StdWorkoutLiveState liveState = (StdWorkoutLiveState) intent.getSerializableExtra("state");
                    StdWorkoutLiveSource source = (StdWorkoutLiveSource) intent.getSerializableExtra("source");
                    // A broadcast lacking any of the three values is not passed on to
                    // onLiveWorkoutState.
                    if (stdWorkoutId == null || liveState == null || source == null)
                        Logger.assert_(stdWorkoutId, liveState, source);
                    else
                        onLiveWorkoutState(stdWorkoutId, liveState, source);
                }
                break;

                case NOTLIVE: {
                    StdWorkoutId stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
                    if (stdWorkoutId == null)
                        Logger.assert_();
                    else
                        onNotLive(stdWorkoutId);
                }
                break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(LIVE);
            filter.addAction(NOTLIVE);
        }

        protected void onLiveWorkoutState(
                @NonNull StdWorkoutId stdWorkoutId,
                @NonNull StdWorkoutLiveState liveState,
                @NonNull StdWorkoutLiveSource source) {
        }

        protected void onNotLive(@NonNull StdWorkoutId stdWorkoutId) {
        }
    }

    /**
     * isLive is true for the three LIVE variants; UNKNOWN is what stale entries are set to, and
     * such entries stay in the map.
     */
    public enum StdWorkoutLiveState {
        LIVE, // Live but don't know if active or paused
        LIVE_ACTIVE,
        LIVE_PAUSED,
        UNKNOWN;

        public boolean isLive() {
            return this == LIVE || this == LIVE_ACTIVE || this == LIVE_PAUSED;
        }
    }

    public enum StdWorkoutLiveSource {
        LOCAL,
        ELEMNT,
        CLOUD
    }

    /**
     * How long, in uptime milliseconds, a status may go without being re-set before
     * checkUpdateStaleWorkouts marks it UNKNOWN.
     */
    private static final long STALE_TIMEOUT_MS = 60000;

    @SuppressLint("StaticFieldLeak")
    private static StdWorkoutLiveStateManager sStdWorkoutLiveStateManager;

    @NonNull
    private final MustLock ML = new MustLock();

    public StdWorkoutLiveStateManager(@NonNull Context ctx) {
        super(ctx);
    }

    /**
     * @return The live location, or null if not live or not yet received.
     */
    @Nullable
    public LatLng getLiveLocation() {
        // Holding the lock over both lookups ties the chosen id and its location to the same
        // moment; the inner calls re-enter the same lock.
        synchronized (ML) {
            StdWorkoutId stdWorkoutId = getLiveStdWorkoutId();
            if (stdWorkoutId == null)
                return null;

            return getLiveLocation(stdWorkoutId);
        }
    }

    /**
     * @return The live location, or null if not live or not yet received.
     */
    @Nullable
    public LatLng getLiveLocation(@NonNull StdWorkoutId stdWorkoutId) {
        synchronized (ML) {
            return ML.liveWorkoutLocations.get(stdWorkoutId);
        }
    }

    @Nullable
    public StdWorkoutLiveState getLiveState(@NonNull StdWorkoutId stdWorkoutId) {
        StdWorkoutLiveStateStatus value = getStdLiveWorkoutValue(stdWorkoutId);
        return value != null ? value.state : null;
    }

    /**
     * @return the local then Elemnt then Cloud live workout id or none.
     */
    @Nullable
    public StdWorkoutId getLiveStdWorkoutId() {
        // If there is a local live workout return it
        StdWorkoutId localLiveStdWorkoutId = getLiveStdWorkoutId(StdWorkoutLiveSource.LOCAL);
        // Each per-source lookup locks separately, so the map can change between the LOCAL, ELEMNT
        // and CLOUD checks.
        if (localLiveStdWorkoutId != null)
            return localLiveStdWorkoutId;

        // Else if there is an elemnt live workout return it
        StdWorkoutId elemntLiveStdWorkoutId = getLiveStdWorkoutId(StdWorkoutLiveSource.ELEMNT);
        if (elemntLiveStdWorkoutId != null)
            return elemntLiveStdWorkoutId;

        // Else return the cloud live workout
        return getLiveStdWorkoutId(StdWorkoutLiveSource.CLOUD);
    }

    /**
     * @param source the required workout source
     * @return the currently live workout from the given source or null
     */
    @Nullable
    public StdWorkoutId getLiveStdWorkoutId(@NonNull StdWorkoutLiveSource source) {
        // Matches on source and a live state, so an entry whose state is UNKNOWN is skipped. With
        // several entries from one source, which one is returned follows HashMap iteration order.
        synchronized (ML) {
            for (Map.Entry<StdWorkoutId, StdWorkoutLiveStateStatus> entry : ML.liveWorkoutStates.entrySet()) {
                StdWorkoutLiveStateStatus value = entry.getValue();
                if (value.source.equals(source) && value.state.isLive())
                    return entry.getKey();
            }
            return null;
        }
    }

    /**
     * @return the ids of all live workouts; (note this may include unknown workouts).
     */
    @NonNull
    public Set<StdWorkoutId> getLiveStdWorkoutIds() {
        synchronized (ML) {
            // Returns a copy taken under the lock, so callers can iterate it while the manager
            // keeps changing the map.
            return new HashSet<>(ML.liveWorkoutStates.keySet());
        }
    }

    public int getLiveWorkoutCount() {
        synchronized (ML) {
            // Counts every tracked entry, UNKNOWN ones included.
            return ML.liveWorkoutStates.size();
        }
    }

    @Nullable
    public StdPeriod getWorkout(@NonNull StdWorkoutId stdWorkoutId) {
        synchronized (ML) {
            StdWorkoutLiveStateStatus status = ML.liveWorkoutStates.get(stdWorkoutId);
            // Only ids tracked here in a live state are resolved; an UNKNOWN or absent id gives
            // null without any session lookup or query.
            if (status == null || !status.state.isLive())
                return null;

            // The in-memory live workout from StdSessionManager is preferred when it has this id;
            // otherwise the stored period is queried by id.
            StdPeriod liveWorkout = StdSessionManager.get().getLiveWorkout();
            if (liveWorkout != null && liveWorkout.getStdWorkoutId().equals(stdWorkoutId))
                return liveWorkout;

            StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(stdWorkoutId);
            if (stdPeriodDao == null)
                return null;

            return stdPeriodDao;
        }
    }

    public boolean isLive(@NonNull StdWorkoutId stdWorkoutId) {
        StdWorkoutLiveStateStatus value = getStdLiveWorkoutValue(stdWorkoutId);
        return (value != null) && value.state.isLive();
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
    }

    @Override
    public void onPoll(long count) {
        // Runs the stale check on every twentieth poll (counts 0, 20, 40 and so on) rather than on
        // each one.
        if (count % 20 == 0)
            checkUpdateStaleWorkouts();
    }


    public void setLiveLocation(@NonNull StdWorkoutId stdWorkoutId, @NonNull LatLng location) {
        synchronized (ML) {
            // A location is kept only for an id already in the state map, whatever its state, so a
            // location sent before the first state update is dropped with a warning.
            if (ML.liveWorkoutStates.containsKey(stdWorkoutId))
                ML.liveWorkoutLocations.put(stdWorkoutId, location);
            else
                L.w("setLiveLocation not live", stdWorkoutId, location);
        }
    }

    public void setStdWorkoutLiveState(
            @NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutLiveState liveState,
            @NonNull StdWorkoutLiveSource source) {
        synchronized (ML) {
            StdWorkoutLiveStateStatus newValue = new StdWorkoutLiveStateStatus(liveState, source);

            // put returns the previous status, which decides whether this is a change. Every call
            // replaces the status and so refreshes its timestamp, even when the state is
            // unchanged.
            StdWorkoutLiveStateStatus oldValue = ML.liveWorkoutStates.put(stdWorkoutId, newValue);

            // Only a new id or a different state broadcasts; a same-state update from another
            // source changes the map silently. For example LIVE_ACTIVE then LIVE_ACTIVE sends
            // once, and a following LIVE_PAUSED sends again.
            if (oldValue == null || oldValue.state != liveState) {
                L.i("setStdWorkoutLiveState", stdWorkoutId, liveState, "changed");
                Listener.notifyLiveWorkoutState(getContext(), stdWorkoutId, liveState, source);
            }
        }

        // Any live state, including repeats that sent no broadcast, resets the app idle time; this
        // runs after the lock is released.
        if (liveState.isLive())
            StdApp.resetIdleTime();
    }

    public void setStdWorkoutNotLive(@NonNull String appToken) {
        synchronized (ML) {
            // Removes every id with this token, whatever its workout number; iterator.remove is
            // used because the key set is being iterated, and the matching location is dropped
            // too.
            Iterator<StdWorkoutId> iterator = ML.liveWorkoutStates.keySet().iterator();
            while (iterator.hasNext()) {
                StdWorkoutId stdWorkoutId = iterator.next();

                if (stdWorkoutId.matches(appToken)) {
                    L.i("setNotLive matched", stdWorkoutId);
                    iterator.remove();
                    Listener.notifyNotLive(getContext(), stdWorkoutId);
                    ML.liveWorkoutLocations.remove(stdWorkoutId);
                }
            }
        }
    }

    private void checkUpdateStaleWorkouts() {
        Map<StdWorkoutId, StdWorkoutLiveStateStatus> stdWorkoutIdStdWorkoutLiveStateStatusMap;

        synchronized (ML) {
            // Works on a copy so the loop does not hold the lock while calling
            // setStdWorkoutLiveState, which takes the lock itself.
            stdWorkoutIdStdWorkoutLiveStateStatusMap = new HashMap<>(ML.liveWorkoutStates);
        }

        for (Map.Entry<StdWorkoutId, StdWorkoutLiveStateStatus> entry : stdWorkoutIdStdWorkoutLiveStateStatusMap
                .entrySet()) {
            StdWorkoutId stdWorkoutId = entry.getKey();
            StdWorkoutLiveStateStatus value = entry.getValue();
            // Entries already UNKNOWN are skipped, so each stale entry is re-set only once;
            // writing UNKNOWN keeps the source, gives a fresh timestamp and broadcasts, since the
            // state changed.
            if (value.isKnown() && value.isStale()) {
                L.i("checkForStaleWorkouts", stdWorkoutId, "state, setting UNKNOWN");
                setStdWorkoutLiveState(stdWorkoutId, StdWorkoutLiveState.UNKNOWN, value.source);
            }
        }
    }

    @Nullable
    private StdWorkoutLiveStateStatus getStdLiveWorkoutValue(@NonNull StdWorkoutId stdWorkoutId) {
        synchronized (ML) {
            return ML.liveWorkoutStates.get(stdWorkoutId);
        }
    }

    @NonNull
    public static synchronized StdWorkoutLiveStateManager get() {
        // Created on the first call through StdApp.getManager and cached in the static field
        // afterwards; the class-level synchronization lets only one thread at a time run the null
        // check and assignment.
        if (sStdWorkoutLiveStateManager == null)
            sStdWorkoutLiveStateManager = StdApp.getManager(StdWorkoutLiveStateManager.class);
        return sStdWorkoutLiveStateManager;
    }

    /**
     * Holds the two maps, which the code here reads and writes only inside synchronized (ML)
     * blocks. A location key is always also a state key, because setLiveLocation checks for it and
     * setStdWorkoutNotLive removes both together.
     */
    private static class MustLock {
        @NonNull
        final Map<StdWorkoutId, StdWorkoutLiveStateStatus> liveWorkoutStates = new HashMap<>();
        @NonNull
        final Map<StdWorkoutId, LatLng> liveWorkoutLocations = new HashMap<>();
    }

    /**
     * Immutable record of one workout's state and source, stamped with the uptime at construction;
     * each update replaces it with a new instance.
     */
    private static class StdWorkoutLiveStateStatus {
        @NonNull
        final StdWorkoutLiveState state;
        @NonNull
        final StdWorkoutLiveSource source;
        final long updateTimeMs;

        StdWorkoutLiveStateStatus(@NonNull StdWorkoutLiveState state, @NonNull StdWorkoutLiveSource source) {
            this.state = state;
            this.source = source;
            this.updateTimeMs = TimePeriod.upTimeMs();
        }

        public boolean isKnown() {
            return state != StdWorkoutLiveState.UNKNOWN;
        }

        boolean isStale() {
            // True once STALE_TIMEOUT_MS of uptime has elapsed since this status was created, as
            // judged by TimePeriod.upTimeHasElapsed.
            return TimePeriod.upTimeHasElapsed(updateTimeMs, STALE_TIMEOUT_MS);
        }
    }
}
