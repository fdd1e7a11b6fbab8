/*
 * Feeds location readings into per-caller crumb navigators. On each poll, onPoll reads latitude,
 * longitude and heading from StdApp. When all three are known it hands them to a
 * StdLocationInterpolator, whose callback passes every interpolated point to each registered
 * navigator's processLocation; after that, every navigator gets processPoll with the poll
 * sequence. Navigators live in a map keyed by the caller object: registerCrumb creates them,
 * deregisterCrumb removes them, and all access to the map holds the ML lock. onStart and onStop
 * start and stop an intent listener for two test actions.
 */
package com.ralrevio.support.routes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdCrumbNavigatorManager extends StdManager {
    private final static @NonNull CruxDefn LAT = CruxDefn.instant(CruxDataType.LAT);
    private final static @NonNull CruxDefn LON = CruxDefn.instant(CruxDataType.LON);
    private final static @NonNull CruxDefn HEADING = CruxDefn.instant(CruxDataType.HEADING);
    private final static @NonNull Logger L = new Logger("StdCrumbNavigatorManager");

    @SuppressLint("StaticFieldLeak")
    private static StdCrumbNavigatorManager sStdCrumbNavigatorManager;

    /**
     * Looks up the instance held by StdApp on the first call and caches it; the method is
     * synchronized, so concurrent first calls store a single lookup.
     */
    public static synchronized @NonNull StdCrumbNavigatorManager get() {
        if (sStdCrumbNavigatorManager == null) {
            sStdCrumbNavigatorManager = StdApp.getManager(StdCrumbNavigatorManager.class);
        }
        return sStdCrumbNavigatorManager;
    }

    private final @NonNull StdLocationInterpolator mStdLocationInterpolator = new StdLocationInterpolator() {

        @Override
        protected void onInterpolatedLocation(long timeMs, double lat, double lon, double heading) {
            L.v("onInterpolatedLocation", timeMs, lat, lon, heading);
            synchronized (ML) {
                for (StdCrumbNavigator navigator : ML.navigators.values()) {
                    navigator.processLocation(timeMs, lat, lon, heading);
                }
            }
        }
    };

    public StdCrumbNavigatorManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onPoll(long pollSequence) {
        StdValue lat = StdApp.getValue(LAT);
        StdValue lon = StdApp.getValue(LON);
        StdValue head = StdApp.getValue(HEADING);

        StdValue.Known klat = lat.asKnown(true);
        StdValue.Known klon = lon.asKnown(true);
        StdValue.Known khead = head.asKnown(true);

        // A reading is forwarded only when all three values are known, and it takes the latitude's
        // timestamp for all three.
        if (klat != null && klon != null && khead != null) {
            long locTimeMs = klat.getTimeMs();
            double latV = klat.getValue();
            double lonV = klon.getValue();
            double headV = khead.getValue();

            mStdLocationInterpolator.addLocation(locTimeMs, latV, lonV, headV);
        }

        // Poll processing reaches every navigator on each poll, whether or not a new location was
        // added above.
        synchronized (ML) {
            for (StdCrumbNavigator navigator : ML.navigators.values()) {
                navigator.processPoll(pollSequence);
            }
        }
    }

    private static class MustLock {
        /**
         * Keys rely on the caller's equals and hashCode, so each caller has at most one navigator.
         */
        final @NonNull Map<Object, StdCrumbNavigator> navigators = new HashMap<>();
    }

    private final @NonNull MustLock ML = new MustLock();

    /**
     * Returns null when the caller never registered or has since deregistered.
     */
    public @Nullable StdCrumbNavigator getCrumbNavigator(@NonNull Object caller) {
        synchronized (ML) {
            return ML.navigators.get(caller);
        }
    }

    /**
     * Removing a caller that is not registered does nothing; once removed, the navigator gets no
     * more locations or polls.
     */
    public void deregisterCrumb(@NonNull Object caller) {
        L.i("deregisterCrumb", caller);
        synchronized (ML) {
            ML.navigators.remove(caller);
        }
    }

    /**
     * A second registration by the same caller is logged as an error and ignored, so the existing
     * navigator and its state are kept and the new defn and name are discarded.
     */
    public void registerCrumb(@NonNull Object caller, @NonNull StdCrumbDefn defn, @NonNull String name) {
        synchronized (ML) {
            if (ML.navigators.containsKey(caller)) {
                L.e("registerCrumb", caller, defn, name, "already registered");
                return;
            }
            L.i("registerCrumb", caller, defn, name);
            ML.navigators.put(caller, new StdCrumbNavigator(getContext(), defn, name));
        }
    }

    /**
     * Listens for two broadcast actions under the package prefix; onReceive branches on which
     * action arrived.
     */
    private final @NonNull GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        private static final String PREFIX = "com.ralrevio.support.routes.";
        private static final String ROUTE = PREFIX + "ROUTE";
        private static final String SEGMENT = PREFIX + "SEGMENT";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(ROUTE);
            filter.addAction(SEGMENT);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(ROUTE)) {


            } else if (action.equals(SEGMENT)) {

            }
        }
    };

    @Override
    protected @OverridingMethodsMustInvokeSuper void onStart() {
        // The listener's lifetime is tied to the manager's own start and stop.
        mTestReceiver.start(getContext());
    }

    @Override
    protected @OverridingMethodsMustInvokeSuper void onStop() {
        mTestReceiver.stop();
    }
}
