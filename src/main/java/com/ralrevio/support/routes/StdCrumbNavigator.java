/*
 * Tracks a stream of locations against a list of crumbs and reports where the user is relative to
 * that route. Each public call takes the MustLock monitor and hands the location to the current
 * State object. That state's processLocation measures distance and heading to crumb 0 or to route
 * segments through the shared CheapRuler, and may call setState to install the next State. Every
 * setState broadcasts STATE_CHANGED through Listener, and the states also broadcast STARTED,
 * PROGRESS_NOTIFICATION, OFF_ROUTE and COMPLETE. getStdCrumbNavigatorStatus reads the current
 * State under the same lock to build a snapshot.
 */
package com.ralrevio.support.routes;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.gps.CheapRuler;
import com.ralrevio.support.intents.LocalIntentListener;

import java.util.PriorityQueue;

/**
 * State machine that follows a stream of locations relative to a StdCrumbDefn:
 * FAR -> NEAR -> VERY_NEAR -> ON_APPROACH -> ON_ROUTE, with OFF_ROUTE when the
 * location leaves the route. Events are sent as local broadcasts, see {@link Listener}.
 */
public class StdCrumbNavigator {

    /**
     * Coarse state reported in status snapshots. ON_APPROACH also reports VERY_NEAR, ON_ROUTE
     * reports ON_CRUMB and OFF_ROUTE reports OFF_CRUMB, so one value can cover two internal
     * states.
     */
    public enum StdCrumbNavigatorState {
        FAR,
        NEAR,
        VERY_NEAR,
        ON_CRUMB,
        OFF_CRUMB,
        ;
        
        /**
         * @return true if in the FAR state
         */
        public boolean isFarFromStart() {
            return this == FAR;
        }
        
        /**
         * @return true if in the VERY_NEAR state
         */
        public boolean isVeryNearStart() {
            return this == VERY_NEAR;
        }
        
        /**
         * @return true if in the ON_CRUMB state
         */
        public boolean isOnCrumb() {
            return this == ON_CRUMB;
        }
    }
    
    /**
     * Carried in each NAV_EVENT broadcast. setState sends STATE_CHANGED on every call, while
     * STARTED, COMPLETE and OFF_ROUTE are each sent before the state change that goes with them.
     */
    public enum StdCrumbNavigationEvent {
        STARTED,
        COMPLETE,
        STATE_CHANGED,
        PROGRESS_NOTIFICATION, // at 25%, 50% and 75% of the route
        OFF_ROUTE,
        ;
    }
    
    /**
     * Both sender and receiver of navigation events: the static notify method packs crumb id,
     * event and time into a NAV_EVENT intent, and a registered subclass gets them back through
     * onCrumbNavigationEvent.
     */
    public static class Listener extends LocalIntentListener {
        
        private static final String PREFIX = "com.ralrevio.support.routes.StdCrumbNavigator.";
        
        /**
         * The only action this listener sends and adds to its filter.
         */
        private static final String NAV_EVENT = PREFIX + "NAV_EVENT";
        
        //----------------
        // notifications
        //----------------
        
        private static void notifyCrumbNavigationEvent(
                @NonNull Context context, long timeMs, 
                @NonNull StdCrumbId crumbId, @NonNull StdCrumbNavigationEvent event) {
            Intent intent = new Intent(NAV_EVENT);
            // The crumb id is written by StdCrumbId itself so that StdCrumbId.fromIntent in
            // onReceive can read it back.
            crumbId.populateIntent(intent);
            // The enum is stored as a Serializable extra and read back with getSerializableExtra.
            intent.putExtra("crumbEvent", event);
            intent.putExtra("timeMs", timeMs);
            sendLocalBroadcast(context, intent);
        }

        //-------------
        // callbacks
        //-------------

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(NAV_EVENT)) {
                StdCrumbId crumbId = StdCrumbId.fromIntent(intent);
                StdCrumbNavigationEvent event = (StdCrumbNavigationEvent) intent.getSerializableExtra("crumbEvent");
                // A missing timeMs extra falls back to the receiving time instead of failing.
                long timeMs = intent.getLongExtra("timeMs", System.currentTimeMillis());
                // Broadcasts without a decodable crumb id or event are dropped silently, so the
                // hook always gets non-null arguments.
                if (crumbId == null || event == null) return;
                onCrumbNavigationEvent(timeMs, crumbId, event);   
            }
        }
        
        @Override
        protected void populateFilter(@NonNull IntentFilter f) {
            f.addAction(NAV_EVENT);
        }
        
        /**
         * Empty by default; subclasses override it to receive each decoded event.
         */
        protected void onCrumbNavigationEvent(long timeMs, @NonNull StdCrumbId crumbId, @NonNull StdCrumbNavigationEvent event) {}
        
    }
    
    /**
     * Immutable copy of a CheapRuler shortest-distance result, plus the segment it was found on
     * and whether it counts as along the route.
     */
    private static class ClosestPointResult {

        final double latitude;

        final double longitude;

        final double elevationM;

        final double distanceM;

        /**
         * Index of the crumb that ends the matched segment; segment k runs from crumb k-1 to crumb
         * k, and ON_ROUTE adopts this as its next crumb.
         */
        final int nextCrumbIndex;

        /**
         * True when the point is within the caller's distance limit and, on the first segment,
         * also lies between its two crumbs.
         */
        final boolean isAlongCrumb;

        ClosestPointResult(@NonNull CheapRuler.ShortestDistanceResult sd, int nextCrumbIndex, boolean isAlongCrumb) {
            this.latitude = sd.getLatitude();
            this.longitude = sd.getLongitude();
            this.elevationM = sd.getElevationM();
            this.distanceM = sd.getDistanceM();
            this.nextCrumbIndex = nextCrumbIndex;
            this.isAlongCrumb = isAlongCrumb;
        }
    }

    //---------
    // states
    //---------

    private abstract class State {

        /**
         * Set by the outer processLocation after each location, on whichever state is current once
         * that location is handled; 0 until then.
         */
        long updateTimeMs = 0;

        /**
         * Only VERY_NEAR assigns this, so every other state reports null in the status snapshot.
         */
        @Nullable
        Boolean isAlongCrumb = null;

        @NonNull
        abstract StdCrumbNavigatorState getState();

        /**
         * Default no-op; none of the states in this class override it.
         */
        void processPoll(long pollSequence) {
            // default is to ignore
        }

        /**
         * Pass a location to the state machine
         * @param timeMs timestamp in ms
         * @param lat latitude in degrees
         * @param lon longitude in degrees
         * @param bearing bearing in degrees
         */
        abstract void processLocation(long timeMs, double lat, double lon, double bearing);

        /**
         * Index of the crumb the state is heading for; every state except ON_ROUTE and OFF_ROUTE
         * returns 0.
         */
        abstract int getNextCrumbIndex();

        /**
         * @return the distance from the start of the StdCrumb in meters
         */
        abstract double distanceFromStartM();

        /**
         * Defaults to the next crumb's position; ON_ROUTE overrides both getters with the
         * projected point on the route.
         */
        double getLat() {
            return getNextCrumb().getLatDeg();
        }

        double getLon() {
            return getNextCrumb().getLonDeg();
        }

        /**
         * @return true if ON_ROUTE
         */
        boolean isLive() {
            return false;
        }

        @Nullable
        final Boolean isAlongCrumb() {
            return isAlongCrumb;
        }

        long getUpdateTimeMs() {
            return updateTimeMs;
        }

        @NonNull
        final StdCrumb getNextCrumb() {
            // Looks up getNextCrumbIndex in the definition, so that index must be valid there.
            return mStdCrumbDefn.getStdCrumb(getNextCrumbIndex());
        }

        @Override
        @NonNull
        public abstract String toString();
    }

    /**
     * Start state: waits until a location comes within 1600 m of crumb 0.
     */
    private class State_1_FAR extends State {

        /**
         * Straight-line metres from the last location to crumb 0; 0 until the first location.
         */
        double distanceToStart;

        @Override
        @NonNull
        StdCrumbNavigatorState getState() {
            return StdCrumbNavigatorState.FAR;
        }

        @Override
        void processLocation(long timeMs, double lat, double lon, double bearing) {
            distanceToStart = distanceToStart(lat, lon);
            // Entry needs 1600 m or less while NEAR only falls back at 1650 m, so locations
            // wandering around 1600 m don't bounce between the two states.
            if (distanceToStart <= 1600.0) { // 1 mile or less
                L.i("handleLocation distanceToStart", distanceToStart);
                setState(timeMs, new State_2_NEAR(distanceToStart));
            } else {
                L.v("handleLocation distanceToStart", distanceToStart, "ignore");
            }
        }

        @Override
        double distanceFromStartM() {
            return distanceToStart;
        }

        @Override
        int getNextCrumbIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "FAR";
        }
    }

    /**
     * Within about a mile of the start; waits for the user to come close and head towards crumb 0.
     */
    private class State_2_NEAR extends State {

        double distanceToStart;

        /**
         * Caps the very-near radius at the route length. Example: a 150 m route gives min(200,
         * 150) = 150 m.
         */
        final double veryNearThreshold;

        public State_2_NEAR(double distanceToStart) {
            this.distanceToStart = distanceToStart;
            // Reads the last crumb, so it relies on the definition having at least one crumb.
            StdCrumb endCrumb = mStdCrumbDefn.getStdCrumb(mStdCrumbDefn.getStdCrumbCount() - 1);
            double totalDistance = endCrumb.getDistanceM(0);
            veryNearThreshold = Math.min(200.0, totalDistance);
        }

        @Override
        @NonNull
        StdCrumbNavigatorState getState() {
            return StdCrumbNavigatorState.NEAR;
        }

        @Override
        void processLocation(long timeMs, double lat, double lon, double bearing) {
            distanceToStart = distanceToStart(lat, lon);
            // True when the bearing is within 90 degrees of the bearing from the location to crumb
            // 0.
            boolean movingTowardsStart = headingTowardsStart(lat, lon, bearing);

            if (distanceToStart <= veryNearThreshold && movingTowardsStart) {
                L.i("handleLocation distanceToStart", distanceToStart, "movingTowardsStart true");
                // The VERY_NEAR constructor already runs this location through its own
                // processLocation, which may call setState itself, for example to ON_APPROACH. The
                // check below keeps that newer state from being overwritten by veryNear.
                State_3_VERY_NEAR veryNear = new State_3_VERY_NEAR(timeMs, lat, lon, bearing);
                if (ML.state == this) {
                    setState(timeMs, veryNear);
                }
            } else if (distanceToStart >= (1600.0 + 50.0)) {
                L.i("handleLocation distanceToStart", distanceToStart, "movingTowardsStart",
                        movingTowardsStart);
                setState(timeMs, new State_1_FAR());
            } else {
                L.v("handleLocation distanceToStart", distanceToStart, "movingTowardsStart",
                        movingTowardsStart, "ignore");
            }
        }

        @Override
        double distanceFromStartM() {
            return distanceToStart;
        }

        @Override
        int getNextCrumbIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "NEAR";
        }
    }

    /**
     * Close to the start; decides whether the user is approaching crumb 0 from off the route while
     * moving in its direction.
     */
    private class State_3_VERY_NEAR extends State {

        double distanceToStart;

        public State_3_VERY_NEAR(long timeMs, double lat, double lon, double bearing) {
            // Handles the entry location at once, so the distance and isAlongCrumb are set, and
            // any further transition is already made, before the caller installs this state.
            processLocation(timeMs, lat, lon, bearing);
        }

        @Override
        @NonNull
        StdCrumbNavigatorState getState() {
            return StdCrumbNavigatorState.VERY_NEAR;
        }

        @Override
        void processLocation(long timeMs, double lat, double lon, double bearing) {
            distanceToStart = distanceToStart(lat, lon);
            boolean movingTowardsStart = headingTowardsStart(lat, lon, bearing);
            // Compares the bearing with the direction of the first segment, crumb 0 to crumb 1,
            // allowing 90 degrees either side.
            boolean movingInSameDirection = headingSameDirection(bearing, 0, 90.0);

            // Leaves at 250 m although entry needs 200 m or less, giving a hysteresis band.
            if (distanceToStart >= 250.0) {
                L.i("handleLocation distanceToStart", distanceToStart, "movingTowardsStart",
                        movingTowardsStart);
                setState(timeMs, new State_2_NEAR(distanceToStart));
            } else {
                // Searches segments from crumb 0 up to 1000 m along the route for a point under 30
                // m away; a match on the first segment must also fall between crumbs 0 and 1 to
                // count as along the route.
                ClosestPointResult cpr = closestPointOnCrumb(lat, lon, 0, 0.0, 1000.0, 30.0);
                if (cpr != null) {
                    isAlongCrumb = cpr.isAlongCrumb;
                } else {
                    // No matched segment, as when the route has only one crumb, is treated as not
                    // along the route.
                    isAlongCrumb = false;
                }

                // All four must hold: within 65 m, heading to crumb 0, roughly along the first
                // segment, and not already on a segment. Example: 50 m out, 20 degrees off the
                // start bearing, 40 off the first segment and 45 m from the route moves to
                // ON_APPROACH.
                if (distanceToStart <= 65.0 && movingTowardsStart && movingInSameDirection
                        && !isAlongCrumb) {
                    L.i("handleLocation distanceToStart", distanceToStart, "movingTowardsStart");
                    setState(timeMs, new State_4_ON_APPROACH(distanceToStart));
                } else {
                    L.v("handleLocation distanceToStart", distanceToStart, "movingTowardsStart",
                            movingTowardsStart, "ignore");
                }
            }
        }

        @Override
        double distanceFromStartM() {
            return distanceToStart;
        }

        @Override
        int getNextCrumbIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "VERY_NEAR";
        }
    }

    /**
     * Close to crumb 0; watches for the moment the user passes it while moving along the route.
     */
    private class State_4_ON_APPROACH extends State {

        double distanceToStart;

        private State_4_ON_APPROACH(double distanceToStart) {
            this.distanceToStart = distanceToStart;
        }

        @Override
        @NonNull
        StdCrumbNavigatorState getState() {
            return StdCrumbNavigatorState.VERY_NEAR;
        }

        @Override
        void processLocation(long timeMs, double lat, double lon, double bearing) {
            int crumbIndex = 0;
            // Same value distanceToStart would give, since crumbIndex is fixed at 0 here.
            distanceToStart = distanceTo(lat, lon, crumbIndex);

            boolean movingTowardsStart = headingTowards(lat, lon, bearing, crumbIndex);
            boolean movingInSameDirection = headingSameDirection(bearing, crumbIndex, 75.0);

            // Passing the start means crumb 0 is more than 90 degrees off the bearing while the
            // bearing is within 75 degrees of the first segment. Example: segment bearing 90, user
            // bearing 80, crumb 0 behind at 260 gives a 180 degree difference, so STARTED is sent.
            if (!movingTowardsStart && movingInSameDirection) {
                L.i("handleLocation distanceToStart", distanceToStart, "target passed");
                Listener.notifyCrumbNavigationEvent(
                        mContext, timeMs, mStdCrumbId, StdCrumbNavigationEvent.STARTED);
                // As in NEAR, the new state handles this location in its constructor and may
                // already have replaced itself, for example with OFF_ROUTE, so setState runs only
                // if this state is still current.
                State_5_ON_ROUTE onRoute = new State_5_ON_ROUTE(timeMs, lat, lon, bearing, crumbIndex);
                if (ML.state == this) {
                    setState(timeMs, onRoute);
                }
            } else {
                L.v("handleLocation distanceToStart", distanceToStart,
                        "target approaching");
            }
        }

        @Override
        double distanceFromStartM() {
            return distanceToStart;
        }

        @Override
        int getNextCrumbIndex() {
            return 0;
        }

        @Override
        @NonNull
        public String toString() {
            return "ON_APPROACH";
        }
    }

    /**
     * Following the route: tracks the next crumb and projected point, detects leaving the route
     * and passing the end, and raises progress events.
     */
    private class State_5_ON_ROUTE extends State {

        /**
         * Index of the crumb ending the segment last matched; starts at the index passed in, which
         * is 0 from ON_APPROACH.
         */
        int crumbIndex;

        double lat;

        double lon;

        /**
         * Route metres covered: the next crumb's getDistanceM(0) minus the straight-line distance
         * to that crumb.
         */
        double distanceFromStart;

        @NonNull
        final PriorityQueue<Double> progressNotifications = new PriorityQueue<>();

        private State_5_ON_ROUTE(long timeMs, double lat, double lon, double bearing, int crumbIndex) {
            this.crumbIndex = crumbIndex;
            int lastCrumbIndex = mStdCrumbDefn.getStdCrumbCount() - 1;
            StdCrumb endCrumb = mStdCrumbDefn.getStdCrumb(lastCrumbIndex);
            double totalDistance = endCrumb.getDistanceM(0);

            // On a zero-length route the queue stays empty, so the division by that length below
            // never produces an event.
            if (totalDistance > 0) {
                progressNotifications.add(0.25);
                progressNotifications.add(0.50);
                progressNotifications.add(0.75);
            }

            processLocation(timeMs, lat, lon, bearing); // process this location
        }

        @Override
        @NonNull
        StdCrumbNavigatorState getState() {
            return StdCrumbNavigatorState.ON_CRUMB;
        }

        @Override
        void processLocation(long timeMs, double lat, double lon, double bearing) {
            // Searches from the segment before the current one, so a location slightly behind the
            // last match still lands on a segment; at crumb 0 there is no earlier one.
            final int prevCrumbIndex = (crumbIndex == 0) ? 0 : crumbIndex - 1;
            // A close match may end the search once 100 m past the start crumb, the search stops
            // 500 m past it, and close means under 30 m.
            ClosestPointResult cpr = closestPointOnCrumb(lat, lon, prevCrumbIndex, 100.0, 500.0, 30.0);
            int lastCrumbIndex = mStdCrumbDefn.getStdCrumbCount() - 1;
            // Off route when no segment matched, or the nearest point is over 30 m away on any
            // segment except the last. Example: 45 m from the segment ending at crumb 3 of 10
            // sends OFF_ROUTE; the same 45 m on the final segment is kept.
            if (cpr == null ||
                    ((cpr.distanceM > 30.0) && (cpr.nextCrumbIndex != lastCrumbIndex))) {
                Listener.notifyCrumbNavigationEvent(
                        mContext, timeMs, mStdCrumbId, StdCrumbNavigationEvent.OFF_ROUTE);
                // Passes the index and distance from before this update, so OFF_ROUTE reports
                // where the route was left.
                setState(timeMs, new State_6_OFF_ROUTE(crumbIndex, distanceFromStart));
                return;
            }

            StdCrumb endCrumb = mStdCrumbDefn.getStdCrumb(lastCrumbIndex);
            double totalDistance = endCrumb.getDistanceM(0);

            crumbIndex = cpr.nextCrumbIndex;
            // Example: next crumb at 800 m along the route and 120 m away gives 680 m.
            distanceFromStart = mStdCrumbDefn.getStdCrumb(crumbIndex).getDistanceM(0)
                    - distanceTo(lat, lon, crumbIndex);
            // Stores the projected point on the route, not the raw location, for getLat and
            // getLon.
            this.lat = cpr.latitude;
            this.lon = cpr.longitude;

            // Completion needs the final segment matched and the end crumb more than 90 degrees
            // off the bearing, meaning the user has passed it.
            if (lastCrumbIndex == crumbIndex) {
                if (!headingTowards(lat, lon, bearing, crumbIndex)) {
                    Listener.notifyCrumbNavigationEvent(
                            mContext, timeMs, mStdCrumbId, StdCrumbNavigationEvent.COMPLETE);
                    setState(timeMs, new State_1_FAR());
                }
            }

            // Example: 680 m of a 2000 m route is 0.34, so the 0.25 threshold fires. Only one
            // threshold is checked per location, so a jump from 0.2 to 0.6 fires 0.25 now and 0.5
            // on a later location.
            double progress = distanceFromStart / totalDistance;
            Double eventProgress = progressNotifications.peek();
            if (eventProgress != null && eventProgress <= progress) {
                progressNotifications.poll();
                Listener.notifyCrumbNavigationEvent(
                        mContext, timeMs, mStdCrumbId, StdCrumbNavigationEvent.PROGRESS_NOTIFICATION);
            }
        }

        @Override
        double distanceFromStartM() {
            return distanceFromStart;
        }

        @Override
        int getNextCrumbIndex() {
            return crumbIndex;
        }

        @Override
        boolean isLive() {
            return true;
        }

        @Override
        double getLat() {
            return lat;
        }

        @Override
        double getLon() {
            return lon;
        }

        @Override
        @NonNull
        public String toString() {
            return "ON_ROUTE";
        }
    }

    /**
     * Entered when the route is lost; the next location always sends the navigator back to FAR.
     */
    private class State_6_OFF_ROUTE extends State {

        /**
         * Crumb index held when the route was left, reported as the next crumb.
         */
        final int targetIndex;

        double distanceFromStart;

        private State_6_OFF_ROUTE(int targetIndex, double distanceFromStart) {
            this.targetIndex = targetIndex;
            this.distanceFromStart = distanceFromStart;
        }

        @Override
        @NonNull
        StdCrumbNavigatorState getState() {
            return StdCrumbNavigatorState.OFF_CRUMB;
        }

        @Override
        void processLocation(long timeMs, double lat, double lon, double bearing) {
            // Replaces the route distance with straight-line metres to crumb 0 just before this
            // state is swapped for FAR.
            distanceFromStart = distanceToStart(lat, lon);
            L.i("handleLocation distanceToStart", distanceFromStart);
            setState(timeMs, new State_1_FAR());
        }

        @Override
        double distanceFromStartM() {
            return distanceFromStart;
        }

        @Override
        int getNextCrumbIndex() {
            return targetIndex;
        }

        @Override
        @NonNull
        public String toString() {
            return "OFF_ROUTE";
        }
    }

    //------------
    // MustLock
    //------------

    private class MustLock {

        /**
         * Every navigator starts in FAR.
         */
        @NonNull
        State state = new State_1_FAR();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Logger L = new Logger("StdCrumbNavigator");

    @NonNull
    private final Context mContext;

    @NonNull 
    private final StdCrumbDefn mStdCrumbDefn;

    @NonNull
    private final StdCrumbId mStdCrumbId;

    /**
     * for logging only.
     */
    @NonNull 
    private final String mLogTag;

    @NonNull
    private final CheapRuler mCheapRuler;

    public StdCrumbNavigator(@NonNull Context context, @NonNull StdCrumbDefn stdCrumbDefn, @NonNull String logTag) {
        mContext = context;
        mStdCrumbDefn = stdCrumbDefn;
        mStdCrumbId = stdCrumbDefn.getStdCrumbId();
        mLogTag = logTag;

        // With no crumbs, a ruler at latitude 0 is used and an assertion is logged; the states
        // index crumb 0 and the last crumb, so they rely on a non-empty definition.
        if (mStdCrumbDefn.getStdCrumbCount() > 0) {
            CheapRuler cheapRuler = new CheapRuler(mStdCrumbDefn.getStdCrumb(0).getLatDeg());
            mCheapRuler = cheapRuler;
        } else {
            mCheapRuler = new CheapRuler(0.0);
            Logger.assert_("StdCrumbDefn doesn't have any locations!");
        }
    }

    /**
     * @return the log tag and current state, for logging
     */
    @Override @NonNull
    public String toString() {
        synchronized (ML) {
            return "StdCrumbNavigator [tag=" + mLogTag + " state=" + ML.state + "]";
        }
    }

    /**
     * Passes a poll to the current state.
     * @param pollSequence the poll count StdManager.onPoll passes on (seconds since polling began)
     */
    public void processPoll(long pollSequence) {
        synchronized (ML) {
            ML.state.processPoll(pollSequence);
        }
    }

    /**
     * Passes a location to the current state and records its time.
     * 
     * @param timeMs timestamp in ms
     * @param lat in degrees
     * @param lon in degrees
     * @param bearing in degrees
     */
    public void processLocation(long timeMs, double lat, double lon, double bearing) {
        // Coordinates and bearing are normalised with the Angle helpers outside the lock, as this
        // touches no shared state.
        double fixedLat = Angle.fix180(lat);
        double fixedLon = Angle.fix180(lon);
        double fixedBearing = Angle.fix360(bearing);
        synchronized (ML) {
            ML.state.processLocation(timeMs, fixedLat, fixedLon, fixedBearing);
            // Stamped after processing, so the time lands on the state that is current after any
            // transition this location caused.
            ML.state.updateTimeMs = timeMs;
        }
    }

    /**
     * @return a StdCrumbNavigatorStatus with a snapshot of the current state
     */
    @NonNull
    public StdCrumbNavigatorStatus getStdCrumbNavigatorStatus() {
        synchronized (ML) {
            // All values come from one State under one lock, so the snapshot can't mix two states.
            TimeInstant timeInstant = TimeInstant.fromMs(ML.state.getUpdateTimeMs());
            Distance distanceFromStart = Distance.fromM(ML.state.distanceFromStartM());
            Boolean isAlongCrumb = ML.state.isAlongCrumb();
            int nextCrumbIndex = ML.state.getNextCrumbIndex();
            double lat = ML.state.getLat();
            double lon = ML.state.getLon();
            StdCrumbNavigatorState crumbState = ML.state.getState();
            return new StdCrumbNavigatorStatus(
                    ML.state.toString(), isAlongCrumb, timeInstant, distanceFromStart, nextCrumbIndex, lat, lon, crumbState);
        }
    }

    private double distanceTo(double lat, double lon, int crumbIndex) {
        StdCrumb stdCrumb = mStdCrumbDefn.getStdCrumb(crumbIndex);
        double stdCrumbLat = stdCrumb.getLatDeg();
        double stdCrumbLon = stdCrumb.getLonDeg();
        // Straight-line distance in metres from the location to one crumb, via the shared ruler.
        return mCheapRuler.distance(lat, lon, stdCrumbLat, stdCrumbLon);
    }

    private double distanceToEnd(double lat, double lon) {
        return distanceTo(lat, lon, mStdCrumbDefn.getStdCrumbCount() - 1);
    }

    private double distanceToStart(double lat, double lon) {
        return distanceTo(lat, lon, 0);
    }

    private double endLat() {
        return mStdCrumbDefn.getStdCrumb(mStdCrumbDefn.getStdCrumbCount() - 1).getLatDeg();
    }

    private double endLon() {
        return mStdCrumbDefn.getStdCrumb(mStdCrumbDefn.getStdCrumbCount() - 1).getLonDeg();
    }

    private boolean headingTowards(double lat, double lon, double bearing, int crumbIndex) {
        StdCrumb stdCrumb = mStdCrumbDefn.getStdCrumb(crumbIndex);
        return headingTowards(lat, lon, bearing, stdCrumb.getLatDeg(), stdCrumb.getLonDeg());
    }

    private boolean headingTowards(double lat, double lon, double bearing, double stdCrumbLat,
            double stdCrumbLon) {
        double expectedBearing = mCheapRuler.bearing(lat, lon, stdCrumbLat, stdCrumbLon);
        // Folds the difference into 0 to 180. Example: bearing 350 and expected 10 give 340,
        // folded to 20, which counts as heading towards it; the limit is 90 degrees either side.
        double bearingDiff = Math.abs(bearing - expectedBearing);
        if (bearingDiff > 180)
            bearingDiff = 360 - bearingDiff;
        return bearingDiff <= 90;
    }

    private boolean headingTowardsStart(double lat, double lon, double bearing) {
        return headingTowards(lat, lon, bearing, 0);
    }

    private boolean headingSameDirection(double bearing, int crumbIndex, double maxDiff) {
        int stdCrumbCount = mStdCrumbDefn.getStdCrumbCount();
        int nextIndex;
        int prevIndex;

        // Uses the segment leaving crumbIndex, or for the last crumb the segment arriving at it.
        // Example: index 0 compares against crumb 0 to crumb 1.
        if (crumbIndex == stdCrumbCount - 1) {
            // last crumb: use the final segment
            nextIndex = crumbIndex;
            prevIndex = crumbIndex - 1;
        } else {
            nextIndex = crumbIndex + 1;
            prevIndex = crumbIndex;
        }

        StdCrumb prev = mStdCrumbDefn.getStdCrumb(prevIndex);
        StdCrumb next = mStdCrumbDefn.getStdCrumb(nextIndex);

        double prevLat = prev.getLatDeg();
        double prevLon = prev.getLonDeg();
        double nextLat = next.getLatDeg();
        double nextLon = next.getLonDeg();

        double expectedBearing = mCheapRuler.bearing(prevLat, prevLon, nextLat, nextLon);
        // Same 180 degree fold as headingTowards, with the caller's limit in place of 90.
        double bearingDiff = Math.abs(bearing - expectedBearing);
        if (bearingDiff > 180)
            bearingDiff = 360 - bearingDiff;
        return bearingDiff <= maxDiff;
    }

    /**
     * Searches the route segments after startIndex for the point closest to the location.
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @param startIndex index of the crumb to start searching from
     * @param minCrumbDistanceMeters route distance past the start crumb before a close match may end the search
     * @param maxCrumbDistanceMeters route distance past the start crumb after which the search ends
     * @param maxLocationDistanceMeters maximum distance from the route to count as close
     * @return either null or a ClosestPointResult
     */
    @Nullable
    private ClosestPointResult closestPointOnCrumb(double lat,
            double lon, int startIndex, double minCrumbDistanceMeters, double maxCrumbDistanceMeters,
            double maxLocationDistanceMeters) {
        // Walks segments from startIndex onward keeping the nearest projected point; segment k
        // joins crumb k-1 to crumb k, and resultIndex holds k.
        StdCrumb crumb = mStdCrumbDefn.getStdCrumb(startIndex);
        StdCrumb crumbEnd = mStdCrumbDefn.getStdCrumb(mStdCrumbDefn.getStdCrumbCount() - 1);

        double crumbLatitude = crumb.getLatDeg();
        double crumbLongitude = crumb.getLonDeg();

        // Both limits are route distances past the start crumb, capped at the last crumb's.
        // Example: start crumb at 400 m, min 100 and max 500 on a 2000 m route give 500 m and 900
        // m.
        double searchStartDistanceM = crumb.getDistanceM(0) + minCrumbDistanceMeters;
        searchStartDistanceM = Math.min(searchStartDistanceM, crumbEnd.getDistanceM(0));

        double searchEndDistanceM = crumb.getDistanceM(0) + maxCrumbDistanceMeters;
        searchEndDistanceM = Math.min(searchEndDistanceM, crumbEnd.getDistanceM(0));

        CheapRuler.ShortestDistanceResult result = null;
        int resultIndex = -1;
        int crumbCount = mStdCrumbDefn.getStdCrumbCount();
        // If startIndex is the last crumb the loop never runs and null is returned.
        for (int crumbIndex = startIndex + 1; crumbIndex < crumbCount; ++crumbIndex) {
            StdCrumb nextCrumb = mStdCrumbDefn.getStdCrumb(crumbIndex);

            double nextCrumbDistanceM = nextCrumb.getDistanceM(0);
            double nextCrumbLatitude = nextCrumb.getLatDeg();
            double nextCrumbLongitude = nextCrumb.getLonDeg();

            CheapRuler.ShortestDistanceResult sd = mCheapRuler.shortestDistance(
                    lat, lon, 0.0,
                    crumbLatitude, crumbLongitude, 0.0,
                    nextCrumbLatitude, nextCrumbLongitude, 0.0);
            // Strict less-than keeps the earlier segment on ties.
            if (result == null || sd.getDistanceM() < result.getDistanceM()) {
                result = sd;
                resultIndex = crumbIndex;
            }

            // The segment ending past the far limit is still measured before stopping. Example:
            // with a 900 m limit, a crumb at 950 m ends the walk after its segment.
            if (nextCrumbDistanceM > searchEndDistanceM) break; // we are beyond the end distance
            // Stops early once the best match is close and either the near limit is reached or
            // that match lies between its crumbs; otherwise it keeps looking for a closer later
            // segment.
            if ((nextCrumbDistanceM >= searchStartDistanceM || result.isBetweenPoints())
                    && result.getDistanceM() < maxLocationDistanceMeters) break;

            // The current segment's end becomes the next segment's start.
            crumbLatitude = nextCrumbLatitude;
            crumbLongitude = nextCrumbLongitude;
        }

        if (result != null) {
            boolean isCloseEnough = (result.getDistanceM() < maxLocationDistanceMeters);
            boolean isAlongCrumb = isCloseEnough;
            if (resultIndex == 1) { // on the first segment the point must also lie between its crumbs
                isAlongCrumb = isCloseEnough && result.isBetweenPoints();
            }
            return new ClosestPointResult(result, resultIndex, isAlongCrumb);
        }
        return null;
    }

    private boolean setState(long timeMs, @NonNull State newState) {
        // Always returns true, and callers ignore the value. It also updates the log prefix and
        // broadcasts STATE_CHANGED even when the new state has the same type as the old one.
        synchronized (ML) {
            L.i("setState", ML.state, "to", newState);
            ML.state = newState;
            L.setPrefix(newState.toString() + " " + mLogTag);
            Listener.notifyCrumbNavigationEvent(mContext, timeMs, mStdCrumbId, StdCrumbNavigationEvent.STATE_CHANGED);
            return true;
        }
    }
}
