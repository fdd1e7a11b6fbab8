/*
 * Tracks timed route segments near the rider's position during a live workout session, turning
 * them into live efforts and finished results. Each poll runs phase 1, which at most every 30
 * seconds hands the current latitude and longitude to a background task that queries stored
 * segments within 1600 m, builds each one and registers it with the crumb navigator manager. Phase
 * 2 then copies each navigator's status into the nearby and live records. Crumb navigation events
 * drive starts, completions, cancellations and progress, and completions are written into the
 * session as messages. All shared state sits behind one lock object, and each change is announced
 * by a local broadcast that Listener subclasses receive.
 */
package com.ralrevio.support.segments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.gps.CheapRuler;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.routes.StdCrumbId;
import com.ralrevio.support.routes.StdCrumbNavigator;
import com.ralrevio.support.routes.StdCrumbNavigatorManager;
import com.ralrevio.support.routes.StdCrumbNavigatorStatus;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Holds a provider sync manager plus the locked segment state; onStart attaches the navigation,
 * share-site and test intent listeners, and onStop detaches the same three.
 */
public class StdSegmentManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdSegmentManager");

    //
    // Singleton
    //

    @SuppressLint("StaticFieldLeak")
    private static StdSegmentManager sInstance;

    /**
     * Fetches the instance from StdApp on the first call and caches it; the method is synchronized
     * so concurrent first calls fetch it only once and every later call returns the cached one.
     */
    @NonNull
    public synchronized static StdSegmentManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdSegmentManager.class);
        }
        return sInstance;
    }

    //
    // Constants
    //

    private static final double NEARBY_SEGMENT_THRESHOLD_M = 1600.0;

    /**
     * Resolved once; phase 1 reads both through StdApp.getValue to find the current position.
     */
    @NonNull
    private static final CruxDefn DEFN_LAT = CruxDefn.current(CruxDataType.LAT);

    @NonNull
    private static final CruxDefn DEFN_LON = CruxDefn.current(CruxDataType.LON);

    //
    // Members
    //

    @NonNull
    private final StdSegmentSyncManager mSyncManager;

    /**
     * Every field in this object is read and written only while holding its monitor, including
     * from the background task and the listener callbacks; Java monitors are re-entrant, so
     * deregisterSegment can lock again when called from phase 2 or the event handler.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Groups the mutable state so one lock covers it: the ruler, the last query time, the nearby
     * and live maps, the session's results and its completed ids.
     */
    private static class MustLock {
        @Nullable
        CheapRuler cheapRuler;
        /**
         * Uptime of the last nearby query or registration; 0 means no query yet in the current
         * live session, which also triggers clearing of results and completed ids.
         */
        long lastNearbySegmentCheckTimeMs;
        /**
         * Every registered segment keyed by id; entries are added together with a crumb
         * registration in the navigator manager and removed together with its deregistration.
         */
        @NonNull
        final Map<StdSegmentId, StdSegmentNearby> nearbySegments = new HashMap<>();
        /**
         * Segments currently being ridden; entries are only added for ids found in nearbySegments,
         * and insertion order keeps getLiveSegments in start order.
         */
        @NonNull
        final LinkedHashMap<StdSegmentId, StdSegmentLiveInfo> liveSegments = new LinkedHashMap<>();
        /**
         * Completed results for the current live session, cleared when a new session begins and by
         * the test receiver's clear action.
         */
        @NonNull
        final List<StdSegmentResult> results = new ArrayList<>();
        /**
         * Ids already completed this session, so leaderboard entries are written only on a
         * segment's first completion while lap messages are written every time.
         */
        @NonNull
        final Set<StdSegmentId> completedSegmentIds = new HashSet<>();
    }

    /**
     * Builds the sync manager and adds the Strava provider as its only provider; no sync starts
     * here, only through syncSegments or an auth change.
     */
    public StdSegmentManager(@NonNull Context context) {
        super(context);

        mSyncManager = new StdSegmentSyncManager(context);

        StdSegmentProviderStrava strava = new StdSegmentProviderStrava(context);
        mSyncManager.addProvider(strava);
    }

    public int getLiveSegmentCount() {
        synchronized (ML) {
            return ML.liveSegments.size();
        }
    }

    /**
     * Returns a copy, so callers can iterate without the lock while polls and events keep changing
     * the map.
     */
    @NonNull
    public List<StdSegmentLiveInfo> getLiveSegments() {
        synchronized (ML) {
            return new ArrayList<>(ML.liveSegments.values());
        }
    }

    /**
     * Reads the distance from the segment's crumb navigator instead of the locked state, so it
     * answers for any id the navigator manager knows and returns null when none is registered.
     */
    @Nullable
    public Distance getDistanceFromStart(@NonNull StdSegmentId stdSegmentId) {
        StdCrumbNavigator crumbNavigator = StdCrumbNavigatorManager.get().getCrumbNavigator(stdSegmentId);
        if (crumbNavigator != null) {
            StdCrumbNavigatorStatus stdCrumbNavigatorStatus = crumbNavigator.getStdCrumbNavigatorStatus();
            return stdCrumbNavigatorStatus.getDistanceFromStart();
        }
        return null;
    }

    @Nullable
    public StdSegmentLiveInfo getLiveSegment(StdSegmentId stdSegmentId) {
        synchronized (ML) {
            return ML.liveSegments.get(stdSegmentId);
        }
    }

    /**
     * A copy, for the same reason as getLiveSegments.
     */
    @NonNull
    public List<StdSegmentResult> getSegmentResults() {
        synchronized (ML) {
            return new ArrayList<>(ML.results);
        }
    }

    @NonNull
    public StdSegmentSyncManager getStdSegmentSyncManager() {
        return mSyncManager;
    }

    /**
     * With includeLive false, drops nearby segments that also have a live entry; for example three
     * nearby segments with one being ridden return two.
     */
    @NonNull
    public List<StdSegmentNearby> getNearbySegments(boolean includeLive) {
        synchronized (ML) {
            List<StdSegmentNearby> retval = new ArrayList<>();
            if (includeLive) {
                retval.addAll(ML.nearbySegments.values());
            } else {
                for (StdSegmentNearby nearby : ML.nearbySegments.values()) {
                    if (ML.liveSegments.get(nearby.getSegment().getStdSegmentId()) == null) {
                        retval.add(nearby);
                    }
                }
            }
            return retval;
        }
    }

    /**
     * Always reports the given definition as not sourced; this manager supplies no workout values.
     */
    @NonNull
    public StdValue getValue(@NonNull CruxDefn defn) {
        return StdValue.NotSourced(defn);
    }

    public void syncSegments() {
        L.i("syncSegments");
        mSyncManager.syncAllProviders();
    }

    //
    // Overridable hooks
    //

    protected void onSegmentStarted(long timeMs, @NonNull StdCrumbNavigator stdCrumbNavigator, @NonNull StdSegmentLiveInfo stdSegmentLiveInfo) {
        // These hooks are called from the navigation event handler while the state lock is held.
        L.d("onSegmentStarted", stdCrumbNavigator, "time", timeMs);
    }

    protected void onSegmentStateChanged(long timeMs, @NonNull StdCrumbNavigator stdCrumbNavigator, @NonNull StdSegment stdSegment) {
        L.d("onSegmentStateChanged", stdCrumbNavigator, "time", timeMs);
    }

    /**
     * Called after the result is stored and the session messages are written, but before the
     * completion broadcast goes out.
     */
    protected void onSegmentComplete(@NonNull StdSegment stdSegment, @NonNull StdSegmentResult result) {
        L.d("onSegmentComplete", stdSegment, "result", result);
    }

    //
    // StdManager Overrides
    //

    @Override
    public void onPoll(long pollSequence) {
        // Phase 1 may start a background query and return at once; phase 2 then runs on the
        // current registrations, so navigator status is refreshed every poll even while a query is
        // pending.
        super.onPoll(pollSequence);

        checkRefreshSegmentsPhase1();
        checkRefreshSegmentsPhase2();
    }

    /**
     * Starts the three intent listeners with the manager's context; any listener added here needs
     * a matching stop in onStop.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Context context = getContext();
        mTestReceiver.start(context);
        mStdCrumbNavigatorListener.start(context);
        mShareSiteDataStoreListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        mTestReceiver.stop();
        mStdCrumbNavigatorListener.stop();
        mShareSiteDataStoreListener.stop();
    }

    //
    // Implementation
    //

    @SuppressLint("StaticFieldLeak")
    private void checkRefreshSegmentsPhase1() {
        // Captured as finals under the lock so the background task can read them after the lock is
        // released.
        final StdValue.Known latValue;
        final StdValue.Known lonValue;
        synchronized (ML) {
            // Outside a live session every segment is deregistered and the time reset to 0, so the
            // next live session starts fresh.
            if (!StdSessionManager.get().isLive()) {
                deregisterAllSegments();
                ML.lastNearbySegmentCheckTimeMs = 0;
                return;
            }

            // A zero time marks a new live session, so earlier results and completed ids are
            // dropped; until a position is known the time stays 0, so this clearing repeats on
            // each poll.
            if (ML.lastNearbySegmentCheckTimeMs == 0) {
                ML.completedSegmentIds.clear();
                ML.results.clear();
            }

            // Throttles queries: a query at uptime 100000 ms means a poll at 120000 only runs
            // phase 2, while a poll once 30000 ms have elapsed may query again.
            if ((ML.lastNearbySegmentCheckTimeMs != 0) && !TimePeriod.upTimeHasElapsed(ML.lastNearbySegmentCheckTimeMs, 30000)) {
                checkRefreshSegmentsPhase2();
                return;
            }

            latValue = StdApp.getValue(DEFN_LAT).asKnown(false);
            lonValue = StdApp.getValue(DEFN_LON).asKnown(false);
            // Without both coordinates no query runs and the time is not stamped, so the next poll
            // tries again.
            if (latValue == null || lonValue == null) {
                L.v("checkRefreshSegmentsPhase1 no location, go to phase 2");
                checkRefreshSegmentsPhase2();
                return;
            }
            // Stamped before the task starts so polls during the query are throttled and no second
            // task starts in the same window.
            ML.lastNearbySegmentCheckTimeMs = TimePeriod.upTimeMs();
        }

        L.v(">> AsyncTask executeOnExecutor in checkRefreshSegmentsPhase1");
        // The query and segment loading run on the shared thread pool; onPostExecute runs
        // afterwards on the main thread, as AsyncTask does.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected @NonNull Boolean doInBackground(Void... params) {
                long startTimeMs = TimePeriod.upTimeMs();
                L.v("<< AsyncTask doInBackground in checkRefreshSegmentsPhase1");

                double lat = latValue.getValue();
                double lon = lonValue.getValue();

                // The ruler is built once from the first query's latitude and reused for all later
                // distance checks.
                CheapRuler cheapRuler = getCheapRuler(lat);
                StdDatabase db = StdDatabaseManager.db();
                final StdCrumbNavigatorManager navMgr = StdCrumbNavigatorManager.get();

                // Candidate rows for this position and radius; each is rechecked against its start
                // point below.
                List<StdSegmentDao> segmentDaos = StdSegmentDao.query(db, lat, lon, NEARBY_SEGMENT_THRESHOLD_M);

                Context context = getContext();
                boolean madeChange = false;
                for (StdSegmentDao dao : segmentDaos) {
                    // Distance from the current position to the segment's start; a start 1700 m
                    // away is skipped as too far, while one at 900 m goes on.
                    double distanceM = cheapRuler.distance(lat, lon, dao.getStartLat(), dao.getStartLon());
                    if (distanceM > NEARBY_SEGMENT_THRESHOLD_M) {
                        L.v("checkRefreshSegmentsPhase1", dao, distanceM, "too far");
                        continue;
                    }

                    StdSegmentId stdSegmentId = dao.getStdSegmentId();

                    // The lock is held only for the lookup, so the building and loading below run
                    // without blocking polls and events.
                    synchronized (ML) {
                        if (ML.nearbySegments.containsKey(stdSegmentId)) {
                            L.v("checkRefreshSegmentsPhase1", dao, distanceM, "already registered");
                            continue;
                        }
                    }

                    // A segment is registered only if it can be built and its crumb definition
                    // loads; failures are only logged, so the same row is tried again on a later
                    // query.
                    StdSegment stdSegment = dao.createStdSegment();
                    if (stdSegment == null) {
                        L.e("checkRefreshSegmentsPhase1", dao, distanceM, "createStdSegment FAILED");
                    } else if (!stdSegment.loadStdCrumbDefn(context)) {
                        L.v("checkRefreshSegmentsPhase1", dao, distanceM, "loadStdCrumbDefn FAILED");
                    } else {
                        L.i("checkRefreshSegmentsPhase1", dao, distanceM);
                        synchronized (ML) {
                            ML.nearbySegments.put(stdSegmentId, new StdSegmentNearby(stdSegment, distanceM));
                            // Each new registration pushes the next query 30 seconds past this
                            // moment.
                            ML.lastNearbySegmentCheckTimeMs = TimePeriod.upTimeMs();
                        }
                        // Registers the segment's crumb under the same id, which phase 2 and the
                        // event handler use to look up its navigator.
                        navMgr.registerCrumb(stdSegmentId, stdSegment, stdSegment.getName());
                        madeChange = true;
                    }
                }

                L.v("checkRefreshSegmentsPhase1 took", TimePeriod.upTimeElapsedMs(startTimeMs), "ms for", segmentDaos.size(), "segments");

                // True only when at least one segment was added, which decides whether listeners
                // are told.
                return madeChange;
            }

            @Override
            protected void onPostExecute(@NonNull Boolean madeChange) {
                // Only added segments trigger an update broadcast; a query that finds nothing new
                // stays silent.
                if (madeChange) {
                    Listener.notifyNearbySegmentsUpdated(getContext());
                }
                L.v("<< AsyncTask onPostExecute in checkRefreshSegmentsPhase1, go to phase 2");
                // Refreshes distances right after the new registrations instead of waiting for the
                // next poll.
                checkRefreshSegmentsPhase2();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies each navigator's distance from start into its nearby record and its status into any
     * live record, and deregisters segments whose navigator is gone.
     */
    private void checkRefreshSegmentsPhase2() {
        synchronized (ML) {
            // Iterate over a copy, deregisterSegment removes entries from nearbySegments
            for (StdSegmentNearby nearby : new ArrayList<>(ML.nearbySegments.values())) {
                final StdSegment stdSegment = nearby.getSegment();
                final StdSegmentId stdSegmentId = stdSegment.getStdSegmentId();

                StdCrumbNavigator navigator = StdCrumbNavigatorManager.get().getCrumbNavigator(stdSegmentId);
                if (navigator == null) {
                    L.w("checkRefreshLiveSegments no crumb navigator", stdSegment);
                    deregisterSegment(stdSegment.getStdSegmentId());
                } else {
                    final StdCrumbNavigatorStatus navigatorStatus = navigator.getStdCrumbNavigatorStatus();
                    // Keeps the nearby distance current between queries, since the query only set
                    // it once at registration.
                    nearby.setDistanceM(navigatorStatus.getDistanceFromStart().asM());

                    StdSegmentLiveInfo stdSegmentLiveInfo = ML.liveSegments.get(stdSegmentId);
                    if (stdSegmentLiveInfo != null) {
                        // The final push broadcast fires once, on the transition: false before and
                        // true after the status update sends it, while true both times sends
                        // nothing.
                        boolean wasInFinalPush = stdSegmentLiveInfo.isInFinalPush();
                        stdSegmentLiveInfo.setStdCrumbNavigatorStatus(navigatorStatus);
                        if (!wasInFinalPush && stdSegmentLiveInfo.isInFinalPush()) {
                            Listener.notifySegmentFinalPush(getContext(), stdSegmentId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every registration, closing live ones and sending a cancel for each; returns early
     * when none exist, so no update is broadcast then.
     */
    private void deregisterAllSegments() {
        Context context = getContext();
        synchronized (ML) {
            if (ML.nearbySegments.isEmpty()) {
                return;
            }
            L.i("deregisterAllSegments", ML.nearbySegments.size(), "segments");
            for (StdSegmentNearby nearby : ML.nearbySegments.values()) {
                StdSegmentId stdSegmentId = nearby.getSegment().getStdSegmentId();
                L.v("deregisterAllSegments", stdSegmentId);

                // Remove segment from live segments
                final StdSegmentLiveInfo stdSegmentLiveInfo = ML.liveSegments.remove(stdSegmentId);
                if (stdSegmentLiveInfo != null) {
                    stdSegmentLiveInfo.close();
                    Listener.notifySegmentCanceled(context, stdSegmentId);
                }

                // The crumb is deregistered too, keeping the navigator manager's registrations in
                // step with nearbySegments.
                StdCrumbNavigatorManager.get().deregisterCrumb(stdSegmentId);
            }
            // Cleared after the loop rather than per entry because the loop iterates this map's
            // own values.
            ML.nearbySegments.clear();
        }
        // One update broadcast for the whole batch, sent after the lock is released.
        Listener.notifyNearbySegmentsUpdated(context);
    }

    /**
     * Removes one segment from the nearby and live maps and the navigator manager; unknown ids are
     * logged and ignored, so a second call for the same id does nothing.
     */
    private void deregisterSegment(@NonNull StdSegmentId stdSegmentId) {
        synchronized (ML) {
            if (!ML.nearbySegments.containsKey(stdSegmentId)) {
                L.i("deregisterSegment not found", stdSegmentId);
                return;
            }
            Context context = getContext();
            L.i("deregisterSegment", stdSegmentId);

            ML.nearbySegments.remove(stdSegmentId);

            // Remove segment from live segments
            final StdSegmentLiveInfo stdSegmentLiveInfo = ML.liveSegments.remove(stdSegmentId);
            if (stdSegmentLiveInfo != null) {
                stdSegmentLiveInfo.close();
                // A live effort is closed and canceled before the segment leaves the navigator
                // manager.
                Listener.notifySegmentCanceled(context, stdSegmentId);
            }

            StdCrumbNavigatorManager.get().deregisterCrumb(stdSegmentId);

            // Sent while the lock is still held, unlike the batch update in deregisterAllSegments.
            Listener.notifyNearbySegmentsUpdated(context);
        }
    }

    /**
     * The first caller fixes the ruler's latitude; later calls ignore their argument.
     */
    @NonNull
    private CheapRuler getCheapRuler(double lat) {
        synchronized (ML) {
            if (ML.cheapRuler == null) {
                L.i("getCheapRuler creating", lat);
                ML.cheapRuler = new CheapRuler(lat);
            }
            return ML.cheapRuler;
        }
    }

    //
    // StdCrumbNavigator.Listener
    //

    @NonNull
    private final StdCrumbNavigator.Listener mStdCrumbNavigatorListener = new StdCrumbNavigator.Listener() {
        // Handles navigator events for segment crumbs only; crumbs without a segment id and
        // segments missing from nearbySegments are ignored.
        @Override
        protected void onCrumbNavigationEvent(long timeMs, @NonNull StdCrumbId stdCrumbId, @NonNull StdCrumbNavigator.StdCrumbNavigationEvent event) {
            StdSegmentId stdSegmentId = stdCrumbId.getStdSegmentId();
            if (stdSegmentId == null) {
                return;
            }

            // The navigator is looked up by segment id, the same way phase 2 finds it, and passed
            // to the hooks.
            StdCrumbNavigator crumbNavigator = StdCrumbNavigatorManager.get().getCrumbNavigator(stdSegmentId);
            if (crumbNavigator == null) {
                L.e("<< StdCrumbNavigator onCrumbNavigationEvent no crumbNavigator", timeMs, stdCrumbId, event);
                return;
            }

            L.v("<< StdCrumbNavigator onCrumbNavigationEvent", timeMs, stdCrumbId, event);

            synchronized (ML) {
                // Find the segment
                final StdSegmentNearby stdSegmentNearby = ML.nearbySegments.get(stdSegmentId);
                if (stdSegmentNearby == null) {
                    return;
                }

                final StdSegment stdSegment = stdSegmentNearby.getSegment();

                switch (event) {
                    // A start creates the live record with the event time as its start time, then
                    // runs the hook and broadcasts.
                    case STARTED: {
                        StdSegmentLiveInfo stdSegmentLiveInfo = new StdSegmentLiveInfo(getContext(),
                                TimeInstant.fromMs(timeMs), stdSegment);
                        ML.liveSegments.put(stdSegmentId, stdSegmentLiveInfo);
                        onSegmentStarted(timeMs, crumbNavigator, stdSegmentLiveInfo);
                        Listener.notifySegmentStarted(getContext(), stdSegmentId);
                        break;
                    }
                    // Completion turns the live record into a result; a segment with no live
                    // record is ignored. Order: close, store the result, write the lap message,
                    // write first-time leaderboard entries, run the hook, broadcast.
                    case COMPLETE: {
                        StdSegmentLiveInfo stdSegmentLiveInfo = ML.liveSegments.remove(stdSegmentId);
                        if (stdSegmentLiveInfo != null) {
                            stdSegmentLiveInfo.close();

                            TimeInstant startTime = stdSegmentLiveInfo.getStartTime();
                            TimeInstant endTime = TimeInstant.fromMs(timeMs);

                            StdSegmentResult result = new StdSegmentResult(stdSegmentId, stdSegment.getName(),
                                    startTime, endTime);
                            ML.results.add(result);

                            StdSessionManager stdSessionManager = StdSessionManager.get();

                            stdSessionManager.addMesg(StdFitUtils.encodeSegmentLapMesg(stdSegment, result));

                            // Leaderboard entries are written only the first time a segment
                            // completes in a session, one per effort type with a positive time;
                            // for example times of 0 and 300 seconds for two types write a single
                            // 300-second entry.
                            if (!ML.completedSegmentIds.contains(stdSegmentId)) {
                                ML.completedSegmentIds.add(stdSegmentId);
                                for (StdSegmentEffortType effortType : StdSegmentEffortType.VALUES) {
                                    int effortTimeSec = stdSegment.getEffortTimeSec(effortType);
                                    if (effortTimeSec > 0) {
                                        TimePeriod effortTime = TimePeriod.fromSeconds(effortTimeSec);
                                        stdSessionManager.addMesg(StdFitUtils.encodeSegmentLeaderboardEntryMesg(stdSegmentId, effortType, effortTime));
                                    }
                                }
                            }

                            onSegmentComplete(stdSegment, result);

                            Listener.notifySegmentCompleted(getContext(), result);
                        }
                        break;
                    }
                    // When the navigator reports the rider far from the start, the segment is
                    // deregistered, yet the state hook still runs with it.
                    case STATE_CHANGED: {
                        if (crumbNavigator.getStdCrumbNavigatorStatus().isFarFromStart()) {
                            deregisterSegment(stdSegment.getStdSegmentId());
                        }
                        onSegmentStateChanged(timeMs, crumbNavigator, stdSegment);
                        break;
                    }
                    case PROGRESS_NOTIFICATION: {
                        Listener.notifySegmentProgress(getContext(), stdSegmentId);
                        break;
                    }
                    // Leaving the route drops the segment, which also cancels a live effort.
                    case OFF_ROUTE: {
                        deregisterSegment(stdSegment.getStdSegmentId());
                    }
                }
            }
        }
    };

    //
    // ShareSiteDataStore.Listener
    //

    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {

        // Only share sites that map to a segment provider trigger a sync, and only for that
        // provider.
        @Override
        protected void onAuthChanged(@NonNull ShareSiteType shareSiteType) {
            StdSegmentProviderType providerType = StdSegmentProviderType.fromShareSiteType(shareSiteType);
            if (providerType == null) {
                return;
            }

            L.i("<< ShareSiteDataStore onAuthChanged", providerType);
            mSyncManager.syncProvider(providerType);
        }

    };

    //
    // Test receiver
    //

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Debug actions received as global intents: inject a result, delete stored segments, clear
        // results or dump stored segments to CSV.
        private static final String PREFIX = "com.ralrevio.bolt.service.StdSegmentManager.";

        static final String CSV = PREFIX + "CSV";

        static final String ADD_RESULT = PREFIX + "ADD_RESULT";

        static final String CLEAR_RESULTS = PREFIX + "CLEAR_RESULTS";

        static final String CLEAR_SEGMENTS = PREFIX + "CLEAR_SEGMENTS";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(ADD_RESULT);
            filter.addAction(CLEAR_RESULTS);
            filter.addAction(CLEAR_SEGMENTS);
            filter.addAction(CSV);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
                case ADD_RESULT: {
                    String providerKey = intent.getStringExtra("provider");
                    String segmentId = intent.getStringExtra("id");
                    String name = intent.getStringExtra("name");
                    float startSec = intent.getFloatExtra("startSec", 0f);
                    // Missing extras fall back to defaults: start 0 s, end 480 s, and a fixed
                    // provider key, segment id and name.
                    float endSec = intent.getFloatExtra("endSec", 8 * 60f);

                    if (providerKey == null) {
                        providerKey = "STRAVA";
                    }
                    if (segmentId == null) {
                        segmentId = "574115";
                    }
                    if (name == null) {
                        name = "Fake Name";
                    }

                    // An unknown provider key aborts without adding a result.
                    StdSegmentProviderType providerType = StdSegmentProviderType.fromKey(providerKey);

                    if (providerType == null) {
                        return;
                    }

                    StdSegmentId stdSegmentId = new StdSegmentId(providerType, segmentId);
                    // Both times count seconds from TimeInstant's reference, so the defaults put
                    // the end 480 seconds after the start.
                    TimeInstant startTime = TimeInstant.fromSecondsSinceRef(startSec);
                    TimeInstant endTime = TimeInstant.fromSecondsSinceRef(endSec);
                    StdSegmentResult result = new StdSegmentResult(stdSegmentId, name, startTime, endTime);
                    synchronized (ML) {
                        ML.results.add(result);
                        Listener.notifySegmentCompleted(getContext(), result);
                    }
                    break;
                }
                // Deletes locally stored segments through a fresh Strava provider; the locked
                // nearby and live state is not touched here.
                case CLEAR_SEGMENTS: {
                    Context context = getContext();
                    new StdSegmentProviderStrava(context).deleteAllLocal(context);
                    Listener.notifyNearbySegmentsUpdated(context);
                    break;
                }
                // Only results are cleared; completedSegmentIds keeps its ids, so leaderboard
                // entries are still not written again this session.
                case CLEAR_RESULTS: {
                    synchronized (ML) {
                        ML.results.clear();
                    }
                    Listener.notifyNearbySegmentsUpdated(getContext());
                    break;
                }
                // Does nothing when there is no routes folder; otherwise rows are written in the
                // query callback, one per stored segment.
                case CSV: {
                    if (StdFileManager.get().getRoutesFolder() == null) {
                        return;
                    }
                    StdSegmentDao.queryAll(new StdSegmentDao.QueryAllCallback() {
                        @SuppressLint("SdCardPath")
                        @Override
                        public void onComplete(@NonNull List<StdSegmentDao> stdSegmentDaos) {
                            CsvLogger.Builder builder = new CsvLogger.Builder(new File("/sdcard/StdSegmentDao.csv"), false);
                            builder.addColumn("StdSegmentId");
                            builder.addColumn("DistanceM");
                            builder.addColumn("EffortTimeSec-KOM");
                            builder.addColumn("EffortTimeSec-PR");
                            builder.addColumn("EffortTimeSec-GOAL");

                            // Any write failure is printed and the rest of the export is
                            // abandoned.
                            try {
                                CsvLogger csvLogger = builder.build();

                                for (StdSegmentDao dao : stdSegmentDaos) {
                                    csvLogger.setCell("StdSegmentId", dao.getStdSegmentId());
                                    csvLogger.setCell("DistanceM", dao.getDistanceM());
                                    csvLogger.setCell("EffortTimeSec-KOM", dao.getEffortTimeSec(StdSegmentEffortType.KOM));
                                    csvLogger.setCell("EffortTimeSec-PR", dao.getEffortTimeSec(StdSegmentEffortType.PR));
                                    csvLogger.newLine();
                                }

                                csvLogger.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        }
    };

    //
    // Listener
    //

    public static class Listener extends LocalIntentListener {

        /**
         * Action names are this prefix plus a suffix with no separator; the notify methods are
         * private, so only this manager sends these actions.
         */
        private static final String PREFIX = "com.ralrevio.support.segments.StdSegmentManager";

        private static final String NEARBY_SEGMENTS_UPDATED = PREFIX + "NEARBY_SEGMENTS_UPDATED";

        private static final String SEGMENT_STARTED = PREFIX + "SEGMENT_STARTED";

        private static final String SEGMENT_COMPLETED = PREFIX + "SEGMENT_COMPLETED";

        private static final String SEGMENT_CANCELED = PREFIX + "SEGMENT_CANCELED";

        private static final String SEGMENT_FINAL_PUSH = PREFIX + "SEGMENT_FINAL_PUSH";

        private static final String SEGMENT_PROGRESS = PREFIX + "SEGMENT_PROGRESS";

        /**
         * Empty hooks; subclasses override only the events they need.
         */
        protected void onNearbySegmentsUpdated() {
        }

        protected void onSegmentStarted(@NonNull StdSegmentId stdSegmentId) {
        }

        protected void onSegmentFinalPush(@NonNull StdSegmentId stdSegmentId) {
        }

        protected void onSegmentProgress(@NonNull StdSegmentId stdSegmentId) {
        }

        protected void onSegmentCanceled(@NonNull StdSegmentId stdSegmentId) {
        }

        protected void onSegmentCompleted(@NonNull StdSegmentResult segmentResult) {
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(NEARBY_SEGMENTS_UPDATED);
            filter.addAction(SEGMENT_STARTED);
            filter.addAction(SEGMENT_COMPLETED);
            filter.addAction(SEGMENT_CANCELED);
            filter.addAction(SEGMENT_FINAL_PUSH);
            filter.addAction(SEGMENT_PROGRESS);
        }

        /**
         * Completion intents carry a whole result and the rest carry only a segment id; an intent
         * whose payload cannot be read back is logged and dropped.
         */
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case NEARBY_SEGMENTS_UPDATED:
                    onNearbySegmentsUpdated();
                    return;
                case SEGMENT_COMPLETED: {
                    StdSegmentResult segmentResult = StdSegmentResult.fromIntent(intent);
                    if (segmentResult == null) {
                        L.e("onReceive no segmentResult");
                        return;
                    }
                    onSegmentCompleted(segmentResult);
                    return;
                }
                default: {
                    StdSegmentId stdSegmentId = StdSegmentId.fromIntent(intent);
                    if (stdSegmentId == null) {
                        L.e("onReceive no segmentId");
                        return;
                    }
                    switch (action) {
                        case SEGMENT_STARTED:
                            onSegmentStarted(stdSegmentId);
                            break;
                        case SEGMENT_FINAL_PUSH:
                            onSegmentFinalPush(stdSegmentId);
                            break;
                        case SEGMENT_PROGRESS:
                            onSegmentProgress(stdSegmentId);
                            break;
                        case SEGMENT_CANCELED:
                            onSegmentCanceled(stdSegmentId);
                            break;
                    }
                }
            }
        }

        private static void notifyNearbySegmentsUpdated(@NonNull Context context) {
            Intent intent = new Intent(NEARBY_SEGMENTS_UPDATED);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Each segment event packs its id with populateIntent, which onReceive reads back through
         * StdSegmentId.fromIntent.
         */
        private static void notifySegmentStarted(@NonNull Context context, @NonNull StdSegmentId stdSegmentId) {
            Intent intent = new Intent(SEGMENT_STARTED);
            stdSegmentId.populateIntent(intent);
            sendLocalBroadcast(context, intent);
        }

        private static void notifySegmentFinalPush(@NonNull Context context, @NonNull StdSegmentId stdSegmentId) {
            Intent intent = new Intent(SEGMENT_FINAL_PUSH);
            stdSegmentId.populateIntent(intent);
            sendLocalBroadcast(context, intent);
        }

        private static void notifySegmentProgress(@NonNull Context context, @NonNull StdSegmentId stdSegmentId) {
            Intent intent = new Intent(SEGMENT_PROGRESS);
            stdSegmentId.populateIntent(intent);
            sendLocalBroadcast(context, intent);
        }

        private static void notifySegmentCanceled(@NonNull Context context, @NonNull StdSegmentId stdSegmentId) {
            Intent intent = new Intent(SEGMENT_CANCELED);
            stdSegmentId.populateIntent(intent);
            sendLocalBroadcast(context, intent);
        }

        /**
         * The result is written into the intent and rebuilt in onReceive by
         * StdSegmentResult.fromIntent before onSegmentCompleted sees it.
         */
        private static void notifySegmentCompleted(@NonNull Context context, @NonNull StdSegmentResult segmentResult) {
            Intent intent = new Intent(SEGMENT_COMPLETED);
            segmentResult.populateIntent(intent);
            sendLocalBroadcast(context, intent);
        }

    }
}
