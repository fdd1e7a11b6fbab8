/*
 * Keeps a map of nearby live-track riders, keyed by cloud rider id, and refreshes it from the
 * cloud while the user records a workout with live tracking on. Each poll runs the current state
 * object, which moves between disabled, enabled and tracking based on login, the live track
 * setting and whether a live workout exists; the disabled state empties the map. While tracking, a
 * poll at a multiple of 30 seconds sends a nearby query around the last known location, and the
 * callback merges the answer into the map and broadcasts a change. A share-site auth listener
 * starts a pull on login and clears the map on logout. The map and the busy flag are touched only
 * while holding the lock object.
 */
package com.ralrevio.support.livetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.CloudLiveTrackRider;
import com.ralrevio.support.cloud.CloudObject;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Fetches and manages a list of nearby live track riders.
 */
public class StdLiveTrackNearbyRiderManager extends StdManager {

    private static final Logger L = new Logger("StdLiveTrackNearbyRiderManager");

    /**
     * Its fields are read and written only while synchronized on the lock instance, which also
     * serves as the monitor.
     */
    private static class MustLock {

        /**
         * True while a nearby request is in flight, so a second pull from a poll or the auth
         * callback returns early; cleared in the request callback after phase 2.
         */
        boolean pullingNearbyRiders;

        /**
         * Keyed by cloud rider id; each value keeps the local id it got when first seen.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, CloudLiveTrackRider> riders = new HashMap<>();
    }

    @NonNull
    private final MustLock lock = new MustLock();

    // ------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------

    private abstract class State {

        /**
         * A value of -1 means the state has not been polled yet; the first poll stores its time,
         * so later polls pass elapsed seconds, e.g. polls at 100 and 130 give 0 and 30.
         */
        long stateStartTimeSec = -1;

        void onPoll(long timeSec) {
            if (stateStartTimeSec == -1) {
                stateStartTimeSec = timeSec;
            }

            onStatePoll(timeSec - stateStartTimeSec);
        }

        abstract void onStatePoll(long stateTimeSec);
    }

    private class State_Disabled extends State {

        private final Logger L = new Logger("StdLiveTrackNearbyRiderManager-Disabled");

        @Override
        void onStatePoll(long stateTimeSec) {
            // Runs on every poll in this state, so riders left from an earlier tracking session
            // are dropped and the map stays empty until tracking resumes.
            synchronized (lock) {
                lock.riders.clear();
            }

            // Both a cloud id in the data store and the live track setting are needed; the new
            // state acts from the next poll on.
            if (mShareSiteDataStore.getCloudId() == null) {
                // nothing to do
            } else if (!StdCfgManager.get().isUserLiveTrackEnabled()) {
                // nothing to do
            } else {
                L.v("onPoll enabled");
                mState = new State_Enabled();
            }
        }
    }

    private class State_Enabled extends State {

        private final Logger L = new Logger("StdLiveTrackNearbyRiderManager-Enabled");

        @Override
        void onStatePoll(long stateTimeSec) {
            if (mShareSiteDataStore.getCloudId() == null) {
                L.v("onPoll user logged off");
                mState = new State_Disabled();

            } else if (!StdCfgManager.get().isUserLiveTrackEnabled()) {
                L.v("onPoll user disabled live tracking");
                mState = new State_Disabled();

            } else if (getLiveStdWorkoutId() != null) {
                // Either workout source reporting a live workout is enough; nearby pulls happen
                // only in the tracking state.
                mState = new State_Tracking();

            } else {
                // still in State_Enabled
            }
        }
    }

    private class State_Tracking extends State {

        private final Logger L = new Logger("StdLiveTrackNearbyRiderManager-Tracking");

        @Override
        void onStatePoll(long stateTimeSec) {
            // The cloud id is not checked here; phase 1 checks it again before each request.
            if (!StdCfgManager.get().isUserLiveTrackEnabled()) {
                L.v("onPoll user disabled live tracking");
                mState = new State_Disabled();

            } else if (getLiveStdWorkoutId() == null) {
                L.v("onPoll workout stopped");
                mState = new State_Enabled();

            } else {
                // still in State_Tracking
            }
        }
    }

    @NonNull
    private final ShareSiteDataStore mShareSiteDataStore;

    /**
     * Incremented only under the lock in phase 2, so each newly seen rider gets a distinct, rising
     * id for the manager's lifetime; removed ids are not handed out again.
     */
    private int mNextRiderId = 0;

    @NonNull
    public List<CloudLiveTrackRider> getNearbyRiders() {
        synchronized (lock) {
            // A copy is built under the lock, so callers can iterate it while the map keeps
            // changing.
            return new Array<CloudLiveTrackRider>(lock.riders.values());
        }
    }

    @Override
    public void onPoll(long timeSec) {
        // The state runs first, so a move into tracking on this poll already counts for the pull
        // check below.
        mState.onPoll(timeSec);

        // Runs only while tracking, on polls whose time is an exact multiple of 30 seconds. A poll
        // that skips that second skips the pull for that cycle.
        if ((timeSec % 30) == 0 && mState instanceof State_Tracking) {
            checkPullNearbyRidersPhase1();
        }
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    public void onStart() {
        L.d("onStart");
        // Auth events reach this manager only between onStart and onStop.
        mShareSiteDataStoreListener.start(getContext());
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    public void onStop() {
        L.d("onStop");
        mShareSiteDataStoreListener.stop();
    }

    // ------------------------------------------------------------------------------
    // NearbyRiders
    // ------------------------------------------------------------------------------

    private void checkPullNearbyRidersPhase1() {

        // Have we logged in?
        CloudId cloudId = CloudId.getCurrent(getContext());
        // Returning here, before the busy flag is set, lets a later poll retry.
        if (cloudId == null) {
            L.v("checkPullNearbyRidersPhase1 no cloud id");
            return;
        }

        // Have we got a location?
        final Location location = GpsConnector.getLastKnownLocation(getContext());
        if (location == null) {
            L.v("checkPullNearbyRidersPhase1 no location");
            return;    // no location
        }

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        // Search radius in meters: 100000 m is 100 km.
        final double maxDistanceMeters = 100000; // 100Km

        // Check and set happen under one lock, so only one request is in flight; a caller that
        // finds it busy drops its pull instead of queuing it.
        synchronized (lock) {
            if (lock.pullingNearbyRiders) {
                L.w("checkPullNearbyRidersPhase1 busy");
                return;
            }

            lock.pullingNearbyRiders = true;
        }

        L.d(">> CloudLiveTrackRider sendGetNearby in checkPullNearbyRidersPhase1");

        CloudLiveTrackRider.sendGetNearby(cloudId, lat, lng, maxDistanceMeters,
                new CloudObject.CloudObjectsCallback<CloudLiveTrackRider>() {

                    @Override
                    public void onComplete(@NonNull NetResult netResult,
                                           @NonNull Array<CloudLiveTrackRider> nearbyRiders) {
                        // The result is only logged; phase 2 runs on failure too, with whatever
                        // list the callback passes.
                        L.de(netResult.success(),
                                "<< CloudLiveTrackRider onComplete in checkPullNearbyRidersPhase1", netResult, nearbyRiders.size());
                        // The merge finishes before the busy flag clears, so a new pull cannot
                        // start while this result is still being applied.
                        checkPullNearbyRidersPhase2(nearbyRiders);
                        synchronized (lock) {
                            lock.pullingNearbyRiders = false;
                        }
                    }
                });
    }

    /**
     * Reconciles the local map with the server list: unseen ids are added with a fresh local id,
     * existing entries keep their old object rather than the newer server copy, and ids missing
     * from the server are removed. Example: local {5,7}, server {7,9} gives 9 added with the next
     * local id, 7 kept as before, 5 removed.
     */
    private void checkPullNearbyRidersPhase2(@NonNull List<CloudLiveTrackRider> nearbyRidersOnServer) {
        L.d("checkPullNearbyRidersPhase2", nearbyRidersOnServer.size(), "riders on server");

        synchronized (lock) {

            // Add riders found on server that are not yet in the local list
            for (CloudLiveTrackRider riderOnServer : nearbyRidersOnServer) {

                int cloudRiderId = riderOnServer.getCloudRiderId();
                CloudLiveTrackRider liveTrackRiderInLocalList = lock.riders.get(cloudRiderId);

                if (liveTrackRiderInLocalList == null) { // New rider found on server
                    riderOnServer.setLocalRiderId(mNextRiderId++);
                    lock.riders.put(cloudRiderId, riderOnServer);
                }
            }

            // Remove riders from local list that no longer exist on server
            for (Iterator<Map.Entry<Integer, CloudLiveTrackRider>> iterator = lock.riders.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, CloudLiveTrackRider> entry = iterator.next();
                CloudLiveTrackRider liveTrackRiderInLocalList = entry.getValue();

                // Linear search of the server list for each local entry, so the cost is local size
                // times server size.
                boolean found = false;
                int cloudRiderId = liveTrackRiderInLocalList.getCloudRiderId();

                for (CloudLiveTrackRider riderOnServer : nearbyRidersOnServer) {
                    if (cloudRiderId == riderOnServer.getCloudRiderId()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    L.d("checkPullNearbyRidersPhase2 remove", liveTrackRiderInLocalList);
                    // Removing through the iterator keeps iteration valid; removing from the map
                    // directly here would throw ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }

        // Sent after the lock is released and after every merge, even when nothing changed.
        Listener.notifyNearbyRidersChanged(getContext());
    }

    /**
     * Starts disabled; reassigned only from within the states' onStatePoll.
     */
    @NonNull
    private State mState = new State_Disabled();

    @Nullable
    private StdWorkoutId getLiveStdWorkoutId() {
        // ELEMNT is asked first, then LOCAL; the first non-null id wins.
        StdWorkoutId trackingStdWktId = StdWorkoutLiveStateManager.get().getLiveStdWorkoutId(StdWorkoutLiveStateManager.StdWorkoutLiveSource.ELEMNT);

        if (trackingStdWktId != null) {
            return trackingStdWktId;
        }

        trackingStdWktId = StdWorkoutLiveStateManager.get().getLiveStdWorkoutId(StdWorkoutLiveStateManager.StdWorkoutLiveSource.LOCAL);

        if (trackingStdWktId != null) {
            return trackingStdWktId;
        }

        return null;
    }

    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {

        @Override
        protected void onAuthSet(@NonNull ShareSiteType site) {
            if (site.isWahoo()) {
                L.d("<< ShareSiteDataStore onAuthSet", site);
                // This pull skips the tracking-state and 30-second checks but still faces the
                // cloud id, location and busy checks.
                checkPullNearbyRidersPhase1();
            }
        }

        @Override
        protected void onAuthDel(@NonNull ShareSiteType site) {
            if (site.isWahoo()) {
                L.d("<< ShareSiteDataStore onAuthDel", site);
                // Clearing and broadcasting both happen while holding the lock.
                synchronized (lock) {
                    lock.riders.clear();
                    Listener.notifyNearbyRidersChanged(getContext());
                }
            }
        }
    };

    public StdLiveTrackNearbyRiderManager(@NonNull Context context) {
        super(context);
        mShareSiteDataStore = new ShareSiteDataStore(context);
    }

    @SuppressLint("StaticFieldLeak")
    private static StdLiveTrackNearbyRiderManager sInstance = null;

    @NonNull
    public static synchronized StdLiveTrackNearbyRiderManager get() {
        // Fetched lazily from StdApp on first call; the method is synchronized so concurrent first
        // calls fetch only once.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdLiveTrackNearbyRiderManager.class);
        }
        return sInstance;
    }


    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "StdLiveTrackNearbyRiderManager";

        /**
         * The prefix and suffix are joined with no separator.
         */
        private static final String NEARBY_RIDERS_CHANGED = PREFIX + "NEARBY_RIDERS_CHANGED";


        /**
         * Hook for subclasses; the default does nothing, and receivers read the new list through
         * getNearbyRiders.
         */
        protected void onNearbyRidersChanged() {

        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Actions other than the one registered in populateFilter are ignored.
            switch (action) {
                case NEARBY_RIDERS_CHANGED:
                    onNearbyRidersChanged();
                    break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(NEARBY_RIDERS_CHANGED);
        }

        //
        // Local Broadcast
        //

        private static void notifyNearbyRidersChanged(@NonNull Context context) {
            // Delivered through LocalIntentListener.sendLocalBroadcast to listeners whose filter
            // holds this action.
            sendLocalBroadcast(context, new Intent(NEARBY_RIDERS_CHANGED));
        }
    }
}
